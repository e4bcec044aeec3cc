// Stand-in for Google Maps' CameraPosition (com.google.android.gms.maps.model), written from the app's
// callers: where the camera looks after a move.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
