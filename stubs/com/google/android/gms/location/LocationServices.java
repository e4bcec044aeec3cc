// Stand-in for Google Play services' LocationServices (com.google.android.gms.location), written from
// the app's callers: the location API token and the fused location provider, which hands on to
// Android's own LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
