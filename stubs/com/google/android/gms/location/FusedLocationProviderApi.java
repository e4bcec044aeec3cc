// Stand-in for Google Play services' fused location provider (com.google.android.gms.location),
// written from the app's callers. It hands on to Android's own LocationManager: a request registers
// the listener with the provider that the request's priority names (high accuracy: GPS, otherwise
// network), with the request's interval and smallest displacement, and passes on each Location until
// the request's number of updates is reached or it expires; removal unregisters the listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, Registration> mRegistrations = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    FusedLocationProviderApi() {
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        // A listener holds one request at a time: a new one replaces the old.
        removeLocationUpdates(client, listener);
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        String provider = request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        Registration registration = new Registration(manager, listener, request.mNumUpdates);
        mRegistrations.put(listener, registration);
        manager.requestLocationUpdates(provider, request.mInterval, request.mSmallestDisplacement,
                registration, Looper.getMainLooper());
        if (request.mExpirationDuration != Long.MAX_VALUE) {
            mHandler.postDelayed(registration, request.mExpirationDuration);
        }
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration = mRegistrations.remove(listener);
        if (registration != null) {
            registration.mManager.removeUpdates(registration);
            mHandler.removeCallbacks(registration);
        }
    }

    /** One listener's request at the LocationManager; run() is its expiry. */
    private final class Registration implements android.location.LocationListener, Runnable {
        final LocationManager mManager;
        final LocationListener mListener;
        int mUpdatesLeft;

        Registration(LocationManager manager, LocationListener listener, int numUpdates) {
            mManager = manager;
            mListener = listener;
            mUpdatesLeft = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            synchronized (FusedLocationProviderApi.this) {
                if (mRegistrations.get(mListener) != this) {
                    return;
                }
                if (--mUpdatesLeft == 0) {
                    removeLocationUpdates(null, mListener);
                }
            }
            mListener.onLocationChanged(location);
        }

        @Override
        public void run() {
            synchronized (FusedLocationProviderApi.this) {
                if (mRegistrations.get(mListener) == this) {
                    removeLocationUpdates(null, mListener);
                }
            }
        }
    }
}
