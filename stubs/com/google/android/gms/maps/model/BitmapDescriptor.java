// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model), written from the
// app's callers: the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
