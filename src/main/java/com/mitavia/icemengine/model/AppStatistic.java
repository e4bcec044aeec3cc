/*
 * Holds one app's uid, package and display name with its transmitted and received byte counters,
 * and flags whether the last update changed them. setTransmittedBytes sets isChanged before
 * overwriting the counters. toJSON exports the names and counters, and isValid requires a package
 * name and non-negative counters.
 */
package com.mitavia.icemengine.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The transmitted and received bytes by one process.
 */
public class AppStatistic extends Data implements Serializable {

	private static final long serialVersionUID = 397009952682939639L;
	/** The default value of the transmitted and received bytes for one process. */
	public static final int UNDEFINED = 0;

	public long txBytes = UNDEFINED;
	public long rxBytes = UNDEFINED;
	public final int uid;
	public final String packageName;
	public final String appName;
	public boolean isChanged;

	public AppStatistic(int uid, String packageName, String appName) {
		super();
		this.uid = uid;
		this.packageName = packageName;
		this.appName = appName;
	}

	@Override
	public String toString() {
		return "app: " + appName + ", package: " + packageName + ", uid: " + uid + ", txBytes (kB): " + txBytes + ", rxBytes (kB): " + rxBytes + ", changed: "
		+ isChanged;
	}

	public void setTransmittedBytes(long txBytes, long rxBytes) {
		// Compares against the stored values before they are replaced: stored 10/20 with new 10/20
		// gives false, while new 10/21 gives true.
		this.isChanged = !(this.txBytes == txBytes && this.rxBytes == rxBytes);
		this.txBytes = txBytes;
		this.rxBytes = rxBytes;
	}

	@Override
	JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("app", appName);
			obj.put("pkg", packageName);
			// Received bytes are exported under dlKb and transmitted bytes under ulKb.
			obj.put("dlKb", rxBytes);
			obj.put("ulKb", txBytes);
		} catch (JSONException ignored) {}

		return obj;
	}

	@Override
	public boolean isValid() {
		return (packageName != null && rxBytes >= 0 && txBytes >= 0);
	}
}
