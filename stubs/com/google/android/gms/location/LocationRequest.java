// Stand-in for Google Play services' LocationRequest (com.google.android.gms.location), written from
// the app's callers. It keeps what the request asks for; FusedLocationProviderApi turns it into a
// LocationManager request (priority: the provider; interval and displacement: the update limits;
// number of updates and expiration: when the request ends). The fastest interval has no
// LocationManager counterpart and is only kept.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    long mInterval;
    long mFastestInterval;
    float mSmallestDisplacement;
    long mExpirationDuration = Long.MAX_VALUE;
    int mNumUpdates = Integer.MAX_VALUE;

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        mExpirationDuration = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        mNumUpdates = numUpdates;
        return this;
    }
}
