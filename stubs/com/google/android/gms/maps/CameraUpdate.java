// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps), written from the app's
// callers: a camera move that shows the given bounds with the given padding in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLngBounds mBounds;
    final int mPadding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        mBounds = bounds;
        mPadding = padding;
    }
}
