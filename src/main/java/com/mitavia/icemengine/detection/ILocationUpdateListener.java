package com.mitavia.icemengine.detection;

import android.location.Location;

/**
 * This interface notifies observers, that a new location is
 * available by calling the {@link #onLocationUpdated} callback.
 */
interface ILocationUpdateListener {
    /**
     * LocationTracker calls this only for fixes it judges better than the current one.
     */
    public void onLocationUpdated (Location location);
}
