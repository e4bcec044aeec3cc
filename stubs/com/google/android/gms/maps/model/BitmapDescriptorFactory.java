// Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms.maps.model), written from
// the app's callers.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
