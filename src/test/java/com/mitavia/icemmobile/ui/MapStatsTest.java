/*
 * Drives the app under Robolectric through AppHost and checks what the map and stats pages draw
 * from throughput records. Each test accepts the disclaimer, launches the app and waits for the
 * login request, then hands DataRecords straight to the running service. The helpers look up views
 * in the main activity, click or touch them, and run the host for a fixed time so that posted UI
 * work finishes before the asserts. tearDown puts back the static Play Services status that one
 * test changes, then stops the host.
 */
package com.mitavia.icemmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.model.BitRateData;
import com.mitavia.icemengine.model.DataRecord;
import com.mitavia.icemengine.model.GeoLocation;
import com.mitavia.icemengine.model.GsmInformation;
import com.mitavia.icemmobile.AppHost;
import com.mitavia.icemmobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The map (tile 5) and stats (tile 6) pages, from MainView's tiles, with throughput records handed
 * to the running ICEMService as DetectorManager hands them: two speed tests, a browser test and a
 * background measurement of the Wi-Fi hotspot.
 */
@RunWith(RobolectricTestRunner.class)
public class MapStatsTest {
	/**
	 * A new host is made in setUp for each test and stopped in tearDown.
	 */
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		// sDeviceStatus is static, so the SERVICE_MISSING value set by
		// mapTileShowsMapsNotInstalledWithoutPlayServices has to be reset here; otherwise it could
		// reach later tests.
		GoogleApiAvailability.sDeviceStatus = ConnectionResult.SUCCESS;
		host.stop();
	}

	@Test
	public void mapAndStatsShowTheMeasurementsOfTheChosenFilter() throws Exception {
		start();
		String pkg = host.app.getPackageName();
		// The records are a minute apart, oldest first, so the stats chart puts the 1280 record at
		// x index 0 and the 640 record at x index 1.
		long now = System.currentTimeMillis();
		// Taking max as kBps, 1280 × 8 / 1024 = 10 Mbps and 640 gives 5. These are the values the
		// popup and chart show.
		store(now - 240000, 3, pkg, 1280, 48.20, 16.37, null); // 10 Mbps
		store(now - 180000, 3, pkg, 640, 48.30, 16.50, null); // 5 Mbps
		Bundle browser = new Bundle();
		browser.putInt("rating", 4);
		browser.putLong("total_time", 3000);
		browser.putLong("time_to_first_byte", 250);
		// The browser result's rating 4 is the value the stats chart plots under filter 3.
		// total_time 3000 appears as "3 s" and time_to_first_byte 250 as "250 ms".
		store(now - 120000, 2, pkg, 2560, 48.25, 16.40, browser);
		// With testId -1 no active test id or result is set, and the package differs from the
		// app's. Only the background filter shows this record.
		store(now - 60000, -1, "wifiap", 512, 48.10, 16.20, null);

		tap(R.id.open_main_map);
		GoogleMap map = map();
		List<Marker> markers = map.getMarkers();
		// The two markers are the type-3 records: tapping them shows 10 and 5. The browser and
		// background records show up only under their own filters.
		assertEquals(2, markers.size());
		double cameraLat = map.getCameraPosition().target.latitude;
		// The camera target falls between the latitudes of the two shown records, 48.20 and 48.30.
		assertTrue(cameraLat > 48.20 && cameraLat < 48.30);
		View popup = view(R.id.map_info_detail);
		map.tapMarker(markers.get(0));
		host.run(100);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals("10", text(R.id.event_detail_center_text_2));
		assertEquals("Mbps", text(R.id.event_detail_center_text_3));
		assertEquals("LTE", text(R.id.event_detail_network));
		assertEquals("Test Operator", text(R.id.event_detail_network_name));
		assertTrue(text(R.id.event_detail_date).length() > 0);
		// 48.0, 16.0 is away from every stored position, so the tap hits the map and not a marker.
		map.tapMap(new LatLng(48.0, 16.0));
		assertEquals(View.INVISIBLE, popup.getVisibility());
		map.tapMarker(markers.get(1));
		assertEquals("5", text(R.id.event_detail_center_text_2));
		popup.performClick();
		assertEquals(View.INVISIBLE, popup.getVisibility());

		// touch sends a bare ACTION_DOWN, not a click. Filter 3 leaves only the browser record and
		// turns its label accanto_red.
		touch(R.id.filter_test_type_3);
		assertEquals(1, map.getMarkers().size());
		assertEquals(host.app.getResources().getColor(R.color.accanto_red),
				((TextView) view(R.id.text_test_type_3)).getCurrentTextColor());
		map.tapMarker(map.getMarkers().get(0));
		assertEquals("3 s", text(R.id.event_detail_center_text_2));
		assertEquals("250 ms", text(R.id.event_detail_center_text_4));
		// The background filter shows only the wifiap record, with its app image.
		touch(R.id.background_tests);
		assertEquals(1, map.getMarkers().size());
		assertEquals(View.VISIBLE, view(R.id.map_app_1_image).getVisibility());

		// Back, as Android's Activity.onBackPressed does it (Robolectric's only finishes).
		host.main.get().getFragmentManager().popBackStackImmediate();
		// The stats page opens with the filter left from the map, so it shows the single
		// background entry.
		tap(R.id.open_main_stats);
		assertEquals(1, dataSet().getEntryCount()); // the background filter stays chosen
		touch(R.id.quality_tests);
		// Filter 1 shows the two speed entries in time order, 10 then 5. The detail text shows the
		// newest entry until a value is tapped.
		touch(R.id.filter_test_type_1);
		LineDataSet speed = dataSet();
		assertEquals(2, speed.getEntryCount());
		assertEquals(10f, speed.getEntryForXIndex(0).getVal(), 0.01f);
		assertEquals(5f, speed.getEntryForXIndex(1).getVal(), 0.01f);
		assertEquals("5", text(R.id.event_detail_center_text_2));
		((LineChart) view(R.id.stats_linechart)).tapValue(0, 0);
		assertEquals("10", text(R.id.event_detail_center_text_2));
		touch(R.id.filter_test_type_3);
		assertEquals(1, dataSet().getEntryCount());
		assertEquals(4f, dataSet().getEntryForXIndex(0).getVal(), 0.01f); // browser tests by rating
	}

	@Test
	public void mapTileShowsMapsNotInstalledWithoutPlayServices() throws Exception {
		GoogleApiAvailability.sDeviceStatus = ConnectionResult.SERVICE_MISSING;
		start();
		tap(R.id.open_main_map);
		assertEquals(host.app.getString(R.string.play_services_not_available), text(R.id.map_failure_explanation));
		assertNull(host.main.get().findViewById(R.id.mapview));
		assertNull(host.main.get().findViewById(R.id.test_navigation_container));
	}

	@Test
	public void aMapPageRestoredWithTheActivityFollowsTheFilter() throws Exception {
		start();
		String pkg = host.app.getPackageName();
		long now = System.currentTimeMillis();
		store(now - 180000, 3, pkg, 1280, 48.20, 16.37, null);
		store(now - 120000, 3, pkg, 640, 48.30, 16.50, null);
		store(now - 60000, 2, pkg, 2560, 48.25, 16.40, new Bundle());
		tap(R.id.open_main_map);
		host.main.recreate(); // a configuration change, such as another system language
		host.run(500);
		assertEquals(2, map().getMarkers().size());
		touch(R.id.filter_test_type_3);
		assertEquals(1, map().getMarkers().size());
	}

	@Test
	public void aTabOpenedFromTheStatsPageShowsItsPageWithoutTheFilterPanel() throws Exception {
		start();
		tap(R.id.open_main_stats);
		assertTrue(view(R.id.test_navigation_container).isShown());
		tap(R.id.navigation_calls);
		assertTrue(view(R.id.calls_piechart).isShown());
		assertNull(view(R.id.test_navigation_container));

		host.main.get().onBackPressed(); // back to the start page, with no panel left over
		host.run(100);
		assertTrue(view(R.id.open_main_stats).isShown());
		assertNull(view(R.id.test_navigation_container));
	}

	/**
	 * The disclaimer is accepted before launch. The wait allows up to 20000 ms for the host's
	 * server to log a request containing "authentication".
	 */
	private void start() {
		ICEMSettings.setDisclaimerAccepted(host.app);
		host.launch();
		assertTrue(host.runUntil(() -> host.server.getRequests().toString().contains("authentication"), 20000));
	}

	/** A type-11 record of the given active test (-1: background) with its download rate and place. */
	private void store(long time, int testId, String pkg, float max, double lat, double lon, Bundle result) {
		DataRecord record = new DataRecord();
		record.setReportType(DataRecord.TYPE_ACTIVE_DATA_SERVICE);
		record.setTimeStamp(time);
		GsmInformation gsm = new GsmInformation();
		gsm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		gsm.setOperatorName("Test Operator");
		record.setGsmInformation(gsm);
		GeoLocation geo = new GeoLocation();
		geo.setmLatitude(lat);
		geo.setmLongitude(lon);
		record.setGeoLocation(geo);
		BitRateData download = new BitRateData();
		download.max = max;
		// avg is half of max: 1280 gives 640.
		download.avg = max / 2;
		download.appPackageName = pkg;
		download.appName = "Wi-Fi hotspot";
		record.setDownloadRateData(download);
		// Only active tests get a test id and result. The first argument of setActiveTestResult is
		// 3 for every test id, and result may be null.
		if (testId != -1) {
			record.setActiveTestId(testId);
			record.setActiveTestResult(3, result);
		}
		host.service.get().measurementReady(record);
	}

	private GoogleMap map() {
		// The one-element array lets the anonymous callback hand the map out, since it can capture
		// only effectively final locals.
		final GoogleMap[] map = new GoogleMap[1];
		((com.google.android.gms.maps.MapView) view(R.id.mapview)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map[0] = googleMap;
			}
		});
		// The callback gets 200 ms of host time. If it has not run by then, this returns null.
		host.run(200);
		return map[0];
	}

	private LineDataSet dataSet() {
		return ((LineChart) view(R.id.stats_linechart)).getData().getDataSetByIndex(0);
	}

	private View view(int id) {
		return host.main.get().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void tap(int id) {
		view(id).performClick();
		host.run(500);
	}

	private void touch(int id) {
		// MotionEvent.obtain(downTime 0, eventTime 0, ACTION_DOWN, x 0, y 0, metaState 0). Only
		// the down event is sent, with no ACTION_UP after it.
		view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		host.run(100);
	}
}
