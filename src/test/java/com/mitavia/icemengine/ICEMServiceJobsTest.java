/*
 * Runs ICEMService's background jobs end to end under Robolectric. Each test logs in through
 * AppHost, then imitates what Android would deliver: alarms fired through ShadowAlarmManager,
 * telephony and connectivity changes, and broadcasts. It then checks the requests and uploads the
 * backend has recorded. setUp installs an engine clock shifted by the static sClockOffset, which
 * lets a test pass an hour without waiting, and tearDown resets that offset. Helpers find alarms
 * by their saved intent action and reach the engine's private fields by reflection, and results
 * that arrive asynchronously are awaited with host.runUntil and a timeout.
 */
package com.mitavia.icemengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.mitavia.backend.BackendServer;
import com.mitavia.icemengine.detection.ping.PingTask;
import com.mitavia.icemengine.detection.ping.PingUtil;
import com.mitavia.icemengine.detection.ping.ProcessExecutor;
import com.mitavia.icemengine.model.storage.DataRecordCache;
import com.mitavia.icemengine.model.storage.HandoverCache;
import com.mitavia.icemengine.utils.Clock;
import com.mitavia.icemengine.utils.FileUtil;
import com.mitavia.icemengine.utils.SdkSystemClock;
import com.mitavia.icemmobile.AppHost;
import com.mitavia.icemmobile.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ICEMService's jobs from their real starts (MainView, alarms, phone state, the manifest's
 * receivers), against the backend stand-in. Login's token and configuration are tested in
 * network/ServerManagerTest, the records' contents in ICEMServiceDetectionTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ICEMServiceJobsTest {
	/**
	 * One hour in milliseconds, 3,600,000, computed in int arithmetic that fits well below the int
	 * limit before it widens to long.
	 */
	private static final long HOUR = 60 * 60 * 1000;
	/**
	 * Added to both readings of the engine clock. It is static, so tearDown must zero it or a
	 * later test would start an hour or more ahead.
	 */
	private static long sClockOffset;

	private AppHost host;
	private ShadowTelephonyManager phone;
	/**
	 * Filled by Callback in the order the service calls it, so a test checks for an entry with
	 * contains() rather than by position.
	 */
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// the engine's clock, so that an hour of no service can pass
		Clock.setClock(new SdkSystemClock() {
			// Wall time and elapsed time are shifted by the same offset, so a duration measured
			// with either clock grows by the whole jump.
			public long elapsedRealtime() { return SystemClock.elapsedRealtime() + sClockOffset; }
			public long currentTimeMillis() { return System.currentTimeMillis() + sClockOffset; }
		});
		host = new AppHost();
		Configuration.getInstance().loadConfiguration(host.app);
		phone = shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE));
		// Every test starts on cell 100 in LAC 21, so later changes to cells 101 and above are
		// always a different cell.
		phone.setCellLocation(cell(100));
	}

	@After
	public void tearDown() {
		host.stop();
		sClockOffset = 0;
	}

	@Test
	public void loginFetchesTicketsSchedulesItsAlarmsAndRegistersForPush() throws Exception {
		// MainView's bind makes the first client; this one is registered before the service runs
		binder().registerCallback(new Callback());
		// The callback is registered before login, so it receives the authenticated and connection
		// events that login causes.
		login();

		List<String> requests = host.server.getRequests();
		// The ticket request must appear after the authentication request in the server's recorded
		// order.
		assertTrue(requests.indexOf("POST /gettickets/") > requests.indexOf("POST /authentication/"));
		// The server maps the token saved on the device back to the device id it assigned at
		// login.
		String device = host.server.getDeviceId(ICEMSettings.getToken(host.app));
		String gcmId = host.app.getSharedPreferences("SERVICE_PREFS", Context.MODE_PRIVATE)
				.getString("gcm_reg", null);
		assertNotNull(gcmId);
		// The push id the app saved under "gcm_reg" must be the one the server holds for this
		// device.
		assertEquals(gcmId, host.server.getGcmRegistrationId(device));
		// The host lookup runs every 24 hours, while app statistics and the service's restart
		// alarm each run every hour.
		assertEquals(24 * HOUR, alarm(ICEMService.ACTION_HOST_LOOKUP).interval);
		assertEquals(HOUR, alarm(ICEMService.ACTION_APP_STATISTICS).interval);
		assertEquals(HOUR, alarm(ICEMService.ACTION_STARTED_FROM_ALARM_MANAGER).interval);
		assertTrue(events.contains("authenticated true"));
		assertTrue(events.contains("connectionChanged " + ICEMService.VALUE_CONNECTED_TO_MOBILE + " true"));
	}

	@Test
	public void backgroundAlarmsEndInRecordsThatAreUploaded() throws Exception {
		login();
		// The app-statistics alarm adds one record, which later appears as the report's single
		// appstatistics entry.
		fire(ICEMService.ACTION_APP_STATISTICS);
		// mobile data since the start: a throughput run and a ping, which this machine answers
		assertNotNull(alarm(ICEMService.ACTION_THROUGHPUT_MEASUREMENT));
		// Type 11 is the throughput record, which carries the ping asserted further down.
		assertTrue(host.runUntil(() -> cached(11), 20000));
		// an hour out of service
		phone.setServiceState(serviceState(ServiceState.STATE_OUT_OF_SERVICE));
		// run(0) handles the state change before the clock jumps, so the outage starts at the
		// earlier time and the alarm fired an hour later sees a duration of at least HOUR.
		host.run(0);
		sClockOffset += HOUR;
		fire(ICEMService.ACTION_NO_VOICE_SERVICE);
		// Three records (app statistics, throughput and no coverage) are cached at this point, and
		// none has been uploaded yet.
		assertEquals(0, host.server.getUploadCount(BackendServer.KIND_REPORTS));

		// The upload counts as finished only when the report file is also gone, meaning the server
		// answered and the file was deleted.
		fire(ICEMService.ACTION_STARTED_FROM_ALARM_MANAGER);
		assertTrue(host.runUntil(() -> host.server.getUploadCount(BackendServer.KIND_REPORTS) == 1
				&& FileUtil.getReportFileList(host.app).length == 0, 20000));
		JSONObject report = host.server.getUploads().get(0).body;
		assertEquals("20", report.getJSONArray("infos").getJSONObject(0).getString("type"));
		assertEquals(1, report.getJSONArray("appstatistics").length());
		assertEquals("google.com", report.getJSONArray("throughputs").getJSONObject(0)
				.getJSONObject("ping").getString("address"));
		assertTrue(report.getJSONArray("nocoverages").getJSONObject(0)
				.getJSONObject("noservice").getLong("dur") >= HOUR);
	}

	@Test
	public void aPingWithoutRepliesIsTriedAgain() throws Exception {
		login();
		assertTrue(host.runUntil(() -> cached(11), 20000));
		// Reaches DetectorManager's PingTask through its private fields, because the service
		// exposes no access to it.
		PingTask ping = ReflectionHelpers.getField(ReflectionHelpers.getField(host.service.get(), "mDetectorManager"),
				"mPingTask");
		// The first ping must finish before the executor is replaced, so that only later pings get
		// the no-reply output.
		assertTrue(host.runUntil(() -> !ping.isActive(), 10000));
		// the next ping's command gets no replies
		AtomicInteger runs = new AtomicInteger();
		((PingUtil) ReflectionHelpers.getField(ping, "mPingUtil")).setProcessExecutor(new ProcessExecutor() {
			@Override
			public StringBuffer execCommand(String command) {
				runs.incrementAndGet();
				return new StringBuffer("5 packets transmitted, 0 received, 100% packet loss, time 4005ms\n");
			}
		});
		// Advances the main looper by one PingTask period before the throughput alarm starts the
		// next ping.
		shadowOf(Looper.getMainLooper()).idleFor(PingTask.PERIOD, TimeUnit.MILLISECONDS);
		fire(ICEMService.ACTION_THROUGHPUT_MEASUREMENT);
		// A count above 1 means the ping with no replies was run again after the first failure.
		assertTrue(host.runUntil(() -> runs.get() > 1, 10000));
	}

	@Test
	public void wifiSignalAndScreenBroadcastsReachTheRecords() throws Exception {
		login();
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED));
		// -61 dBm is the signal value that later appears as the report's wifiloc dbm.
		host.app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -61));
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The screen-off broadcast is handled before the switch to UMTS on cell 101, so handover 0
		// records screenstateon false. The LTE switch on cell 102 follows screen on, so handover 1
		// records true.
		host.run(0);
		phone.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		phone.setCellLocation(cell(101));
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		host.run(0);
		phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		phone.setCellLocation(cell(102));

		HandoverCache handovers = HandoverCache.getInstance(host.app);
		assertFalse(handovers.getIndex(0).toJSON().getBoolean("screenstateon"));
		assertTrue(handovers.getIndex(1).toJSON().getBoolean("screenstateon"));
		fire(ICEMService.ACTION_STARTED_FROM_ALARM_MANAGER);
		assertTrue(host.runUntil(() -> host.server.getUploadCount(BackendServer.KIND_REPORTS) == 1, 20000));
		// The RSSI broadcast's value reaches the first info record of the uploaded report.
		assertEquals(-61, upload(BackendServer.KIND_REPORTS).getJSONArray("infos").getJSONObject(0)
				.getJSONObject("wifiloc").getInt("dbm"));
	}

	@Test
	public void wifiLostWithNoOtherNetworkLeavesTheRecordsWithoutWifi() throws Exception {
		login();
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED));
		// A null active network means the device has no connection while the info alarm fires.
		network(null);
		fire(ICEMService.ACTION_STARTED_FROM_ALARM_MANAGER);
		// Mobile LTE comes back only after the info record exists, so the report is sent on
		// reconnect without any Wi-Fi location.
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		assertTrue(host.runUntil(() -> upload(BackendServer.KIND_REPORTS) != null, 20000));
		assertFalse(upload(BackendServer.KIND_REPORTS).getJSONArray("infos").getJSONObject(0).has("wifiloc"));
	}

	@Test
	public void reportsWaitForFiveRecordsOrTheConnection() throws Exception {
		login();
		// Four app-statistics records stay one short of the threshold of five, so run(500) ends
		// with nothing uploaded.
		for (int i = 0; i < 4; i++) {
			fire(ICEMService.ACTION_APP_STATISTICS);
		}
		host.run(500);
		assertEquals(0, host.server.getUploadCount(BackendServer.KIND_REPORTS));
		// The fifth record reaches the threshold, and all five go out in one report.
		fire(ICEMService.ACTION_APP_STATISTICS);
		assertTrue(host.runUntil(() -> host.server.getUploadCount(BackendServer.KIND_REPORTS) == 1, 20000));
		assertEquals(5, host.server.getUploads().get(0).body.getJSONArray("appstatistics").length());

		// offline an hour: the info report and the no-data report wait in a file
		network(null);
		sClockOffset += HOUR;
		// The no-data alarm fires an hour later by the engine clock, and the info alarm follows
		// while the device is still offline. The single file holds both reports until the
		// connection returns.
		fire(ICEMService.ACTION_NO_DATA_SERVICE);
		fire(ICEMService.ACTION_STARTED_FROM_ALARM_MANAGER);
		assertEquals(1, FileUtil.getReportFileList(host.app).length);
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		assertTrue(host.runUntil(() -> host.server.getUploadCount(BackendServer.KIND_REPORTS) == 2
				&& FileUtil.getReportFileList(host.app).length == 0, 20000));
		// The second upload is the one sent on reconnect. It carries one info record and an outage
		// of at least HOUR.
		JSONObject report = host.server.getUploads().get(1).body;
		assertEquals(1, report.getJSONArray("infos").length());
		assertTrue(report.getJSONArray("nodataservices").getJSONObject(0)
				.getJSONObject("noservice").getLong("dur") >= HOUR);
	}

	@Test
	public void phoneEventsAreUploadedAtTheirThresholdsAndADroppedCallNotifies() throws Exception {
		login();
		// generation changes are handovers, sent five at a time
		for (int i = 1; i <= 5; i++) {
			assertEquals(0, host.server.getUploadCount(BackendServer.KIND_HANDOVERS));
			phone.setNetworkType(i % 2 == 1 ? TelephonyManager.NETWORK_TYPE_UMTS : TelephonyManager.NETWORK_TYPE_LTE);
			phone.setCellLocation(cell(100 + i));
			host.run(0);
		}
		assertTrue(host.runUntil(() -> host.server.getUploadCount(BackendServer.KIND_HANDOVERS) == 1
				&& FileUtil.getHandoverFileList(host.app).length == 0, 20000));
		assertEquals(5, upload(BackendServer.KIND_HANDOVERS).getJSONArray("handovers").length());

		// a call that ends out of service: its service event goes at once, the drop notifies
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone.setServiceState(serviceState(ServiceState.STATE_OUT_OF_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(host.runUntil(() -> host.server.getUploadCount(BackendServer.KIND_SERVICE_EVENTS) == 1
				&& FileUtil.getServiceEventFileList(host.app).length == 0, 20000));
		assertEquals(1, upload(BackendServer.KIND_SERVICE_EVENTS).getJSONArray("serviceevents").length());
		// The first posted notification must carry the call-drop title and text from the app's
		// resources.
		Notification drop = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals(host.app.getString(R.string.call_drop_title), shadowOf(drop).getContentTitle().toString());
		assertEquals(host.app.getString(R.string.call_drop_text), shadowOf(drop).getContentText().toString());
	}

	@Test
	public void bootStartsTheServiceOnlyWithTheDisclaimerAcceptedAndAutostartOn() {
		// The disclaimer is not accepted yet, so boot starts nothing.
		assertFalse(boot());
		ICEMSettings.setDisclaimerAccepted(host.app);
		// commit() writes the preference synchronously, so the boot receiver reads autostart off
		// and then on.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putBoolean(ICEMSettings.SETTING_AUTOSTART, false).commit();
		assertFalse(boot());
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putBoolean(ICEMSettings.SETTING_AUTOSTART, true).commit();
		assertTrue(boot());

		// the started service logs in and measures in the background
		assertTrue(host.runUntil(() -> host.server.getRequests().contains("POST /authentication/"), 20000));
		assertNotNull(alarm(ICEMService.ACTION_STARTED_FROM_ALARM_MANAGER));
	}

	@Test
	public void aNewSimMakesTheServiceLogInAgain() {
		login();
		// The new subscriber id plus the SIM broadcast must produce a second authentication
		// request and save the new IMSI.
		phone.setSubscriberId("232019999999999");
		host.app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		assertTrue(host.runUntil(() -> count("POST /authentication/") == 2, 20000));
		assertEquals("232019999999999", ICEMSettings.getIMSI(host.app));
	}

	@Test
	public void addedAndRemovedPackagesReachTheAppStatistics() {
		login();
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.example.maps";
		maps.applicationInfo = new ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		maps.applicationInfo.uid = 10123;
		// The package must be installed under uid 10123 before the broadcast, so that the
		// statistics can find it when it is added.
		shadowOf(host.app.getPackageManager()).installPackage(maps);

		// The receiver turns a package broadcast into a service start whose action is
		// ACTION_PACKAGE_CHANGED.
		Intent start = packageBroadcast(Intent.ACTION_PACKAGE_ADDED, maps.packageName, 10123);
		assertEquals(ICEMService.ACTION_PACKAGE_CHANGED, start.getAction());
		host.run(0);
		assertTrue(appStatistics().containsKey(maps.packageName));
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, maps.packageName, 10123);
		host.run(0);
		assertFalse(appStatistics().containsKey(maps.packageName));

		// only application uids count, and the app's own package is left out
		assertNull(packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.system", 1000));
		assertNull(packageBroadcast(Intent.ACTION_PACKAGE_ADDED, host.app.getPackageName(), 10124));
	}

	@Test
	public void aDestroyedServiceLeavesTheInfoAlarmToStartItAgain() {
		// cancelled only with background monitoring off (a service never started has none)
		login();
		host.stop();
		// After the service is destroyed, the host-lookup alarm is gone but the restart alarm is
		// still scheduled.
		assertNull(alarm(ICEMService.ACTION_HOST_LOOKUP));
		assertNotNull(alarm(ICEMService.ACTION_STARTED_FROM_ALARM_MANAGER));
	}

	/**
	 * Login counts as done once the push-registration request is seen, which the first test shows
	 * comes after authentication. It is given up to 30000 ms.
	 */
	private void login() {
		ICEMSettings.setDisclaimerAccepted(host.app);
		host.launch();
		assertTrue(host.runUntil(() -> host.server.getRequests().contains("POST /pushnotification/"), 30000));
	}

	/** The phone's active network changes, and Android tells the app. */
	private void network(NetworkInfo active) {
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(active);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// run(0) delivers the connectivity broadcast so the service reacts before the caller
		// continues.
		host.run(0);
	}

	private IICEMService binder() {
		return IICEMService.Stub.asInterface(host.service.get().onBind(null));
	}

	private boolean boot() {
		// Clearing the started services first means peekNextStartedService sees only what this
		// boot started.
		shadowOf(host.app).clearStartedServices();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(host.app).peekNextStartedService();
		// A start from the boot receiver is recognised only by its ACTION_STARTED_FROM_RECEIVER
		// action, and null means no start.
		return start != null && ICEMService.ACTION_STARTED_FROM_RECEIVER.equals(start.getAction());
	}

	/**
	 * Android's broadcast of a package added or removed, to the receivers whose manifest filters
	 * take it (Robolectric registers the manifest's receivers by action only, without their data).
	 */
	private Intent packageBroadcast(String action, String packageName, int uid) {
		Intent intent = new Intent(action, Uri.parse("package:" + packageName)).putExtra(Intent.EXTRA_UID, uid);
		// Each matching receiver is addressed explicitly by class name, so the data URI and the
		// uid extra reach it.
		for (ResolveInfo receiver : host.app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			host.app.sendBroadcast(new Intent(intent).setClassName(host.app, receiver.activityInfo.name));
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the service start the receivers made, or null when none was made.
		return shadowOf(host.app).peekNextStartedService();
	}

	/** AppStatistics' apps, as DetectorManager keeps them (no record shows them here: /proc/uid_stat is Android's). */
	private Map<String, ?> appStatistics() {
		Object detector = ReflectionHelpers.getField(host.service.get(), "mDetectorManager");
		// Returns the map DetectorManager's app statistics keep, keyed by package name.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(detector, "mAppStatistics"), "mAppStats");
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		// Returns the first scheduled alarm whose PendingIntent holds the given action, or null
		// when none is scheduled.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** Android firing the app's alarm for the action. */
	private void fire(String action) {
		shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm(action));
		// run(0) lets the service handle the alarm's start before the caller checks anything.
		host.run(0);
	}

	private JSONObject upload(String kind) {
		// Returns the body of the first upload of that kind in upload order, or null when there is
		// none.
		for (BackendServer.Upload upload : host.server.getUploads()) {
			if (upload.kind.equals(kind)) {
				return upload.body;
			}
		}
		return null;
	}

	private int count(String request) {
		int n = 0;
		for (String r : host.server.getRequests()) {
			// Counts exact matches, so an authentication request counts once per login.
			n += r.equals(request) ? 1 : 0;
		}
		return n;
	}

	private boolean cached(int type) {
		// Holds ICEMService.CACHE_LOCK for the whole scan, so size() and getDataRecord(i) are read
		// under one lock.
		synchronized (ICEMService.CACHE_LOCK) {
			DataRecordCache cache = DataRecordCache.getInstance(host.app);
			for (int i = 0; i < cache.size(); i++) {
				if (cache.getDataRecord(i).getReportType() == type) {
					return true;
				}
			}
		}
		return false;
	}

	private static GsmCellLocation cell(int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		// Uses the same LAC 21 for every cell, so only the cell id differs between locations.
		cell.setLacAndCid(21, cid);
		return cell;
	}

	private static ServiceState serviceState(int state) {
		ServiceState serviceState = new ServiceState();
		serviceState.setState(state);
		return serviceState;
	}

	/** A client of the bound service that notes what it is told. */
	private class Callback extends ServiceCallback {
		/**
		 * Records authenticated as, for example, "authenticated true".
		 */
		public void authenticated(boolean success) { events.add("authenticated " + success); }
		public void connectionChanged(Bundle extras) {
			// Records one event per extras key, for example "connectionChanged <key> true".
			for (String key : extras.keySet()) {
				events.add("connectionChanged " + key + " " + extras.get(key));
			}
		}
	}
}
