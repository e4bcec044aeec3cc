// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common), written
// from the app's callers. The stand-ins carry no licence text of their own, so there is none to give.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return null;
    }
}
