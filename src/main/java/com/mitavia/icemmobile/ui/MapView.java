/*
 * Shows throughput events as colored markers on a Google map, with a detail popup for the tapped
 * marker. Each onEventsReady call removes the previous markers, moves events that sit closer than
 * 75 meters apart, then adds one marker per event that has coordinates and fits the camera around
 * them. Markers are drawn only after onMapReady has stored mMap and the fragment is attached. The
 * embedded map view gets its lifecycle calls forwarded from this fragment's overrides.
 */
package com.mitavia.icemmobile.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mitavia.icemengine.model.ThroughputEvent;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemengine.utils.TimeUtil;
import com.mitavia.icemmobile.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class MapView extends MeasurementDetailFragment implements DatabaseMeasurementListener,
        OnMapReadyCallback {

    private static final String TAG = MapView.class.getSimpleName();

    private GoogleMap mMap;
    private com.google.android.gms.maps.MapView mMapView;
    private MapListener mListener;
    /**
     * Built or cleared on each marker pass and filled in addEventMarker; the marker click listener
     * reads it to find the event behind a tapped marker.
     */
    private HashMap<Marker, ThroughputEvent> mEventMarkerMap;
    private LinearLayout mMapPopup;
    /**
     * Markers currently on the map; onEventsReady removes them from the map and empties the list
     * before a new set is added.
     */
    private List<Marker> mThroughputMarkers;
    /**
     * Stops addTroughputMarkers from starting while a pass is already running; every exit path
     * resets it to false.
     */
    boolean addingMarkers = false;

    public MapView() {
        super();
    }

    public void setListener(MapListener listener) {
        mListener = listener;
    }

    /**
     * Picks a uniformly random point within radius meters of loc. The square root of u spreads
     * points evenly by area rather than bunching them at the center. One degree of latitude is
     * taken as 111000 meters, so a radius of 200 gives about 0.0018 degrees. A null loc yields (0,
     * 0).
     */
    private static LatLng getRandomLocation(LatLng loc, int radius) {
        double foundLatitude;
        double foundLongitude;
        if (loc == null) {
            foundLatitude = foundLongitude = 0.0;
        } else {
            Random random = new Random();

            double radiusInDegrees = radius / 111000f;

            double u = random.nextDouble();
            double v = random.nextDouble();
            double w = radiusInDegrees * Math.sqrt(u);
            double t = 2 * Math.PI * v;
            double x = w * Math.cos(t);
            double y = w * Math.sin(t);

            // Shrink the east-west offset by the latitude so the radius stays round
            double new_x = x / Math.cos(Math.toRadians(loc.latitude));

            // At latitude 60 the cosine is 0.5, so a given east-west offset doubles when expressed
            // in degrees of longitude.
            foundLongitude = new_x + loc.longitude;
            foundLatitude = y + loc.latitude;
        }
        return new LatLng(foundLatitude, foundLongitude);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        QDLog.d(TAG, "MapView: onCreateView", false);

        View view = inflater.inflate(R.layout.mapview, container, false);

        // Locks this screen to portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mMapView = (com.google.android.gms.maps.MapView) view.findViewById(R.id.mapview);
        // The embedded map view must get the saved state in onCreate and be resumed before it
        // draws anything.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        try {
            // A failure here is only printed, and view setup carries on.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The map arrives later in onMapReady, where all map listeners are attached.
        mMapView.getMapAsync(this);
        mMapPopup = (LinearLayout) view.findViewById(R.id.map_info_detail);
        mMapPopup.setVisibility(View.INVISIBLE);  // Hidden until a marker is tapped; tapping the popup hides it again
        mMapPopup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mMapPopup != null) {
                    mMapPopup.setVisibility(View.INVISIBLE);
                }
            }
        });
        setupDetailView(view);

        return view;

    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // If the fragment was detached before the map arrived, mMap stays null and later marker
        // passes add nothing.
        if (!isAdded()) {
            QDLog.d(TAG, "onMapReady(), closing", false);

        } else {

            mMap = googleMap;
            QDLog.d(TAG, "onMapReady(): " + mMap, false);
            mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    QDLog.d(TAG, "OnMapLoadedCallback:" + String.valueOf(mMap), false);
                    // The listener is told only once the map has finished loading, not as soon as
                    // the map object exists.
                    if (mListener != null) {
                        mListener.onMapReady();
                    }
                }
            });

            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    if (mMapPopup != null) {
                        mMapPopup.setVisibility(View.INVISIBLE);
                    }
                }
            });

            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Looks up the event stored for this marker in addEventMarker.
                    ThroughputEvent event = mEventMarkerMap.get(marker);
                    QDLog.d("TEST", "event:" + event.toString());
                    if (mMapPopup != null) {
                        mMapPopup.setVisibility(View.VISIBLE);
                        setDetailResult(event);
                    }

                    return true; // true - don't want anything else to happen, false to let listener handle click
                }
            });

            // Any camera move hides the popup, so it never stays over a marker that has moved on
            // screen.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    QDLog.d("TEST", "onCameraChange:");
                    if (mMapPopup != null) {
                        mMapPopup.setVisibility(View.INVISIBLE);
                    }
                }
            });

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        QDLog.d(TAG, "MapView: onActivityCreated", false);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        QDLog.d(TAG, "MapView: onResume", false);

        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        QDLog.d(TAG, "MapView: onPause", false);

        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        QDLog.d(TAG, "MapView: onDestroyView", false);

        super.onDestroyView();
        mMapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        QDLog.d(TAG, "MapView: onSaveInstanceState", false);

        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * With deleteAfter set, each marker is removed from the map. Otherwise only fully opaque
     * markers (alpha 1.0) have their visibility changed. Nothing happens before the map is ready
     * or when markers is null.
     */
    private void setMarkerVisibility(boolean visible, boolean deleteAfter, List<Marker> markers) {
        if (mMap != null && markers != null) {
            for (Marker marker : markers) {
                if (deleteAfter) {
                    marker.remove();
                } else {
                    if (marker.getAlpha() == 1.0f) {
                        marker.setVisible(visible);
                    }
                }
            }
        }
    }

    private void addTroughputMarkers(List<ThroughputEvent> events) {
        QDLog.d(TAG, "addTroughputMarkers2", false);
        if (addingMarkers) {
            QDLog.d(TAG, "addingMarkers", false);
            return;
        }
        addingMarkers = true;
        if (events == null || events.isEmpty()) {
            QDLog.d(TAG, "no events", false);
            addingMarkers = false;
            return;
        }

        if (mEventMarkerMap == null) {
            mEventMarkerMap = new HashMap<>();
        } else {
            mEventMarkerMap.clear();
        }

        // Runs before any marker is built, since addEventMarker picks each icon from event.rating.
        rateEvents(events);

        int count = events.size();
        QDLog.d(TAG, "Event count: " + count, false);

        LatLngBounds.Builder b = new LatLngBounds.Builder();
        // Counts events with coordinates while the map exists. The bounds are built only when this
        // is above zero, because a LatLngBounds builder with no points throws. The camera is then
        // fitted to the bounds with 50 pixels of padding.
        int added = 0;
        for (ThroughputEvent info : events) {
            QDLog.d(TAG, "adding event: " + info.toString(), false);
            added += addEventMarker(info, b);
        }

        QDLog.d(TAG, "added total:" + added);
        if (mMap != null && added > 0) {
            LatLngBounds bounds = b.build();
            QDLog.d(TAG, "bounds:" + bounds.toString(), false);
            QDLog.d(TAG, "moveCamera", false);
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
        }

        addingMarkers = false;
    }

    /**
     * Spreads out events that would overlap on the map. Each event is compared with every other
     * event that has coordinates and a different time; events sharing a time are skipped. When the
     * two are under 75 meters apart, random points within 200 meters are drawn until one is at
     * least 75 meters from the other event. The new position is written back into the event, so
     * later comparisons use the moved coordinates.
     */
    private void randomizeDuplicateEventLocations(List<ThroughputEvent> events) {
        if (events == null || events.isEmpty()) {
            return;
        }

        for(ThroughputEvent info: events) {
            if (info == null || info.lat == null || info.lon == null) {
                continue;
            }

            double originalLat = info.lat;
            double originalLon = info.lon;
            double newLat = originalLat;
            double newLon = originalLon;
            for(ThroughputEvent innerInfo: events) {
                if (innerInfo == null || innerInfo.time == info.time || innerInfo.lat == null || innerInfo.lon == null) {
                    continue;
                }

                double innerLat = innerInfo.lat;
                double innerLon = innerInfo.lon;

                float[] result1 = new float[1];
                Location.distanceBetween(newLat, newLon, innerLat, innerLon, result1);
                // Only move icons that are less than 75 meters apart
                if (result1[0] < 75) {
                    LatLng location = new LatLng(newLat, newLon);
                    // Pick random points within 200 meters until the icon is at least 75 meters from the other one
                    while (result1[0] < 75) {
                        LatLng newPoint = getRandomLocation(location, 200);
                        newLat = newPoint.latitude;
                        newLon = newPoint.longitude;
                        // Recalculate distance to the other icon
                        Location.distanceBetween(newLat, newLon, innerLat, innerLon, result1);
                    }
                    info.lat = newLat;
                    info.lon = newLon;
                }
            }
        }
    }

    /**
     * Returns 1 when the map exists and the event has coordinates, even if no icon could be loaded
     * and so no marker was drawn. Returns 0 otherwise. addTroughputMarkers sums these results to
     * decide whether to move the camera.
     */
    private int addEventMarker(ThroughputEvent event, LatLngBounds.Builder locationBoundBuilder) {
        QDLog.d(TAG, "addEventMarker, map:" + mMap, false);
        if (mMap == null) {
            QDLog.e(TAG, "addMarker(), map is null");
        } else if (event == null) {
            QDLog.e(TAG, "addMarker(), event is null");
        } else if (event.lat == null || event.lon == null) {
            QDLog.e(TAG, "event coordinates null");
        } else {

            String typeText  = event.application;
            String timeText = TimeUtil.millisecondsToTicketTimeFormat(event.time);

            String image = "";
            // Ratings 1 to 5 select the drawables circle1 to circle5. Any other rating leaves
            // image unchanged.
            switch (event.rating) {
                case 1:
                    image = "circle1";
                    break;
                case 2:
                    image = "circle2";
                    break;
                case 3:
                    image = "circle3";
                    break;
                case 4:
                    image = "circle4";
                    break;
                case 5:
                    image = "circle5";
                    break;
                default:
            }

            LatLng location = new LatLng(event.lat, event.lon);
            // The location joins the bounds before the icon check, so the camera also covers
            // events whose icon failed to load.
            locationBoundBuilder.include(location);


            Bitmap resizedBitmap = resizeMapIcons(image, 48, 48);
            if (resizedBitmap != null) {
                Marker marker = mMap.addMarker(new MarkerOptions().position(location)
                        .title(typeText).snippet(timeText)
                        .icon(BitmapDescriptorFactory.fromBitmap(resizedBitmap))
                        .infoWindowAnchor(0.5f, 0.5f));
                // Each marker goes into both collections: the map serves click lookups, and the
                // list serves removal on the next update.
                mEventMarkerMap.put(marker, event);
                mThroughputMarkers.add(marker);
            }
            return 1;
        }
        return 0;
    }

    /**
     * Finds the drawable named iconName in the app's package and scales it to width by height dp
     * converted to pixels. Filtering is off. Returns null when the resource cannot be decoded, so
     * the caller skips that marker.
     */
    public Bitmap resizeMapIcons(String iconName, int width, int height) {

        int widthPixels = (int) convertDpToPixel(width);
        int heightPixels = (int) convertDpToPixel(height);
        Bitmap resizedBitmap;

        int resourceId = getResources().getIdentifier(iconName, "drawable",  getActivity().getPackageName());

        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        if (imageBitmap != null) {
            resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, widthPixels, heightPixels, false);
        }
        else {
            QDLog.e(TAG, "No resource for icon:" + iconName);
            resizedBitmap = null;
        }

        return resizedBitmap;
    }

    /**
     * Converts dp to pixels as dp × densityDpi / 160; for example, 48 dp on a 480 dpi screen gives
     * 144 pixels.
     */
    public float convertDpToPixel(float dp){
        Resources resources = getActivity().getApplicationContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    @Override
    public void onEventsReady(List<ThroughputEvent> events) {
        // Ignored while detached, since building markers needs the activity and its resources.
        if (!isAdded()) {
            return;
        }
        super.onEventsReady(events);
        if (mThroughputMarkers == null) {
            mThroughputMarkers = new ArrayList<>();
        } else {
            // Old markers are removed from the map before the list is emptied; otherwise they
            // would stay drawn with nothing left to reach them.
            setMarkerVisibility(false, true, mThroughputMarkers);
            mThroughputMarkers.clear();
        }
        // Positions are adjusted before markers are added, so each marker uses the spread-out
        // coordinates.
        randomizeDuplicateEventLocations(events);
        addTroughputMarkers(events);

    }

}
