/*
 * Starts the service through AppHost on cell 4711 in LAC 21 and waits for a login token. It then
 * binds to the service and feeds it a network location whose handling sends a kqiinfo request. The
 * tests push records straight into measurementReady, skipping detection. They then read the
 * results back through the binder's database queries and through the two server-side quality
 * calls, which depend on what has been uploaded.
 */
package com.mitavia.icemengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.DateFormat;

import com.mitavia.backend.BackendServer;
import com.mitavia.icemengine.model.BitRateData;
import com.mitavia.icemengine.model.ConnectivityResult;
import com.mitavia.icemengine.model.DataRecord;
import com.mitavia.icemengine.model.GsmInformation;
import com.mitavia.icemengine.model.PingData;
import com.mitavia.icemengine.model.ThroughputEvent;
import com.mitavia.icemengine.model.TicketInfo;
import com.mitavia.icemengine.network.ServerManager;
import com.mitavia.icemengine.network.response.LocationServiceQuality;
import com.mitavia.icemengine.network.response.ServiceQualityHistory;
import com.mitavia.icemmobile.AppHost;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * IICEMService's query calls, through the binder of the service that the app starts, against the
 * stand-in backend: the database calls after measurements are stored, the two quality requests
 * after they are uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceQueriesTest {
	private static final int CELL = 4711;
	/**
	 * Another cell in the same LAC, used so that one fault falls outside the device's own cell.
	 */
	private static final int OTHER_CELL = 4712;
	private static final int LAC = 21;

	private AppHost host;
	private IICEMService binder;
	/**
	 * Fixed once per test instance. Records, the location fix and the query start `since` (one
	 * minute earlier) all derive from it.
	 */
	private final long now = System.currentTimeMillis();

	@Before
	public void startAndLocate() throws Exception {
		host = new AppHost();
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(LAC, CELL);
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
		ICEMSettings.setDisclaimerAccepted(host.app);
		host.launch();
		// A stored token marks login as finished, and the binder is taken only after that.
		assertTrue(host.runUntil(() -> ICEMSettings.getToken(host.app) != null, 20000));
		binder = IICEMService.Stub.asInterface(host.service.get().onBind(new Intent()));

		// a fix after the start reaches DetectorManager, whose updateLocation asks the server
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(48.2082);
		location.setLongitude(16.3738);
		location.setAccuracy(20);
		location.setTime(now);
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// The kqiinfo request shows that the location update reached the server.
		assertTrue(host.runUntil(() -> host.server.getRequests().contains("POST /kqiinfo/"), 20000));
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void databaseCallsAnswerTheStoredMeasurements() throws Exception {
		// The engine's counters are static: they carry over from earlier tests in the same run.
		int throughputBefore = binder.getServiceInfo().getThroughputCount();
		// Two throughput records for Maps with maxima 800 and 1200 and pings of 90 and 40 ms.
		host.service.get().measurementReady(throughput(800, 90));
		host.service.get().measurementReady(throughput(1200, 40));
		TicketInfo ticket = new TicketInfo();
		ticket.setReportType(DataRecord.TYPE_TICKET_DATA_SLOW_INTERNET);
		binder.sendTicket(ticket);
		host.run(500);

		long since = now - 60000;
		// Both records fold into one app entry with 2 measurements, where maxSpeed is 1200 and
		// minSpeed is 800.
		List<ThroughputEvent> top = binder.getAppsSince(true, 5, since);
		assertEquals(1, top.size());
		assertEquals("com.example.maps", top.get(0).packageName);
		assertEquals(2, top.get(0).measurements);
		assertEquals(1200, top.get(0).maxSpeed, 0.01);
		assertEquals(800, top.get(0).minSpeed, 0.01);
		assertEquals("Maps", binder.getAppsSince(false, 5, since).get(0).application);
		// true asks for the best ping (40) and false for the worst (90).
		assertEquals(40, binder.getPingResultSince(true, since).result);
		assertEquals(90, binder.getPingResultSince(false, since).result);
		// The average is taken over the maxima: (800 + 1200) / 2 = 1000, whereas the avg fields
		// (400 and 600) would give 500.
		assertEquals(1000, binder.getApplicationThroughputAverage("Maps", since), 0.01);

		assertEquals(4, binder.getLastGenerationConnected());
		ConnectivityResult connectivity = binder.getConnectivityResultsSince(since);
		assertEquals(4, connectivity.bestGeneration);
		assertEquals(100, connectivity.getPercentForGeneration(4));

		// The count grew by exactly the two records pushed here, whatever it was before.
		assertEquals(throughputBefore + 2, binder.getServiceInfo().getThroughputCount());
		assertEquals(DataRecord.TYPE_TICKET_DATA_SLOW_INTERNET, binder.getTickets().get(0).getReportType());

		final Bundle[] locations = new Bundle[1];
		binder.registerCallback(new ServiceCallback() {
			@Override
			public void locationUpdated(Bundle extras) {
				locations[0] = extras;
			}
		});
		// The answer comes through locationUpdated, and run(0) delivers it. The fused entry holds
		// the location set in startAndLocate.
		binder.getCachedLocations();
		host.run(0);
		assertEquals(48.2082, ((Location) locations[0].getParcelable(ICEMService.FUSED)).getLatitude(), 1e-6);
	}

	@Test
	public void serverAnswersTheQualityOfWhatWasUploaded() throws Exception {
		String token = ICEMSettings.getToken(host.app);
		// The token is cleared in both the settings and ServerManager, and with no token the query
		// returns null. Both are then restored for the rest of the test.
		ICEMSettings.setToken(host.app, null);
		ServerManager.getInstance().setToken(null);
		assertNull(binder.getServiceQualityForCurrentLocation());
		ICEMSettings.setToken(host.app, token);
		ServerManager.getInstance().setToken(token);

		// the device's cell: 3 reports, 1 fault; another cell: a dropped call
		host.service.get().measurementReady(throughput(800, 40));
		host.service.get().measurementReady(record(DataRecord.TYPE_NO_VOICE_SERVICES, CELL));
		host.service.get().measurementReady(record(DataRecord.TYPE_CALL_DROPPED, OTHER_CELL));
		host.service.get().measurementReady(record(DataRecord.TYPE_CLIENT_INFO, CELL));
		// Waits for one report upload before the quality queries, which read what the server has
		// stored.
		assertTrue(host.runUntil(() -> host.server.getUploadCount(BackendServer.KIND_REPORTS) == 1, 20000));

		LocationServiceQuality place = binder.getServiceQualityForCurrentLocation();
		// 67 fits two of the device cell's three reports being without fault: 2/3 rounded.
		assertEquals(67, place.today);
		assertEquals(1, place.getUserCount());
		// The coordinates are rounded to three decimals: 48.2082 becomes 48.208 N and 16.3738
		// becomes 16.374 E.
		assertEquals("48.208 N, 16.374 E", place.getLocationString());

		ServiceQualityHistory history = binder.getServiceQuality();
		assertEquals(1, history.getHistory().size());
		// The history entry's day is keyed by "kk", the hour of day (01–24) of now.
		assertEquals(DateFormat.format("kk", new Date(now)), history.getHistory().get(0).day);
		// 50 fits two faults (no voice and call dropped) among the four records.
		assertEquals(50, history.getHistory().get(0).kqi);
	}

	private DataRecord record(int type, int cellId) {
		DataRecord record = new DataRecord();
		record.setReportType(type);
		record.setTimeStamp(now);
		GsmInformation gsm = new GsmInformation();
		gsm.setCellId(cellId);
		gsm.setLac(LAC);
		record.setGsmInformation(gsm);
		return record;
	}

	/** A type-11 record as DetectorManager makes it from DataTransferMeasurer and PingTask. */
	private DataRecord throughput(float maxRate, int pingMillis) {
		// Each throughput record sits on the device's cell with its average download at half the
		// maximum.
		DataRecord record = record(DataRecord.TYPE_ACTIVE_DATA_SERVICE, CELL);
		BitRateData download = new BitRateData();
		download.max = maxRate;
		download.avg = maxRate / 2;
		download.appName = "Maps";
		download.appPackageName = "com.example.maps";
		record.setDownloadRateData(download);
		PingData ping = new PingData();
		ping.setAverage(pingMillis);
		record.setPingData(ping);
		return record;
	}

}
