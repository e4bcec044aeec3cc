// Stand-in for Google Maps' MapsInitializer (com.google.android.gms.maps), written from the app's
// callers. The stand-in map draws nothing, so there is nothing to prepare.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

    public static void initialize(Context context) {
    }
}
