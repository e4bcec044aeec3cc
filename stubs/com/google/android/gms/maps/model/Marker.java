// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model), written from the app's
// callers: a marker placed on a GoogleMap with the options it was added with. remove() takes it off
// that map. No alpha is ever set, so markers stay opaque.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> mMap;
    private final MarkerOptions mOptions;
    private final float mAlpha = 1.0f;
    private boolean mVisible = true;

    public Marker(Collection<Marker> map, MarkerOptions options) {
        mMap = map;
        mOptions = options;
    }

    public void remove() {
        mMap.remove(this);
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
