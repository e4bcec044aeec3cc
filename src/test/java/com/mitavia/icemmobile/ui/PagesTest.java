/*
 * Tests the calls and service pages and the status screen by feeding the running engine. Call data
 * comes from phone-state changes made through ShadowTelephonyManager; throughput comes from
 * DataRecords passed to the service's measurementReady. There is no @Before: start makes the host,
 * so each test calls start before anything else touches host. Call lengths come from sClockOffset,
 * which the engine's replaced clock adds to system time, so a call lasts without a real wait.
 * tearDown zeroes the offset and stops the host.
 */
package com.mitavia.icemmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.IICEMService;
import com.mitavia.icemengine.model.BitRateData;
import com.mitavia.icemengine.model.DataRecord;
import com.mitavia.icemengine.model.GsmInformation;
import com.mitavia.icemengine.model.ICEMServiceInfo;
import com.mitavia.icemengine.utils.Clock;
import com.mitavia.icemengine.utils.SdkSystemClock;
import com.mitavia.icemengine.utils.TimeUtil;
import com.mitavia.icemmobile.AppHost;
import com.mitavia.icemmobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The calls and service-quality pages opened from MainView's navigation bar, and the status screen,
 * with data the running engine computed from simulated input.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	/**
	 * Assigned only in start. tearDown's stop also relies on start having run.
	 */
	private AppHost host;
	/** Added to the engine's clock, so that a simulated call lasts without waiting for it. */
	private static long sClockOffset;

	@After
	public void tearDown() {
		// The offset is static and is read by the clock installed in the calls test. Resetting it
		// makes engine time equal system time again.
		sClockOffset = 0;
		host.stop();
	}

	@Test
	public void callsTabShowsTheCallsDetectedFromThePhoneState() throws Exception {
		start();
		tap(R.id.navigation_calls);
		PieChart pie = (PieChart) view(R.id.calls_piechart);
		assertEquals(host.app.getString(R.string.no_call_records), pie.getCenterText());

		// The clock is swapped in before the first call, so the offsets added in call count toward
		// each call's length.
		Clock.setClock(new SdkSystemClock() {
			public long elapsedRealtime() {
				return SystemClock.elapsedRealtime() + sClockOffset;
			}

			public long currentTimeMillis() {
				return System.currentTimeMillis() + sClockOffset;
			}
		});
		ShadowTelephonyManager phone = shadowOf(
				(TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE));
		// Ringing before the first off hook makes that call incoming. The second call goes off
		// hook with no ring, which the inline comment counts as outgoing.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+43100");
		// 90 s is 1.5 minutes in the incoming chart's first data set.
		call(phone, 90); // incoming at home, ended well
		phone.setIsNetworkRoaming(true);
		ServiceState lost = new ServiceState();
		lost.setState(ServiceState.STATE_OUT_OF_SERVICE);
		phone.setServiceState(lost);
		// 30 s is 0.5 minutes in data set 1 of the outgoing chart. Roaming and the lost service
		// state were set before this call.
		call(phone, 30); // outgoing in roaming, dropped
		host.run(500);

		// One dropped call out of two gives 50, which is formatted by the dropped_calls_rate
		// string.
		assertEquals(host.app.getString(R.string.dropped_calls_rate, 50f), pie.getCenterText());
		// Pie entry 1 holds 1, the single dropped call.
		assertEquals(1f, pie.getData().getDataSetByIndex(0).getEntryForXIndex(1).getVal(), 0f);
		assertEquals(4, ((ViewGroup) view(R.id.quality_stars)).getChildCount());
		assertEquals(1.5f, minutes(R.id.incoming_calls_barchart, 0), 0.001f);
		assertEquals(0f, minutes(R.id.incoming_calls_barchart, 1), 0.001f);
		assertEquals(0.5f, minutes(R.id.outgoing_calls_barchart, 1), 0.001f);

		((Spinner) view(R.id.timeselector)).setSelection(1);
		host.run(200);
		assertEquals(1, ICEMSettings.getCallQualityTimeFrame(host.app));
	}

	@Test
	public void serviceTabShowsTheRatingAndBestSpeedOfTheStoredMeasurements() throws Exception {
		start();
		// The page is opened before the record is stored, so the values below come from the page
		// updating on a new measurement.
		tap(R.id.navigation_service);
		storeThroughput(1280); // 10 Mbps
		host.run(500);

		// the phone has been on LTE data since the start
		View uptime = view(R.id.connectivity_circle);
		assertEquals("4G uptime", text(uptime, R.id.connectivity_title));
		assertEquals("100", text(uptime, R.id.measurement));

		for (int star : new int[] { R.id.star_today_1, R.id.star_today_2, R.id.star_today_3, R.id.star_today_4,
				R.id.star_today_5 }) {
			assertEquals(View.VISIBLE, view(star).getVisibility()); // all the time on 4G: 5 stars
		}
		View speed = view(R.id.max_speed_circle);
		assertEquals("10", text(speed, R.id.measurement));
		assertEquals("Mbps", text(speed, R.id.measurement_unit_bottom));
		// commit writes the unit setting at once. The speed circle then shows 1280 without the
		// page being reopened.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putBoolean(ICEMSettings.SETTING_SPEED_UNIT, false).commit(); // kBps
		assertEquals("1280", text(speed, R.id.measurement));
		tap(R.id.ping_circle);
		assertEquals("Worst ping", text(speed.getRootView(), R.id.ping_title));

		// Tapping the stars switches the header to the week rating, and the ping circle's title
		// changes with it.
		tap(R.id.quality_stars);
		assertEquals(host.app.getString(R.string.quality_rate_week),
				text(speed.getRootView(), R.id.quality_header_text));
		assertEquals("Best ping", text(speed.getRootView(), R.id.ping_title));
	}

	@Test
	public void topAppCircleTellsTheBestSpeedOfTheApp() throws Exception {
		start();
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putBoolean(ICEMSettings.SETTING_SPEED_UNIT, false).commit(); // kBps
		// Both records are stored before the page opens, under the app's package. The toast counts
		// 2 and gives the larger max, 1280, in kBps.
		storeThroughput(1280);
		storeThroughput(640);
		tap(R.id.navigation_service);
		tap(R.id.top_app_1);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("2 measurements") && toast.endsWith("Best: 1280kBps"));
	}

	@Test
	public void statusScreenShowsTheStatisticsOfTheBoundService() throws Exception {
		start();
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("23201");
		// The engine's counters outlive a service instance, so the count is taken before.
		ICEMServiceInfo before = IICEMService.Stub.asInterface(host.service.get().onBind(null)).getServiceInfo();
		// Returns the record's timestamp, one minute before now, which the status screen shows as
		// its last time.
		long reported = storeThroughput(640);

		host.run(1000); // the menu drops taps in the first second of the clock
		host.tapMenuItem(host.main.get(), "Status");
		Activity status = host.launchStartedActivity(host.main.get());
		host.run(200);
		View screen = status.getWindow().getDecorView();
		assertEquals("23201", text(screen, R.id.text_sim_operator_code));
		assertEquals("" + (before.getThroughputCount() + 1), text(screen, R.id.tv_pings));
		assertEquals(TimeUtil.millisecondsToString(reported), text(screen, R.id.tv_lasttime));
		assertEquals(before.getServiceStarted(), text(screen, R.id.tv_service_started));
	}

	@Test
	public void statusScreenLeftBeforeTheServiceAnswersReleasesItsBinding() throws Exception {
		start();
		// The number of bound connections is noted before the status screen opens, so the check
		// below can show the binding was released.
		int bound = shadowOf(host.app).getBoundServiceConnections().size();
		host.run(1000); // the menu drops taps in the first second of the clock
		host.tapMenuItem(host.main.get(), "Status");
		// The activity is built from the intent the menu tap started, then created, started and
		// stopped without ever resuming.
		Robolectric.buildActivity(StatusActivity.class, shadowOf(host.main.get()).getNextStartedActivity())
				.create().start().stop(); // back at once
		assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
	}

	private void start() throws Exception {
		host = new AppHost();
		ICEMSettings.setDisclaimerAccepted(host.app);
		host.launch();
		assertTrue(host.runUntil(() -> host.server.getRequests().toString().contains("authentication"), 20000));
	}

	/** Off hook, the given seconds later back to idle. */
	private void call(ShadowTelephonyManager phone, int seconds) {
		// Off hook, then the offset moves on by seconds × 1000 before idle: 90 gives 90000 ms, so
		// the engine sees a 90 s call.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		sClockOffset += seconds * 1000L;
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
	}

	/** A throughput measurement handed to the running service as DetectorManager hands it. */
	private long storeThroughput(float maxKBps) {
		DataRecord record = new DataRecord();
		record.setReportType(DataRecord.TYPE_ACTIVE_DATA_SERVICE);
		// The timestamp is one minute in the past, and that value is returned.
		record.setTimeStamp(System.currentTimeMillis() - 60000);
		GsmInformation gsm = new GsmInformation();
		gsm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		record.setGsmInformation(gsm);
		BitRateData download = new BitRateData();
		download.max = maxKBps;
		download.avg = maxKBps / 2;
		download.appPackageName = host.app.getPackageName();
		download.appName = "ICEM Mobile";
		record.setDownloadRateData(download);
		host.service.get().measurementReady(record);
		return record.getTimeStamp();
	}

	private float minutes(int chart, int dataSet) {
		// Reads the first entry (x index 0) of the chosen data set. A 90 s call reads as 1.5.
		return ((BarChart) view(chart)).getData().getDataSetByIndex(dataSet).getEntryForXIndex(0).getVal();
	}

	private View view(int id) {
		return host.main.get().findViewById(id);
	}

	/**
	 * Static and taking a parent, so it can read from the status activity's decor view as well as
	 * from the main activity.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void tap(int id) {
		view(id).performClick();
		host.run(500);
	}
}
