/*
 * Runs ICEMService under Robolectric and checks what its detection produces from simulated phone
 * and location input. Each test sets network, cell, call, signal or location values on the shadow
 * TelephonyManager and LocationManager, or calls the binder, then fires an alarm or lets the main
 * looper run. It then reads the results where the service leaves them: report and ticket files,
 * the record and handover caches, the call log bundle and the service info counters. setUp
 * installs a clock that moves with Robolectric's SystemClock, clears both caches, and starts and
 * binds the service; tearDown destroys it and puts back a clock on real wall time.
 */
package com.mitavia.icemengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.mitavia.icemengine.model.DataRecord;
import com.mitavia.icemengine.model.TicketInfo;
import com.mitavia.icemengine.model.storage.DataRecordCache;
import com.mitavia.icemengine.model.storage.HandoverCache;
import com.mitavia.icemengine.utils.Clock;
import com.mitavia.icemengine.utils.FileUtil;
import com.mitavia.icemengine.utils.SdkSystemClock;
import com.mitavia.icemmobile.HostTrafficStats;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DetectorManager's jobs as ICEMService runs it: the phone state and location simulated on
 * Robolectric's TelephonyManager and LocationManager, the results read where the service leaves
 * them (report and ticket files, the record and handover caches, the call log).
 */
@RunWith(RobolectricTestRunner.class)
public class ICEMServiceDetectionTest {

    /**
     * The Robolectric application whose files dir, system services and caches the helpers and
     * assertions read.
     */
    private Application mApp;
    /**
     * Shadow of the app's TelephonyManager; values set on it are the network, cell, call and
     * signal changes the service sees.
     */
    private ShadowTelephonyManager mPhone;
    /**
     * Created, started and bound in setUp; tests send later start intents through it, and tearDown
     * destroys it.
     */
    private ServiceController<ICEMService> mController;
    /**
     * The service's binder interface, called the way a bound client would call it.
     */
    private IICEMService mService;

    @Before
    public void setUp() throws Exception {
        // The engine's wall clock follows Robolectric's clock, so idleFor lets time pass
        final long wallClockAtBoot = System.currentTimeMillis();
        // Wall time is read once and elapsedRealtime is added to it. An idleFor of 3 h therefore
        // moves Clock.currentTimeMillis 3 h ahead with no real waiting, and the call and outage
        // durations below come out as exact numbers.
        Clock.setClock(new SdkSystemClock() {
            public long elapsedRealtime() { return SystemClock.elapsedRealtime(); }
            public long currentTimeMillis() { return wallClockAtBoot + SystemClock.elapsedRealtime(); }
        });
        mApp = RuntimeEnvironment.getApplication();
        // Granted before the service is created further down, together with READ_CALL_LOG on top
        // of ICEMService.REQUIRED_PERMISSIONS.
        shadowOf(mApp).grantPermissions(ICEMService.REQUIRED_PERMISSIONS);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALL_LOG);
        mPhone = shadowOf(mApp.getSystemService(TelephonyManager.class));
        // Baseline phone: a UMTS network in service, in the cell with lac 56 and cid 1234. The
        // assertions below expect exactly these values in the reports and records.
        mPhone.setNetworkOperator("24405");
        mPhone.setNetworkOperatorName("Testnet");
        mPhone.setSimOperator("24405");
        mPhone.setSubscriberId("244051234567890");
        mPhone.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        mPhone.setServiceState(serviceState(ServiceState.STATE_IN_SERVICE));
        mPhone.setCellLocation(cell(56, 1234));
        // Both caches are emptied under ICEMService.CACHE_LOCK. Tests read records by index, such
        // as getDataRecord(0), and count handovers, so entries left by an earlier test would shift
        // them.
        synchronized (ICEMService.CACHE_LOCK) {
            DataRecordCache.getInstance(mApp).clearCache(mApp);
            HandoverCache.getInstance(mApp).clearCache(mApp);
        }

