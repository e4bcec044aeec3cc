/*
 * Serializable position with counts of observers, all observers and observations, plus an age, all
 * through plain getters and setters with no checks. Every value starts at 0, so an unset location
 * reads as latitude 0, longitude 0 and cannot be told apart from a real point there.
 */
package com.mitavia.icemengine.model;

import java.io.Serializable;

public class ObservationLocation implements Serializable {
	/**
	 * Keep this value unchanged so that instances serialised earlier still deserialise.
	 */
	private static final long serialVersionUID = 5162773948545491209L;
	private double mLatitude;
	private double mLongitude;
	
	private int mObservers;
	private int mAllObservers;
	private int mObservations;
	
	private int mAge;
	
	public ObservationLocation() {
		mLatitude = 0;
		mLongitude = 0;
		
		mObservers = 0;
		mAllObservers = 0;
		mObservations = 0;
		
		mAge = 0;
	}
	
	public double getLatitude() {
		return mLatitude;
	}
	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}
	public double getLongitude() {
		return mLongitude;
	}
	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}
	public int getObservers() {
		return mObservers;
	}
	public void setObservers(int observers) {
		this.mObservers = observers;
	}
	public int getAllObservers() {
		return mAllObservers;
	}
	public void setAllObservers(int all) {
		this.mAllObservers = all;
	}
	public int getObservations() {
		return mObservations;
	}
	public void setObservations(int observations) {
		this.mObservations = observations;
	}
	public int getAge() {
		return mAge;
	}
	public void setAge(int age) {
		this.mAge = age;
	}
}
