// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common), written
// from the app's callers: it answers that Play services are present, since the stand-ins in this
// folder are compiled into the app, unless the device's status (sDeviceStatus) says otherwise.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    /** The Play services status of the device: present, unless a host sets another status. */
    public static int sDeviceStatus = ConnectionResult.SUCCESS;

    public int isGooglePlayServicesAvailable(Context context) {
        return sDeviceStatus;
    }
}
