package com.mitavia.icemmobile;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.mitavia.icemengine.utils.QDLog;

/**
 * Application class for Android. 
 * Checks whether the application has been updated and enables logging for debuggable builds.
 */
public class ICEMMobileApplication extends Application {
	
	private static final String TAG = "ICEMMobileApplication";

	@Override
	public void onCreate() {
		super.onCreate();

		// Tell if an app has been updated, not strictly required.
		isUpdated();

        boolean debug = false;
		PackageManager pm = getPackageManager();
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), 0);
			// Logging follows the debuggable flag of the installed package. If the lookup throws,
			// logging stays off.
			debug = ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) ? true : false;
		} catch (Exception e) {}
		
		// If application has been built as debuggable, enable logging.
		QDLog.setLogEnabled(debug);
	}

	/**
	 * @return true if is updated with a different versionCode or it is the first execution
	 * (and next time it will trigger false, unless it is updated again).
	 */
	private boolean isUpdated() {
		SharedPreferences prefs = getSharedPreferences("APP_PREFS", MODE_PRIVATE);
		// On first run the stored value is 0, so any real version code counts as an update.
		int oldVersion = prefs.getInt("version_code", 0);
		int newVersion = 0;
		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo pInfo = pm != null ? pm.getPackageInfo(this.getPackageName(), 0) : null;
			
			// check if null to avoid from nullpointerexception 
			if (pInfo != null) {
				newVersion = pInfo.versionCode;
				if (oldVersion != newVersion) {
					// The new code is stored before returning, so later starts report false until
					// the version changes again. commit() writes synchronously.
					prefs.edit().putInt("version_code", newVersion).commit();
					// A downgrade also overwrites the stored code but returns false.
					return (newVersion > oldVersion); 
				}
			}
		} catch (PackageManager.NameNotFoundException e1) {}
		return false;
	}

	@Override
	public void onLowMemory() {
		Log.d(TAG, "onLowMemory() is called");
		super.onLowMemory();
	}
	
}