        // As MainView starts it; the lookup address is a closed port on this machine
        Intent start = new Intent(mApp, ICEMService.class)
                .setAction(ICEMService.ACTION_STARTED_FROM_ACTIVITY)
                .putExtra("host_lookup_url", "http://127.0.0.1:9/hostlookup");
        // Created, started with the activity's intent and bound in one chain. The binder is then
        // taken from a direct onBind call on the same service object and wrapped with
        // Stub.asInterface.
        mController = Robolectric.buildService(ICEMService.class, start).create().startCommand(0, 1).bind();
        mService = IICEMService.Stub.asInterface(mController.get().onBind(start));
        // Runs whatever the start posted to the main looper, so each test begins from a settled
        // service.
        idle();
    }

    @After
    public void tearDown() {
        // Destroying the service first lets it stop its listeners before the clock changes back.
        mController.destroy();
        // A clock on real wall time replaces the looper-driven one from setUp, so the shifted time
        // does not outlive this test.
        Clock.setClock(new SdkSystemClock() {
            public long elapsedRealtime() { return SystemClock.elapsedRealtime(); }
            public long currentTimeMillis() { return System.currentTimeMillis(); }
        });
    }

    /**
     * GSM signal at -75 dBm and a network fix, then one info alarm: the single info entry carries
     * the fix, the baseline cell and operator, and the signal.
     */
    @Test
    public void infoReportCarriesSimulatedPlaceCellAndSignal() throws Exception {
        mPhone.setSignalStrength(gsmSignal(-75));
        simulateLocation(60.1699, 24.9384);

        infoAlarm();

        JSONArray infos = reports("infos");
        assertEquals(1, infos.length());
        JSONObject info = infos.getJSONObject(0);
        assertEquals("20", info.getString("type"));
        assertEquals(60.1699, info.getJSONObject("geoloc").getDouble("lat"), 1e-6);
        assertEquals(24.9384, info.getJSONObject("geoloc").getDouble("lon"), 1e-6);
        assertEquals(1234, info.getJSONObject("gsminformation").getInt("cellid"));
        assertEquals(56, info.getJSONObject("gsminformation").getInt("lac"));
        assertEquals("24405", info.getJSONObject("gsminformation").getString("opid"));
        // -75 dBm is ASU (-75 + 113) / 2 = 19
        assertEquals(19, info.getJSONObject("signal").getInt("strength"));
        // The ber of 0 is the second argument that gsmSignal passes to CellSignalStrengthGsm.
        assertEquals(0, info.getJSONObject("signal").getInt("ber"));
    }

    /**
     * On an LTE network, the rsrp and cqi given to CellSignalStrengthLte reach the report's signal
     * object unchanged: -95 and 9.
     */
    @Test
    public void lteSignalCarriesItsCqi() throws Exception {
        mPhone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        mPhone.setSignalStrength(lteSignal(-95, 9));
        simulateLocation(60.1699, 24.9384);

        infoAlarm();

        JSONObject signal = reports("infos").getJSONObject(0).getJSONObject("signal");
        assertEquals(-95, signal.getInt("rsrp"));
        assertEquals(9, signal.getInt("cqi"));
    }

    /**
     * An empty SignalStrength has no GSM strength, no ASU level and no dBm, so the report falls
     * back to the level.
     */
    @Test
    public void signalWithoutStrengthOrDbmTakesTheLevel() throws Exception {
        mPhone.setSignalStrength(new SignalStrength());
        simulateLocation(60.1699, 24.9384);

        infoAlarm();

        // Neither GSM strength nor ASU level is known: level 0 gives 1, and no dBm is written
        JSONObject signal = reports("infos").getJSONObject(0).getJSONObject("signal");
        assertEquals(1, signal.getInt("strength"));
        assertFalse(signal.has("dbm"));
    }

    @Test
    public void infoReportRepeatsOnlyAfterMovingOrTheInterval() throws Exception {
        simulateLocation(60.1699, 24.9384);
        infoAlarm();
        // A second alarm at the same place and time adds no entry.
        infoAlarm();
        assertEquals(1, reports("infos").length());

        // 0.01 degrees of latitude is about 1.1 km
        simulateLocation(60.1799, 24.9384);
        infoAlarm();
        assertEquals(2, reports("infos").length());

        // Three hours of looper time also move the engine clock three hours through the clock from
        // setUp, so the same place is reported again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        infoAlarm();
        assertEquals(3, reports("infos").length());
    }

    /**
     * Tickets are enabled in the content configuration first; the ticket carries only its report
     * type, and the cell and signal come from the phone state when it is sent.
     */
    @Test
    public void ticketFromBinderBecomesTicketReportWithCell() throws Exception {
        Configuration.getInstance().setContentConfiguration(new JSONObject().put("ticketsEnabled", true));
        mPhone.setSignalStrength(gsmSignal(-75));
        TicketInfo ticket = new TicketInfo();
        ticket.setReportType(DataRecord.TYPE_TICKET_DATA_SLOW_INTERNET);

        mService.sendTicket(ticket);
        idle();

        // No server answers, so the ticket request is kept in a ticket file
        File file = waitForFile(FileUtil.TICKET_FILENAME);
        // The ticket file holds a JSON object whose tickets array has the request. Strength 19
        // comes from -75 dBm, as in the info report test.
        JSONObject sent = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("tickets").getJSONObject(0);
        assertEquals("43", sent.getString("type"));
        assertEquals(1234, sent.getJSONObject("gsminformation").getInt("cellid"));
        assertEquals(19, sent.getJSONObject("signal").getInt("strength"));
    }

    /**
     * Call state changes alone make up the calls. The bundle gives counts and durations in
     * seconds, taken from the looper-driven clock.
     */
    @Test
    public void callsEndUpInTheCallLog() throws Exception {
        // An outgoing call of 90 s and an answered incoming one of 30 s
        mPhone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // OFFHOOK straight from IDLE is an outgoing call, and 90 s pass before it ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        mPhone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // RINGING with a number and then OFFHOOK is an answered incoming call.
        mPhone.setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
        mPhone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        mPhone.setCallState(TelephonyManager.CALL_STATE_IDLE);

        Bundle logs = new Bundle();
        // The bundle is filled in place by the binder call; its counts and durations are read by
        // key below.
        mService.getCallLogs(0, logs);

        assertEquals(1, logs.getInt("OUTGOING_OK_COUNT"));
        assertEquals(90, logs.getLong("OUTGOING_OK_DURATION"));
        assertEquals(1, logs.getInt("INCOMING_OK_COUNT"));
        assertEquals(30, logs.getLong("NCOMING_OK_DURATION"));
        assertEquals("24405", logs.getString("SIM_OPERATOR_CODE"));
    }

    /**
     * Three calls in a row: one ending out of service, one ending with no signal, one ending
     * normally. Expected: two dropped-call records, two failed outgoing calls and one good one.
     */
    @Test
    public void callEndingWithoutServiceOrSignalIsADrop() throws Exception {
        // The engine's counters are static: they carry over from earlier tests in the same run.
        int dropsBefore = mService.getServiceInfo().getCallDroppedCount();
        // Ends out of service: drop, reason no service
        mPhone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        mPhone.setServiceState(serviceState(ServiceState.STATE_OUT_OF_SERVICE));
        mPhone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Service comes back before the next call, so the second call ends with no signal as its
        // only problem.
        mPhone.setServiceState(serviceState(ServiceState.STATE_IN_SERVICE));
        // Ends with no signal: drop, reason weak signal
        mPhone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The empty SignalStrength from the previous test is the no-signal case here too.
        mPhone.setSignalStrength(new SignalStrength());
        mPhone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Ends in service with a good signal: no drop
        mPhone.setSignalStrength(gsmSignal(-75));
        mPhone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        mPhone.setCallState(TelephonyManager.CALL_STATE_IDLE);

        // The loop expects the first dropped record in the cache to be the no-service one and the
        // second the weak-signal one.
        DataRecordCache cache = DataRecordCache.getInstance(mApp);
        int drops = 0;
        for (int i = 0; i < cache.size(); i++) {
            DataRecord record = cache.getDataRecord(i);
            if (record.getReportType() == DataRecord.TYPE_CALL_DROPPED) {
                drops++;
                assertEquals(drops == 1 ? DataRecord.CALL_DROP_REASON_NO_SERVICE
                        : DataRecord.CALL_DROP_REASON_WEAK_SIGNAL, record.getCallDropReason());
            }
        }
        assertEquals(2, drops);
        Bundle logs = new Bundle();
        mService.getCallLogs(0, logs);
        assertEquals(2, logs.getInt("FAILED_OUTGOING_COUNT"));
        assertEquals(1, logs.getInt("OUTGOING_OK_COUNT"));
        // Compared with the count taken at the start, since that counter keeps values from earlier
        // tests.
        assertEquals(dropsBefore + 2, mService.getServiceInfo().getCallDroppedCount());
    }

    /**
     * 20 s out of service, then back in service: one no-voice record with duration 20000 ms in the
     * baseline cell, and the voice error counter up by one.
     */
    @Test
    public void outOfServiceBecomesNoVoiceReport() throws Exception {
        int voiceErrorsBefore = mService.getServiceInfo().getVoiceErrorCount();
        mPhone.setServiceState(serviceState(ServiceState.STATE_OUT_OF_SERVICE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        mPhone.setServiceState(serviceState(ServiceState.STATE_IN_SERVICE));
        idle();

        // Index 0 is this outage because setUp emptied the cache.
        DataRecord record = DataRecordCache.getInstance(mApp).getDataRecord(0);
        assertEquals(DataRecord.TYPE_NO_VOICE_SERVICES, record.getReportType());
        assertEquals(20000, record.getDuration());
        assertEquals(1234, record.getGsmInformation().getCellId());
        assertEquals(voiceErrorsBefore + 1, mService.getServiceInfo().getVoiceErrorCount());
    }

    /**
     * A new cell on the same UMTS network adds no handover. A move to LTE and then a new cell adds
     * one from cid 1235 to 9999, with suc 1 and the LTE type as the target network type.
     */
    @Test
    public void generationChangeIsAHandoverAndACellChangeIsNot() throws Exception {
        mPhone.setCellLocation(cell(56, 1235));
        assertEquals(0, HandoverCache.getInstance(mApp).size());

        mPhone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        mPhone.setCellLocation(cell(57, 9999));

        HandoverCache handovers = HandoverCache.getInstance(mApp);
        assertEquals(1, handovers.size());
        JSONObject handover = handovers.getIndex(0).toJSON();
        assertEquals(1, handover.getInt("suc"));
        assertEquals(1235, handover.getJSONObject("org").getInt("cid"));
        assertEquals(9999, handover.getJSONObject("tgt").getInt("cid"));
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, handover.getJSONObject("tgt").getInt("netwtyp"));
    }

    @Test
    public void gpsCheckAlarmAsksForAGpsFix() throws Exception {
        Intent gpsCheck = null;
        // Looks for the GPS-check alarm that the service scheduled while starting. If several
        // match, the last one found is used.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(mApp.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (ICEMService.ACTION_GPS_CHECK.equals(intent.getAction())) {
                gpsCheck = intent;
            }
        }
        // The alarm's intent is delivered as a new start command, as AlarmManager would deliver
        // it, before the GPS fix arrives.
        mController.withIntent(gpsCheck).startCommand(0, 2);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(61.4978);
        fix.setLongitude(23.7610);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(mApp.getSystemService(LocationManager.class)).simulateLocation(fix);
        // A one-element array, so the anonymous callback can hand back the bundle it receives.
        final Bundle[] locations = new Bundle[1];
        mService.registerCallback(new ServiceCallback() {
            @Override
            public void locationUpdated(Bundle extras) {
                locations[0] = extras;
            }
        });
        // Asks the service for its cached locations; the answer arrives through locationUpdated
        // once the looper runs.
        mService.getCachedLocations();
        idle();

        Location gps = locations[0].getParcelable(ICEMService.GPS);
        assertEquals(61.4978, gps.getLatitude(), 1e-6);
        // The fused location equals the GPS fix. No network fix was simulated in this test, so
        // NETWORK stays null.
        assertEquals(61.4978, ((Location) locations[0].getParcelable(ICEMService.FUSED)).getLatitude(), 1e-6);
        assertNull(locations[0].getParcelable(ICEMService.NETWORK));
    }

    /**
     * Start and end of a YouTube active test through the binder. buffering_time 1200 and
     * interruptions 2 from the result bundle reach the stored summary, along with the test id and
     * the finish reason.
     */
    @Test
    public void activeTestSummaryCarriesTheTestsResult() throws Exception {
        mService.activeTestStarted(ICEMService.ACTIVE_TEST_YOUTUBE);
        Bundle result = new Bundle();
        result.putLong("buffering_time", 1200);
        result.putInt("interruptions", 2);
        mService.activeTestEnded(ICEMService.ACTIVE_TEST_YOUTUBE, ICEMService.REASON_ACTIVE_TEST_FINISHED, result);

        // The measurer's polling thread sends the summary at its next poll
        DataRecord summary = firstStoredRecord();
        assertEquals(DataRecord.TYPE_ACTIVE_DATA_SERVICE, summary.getReportType());
        assertEquals(ICEMService.ACTIVE_TEST_YOUTUBE, summary.getActiveTestId());
        assertEquals(ICEMService.REASON_ACTIVE_TEST_FINISHED, summary.getActiveTestResult());
        assertEquals(1200, summary.getBufferingTime());
        assertEquals(2, summary.getInterruptions());
        assertEquals("YouTube", summary.getDownloadRateData().appName);
        assertEquals("ICEM Mobile", summary.getDownloadRateData().appEnglishName);
    }

    /**
     * With the HostTrafficStats shadow, the test feeds received bytes by hand and checks that a
     * summary of a single throughput sample has that sample as its minimum.
     */
    @Test
    @Config(shadows = HostTrafficStats.class)
    public void activeTestSummaryOfOneSampleHasItAsMinimum() throws Exception {
        final List<Float> samples = new ArrayList<>();
        mService.registerCallback(new ServiceCallback() {
            @Override
            public void activeTestThroughputUpdated(Bundle extras) {
                samples.add(extras.getFloat(ICEMService.VALUE_DL_RATE_APP_AVERAGE));
            }
        });
        mService.activeTestStarted(ICEMService.ACTIVE_TEST_YOUTUBE);
        // The video's bytes come each second until the measurer has one sample after its start
        for (int i = 0; i < 10 && samples.isEmpty(); i++) {
            // Each round moves looper time 1 s and adds 50000 received bytes. The real sleep of
            // 1.1 s gives the measurer's own thread time to poll, which idling the main looper
            // does not. At most 10 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            HostTrafficStats.engineReceived(50000);
            Thread.sleep(1100);
            idle();
        }
        mService.activeTestEnded(ICEMService.ACTIVE_TEST_YOUTUBE, ICEMService.REASON_ACTIVE_TEST_FINISHED, new Bundle());

        DataRecord summary = firstStoredRecord();
        // Collections.min over the samples equals the single sample when only one came in.
        assertEquals(Collections.min(samples), summary.getDownloadRateData().min, 0.01);
    }

    /** The first record that the measurer stores, waited for while its polling thread sends it. */
    private DataRecord firstStoredRecord() throws InterruptedException {
        // Up to 100 tries 50 ms apart, about 5 s in all, each read under CACHE_LOCK. Returns null
        // if nothing was stored by then.
        DataRecord summary = null;
        for (int i = 0; i < 100 && summary == null; i++) {
            Thread.sleep(50);
            synchronized (ICEMService.CACHE_LOCK) {
                DataRecordCache cache = DataRecordCache.getInstance(mApp);
                summary = cache.size() > 0 ? cache.getDataRecord(0) : null;
            }
        }
        return summary;
    }

    private void infoAlarm() {
        // The alarm's action arrives as a further start command, startId 2, and the looper then
        // runs its work.
        mController.withIntent(new Intent(mApp, ICEMService.class)
                .setAction(ICEMService.ACTION_STARTED_FROM_ALARM_MANAGER)).startCommand(0, 2);
        idle();
    }

    /** The entries of one kind across all report files the service wrote. */
    private JSONArray reports(String kind) throws Exception {
        // Report files that have no array of this kind add nothing. With no files at all, the
        // result is an empty array.
        JSONArray all = new JSONArray();
        for (String name : FileUtil.getReportFileList(mApp)) {
            JSONObject report = new JSONObject(new String(
                    Files.readAllBytes(new File(mApp.getFilesDir(), name).toPath()), StandardCharsets.UTF_8));
            JSONArray entries = report.optJSONArray(kind);
            for (int i = 0; entries != null && i < entries.length(); i++) {
                all.put(entries.get(i));
            }
        }
        return all;
    }

    private File waitForFile(String prefix) throws InterruptedException {
        // Idles, then lists the files starting with the prefix, up to 100 times with 50 ms pauses.
        // Returns the first name found, or fails with an AssertionError.
        for (int i = 0; i < 100; i++) {
            idle();
            String[] names = FileUtil.getFileList(mApp, prefix);
            if (names.length > 0) {
                return new File(mApp.getFilesDir(), names[0]);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + prefix + " file");
    }

    private void simulateLocation(double lat, double lon) {
        // A network-provider fix with 20 m accuracy and the current time; idling afterwards lets
        // the location listener run.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        shadowOf(mApp.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }


    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The lac comes first, so cell(56, 1234) is lac 56 and cid 1234.
     */
    private static GsmCellLocation cell(int lac, int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        return cell;
    }

    private static ServiceState serviceState(int state) {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        return serviceState;
    }

    /**
     * Only the GSM part is set: dBm first, bit error rate 0, and Integer.MAX_VALUE as the
     * unavailable timing advance. The other technologies use empty defaults.
     */
    private static SignalStrength gsmSignal(int dbm) {
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(dbm, 0, Integer.MAX_VALUE),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
                new CellSignalStrengthNr());
    }

    /**
     * The LTE part gets rssi -70, the given rsrp, rsrq -10, rssnr 100, the given cqi and an
     * unavailable timing advance. The other technologies use empty defaults.
     */
    private static SignalStrength lteSignal(int rsrp, int cqi) {
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(-70, rsrp, -10, 100, cqi, Integer.MAX_VALUE), new CellSignalStrengthNr());
    }
}
