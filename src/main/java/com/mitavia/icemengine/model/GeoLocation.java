/*
 * Holds one position fix (provider, latitude, longitude, altitude, speed, accuracy) and converts
 * it to and from a JSON object with short keys. The value -1 marks a number as unset, and null
 * does the same for the provider: toJSON leaves such fields out, and fromJson puts -1 or null back
 * for every absent key, so the set of present keys survives a round trip. isValid needs only
 * latitude and longitude to be set.
 */
package com.mitavia.icemengine.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocation extends Data implements Serializable {
	private static final long serialVersionUID = 5527395425341523269L;
	private String mLocationProvider = null;
	private double mLatitude = -1.0;
	private double mLongitude = -1.0;
	private double mAltitude = -1.0;
	private float mSpeed = -1.0f;

	/**
	 * Starts at 0 rather than -1, so an object whose accuracy was never set still writes
	 * "accuracy": 0 in toJSON.
	 */
	private float mAccuracy;
	
	public String getmLocationProvider() {
		return mLocationProvider;
	}

	public void setmLocationProvider(String mLocationProvider) {
		this.mLocationProvider = mLocationProvider;
	}

	public double getmLatitude() {
		return mLatitude;
	}

	public void setmLatitude(double mLatitude) {
		this.mLatitude = mLatitude;
	}

	public double getmLongitude() {
		return mLongitude;
	}

	public void setmLongitude(double mLongitude) {
		this.mLongitude = mLongitude;
	}

	public double getmAltitude() {
		return mAltitude;
	}

	public void setmAltitude(double mAltitude) {
		this.mAltitude = mAltitude;
	}

	public float getmSpeed() {
		return mSpeed;
	}

	public void setmSpeed(float mSpeed) {
		this.mSpeed = mSpeed;
	}
	
	public float getAccuracy() {
		return mAccuracy;
	}

	public void setAccuracy(float mAccuracy) {
		this.mAccuracy = mAccuracy;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject jObj = new JSONObject();
		try {
			if(mLocationProvider != null)
				jObj.put("lp", mLocationProvider);
			// Exact match on the -1.0 marker, so a coordinate of exactly -1.0 is treated as unset
			// and left out.
			if(mLatitude != -1.0)
				jObj.put("lat", mLatitude);
			if(mLongitude != -1.0)
				jObj.put("lon", mLongitude);
			if(mAltitude != -1.0)
				jObj.put("alt", mAltitude);
			// The float -1.0f widens exactly to -1.0, so the float fields compare correctly
			// against the double marker.
			if(mSpeed != -1.0)
				jObj.put("speed", mSpeed);
			if(mAccuracy != -1.0)
				jObj.put("accuracy", mAccuracy);				
		} catch (JSONException e) {
			//do nothing
		}
		return jObj;
	}
	
	/**
	 * Returns null for null input or for text that does not parse as a JSON object.
	 */
	public static GeoLocation fromJson(String json) {
		if(json == null)
			return null;
		
		try {
			JSONObject jObj = new JSONObject(json);
			GeoLocation geo = new GeoLocation();
			
			geo.mLocationProvider = jObj.optString("lp", null);
			geo.mLatitude = jObj.optDouble("lat", -1.0);
			geo.mLongitude = jObj.optDouble("lon", -1.0);
			geo.mAltitude = jObj.optDouble("alt", -1.0);
			geo.mSpeed = (float)jObj.optDouble("speed", -1.0);
			geo.mAccuracy = (float)jObj.optDouble("accuracy", -1.0);
			
			return geo;
		} catch(JSONException e) {
			return null;
		}
	}
	
	public boolean isValid() {
		return !(mLatitude == -1.0 || mLongitude == -1.0);
	}

}
