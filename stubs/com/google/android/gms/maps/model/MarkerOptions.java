// Stand-in for Google Maps' MarkerOptions (com.google.android.gms.maps.model), written from the app's
// callers: what a marker is added with.
package com.google.android.gms.maps.model;

/**
 * Gathers the options a marker is added with; each setter stores its value and returns this.
 */
public final class MarkerOptions {

    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private float mInfoWindowAnchorU;
    private float mInfoWindowAnchorV;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions infoWindowAnchor(float u, float v) {
        mInfoWindowAnchorU = u;
        mInfoWindowAnchorV = v;
        return this;
    }
}
