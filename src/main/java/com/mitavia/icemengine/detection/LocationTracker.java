/*
 * Tracks the device location through the fused location provider of Google Play services and
 * passes each fix judged better than the current one to the listener. Updates are requested at
 * balanced power, and a repeating alarm sends a GPS-check action to ICEMService, first after 10 s
 * and then every 15 minutes, while requestHighAccuracyLocation asks for a single high-accuracy
 * fix. A start made before the client connects is remembered in mLocationUpdatesRequested and
 * replayed in onConnected. Both listeners feed onLocationChanged, which keeps the best fix in
 * mCurrentLocation.
 */
package com.mitavia.icemengine.detection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.utils.ICEMUtil;
import com.mitavia.icemengine.utils.QDLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public static final String ACTION_GPS_CHECK = "gps_check";

    private static final String TAG = "LocationTracker";

    /**
     * Set by setHighAccuracyCheckAlarm and null until the first alarm is scheduled.
     */
    private PendingIntent mGpsCheckSender;

    private final ILocationUpdateListener mLocationUpdateListener;
    private final Context mContext;

    // Intervals in milliseconds, distances in meters
    private final long mNetworkLocationInterval = 60000;
    private final float mNetworkLocationDistance = 300;
    private final long mGpsLocationInterval = 5000;
    private final float mGpsLocationDistance = 50;
    private final long mGpsLocationTimeout = 60000;
    /**
     * The check alarm first fires after mGpsCheckNoDelay, 10,000 ms, and then repeats every
     * 900,000 ms.
     */
    private final long mGpsCheckDelay = 15 * 60 * 1000;
    private final long mGpsCheckNoDelay = TimeUnit.SECONDS.toMillis (10);

    private LocationRequest mPowerBalancedLocationRequest;
    private LocationRequest mHighAccuracyLocationRequest;

    private GoogleApiClient mGoogleApiClient;

    // Best location received so far
    private Location mCurrentLocation;
    private long mLastUpdateTime;

    /**
     * Never reset once set, so after the first high-accuracy request, later ones go out only when
     * there is no fix or the network provider is off and the fix is over 15 minutes old.
     */
    private boolean mRequestedHighAccuracy = false;

    /**
     * True between startLocationUpdates and stopLocationUpdates; lets onConnected replay a start
     * made before the client connected.
     */
    private final AtomicBoolean mLocationUpdatesRequested = new AtomicBoolean (false);
    /**
     * Every fused API request or removal in this class is made only while this is true.
     */
    private final AtomicBoolean mGoogleApiConnected = new AtomicBoolean (false);

    LocationTracker (Context ctx, ILocationUpdateListener locationUpdateListener) {
        QDLog.d (TAG, "LocationTracker() +", false);

        mLocationUpdateListener = locationUpdateListener;
        mContext = ctx;

        // Without Play services no client is built, so this flag stays false, no fused updates are
        // ever requested and getLocation returns null unless onLocationChanged is called directly.
        if (ICEMUtil.isPlayServicesAvailable (mContext)) {
            QDLog.d (TAG, "Play Services Available");
            mGoogleApiClient = new GoogleApiClient.Builder (ctx)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi (LocationServices.API)
                    .build ();
            mGoogleApiClient.connect ();
        }

       // Balanced-power request: every 60,000 ms, no faster than 30,000 ms, and only after moving
       // at least 300 m.
       mPowerBalancedLocationRequest = new LocationRequest ();
       // Set the update interval
       mPowerBalancedLocationRequest.setInterval (mNetworkLocationInterval);
       // Set the fastest update interval
       mPowerBalancedLocationRequest.setFastestInterval (mNetworkLocationInterval / 2);
       // Set the distance filter
       mPowerBalancedLocationRequest.setSmallestDisplacement (mNetworkLocationDistance);
       mPowerBalancedLocationRequest.setPriority (LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

       // High-accuracy request: every 5,000 ms, no faster than 2,500 ms, with a 50 m movement
       // filter.
       mHighAccuracyLocationRequest = new LocationRequest ();
       // Set the update interval
       mHighAccuracyLocationRequest.setInterval (mGpsLocationInterval);
       // Set the fastest update interval
       mHighAccuracyLocationRequest.setFastestInterval (mGpsLocationInterval / 2);
       // Set the distance filter
       mHighAccuracyLocationRequest.setSmallestDisplacement (mGpsLocationDistance);
       mHighAccuracyLocationRequest.setPriority (LocationRequest.PRIORITY_HIGH_ACCURACY);
       // Expires 60 s after the request and delivers at most one fix, so each request gives at
       // most a single reading.
       mHighAccuracyLocationRequest.setExpirationDuration (mGpsLocationTimeout);
       mHighAccuracyLocationRequest.setNumUpdates (1);

       QDLog.d (TAG, "LocationTracker() -", false);
    }

    public Location getLocation () {
        return mCurrentLocation;
    }

    @Override
    public void onConnected (Bundle bundle) {
        QDLog.d (TAG, "onConnected() +", false);
        mGoogleApiConnected.set (true);

        // Replays a start made while disconnected or before a suspended connection came back.
        if (mLocationUpdatesRequested.get ()) {
            startLocationUpdates ();
        }
    }

    @Override
    public void onConnectionSuspended (int cause) {
        QDLog.d (TAG, "onConnectionSuspended()", false);
        // Requests wait until onConnected, which replays the location updates asked for.
        mGoogleApiConnected.set (false);
    }

    @Override
    public void onConnectionFailed (ConnectionResult connectionResult) {
        QDLog.d (TAG, "onConnectionFailed()", false);
    }

    protected void startLocationUpdates () {
        QDLog.d (TAG, "startLocationUpdates APIs available: " + mGoogleApiConnected.get (), false);
        mLocationUpdatesRequested.set (true);
        // The alarm is scheduled even while disconnected, so the first GPS check comes 10 s later
        // either way.
        setHighAccuracyCheckAlarm (mGpsCheckNoDelay);
        if (mGoogleApiConnected.get ()) {
            LocationServices.FusedLocationApi.requestLocationUpdates (mGoogleApiClient, mPowerBalancedLocationRequest, this);
        }
    }

    /**
     * A separate listener object, so the high-accuracy request can be removed and re-added without
     * touching the balanced-power updates registered with this.
     */
    private final LocationListener mHighAccuracyListener = new LocationListener () {
        @Override
        public void onLocationChanged (Location location) {
            QDLog.d (TAG, "received high accuracy location", false);
            LocationTracker.this.onLocationChanged(location);
        }
    };

    protected void requestHighAccuracyLocation () {
        QDLog.d (TAG, "requestHighAccuracyLocation()", false);

        if (mGoogleApiConnected.get()) {
            // Any earlier high-accuracy request is removed first, so at most one is outstanding.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mHighAccuracyListener);

            boolean networkProviderEnabled = false;
            if (null != mContext) {
                LocationManager locationManager = (LocationManager) mContext.getSystemService (Context.LOCATION_SERVICE);
                networkProviderEnabled = null != locationManager ? locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) : false;
            }

            // Example: with network location on and a fix present, every call after the first only
            // removes the pending request and requests nothing new; with the network provider off,
            // a fix 16 minutes old triggers a new request.
            if (!mRequestedHighAccuracy || mCurrentLocation == null ||
                    (!networkProviderEnabled && (System.currentTimeMillis () - mCurrentLocation.getTime () > TimeUnit.MINUTES.toMillis (15)))) {
                mRequestedHighAccuracy = true;
                LocationServices.FusedLocationApi.requestLocationUpdates (mGoogleApiClient, mHighAccuracyLocationRequest, mHighAccuracyListener);
            }
        }
    }

    private void setHighAccuracyCheckAlarm (long delay) {
        // Cancels the previous alarm first so only one repeating check is active.
        removeGpsCheckAlarm ();
        QDLog.d (TAG, "setHighAccuracyCheckAlarm(), delay=" + delay, false);
        AlarmManager am = (AlarmManager) mContext.getSystemService (Context.ALARM_SERVICE);
        Intent intent = new Intent (mContext, ICEMService.class);
        intent.setAction ("com.mitavia.icemmobile.android.DetectorService.Action_gps_check");
        mGpsCheckSender = PendingIntent.getService (mContext, 0, intent, 0);
        long firstScheduleTime = SystemClock.elapsedRealtime() + delay;
        // ELAPSED_REALTIME_WAKEUP counts time since boot including sleep and wakes the device;
        // with delay 10,000 the alarm fires 10 s from now, then every 900,000 ms.
        am.setRepeating (AlarmManager.ELAPSED_REALTIME_WAKEUP, firstScheduleTime, mGpsCheckDelay, mGpsCheckSender);
        QDLog.d ("ALARMTEST", "Schedule gps check alarm polling :" + mGpsCheckDelay, false);
    }

    private void removeGpsCheckAlarm () {
        QDLog.d (TAG, "removeGpsCheckAlarm()", false);
        AlarmManager am = (AlarmManager) mContext.getSystemService (Context.ALARM_SERVICE);
        // Before the first alarm there is no sender; cancel(null) is only logged at this target SDK
        if (mGpsCheckSender != null) {
            am.cancel (mGpsCheckSender);
        }
    }

    /**
     * Callback invoked when a new location update is received.
     */
    @Override
    public void onLocationChanged (Location location) {
        // Updates from both listeners arrive here; a fix that is not better is logged and dropped,
        // and mLastUpdateTime changes only when a fix is accepted.
        boolean isBetterLocation = isBetterLocation (location, mCurrentLocation);
        QDLog.d (TAG, "new location, time: " + location.getTime () + " : lat: " + location.getLatitude () +
                ", lon: " + location.getLongitude () + ", acc: " + location.getAccuracy () + ", speed:" + location.getSpeed () + ", altitude: " + location.getAltitude ()
                + ", provider: " + location.getProvider (), false);

        if (isBetterLocation) {
            mCurrentLocation = location;
            mLastUpdateTime = System.currentTimeMillis ();
            mLocationUpdateListener.onLocationUpdated (mCurrentLocation);
        }
    }

    protected void stopLocationUpdates () {
        QDLog.d (TAG, "stopLocationUpdates()", false);

        // Removes both listeners only while connected, but clears the requested flag in either
        // case, so a later reconnection does not restart updates.
        removeGpsCheckAlarm ();

        if (mGoogleApiConnected.get()) {
            LocationServices.FusedLocationApi.removeLocationUpdates (mGoogleApiClient, this);
            LocationServices.FusedLocationApi.removeLocationUpdates (mGoogleApiClient, mHighAccuracyListener);
        }
        mLocationUpdatesRequested.set (false);
    }

    /** Determines whether one Location reading is better than the current Location fix
      * @param location  The new Location that you want to evaluate
      * @param currentBestLocation  The current Location fix, to which you want to compare the new one
      */
    protected boolean isBetterLocation (Location location, Location currentBestLocation) {
        QDLog.d (TAG, "isBetterLocation()", false);
        // The first fix is always accepted.
        if (currentBestLocation == null) {
            return true;
        }
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime () - currentBestLocation.getTime ();
        // Time decides first: a fix more than 120,000 ms newer wins and one more than 120,000 ms
        // older loses, whatever its accuracy.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location's accuracy is better or worse
        int accuracyDelta = (int) (location.getAccuracy ()
                - currentBestLocation.getAccuracy ());
        // Accuracy is a radius in meters, so smaller is better; the difference is truncated to
        // int, so 10.4 against 10.0 gives 0 and counts as equally accurate, and only a worsening
        // above 200 m is significant.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            // Example: a fix 30 s newer and 150 m less accurate is accepted only from the same
            // provider, while one 250 m less accurate is rejected from any provider.
            return true;
        }
        // Reached by fixes that are no newer and not more accurate, and by newer fixes that are
        // worse by more than 200 m or come from a different provider.
        return false;
    }

    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /** Checks whether two providers are the same  */
    private boolean isSameProvider (String provider1, String provider2) {
        // Two null providers count as the same.
        return provider1 == null ? provider2 == null : provider1.equals(provider2);
    }

    boolean isLocationUpdatesAvailable () {
        LocationManager lm = (LocationManager) mContext.getSystemService (Context.LOCATION_SERVICE);
        // Returns true in every case, whatever the LocationManager lookup finds.
        return true;
    }
}
