/*
 * Runs a long-lived Android service that measures network quality and reports it to a remote
 * server, and exposes an AIDL binder so client apps can query results and receive events. Start
 * intents are sorted by action in onStartCommand: the first accepted start runs startDetecting,
 * and later starts run single jobs such as info reports, host lookups or app statistics, usually
 * fired by repeating alarms that point back at this service. Login is a chain: authenticateClient
 * schedules a host lookup with a growing delay, onHostLookupFinished saves the host configuration
 * and calls authenticate, and onAuthenticationFinished stores the token and sets up the periodic
 * work. Measurement callbacks update static counters, write records to file caches under
 * CACHE_LOCK and ask the server manager to upload. Events meant for clients become Messages, so
 * that mHandler broadcasts them to the registered callbacks on a single thread.
 */
package com.mitavia.icemengine;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.view.Display;

import com.mitavia.icemengine.detection.DetectorManager;
import com.mitavia.icemengine.detection.MeasurementListener;
import com.mitavia.icemengine.detection.NetworkStateMeasurer;
import com.mitavia.icemengine.detection.NetworkStatusManager;
import com.mitavia.icemengine.detection.ThroughputDataManager;
import com.mitavia.icemengine.model.BitRateData;
import com.mitavia.icemengine.model.ConnectivityResult;
import com.mitavia.icemengine.model.DataRecord;
import com.mitavia.icemengine.model.GeoLocation;
import com.mitavia.icemengine.model.GsmInformation;
import com.mitavia.icemengine.model.Handover;
import com.mitavia.icemengine.model.ICEMServiceInfo;
import com.mitavia.icemengine.model.PingResultData;
import com.mitavia.icemengine.model.SdkConfiguration;
import com.mitavia.icemengine.model.ServerResponse;
import com.mitavia.icemengine.model.ServiceEvent;
import com.mitavia.icemengine.model.ThroughputEvent;
import com.mitavia.icemengine.model.TicketInfo;
import com.mitavia.icemengine.model.storage.DataRecordCache;
import com.mitavia.icemengine.model.storage.HandoverCache;
import com.mitavia.icemengine.model.storage.ServiceEventCache;
import com.mitavia.icemengine.model.storage.TicketInfoCache;
import com.mitavia.icemengine.network.ServerListener;
import com.mitavia.icemengine.network.ServerManager;
import com.mitavia.icemengine.network.response.LocationServiceQuality;
import com.mitavia.icemengine.network.response.ServiceQualityHistory;
import com.mitavia.icemengine.notifications.INotificationListener;
import com.mitavia.icemengine.notifications.PushNotificationHandler;
import com.mitavia.icemengine.utils.Clock;
import com.mitavia.icemengine.utils.FileUtil;
import com.mitavia.icemengine.utils.ICEMUtil;
import com.mitavia.icemengine.utils.NetworkUtil;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemengine.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements three listener interfaces so that the detectors, the server manager and the speed
 * test all report back into this one object; any callback that must reach bound clients is turned
 * into a Message for mHandler instead of calling the clients directly.
 */
public class ICEMService extends Service
        implements MeasurementListener,
                   ServerListener,
                   SpeedTest.DownloadListener {
    
    /**
     * Intent actions that onStartCommand compares against the start intent; alarms and receivers
     * set one of these so each start request can be told apart, while
     * ACTION_RECEIVED_PUSHNOTIFICATION is checked as an extra key and not as the action.
     */
    public static final String ACTION_GPS_CHECK = "com.mitavia.icemmobile.android.DetectorService.Action_gps_check";
    public static final String ACTION_RECEIVED_PUSHNOTIFICATION = "com.mitavia.icemmobile.android.DetectorService.Action_push_notification";
    public static final String ACTION_NO_DATA_SERVICE = "com.mitavia.icemmobile.android.DetectorService.Action_no_data_service";
    public static final String ACTION_NO_VOICE_SERVICE = "com.mitavia.icemmobile.android.DetectorService.Action_no_voice_service";
    public static final String ACTION_THROUGHPUT_MEASUREMENT = "com.mitavia.icemmobile.android.DetectorService.Action_tp_measurement";
    static final String ACTION_STARTED_FROM_RECEIVER = "com.mitavia.icemmobile.android.DetectorService.Action_started_from_receiver";
    static final String ACTION_STARTED_FROM_ALARM_MANAGER = "com.mitavia.icemmobile.android.DetectorService.Action_started_alarm_manager";
    static final String ACTION_HOST_LOOKUP = "com.mitavia.icemmobile.android.DetectorService.Action_host_lookup";
    static final String ACTION_APP_STATISTICS = "com.mitavia.icemmobile.android.DetectorService.Action_app_statistics";
    public static final String ACTION_PACKAGE_CHANGED = "com.mitavia.icemmobile.android.DetectorService.Action_package_changed";
    public static final String ACTION_STARTED_FROM_ACTIVITY = "com.mitavia.icemmobile.android.DetectorService.Action_started_from_activity";
    /**
     * Bundle keys for data carried in handler messages and start intents; VALUE_TICKET_NEW holds a
     * serialized TicketInfo and VALUE_TICKET_RESPONSE the server's ticket response text.
     */
    public static final String VALUE_TICKET_NEW = "DetectorService.TicketNew";
    public static final String VALUE_TICKET_RESPONSE = "DetectorService.TicketResponse";
    public static final String VALUE_CONNECTED_TO_MOBILE = "DetectorService.ConnectedToMobile";
    public static final String VALUE_CONNECTED_TO_WIFI = "DetectorService.ConnectedToWifi";
    public static final String VALUE_DATA_DISABLED = "DetectorService.DataDisabled";
    public static final String VALUE_NO_CONNECTION = "DetectorService.NoConnection";
    public static final String VALUE_ACTIVE_TEST_ID = "active_test_id";
    public static final String VALUE_DL_RATE_APP_AVERAGE = "dl_rate_app_avg";
    public static final String VALUE_DL_RATE_MAX = "dl_rate_max";
    public static final String VALUE_DL_RATE_APP_NAME = "dl_rate_app_name";
    public static final String VALUE_DL_RATE_APP_PACKAGE = "dl_rate_app_pck";
    public static final String VALUE_PACKAGE_ADDED = "package_added";
    public static final String VALUE_PACKAGE_NAME = "package_name";
    public static final String VALUE_PACKAGE_UID = "package_uid";
    public static final String VALUE_PACKAGE_INFO = "package_info";
    
    /**
     * Active test ids as passed to activeTestStarted; measurementReady uses them to relabel
     * throughput measured under this app's package, and only ACTIVE_TEST_SPEED also starts the
     * built-in download.
     */
    public static final int ACTIVE_TEST_YOUTUBE = 0;
    public static final int ACTIVE_TEST_BROWSER = 2;
    public static final int ACTIVE_TEST_SPEED = 3;
    
    /**
     * Reasons for ending an active test: onDownloadStatusChanged maps a failed download to
     * REASON_ACTIVE_TEST_FAILED and any other status to REASON_ACTIVE_TEST_FINISHED, and
     * unregistering the last callback cancels with REASON_ACTIVE_TEST_CANCELLED.
     */
    public static final int REASON_ACTIVE_TEST_FAILED = 1;
    public static final int REASON_ACTIVE_TEST_CANCELLED = 2;
    public static final int REASON_ACTIVE_TEST_FINISHED = 3;
    
    /**
     * Bundle keys under which cachedLocationChanged stores one Location per source for
     * MSG_LOCATION_UPDATED.
     */
    public static final String GPS = "gps";
    public static final String INFO = "info";
    public static final String NETWORK = "network";
    public static final String FUSED = "fused";
    
    /**
     * EXPIRED_NOTIFICATION_ID is reused for every expired-key notification, so a new one replaces
     * the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1000;
    private static final int EXPIRED_NOTIFICATION_ID = 7;
    
    /**
     * Message what codes for mHandler; each maps to one IICEMServiceCallback method, and a code
     * missing from the switch falls through to the default Handler behaviour.
     */
    public static final int MSG_AUTHENTICATED = 1;
    public static final int MSG_DATABASE_UPDATED = 2;
    public static final int MSG_CONNECTION_CHANGED = 3;
    public static final int MSG_TICKETS_UPDATED = 4;
    public static final int MSG_ACTIVE_TEST_THROUGHPUT = 5;
    public static final int MSG_TICKET_RESPONSE = 10;
    public static final int MSG_API_KEY_UPDATED = 11;
    public static final int MSG_CALL_LOGS_UPDATED = 12;
    public static final int MSG_SPEED_TEST_UPDATED = 13;
    public static final int MSG_LOCATION_UPDATED = 15;
    
    private static final String TAG = "ICEMService";
    /**
     * Name of the private SharedPreferences file holding the last seen app and SDK version codes;
     * the same name is passed to the push handler when it registers.
     */
    private static final String SERVICE_PREFS = "SERVICE_PREFS";
    /**
     * onStartCommand refuses to start while any of these is not granted, and from API 16
     * READ_CALL_LOG is checked on top of this list.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[] {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE};
    
    /**
     * Shared lock for the file caches: adding handovers, service events and data records, and
     * clearing the data record cache on an IMSI change, all run inside it, so a clear cannot
     * interleave with an add. Being public and static, code outside this class can hold the same
     * lock.
     */
    public static final Object CACHE_LOCK = new Object();
    /**
     * Delay before the first app statistic reading; (1min)
     */
    private static final long APP_STATISTIC_INITIAL_DELAY = 1000 * 60;
    
    /**
     * Default interval for app statistic info in milliseconds; (1h)
     */
    private static final long APP_STATISTIC_INTERVAL = 3600000;
    
    /**
     * Default interval for host lookup in milliseconds; (24h)
     */
    private static final long HOST_LOOKUP_INTERVAL = 1000 * 60 * 60 * 24;
    /**
     * Disable running in foreground service
     */
    private static final boolean DISABLE_FOREGROUND_SERVICE = true;
    
    
    /**
     * Counters shown through getServiceInfo; being static they belong to the process rather than
     * one service instance, and onDestroy resets every value that getServiceInfo reports.
     */
    private static int mCallDroppedCount = 0;
    private static int mVoiceErrorCount = 0;
    private static int mDataErrorCount = 0;
    private static int mPingReportCount = 0;
    private static int mInfoReportCount = 0;
    private static int mTicketCount = 0;
    private static int mHandoverCount = 0;
    /**
     * Upper bound shared by authentication and push registration retries; authenticateClient stops
     * the service once it is reached, whereas registerToGcm only logs and gives up.
     */
    private static final int MAX_AUTH_REQUESTS = 15;
    /**
     * mLastReport is the timestamp of the last record accepted by measurementReady and
     * mServiceStarted the wall-clock time startDetecting began; both are formatted by TimeUtil for
     * getServiceInfo, and 0 means not set yet.
     */
    private static long mLastReport = 0;
    private static long mServiceStarted = 0;
    
    /**
     * Maximum time for tickets cache to be valid; (ms)
     */
    private static final long MAX_TICKET_LIST_CACHE_VALIDITY = 1000 * 60 * 30;
    
    
    /**
     * Current attempts for authentication;
     */
    private int mCurrentAuthenticationAttempts = 0;
    
    /**
     * Authentication delay increase per failed attempt
     */
    private static final long AUTHENTICATION_DELAY_INCREASE_ON_FAIL = 2000;
    
    /**
     * Per-attempt step for the push registration delay: attempt n waits n * 3000 ms, so the first
     * runs at once and the fifteenth waits 42000 ms.
     */
    private static final long GCM_REGISTRATION_DELAY_INCREASE_ON_FAIL = 3000;
    
    /**
     * Current attempts for gcm registration;
     */
    private int mCurrentGcmRegistrationAttempts = 0;
    
    /**
     * Created in onCreate; most methods use mDetectorManager without a null check and so depend on
     * onCreate having run first.
     */
    private DetectorManager mDetectorManager;
    private NetworkStatusManager mNetworkStatusManager;
    /**
     * Process-wide ServerManager singleton; onCreate registers this service as its listener, and
     * host lookup, login and upload results come back through the ServerListener methods.
     */
    private ServerManager mServerManager;
    /**
     * PendingIntent for the repeating info report alarm, built in startInfoReportTimer; onDestroy
     * cancels it only while background monitoring is off.
     */
    private PendingIntent mAlarmSender;
    
    /**
     * Timestamp for last host lookup
     */
    private long mLastHostLookup = 0;
    
    /**
     * Last host lookup api key
     */
    private String mLastHostLookupKey = "";
    
    /**
     * Dispatches service events to the registered callbacks
     */
    private final Handler mHandler = new Handler() {
    
        // Runs on the looper the handler was built with; the system creates services on the main
        // thread, so every callback broadcast is serialized there, which RemoteCallbackList needs
        // because only one broadcast may be open at a time.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            
                case MSG_CONNECTION_CHANGED: {
                    // beginBroadcast takes a snapshot of the live callbacks; every case pairs it
                    // with finishBroadcast, and skipping that call would make the next
                    // beginBroadcast throw IllegalStateException.
                    final int N = mCallbacks.beginBroadcast();
                    Bundle data = msg.getData();
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).connectionChanged(data);
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing
                            // the dead object for us.
                        }
                    }
                    mCallbacks.finishBroadcast();
                }
                break;
            
                case MSG_DATABASE_UPDATED: {
                    final int N = mCallbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).databaseUpdated();
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing
                            // the dead object for us.
                        }
                    }
                    mCallbacks.finishBroadcast();
                }
                break;
            
                case MSG_AUTHENTICATED: {
                    final int N = mCallbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).authenticated(true);
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing
                            // the dead object for us.
                        }
                    }
                    mCallbacks.finishBroadcast();
                }
                break;
            
                case MSG_TICKETS_UPDATED: {
                    final int N = mCallbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).ticketsUpdated();
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing
                            // the dead object for us.
                        }
                    }
                    mCallbacks.finishBroadcast();
                }
                break;
            
                case MSG_TICKET_RESPONSE: {
                    final int N = mCallbacks.beginBroadcast();
                    Bundle data = msg.getData();
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).ticketResponse(data);
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing
                            // the dead object for us.
                        }
                    }
                    mCallbacks.finishBroadcast();
                }
                break;
                
                case MSG_API_KEY_UPDATED: {
                    final int N = mCallbacks.beginBroadcast();
                    // isHandledByUI becomes true as soon as any callback returns true from
                    // serverApiKeyUpdated. A missing bundle or status counts as not expired,
                    // because the default of -1 never equals 3.
                    boolean isHandledByUI = false;
                    Bundle data = msg.getData();
                    // Status 3 means the api key has expired
                    boolean expired = (data == null ? false : (3 == data.getInt("status", -1)));
                    for (int i = 0; i < N; i++) {
                        try {
                            boolean handled = mCallbacks.getBroadcastItem(i).serverApiKeyUpdated(data);
                            if (handled) {
                                isHandledByUI = true;
                            }
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing
                            // the dead object for us.
                        }
                    }
                    mCallbacks.finishBroadcast();
                    
                    // Example: the host lookup answers expired, onHostLookupFinished sends status
                    // 3, and no client handles it, so the service shows the notification itself;
                    // it then stops itself only when Configuration has no server address.
                    if (expired && !isHandledByUI) {
                        showExpiredNotification();
                        // Stop the service when no server address is configured
                        String serverAddress = Configuration.getInstance().getServerAddress();
                        if (serverAddress == null || serverAddress.length() == 0) {
                            stopSelf();
                        }
                    }
                    break;
                }                    
                
                case MSG_CALL_LOGS_UPDATED: {
                    final int N = mCallbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).callLogsUpdated();
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing
                            // the dead object for us.
                        }
                    }
                    mCallbacks.finishBroadcast();
                    break;
                }
                    
                case MSG_ACTIVE_TEST_THROUGHPUT: {
                    final int N = mCallbacks.beginBroadcast();
                    Bundle data = msg.getData();
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).activeTestThroughputUpdated(data);
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing
                            // the dead object for us.
                        }
                    }
                    mCallbacks.finishBroadcast();
                    break;
                }
                
                case MSG_SPEED_TEST_UPDATED: {
                    final int N = mCallbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            // arg1 carries the end reason and arg2 the download time in
                            // milliseconds, as packed by onDownloadStatusChanged.
                            mCallbacks.getBroadcastItem(i).speedTestStatusUpdated(msg.arg1, msg.arg2);
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing
                            // the dead object for us.
                        }
                    }
                    mCallbacks.finishBroadcast();
                    break;
                }
                
                case MSG_LOCATION_UPDATED: {
                    final int N = mCallbacks.beginBroadcast();
                    Bundle data = msg.getData();
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).locationUpdated(data);
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing
                            // the dead object for us.
                        }
                    }
                    mCallbacks.finishBroadcast();
                    break;
                }
                
                default:
                    super.handleMessage(msg);
            }
        }
    };
    
    /**
     * Clients registered through the binder; RemoteCallbackList drops entries whose process has
     * died, and onDestroy kills the list so that nothing more is delivered.
     */
    final RemoteCallbackList<IICEMServiceCallback> mCallbacks = new RemoteCallbackList<IICEMServiceCallback>();
    /**
     * Built-in download test used for ACTIVE_TEST_SPEED; it reports its end through
     * onDownloadStatusChanged.
     */
    private SpeedTest mSpeedTest;
    
    /**
     * Single worker thread that runs push registration off the main thread; onDestroy shuts it
     * down, and after that mGcmRegistrationRunnable no longer submits work.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    
    /**
     * Listen screen on/off events
     */
    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only by startDetecting while background monitoring is on;
            // mScreenReceiverRegistered records this for onDestroy.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mDetectorManager.setScreenStatus(false);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                mDetectorManager.setScreenStatus(true);
            }
        }
    };
    
    /**
     * Current bearer as last seen by the connectivity handlers; connectedToMobileNetwork,
     * connectedToWifi and noNetworkConnection never leave both set. mWifiDataActive is also passed
     * to the detector whenever active tests and throughput measurements start or stop.
     */
    private boolean mMobileDataActive = false;
    private boolean mWifiDataActive = false;
    /**
     * Cached copy of Configuration's background monitoring flag, refreshed in onCreate,
     * startDetecting, setActiveMonitoringState and after login; the connectivity handlers consult
     * only this copy.
     */
    private boolean mActiveMonitoringEnabled = false;
    
    /**
     * AIDL entry points for bound clients. Remote calls arrive on binder threads, so helpers that
     * must reach the detector in order, such as newTicket, post their detector work to mHandler.
     */
    private final IICEMService.Stub mBinder = new IICEMService.Stub() {
    
        @Override
        public ServiceQualityHistory getServiceQuality()
                throws RemoteException {
            // Returns the server manager's history, or null, after stamping it with whether mobile
            // data is the current bearer.
            ServiceQualityHistory serviceQuality = mServerManager.getServiceQualityHistory();
            if (serviceQuality != null) {
                serviceQuality.setMobileDataActive(mMobileDataActive);
            }
            return serviceQuality;
        }
        
        @Override
        public void refreshTicketList(boolean canUseCache)
                throws RemoteException {
            // Passing true lets getTickets answer from the local cache while the last list fetch
            // is under 30 minutes old.
            ICEMService.this.getTickets(canUseCache);
        }
        
        @Override
        public ICEMServiceInfo getServiceInfo()
                throws RemoteException {
            return iCEMServiceInfo();
        }
    
        @Override
        public SdkConfiguration getSdkConfiguration()
                throws RemoteException {
            return Configuration.getInstance().getSdkConfiguration();
        }

        @Override
        public LocationServiceQuality getServiceQualityForCurrentLocation()
                throws RemoteException {
            return getServiceQualityForLocation();
        }
    
        @Override
        public List<TicketInfo> getTickets()
                throws RemoteException {
            return TicketInfoCache.getInstance(getApplicationContext()).getTicketList();
        }

        // Builds a new ThroughputDataManager per call; topApps selects the top list with an empty
        // filter string, otherwise the most recent apps, with maxResultSize and since passed
        // through.
        @Override
        public List<ThroughputEvent> getAppsSince(boolean topApps, int maxResultSize, long since) {
            ThroughputDataManager td = new ThroughputDataManager(ICEMService.this);
            if (topApps) {
                return td.getTopAppsSince(maxResultSize, since, "");
            } else {
                return td.getLastAppsSince(maxResultSize, since);
            }
        }
    
        @Override
        public PingResultData getPingResultSince(boolean best, long since) {
            ThroughputDataManager td = new ThroughputDataManager(ICEMService.this);
            
            if (best) {
                return td.getBestPingResultSince(since);
            } else {
                return td.getWorstPingResultSince(since);
            }
        }
        
        @Override
        public float getApplicationThroughputAverage(String appName, long since) {
            ThroughputDataManager td = new ThroughputDataManager(ICEMService.this);
            return td.getAppThroughputAvgWithNameSince(appName, since);
        }

        @Override
        public int getLastGenerationConnected() {
            // Falls back to a fresh NetworkStatusManager when onCreate has not yet created the
            // shared one.
            NetworkStatusManager netManager = (mNetworkStatusManager != null ? mNetworkStatusManager : new NetworkStatusManager(ICEMService.this));
            return netManager.getLastGenerationConnected();
            
        }
    
        @Override
        public ConnectivityResult getConnectivityResultsSince(long since) {
            NetworkStatusManager netManager = (mNetworkStatusManager != null ? mNetworkStatusManager : new NetworkStatusManager(ICEMService.this));
            return netManager.connectivityResultsSince(since);
        }
    
        @Override
        public TicketInfo getTicket(int ticket)
                throws RemoteException {
            return mServerManager.getTicket(ticket);
        }

        @Override
        public void sendTicket(TicketInfo ticket)
                throws RemoteException {
            newTicket(ticket);
        }
        
        @Override
        public boolean isConnectedToWiFi()
                throws RemoteException {
            // Returns false when there is no active network, or when the active one is not a
            // connected Wi-Fi network.
            ConnectivityManager connManager = (ConnectivityManager)getSystemService(
                    CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            if (connManager != null) {
                networkInfo = connManager.getActiveNetworkInfo();
            }
            
            boolean connectedToWiFi = false;
            if (networkInfo != null) {
                if (networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    connectedToWiFi = true;
                } else {
                    connectedToWiFi = false;
                }
            }
            return connectedToWiFi;
        }
        
        @Override
        public boolean isDataDisabled()
                throws RemoteException {
            ConnectivityManager connManager = (ConnectivityManager)getSystemService(
                    CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            if (connManager != null) {
                networkInfo = connManager.getActiveNetworkInfo();
            }
            
            // Reports data as disabled only when no network is active and at least one holds:
            // mobile data switched off, airplane mode on, or SIM not ready. Any active network,
            // Wi-Fi included, gives false.
            boolean dataDisabled = false;
            if (networkInfo == null) {
                boolean mobileDataEnabled = NetworkUtil.isMobileDataEnabled(getApplicationContext());
                boolean airPlaneModeOn = NetworkUtil.isAirplaneModeOn(getApplicationContext());
                boolean isSimOk = NetworkUtil.isSimReady(getApplicationContext());
                dataDisabled = !mobileDataEnabled || airPlaneModeOn || !isSimOk;
            } else {
                dataDisabled = false;
            }
            return dataDisabled;
        }
        
        @Override
        public void registerCallback(IICEMServiceCallback cb)
                throws RemoteException {
            // Null callbacks are ignored; RemoteCallbackList does not add the same binder twice.
            if (cb != null) {
                mCallbacks.register(cb);
            }
        }
        
        @Override
        public void unregisterCallback(IICEMServiceCallback cb)
                throws RemoteException {
            if (cb != null) {
                mCallbacks.unregister(cb);
            }
            // An empty beginBroadcast/finishBroadcast pair counts the live callbacks. When none
            // remain, any running active test is cancelled with id -1, and the service stops
            // unless background monitoring is on.
            int count = mCallbacks.beginBroadcast();
            mCallbacks.finishBroadcast();
            if (count == 0) {
                // Stop running active test or speedtest if user started it from activity
                stopActiveTestMeasuring(-1, REASON_ACTIVE_TEST_CANCELLED, null);
                if (!Configuration.getInstance().isBackgroundMonitoringEnabled()) {
                    QDLog.w(TAG, "background monitoring disabled, last callback unregistered. Shutting down.");
                    stopSelf();
                }
            }
        }
        
        @Override
        public void getCachedLocations()
                throws RemoteException {
            // Does not return anything; it re-sends the current per-source locations to every
            // callback as MSG_LOCATION_UPDATED.
            cachedLocationChanged();
        }
        
        @Override
        public void activeTestStarted(int testId) {
            QDLog.w(TAG, "activeTestStarted(), id: " + testId);
            startActiveTestMeasuring(testId);
        }
        
        @Override
        public void activeTestUpdated(Bundle updateinfo) {
        }
        
        @Override
        public void activeTestEnded(int id, int reason, Bundle result)
                throws RemoteException {
            stopActiveTestMeasuring(id, reason, result);
        }
        
        @Override
        public String getServerApiKey() {
            return ICEMSettings.getServerApiKey(ICEMService.this);
        }
        
        @Override
        public void setServerApiKey(String serverApiKey) {
            // The key is not stored here; a host lookup runs with it, and onHostLookupFinished
            // saves the resulting configuration only for status ok or expired.
            doHostLookup(serverApiKey, true);
        }
        
        @Override
        public void setActiveMonitoringState(boolean state) {
            // Saves the host app's choice, then reads the effective flag back from Configuration
            // instead of using state directly, and passes it to the detector.
            Configuration.getInstance().getBuilder().setHostApplicationBackgroundMonitoringEnabled(state).save(ICEMService.this);
            mActiveMonitoringEnabled = Configuration.getInstance().isBackgroundMonitoringEnabled();
            mDetectorManager.setActiveMonitoringEnabled(mActiveMonitoringEnabled);
        }
    
        @Override
        public void setLogsEnabled(boolean enable) throws RemoteException {
            QDLog.setLogEnabled(enable);
            // Applies the log switch at once and persists it; onCreate reads the saved value on
            // the next start.
            ICEMSettings.setLogsEnabled(ICEMService.this, enable);
        }
    
        @Override
        public void getCallLogs(long since, Bundle result) {
            // Only fills the caller's bundle; an exception from the detector is printed and the
            // bundle is left as the detector left it.
            if (mDetectorManager != null && result != null) {
                try {
                    mDetectorManager.getCallLogs(since, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    
    /**
     * elapsedRealtime of the last full ticket list response, 0 until one arrives; getTickets
     * compares against it to decide whether the cache is still valid.
     */
    private long mLastTicketListFetch = 0;
    
    /**
     * Non-null exactly while scheduleAppStatisticReading has an app statistics alarm set;
     * onDestroy cancels it when present.
     */
    PendingIntent mAppStatisticSender;
    
    /**
     * Set by startDetecting once the location manager is usable; decides whether onStartCommand
     * runs first-time setup or a single job.
     */
    private boolean mIsRunning = false;
    /**
     * Login token held in memory; null means not logged in, which makes the connectivity receiver
     * start authentication on the next connection.
     */
    private String mAccessToken;
    private boolean mNetworkReceiverRegistered = false;
    private boolean mScreenReceiverRegistered = false;
    
    /**
     * mMovingInterval is the repeat period of the info alarm (60 minutes) and mNotMovingInterval
     * the value passed to generateInfoReport on each alarm start (180 minutes).
     */
    private long mMovingInterval = 1000 * 60 * 60;
    private long mNotMovingInterval = 1000 * 60 * 180;
    
    /**
     * PendingIntent for sending host lookup request
     */
    PendingIntent mHostLookupSender;
    
    /**
     * Get permissions which service needs to run successfully.
     * @param context caller context
     * @return set of all required permissions which are not granted
     */
    public static List<String> checkPermissions(@NonNull Context context) {
        // Returns a mutable list of the permissions not granted, empty when all are granted;
        // READ_CALL_LOG is added only from API 16, where it became a permission of its own.
        List<String> missingPermissions = checkPermissions(context, REQUIRED_PERMISSIONS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (!hasPermission(context, Manifest.permission.READ_CALL_LOG)) {
                missingPermissions.add(Manifest.permission.READ_CALL_LOG);
            }
        }
        
        return missingPermissions;
    }
    
    /**
     * Checks each given permission in order and logs a warning for each one not granted; a
     * permission repeated in the input appears once per repeat in the result.
     */
    public static List<String> checkPermissions(@NonNull Context context, @NonNull String... permissions) {
        List<String> missingPermissions = new ArrayList<>();
        
        for (String requiredPermission : permissions) {
            if (!hasPermission(context, requiredPermission)) {
                missingPermissions.add(requiredPermission);
                QDLog.w(TAG, "Permission " + requiredPermission + " is not granted");
            }
        }
    
        return missingPermissions;
    }
    
    private static boolean hasPermission(Context context, String permission) {
        // Checks against this process's own pid and uid, so the result reflects what the app
        // itself holds, not what a caller holds.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * id is not passed on: the detector gets the current Wi-Fi flag, the reason and the result
     * bundle, and the speed test download is stopped whatever the test was.
     */
    private void stopActiveTestMeasuring(int id, int reason, Bundle result) {
        mDetectorManager.stopActiveTest(mWifiDataActive, reason, result);
        if (mSpeedTest != null) {
            mSpeedTest.stopDownload();
        }
    }
    
    private void startActiveTestMeasuring(int id) {
        // The detector is told about every test id, but the built-in download starts only for
        // ACTIVE_TEST_SPEED.
        mDetectorManager.startActiveTest(mWifiDataActive, id);
        if (id == ACTIVE_TEST_SPEED && mSpeedTest != null) {
            mSpeedTest.startDownload();
        }
    }
    
    private void handleActiveTestUpdated(Bundle updateinfo) {
        // not used
        if (updateinfo != null) {
            int id = updateinfo.getInt("activetest", -1);
            long bufferTime = updateinfo.getLong("bufferingtime", -1);
            int interruptions = updateinfo.getInt("interruptions", -1);
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same stub, so all clients share this service's state.
        return mBinder;
    }
    
    @Override
    public void onCreate() {
        // Order matters: configuration is loaded and version migrations run before the monitoring
        // flag is read, because migrations rewrite that flag, and the managers exist before
        // cachedLocationChanged and the receivers that use them.
        super.onCreate();
    
        QDLog.setLogEnabled(ICEMSettings.isLogsEnabled(this));
        
        QDLog.d(TAG, "onCreate() +, time: " + new Date(), false);
        Configuration.getInstance().loadConfiguration(this);
        handleApplicationUpdateIfNeeded();
        
        mActiveMonitoringEnabled = Configuration.getInstance().isBackgroundMonitoringEnabled();
        QDLog.d(TAG, "Background monitoring enabled: " + mActiveMonitoringEnabled);
        mServerManager = ServerManager.getInstance();
        mServerManager.init(getApplicationContext(), this);
        
        mNetworkStatusManager = new NetworkStatusManager(this);
        mDetectorManager = new DetectorManager(getApplicationContext(), this, this, mNetworkStatusManager);
        mDetectorManager.setActiveMonitoringEnabled(mActiveMonitoringEnabled);
        
        mSpeedTest = new SpeedTest(this);
        
        cachedLocationChanged();
        
        // RSSI changes feed the Wi-Fi signal value to the detector through mNetworkStateReceiver.
        IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        registerReceiver(mNetworkStateReceiver, filter);
        
        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes drive the bearer flags and authentication retries; this receiver is
        // registered for the whole life of the service, unlike the ones startDetecting adds.
        registerReceiver(mConnectionChangeReceiver, filter);
        // Created before authenticateClient, so that a successful login, which goes on to
        // registerToGcm, finds the push handler in place.
        mPushNotificationHandler = new PushNotificationHandler(this, mNotificationListener);
        String currentServerApiKey = Configuration.getInstance().getRemoteServerApiKey();
        String hostLookupUrl = Configuration.getInstance().getHostLookupUrl();
        // Login starts here only with a stored API key and a non-empty host lookup URL; otherwise
        // it waits for setServerApiKey or for the connectivity receiver, which authenticates when
        // no token is held.
        if (currentServerApiKey != null && hostLookupUrl != null && hostLookupUrl.length() > 0) {
            authenticateClient();
        }
        QDLog.d(TAG, "onCreate(), -", false);
    }
    
    /**
     * Handle application update
     * - clear cached files
     * - clear gcm id
     */
    private void handleApplicationUpdateIfNeeded() {
        // A missing package manager or package info skips update handling without error.
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            if (pm != null) {
                pi = pm.getPackageInfo(getPackageName(), 0);
            } else {
                pi = null;
            }
            if (pi != null) {
                handleApplicationUpdate(pi.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            
        }
        
    }
    
    private void handleApplicationUpdate(int currentVersionCode) {
        SharedPreferences prefs = getSharedPreferences(SERVICE_PREFS, Context.MODE_PRIVATE);
        
        // Both stored codes default to 0, so a first install counts as an update and runs every
        // migration; example: saved 0 and current 230 runs the 217 and 221 steps and the
        // unknown-app update.
        int previousVersionCode = prefs.getInt("version_code", 0);
        int prevSdkVersion = prefs.getInt("sdk_version_code", 0);
        // currSdkVersion is fixed at 1 and stored as 1 below, so updateUnknownApps runs on the
        // first version change seen while the stored SDK code is still 0.
        int currSdkVersion = 1;
        
        QDLog.d(TAG, "handleApplicationUpdate(), current version: " + currentVersionCode + ", " +
                "saved version: " + previousVersionCode + ", " +
                "saved SDK version: " + prevSdkVersion + ", " +
                "current SDK version: " + currSdkVersion + ", " +
                "updated=" + (currentVersionCode != previousVersionCode), false);
    
        if (currentVersionCode != previousVersionCode) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("version_code", currentVersionCode);
            editor.putInt("sdk_version_code", 1);
            // Clears the stored gcm_reg value along with the new version codes; commit writes
            // synchronously before the xml files are cleared.
            editor.putString("gcm_reg", null);
            editor.commit();
        
            FileUtil.clearXmlFiles(this);
        
            // Migrate settings from older versions
            final int VERSION_217 = 217;
            final int VERSION_221 = 221;
            // Each migration runs only when the update crosses its mark: previous below it and
            // current at or above it. Going from 218 to 225 runs only the 221 step.
            if (previousVersionCode < VERSION_217 && currentVersionCode >= VERSION_217) {
                resetHostLookupSettings();
            }
        
            if (previousVersionCode < VERSION_221 && currentVersionCode >= VERSION_221) {
                mergeConfigurationFromSettings();
            }
    
            if (prevSdkVersion == 0 && currSdkVersion == 1) {
                updateUnknownApps();
            }
        }
    }
    
    /**
     * Update unknown named apps when new app name is found
     */
    private void updateUnknownApps() {
        // Exceptions are logged and swallowed, so a failure here cannot abort onCreate.
        QDLog.d(TAG, "updateUnknownApps() +");
        try {
            ThroughputDataManager dm = new ThroughputDataManager(this);
            dm.updateUnknownApps();
        } catch (Exception e) {
            QDLog.d(TAG, "Failed to update apps: " + e.toString());
        }
        
        QDLog.d(TAG, "updateUnknownApps() -");
    }
    
    /**
     * Reset host lookup api key to empty and host lookup url to default value
     */
    private void resetHostLookupSettings() {
        // The old key is read before being blanked, because the expired notice is shown only when
        // a non-empty key existed; both the legacy settings and Configuration are reset, carrying
        // over the legacy monitoring flag.
        String oldHostLookupServerKey = ICEMSettings.getServerApiKey(this);
        ICEMSettings.setServerApiKey(this, "");
        ICEMSettings.setHostLookupUrl(this, "https://lookup.example/master/hostlookup");
        Configuration.getInstance().getBuilder()
                .setHostApplicationHostLookupUrl("https://lookup.example/master/hostlookup")
                .setHostApplicationServerApiKey("")
                .setRemoteConfigServerApiKey("")
                .setBackgroundMonitoringEnabled(ICEMSettings.isActiveMonitoringOn(this))
                .save(this);
    
        // If an old host lookup key existed, notify the user that it is no longer valid
        if (oldHostLookupServerKey != null && !"".equals(oldHostLookupServerKey)) {
            showExpiredNotification();
        }
        QDLog.d(TAG, "host lookup settings reset");
    }
    
    private void mergeConfigurationFromSettings() {
        // Copies the legacy ICEMSettings values into Configuration; the one legacy key fills both
        // the host application key and the remote config key.
        String serverApiKey = ICEMSettings.getServerApiKey(this);
        String hostLookupUrl = ICEMSettings.getHostLookupUrl(this);
        boolean backgroundMonitoring = ICEMSettings.isActiveMonitoringOn(this);
        String remoteServer = ICEMSettings.getServerAddress(this);
        boolean isAnonymousMode = ICEMSettings.isAnonymousMode(this);
    
        Configuration.getInstance().getBuilder()
                .setHostApplicationHostLookupUrl(hostLookupUrl)
                .setHostApplicationServerApiKey(serverApiKey)
                .setRemoteConfigServerApiKey(serverApiKey)
                .setRemoteServerAddress(remoteServer)
                .setAnonymous(isAnonymousMode)
                .setBackgroundMonitoringEnabled(backgroundMonitoring)
                .save(this);
    
        QDLog.d(TAG, "configuration merged");
    }
    
    /**
     * Each start is checked first: missing permissions, no usable host lookup URL, or a background
     * start while monitoring is off ends the service one second later with START_NOT_STICKY.
     * Accepted starts return START_STICKY; a service killed by the system is then restarted with a
     * null intent, which is treated as ACTION_STARTED_FROM_RECEIVER.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        QDLog.d(TAG, "onStartCommand()", false);
        
        String action;
        if (intent == null) {
            // Service is restarted after crash
            action = ICEMService.ACTION_STARTED_FROM_RECEIVER;
        } else {
            action = intent.getAction();
        }
        QDLog.d(TAG, "service start action: " + action + ", intent exists: " + (intent != null));
        String hostLookupUrl = null;
        if (intent != null && intent.hasExtra("host_lookup_url")) {
            hostLookupUrl = intent.getStringExtra("host_lookup_url");
        }
        String cachedHostLookupUrl = Configuration.getInstance().getHostLookupUrl();
    
        // If background monitoring is disabled don't start service from background
        boolean backgroundMonitoringEnabled = Configuration.getInstance().isBackgroundMonitoringEnabled();
        // A start is allowed when monitoring is on, when the activity started it, or on a system
        // restart with a null intent; example: an alarm start with monitoring off is refused.
        boolean backgroundMonitoringAllowedStart = backgroundMonitoringEnabled ||
                ICEMService.ACTION_STARTED_FROM_ACTIVITY.equals(action) ||
                intent == null; // service restart
        // True when the intent brings a URL or Configuration already holds a non-empty one.
        boolean hostLookupAvailable = !(hostLookupUrl == null && (cachedHostLookupUrl == null || cachedHostLookupUrl.length() <= 0));
        List<String> missingPermissions = checkPermissions(this);
        
        // Don't continue if any of conditions have not been met
        int result;
        if(!missingPermissions.isEmpty() || !hostLookupAvailable || !backgroundMonitoringAllowedStart) {
            QDLog.e(TAG, "Invalid arguments when starting the service, " +
                    "missing permissions: " + missingPermissions.size() + ", " +
                    "host lookup url provided: " + hostLookupAvailable + ", " +
                    "allowed start action: " + backgroundMonitoringAllowedStart);
    
            // Stop the service after a short delay
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    QDLog.d(TAG, "Shutting down due to invalid arguments", false);
                    stopSelf();
                }
            }, 1000);
            result = START_NOT_STICKY;
        } else {
            // If hostLookupUrl is provided, update stored url
            // Store first then do host lookup/login, otherwise host lookup url won't be available
            if (hostLookupUrl != null && !hostLookupUrl.equals(Configuration.getInstance().getHostApplicationHostLookup())) {
                QDLog.d(TAG, "Updating host lookup url to: " + hostLookupUrl, false);
                Configuration.getInstance().getBuilder()
                        .setHostApplicationHostLookupUrl(hostLookupUrl)
                        .save(this);
            }
        
            // mIsRunning true means service was started already and is running in background; there is no need to run the init code
            if (mIsRunning) {
                // Every repeated start re-checks the IMSI first, so a SIM change is caught by any
                // alarm or intent and leads to a cache clear and a new login.
                handleIMSIchanged();
                if (ACTION_STARTED_FROM_ALARM_MANAGER.equals(action)) {
                    QDLog.d(TAG, "Info report request from AlarmManager", true);
                    // Schedule new report and startListening network based location
                    mDetectorManager.generateInfoReport(mNotMovingInterval);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDetectorManager.startListeningNetworkLocation(true);
                        }
                    });
                } else if (ACTION_HOST_LOOKUP.equals(action)) {
                    String apiKey = Configuration.getInstance().getRemoteServerApiKey();
                    doHostLookup(apiKey, true);
                } else if (ACTION_NO_DATA_SERVICE.equals(action)) {
                    mDetectorManager.generateNetworkStateReport(NetworkStateMeasurer.MODE_NO_DATA);
                } else if (ACTION_NO_VOICE_SERVICE.equals(action)) {
                    mDetectorManager.generateNetworkStateReport(NetworkStateMeasurer.MODE_NO_VOICE);
                } else if (ACTION_THROUGHPUT_MEASUREMENT.equals(action)) {
                    mDetectorManager.startThroughputMeasurements(true, mWifiDataActive);
                } else if (ICEMService.ACTION_GPS_CHECK.equals(action)) {
                    QDLog.d(TAG, "ACTION_GPS_CHECK: stopListeningGPS", false);
                    mDetectorManager.requestHighAccuracyLocation();
                } else if (intent != null && intent.hasExtra(ICEMService.ACTION_RECEIVED_PUSHNOTIFICATION)) {
                    mPushNotificationHandler.handlePushNotificationIntent(intent);
                    getTickets(false);
                } else if (ICEMService.ACTION_PACKAGE_CHANGED.equals(action) && intent != null && intent.hasExtra(ICEMService.VALUE_PACKAGE_INFO)) {
                    if (mDetectorManager != null) {
                        mDetectorManager.handlePackageChanged(intent.getBundleExtra(ICEMService.VALUE_PACKAGE_INFO));
                    }
                } else if (ACTION_APP_STATISTICS.equals(action)) {
                    if (mDetectorManager != null) {
                        mDetectorManager.updateAppStatistics();
                    }
                }
            } else {
                // First accepted start: activity and receiver starts also set the repeating info
                // alarm, an alarm start does not set another one, and any other action leaves the
                // service started but not detecting.
                if (ACTION_STARTED_FROM_ACTIVITY.equals(action)) {
                    QDLog.d(TAG, "Service started from activity", true);
                    startDetecting(true);
                } else if (ACTION_STARTED_FROM_RECEIVER.equals(action)) {
                    QDLog.d(TAG, "Service started from broadcastreceiver", false);
                    startDetecting(true);
                } else if (ACTION_STARTED_FROM_ALARM_MANAGER.equals(action)) {
                    QDLog.d(TAG, "Service started from AlarmManager", true);
                    startDetecting(false);
                } else {
                    QDLog.d(TAG, "Service started from ELSE or action == null", true);
                }
            }
            result = START_STICKY;
        }
        return result;
    }
    
    private void handlePushNotificationIntent(Intent intent) {
    }
    
    /**
     * Order: the mobile flag is set, the detector is told, then with monitoring on a Wi-Fi
     * throughput run is stopped and the Wi-Fi state cleared before a new online period opens with
     * the mobile subtype. mWifiDataActive is cleared only after that check, which is why the check
     * still sees the previous bearer.
     */
    private void connectedToMobileNetwork(NetworkInfo networkinfo, boolean isConnected) {
        QDLog.d("ConnectionChange", "Connected(" + isConnected + ") "
                + "to mobile network: "
                + networkinfo.getSubtypeName(), false);

        mMobileDataActive = isConnected;
    
        // Inform detector manager about network state
        mDetectorManager.onMobileNetworkStateChanged(isConnected);

        if (isConnected) {
            if (mActiveMonitoringEnabled) {
                if (mWifiDataActive) {
                    QDLog.d("ICEMService", "connection type change: stop throughput measurements", false);
                    mDetectorManager.stopTroughputMeasurements();
                }
                mDetectorManager.onWifiNetworkStateChanged(false);

                mNetworkStatusManager.networkOnline(networkinfo.getSubtype());
            }
            
            // Cached reports are flushed on every new mobile connection, whether or not monitoring
            // is on.
            mServerManager.sendCachedDataIfNeeded();
            mWifiDataActive = false;
        } else if (mActiveMonitoringEnabled) {
            // With monitoring on, losing mobile closes the open network period; with it off the
            // period is left untouched.
            mNetworkStatusManager.closeOpenPeriod();
        }

        if (mActiveMonitoringEnabled) {
            mHandler.sendEmptyMessage(MSG_DATABASE_UPDATED);
            Bundle data = new Bundle();
            data.putBoolean(VALUE_CONNECTED_TO_MOBILE, isConnected);
            Message msg = Message.obtain(mHandler, MSG_CONNECTION_CHANGED);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Mirror of the mobile case: a switch from mobile stops running throughput measurements, opens
     * a period with network type 30 and restarts measurements in Wi-Fi mode. mMobileDataActive is
     * cleared after the check, so the check sees the old bearer.
     */
    private void connectedToWifi(NetworkInfo networkinfo, boolean isConnected) {
        QDLog.d("ConnectionChange", "Connected to Wifi(" + isConnected + ")", false);
        if (isConnected) {
            if (mActiveMonitoringEnabled) {
                if (mMobileDataActive) {
                    QDLog.d("ICEMService", "connection type change: stop throughput measurements", false);
                    mDetectorManager.stopTroughputMeasurements();
                }
                // Wifi status 30
                mNetworkStatusManager.networkOnline(30);
                mHandler.sendEmptyMessage(MSG_DATABASE_UPDATED);

                mDetectorManager.startThroughputMeasurements(false, true);
            }
            mServerManager.sendCachedDataIfNeeded();
            
            mMobileDataActive = false;
        } else {
            QDLog.d("ConnectionChange", "WLAN disconnected, reason: " + networkinfo.getReason(), true);
            if (mActiveMonitoringEnabled) {
                mDetectorManager.stopTroughputMeasurements();
            }
        }

        mDetectorManager.onWifiNetworkStateChanged(isConnected);
        mWifiDataActive = isConnected;
        
        if (mActiveMonitoringEnabled) {
            Bundle data = new Bundle();
            data.putBoolean(VALUE_CONNECTED_TO_WIFI, isConnected);
            Message msg = Message.obtain(mHandler, MSG_CONNECTION_CHANGED);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Splits the no-network case: if NetworkUtil reports the mobile network itself unavailable,
     * given the roaming state, a period with type 0 is opened; otherwise data was switched off,
     * the open period is closed and clients get VALUE_DATA_DISABLED. Both bearer flags end false
     * and throughput stops.
     */
    private void noNetworkConnection(Context context) {
        QDLog.d("ConnectionChange", "No network connection", false);

        mMobileDataActive = false;
        if (mActiveMonitoringEnabled) {
            boolean isNoDataInPhone = NetworkUtil.isMobileNetworkUnavailable(context,
                    mDetectorManager.isRoaming());
            if (isNoDataInPhone) {
                QDLog.d("ConnectionChange", "Data connection unavailable", false);
                mNetworkStatusManager.networkOnline(0);
                mHandler.sendEmptyMessage(MSG_DATABASE_UPDATED);
            } else {
                QDLog.d("ConnectionChange", "Data connections disabled", false);
                mNetworkStatusManager.closeOpenPeriod();
                Bundle data = new Bundle();
                data.putBoolean(ICEMService.VALUE_DATA_DISABLED, true);
                Message msg = Message.obtain(mHandler,
                        MSG_CONNECTION_CHANGED);
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        }
        mDetectorManager.onMobileNetworkStateChanged(false);
        mDetectorManager.onWifiNetworkStateChanged(false);
        mWifiDataActive = false;
        if (mActiveMonitoringEnabled) {
            QDLog.d("ICEMService", "connection type change: stop throughput measurements", false);
            mDetectorManager.stopTroughputMeasurements();
        }
    }
    
    /**
     * Repeats every mMovingInterval (60 minutes by default), first firing 5 minutes from now on
     * the elapsed-time clock, which counts through sleep and wakes the device. Example: now
     * 1000000 ms gives a first fire at 1300000 ms, then every 3600000 ms. Request code 0 is shared
     * with the other alarms, but their Intents differ by action, so the PendingIntents stay
     * distinct.
     */
    private void startInfoReportTimer() {
        Intent i = new Intent(getApplicationContext(), ICEMService.class);
        i.setAction(ACTION_STARTED_FROM_ALARM_MANAGER);
        mAlarmSender = PendingIntent.getService(getApplicationContext(), 0, i, 0);
        long firstTime = SystemClock.elapsedRealtime();
        
        // Add 5min for system delay to start detecting
        firstTime += (1000 * 60 * 5);
        
        QDLog.d(TAG, "Info report scheduled, movingInterval(min): " + mMovingInterval / (60 * 1000) +
                " notMovingInterval(min):" + mNotMovingInterval / (60 * 1000), false);
        // Schedule the alarm
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime,
                mMovingInterval, mAlarmSender);
    }
    
    private void stopInfoReportTimer() {
        QDLog.d(TAG, "stopInfoReportTimer");
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        if (am != null) {
            am.cancel(mAlarmSender);
        }
    }
    
    /**
     * If the detector's location manager is unusable, mIsRunning stays false and the next start
     * intent runs this setup again; otherwise the service is marked running, the IMSI checked, the
     * start time recorded and network location listening posted to the main thread.
     */
    private void startDetecting(boolean setAlarm) {
        QDLog.d(TAG, "startDetecting()", false);
        sendUpdateQualityHistoryToUi();
        
        if (!mDetectorManager.isLocationManagerOk()) {
            mIsRunning = false;
        } else {
            mIsRunning = true;

            WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // An enabled Wi-Fi radio is enough to clear the mobile flag here; the connectivity
            // receiver sets the actual bearer afterwards.
            if (wifi.isWifiEnabled()) {
                mMobileDataActive = false;
            }
    
            handleIMSIchanged();
            mServiceStarted = System.currentTimeMillis();
    
            startAsForegroundService();
            
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDetectorManager.startListeningNetworkLocation(false);
                }
            });
            
            // Monitoring is re-read because the stored value may have changed since onCreate; with
            // it off no alarm or extra receivers are set up, and the Registered flags tell
            // onDestroy that.
            mActiveMonitoringEnabled = Configuration.getInstance().isBackgroundMonitoringEnabled();
    
            mDetectorManager.setActiveMonitoringEnabled(mActiveMonitoringEnabled);
            
            if (!mActiveMonitoringEnabled) {
                QDLog.d(TAG, "startDetecting: Monitoring disabled in settings");
            } else {
                if (setAlarm) {
                    startInfoReportTimer();
                }
            
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(mNetworkStateReceiver, filter);
                mNetworkReceiverRegistered = true;
            
                IntentFilter filter2 = new IntentFilter(Intent.ACTION_SCREEN_ON);
                filter2.addAction(Intent.ACTION_SCREEN_OFF);
                registerReceiver(mScreenReceiver, filter2);
    
                // The receiver reports only later changes, so the current screen state is pushed
                // once here.
                boolean isScreenOn = isScreenOn();
                mDetectorManager.setScreenStatus(isScreenOn);
                mScreenReceiverRegistered = true;
            }
        }
    }
    
    /**
     * From API 20 the default display must be valid and exactly STATE_ON, so dozing or unknown
     * states count as off; older releases use PowerManager.isScreenOn.
     */
    private boolean isScreenOn() {
        boolean screenOn = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);
            Display defaultDisplay = dm != null ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;
            if (defaultDisplay != null && defaultDisplay.isValid()) {
                screenOn = (defaultDisplay.getState() == Display.STATE_ON);
            }
        } else {
            PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
            screenOn = pm.isScreenOn();
        }
    
        return screenOn;
    }

    private void startAsForegroundService() {
    }
    
    /**
     * Falls back to an empty Intent when there is no package manager, no launch activity or the
     * lookup throws, so the notification has an Intent to wrap in every case.
     */
    private Intent getLaunchIntent() {
        Intent result = new Intent();
        PackageManager pm = getPackageManager();
        if (pm != null) {
            String packageName = getApplicationInfo().packageName;
            try {
                Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    result = launchIntent;
                }
            } catch (Exception e) {
                QDLog.e(TAG, "Failed to get launch intent");
            }
        }
        return result;
    }

    /**
     * Clears the static counters and token, closes the open network period, drops all callbacks,
     * cancels alarms (the info alarm only while background monitoring is off, so that it can start
     * the service again) and location and throughput work, then unregisters receivers. Receivers
     * are unregistered only when the flags show they were registered, since unregistering an
     * unknown receiver throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        QDLog.d(TAG, "onDestroy(), time: " + new Date(), false);
        mCallDroppedCount = 0;
        mVoiceErrorCount = 0;
        mDataErrorCount = 0;
        mInfoReportCount = 0;
        mTicketCount = 0;
        mPingReportCount = 0;
        mLastReport = 0;
        mServiceStarted = 0;
        mAccessToken = null;
        // The token also lives in the ServerManager singleton, which outlives this service, so it
        // is cleared there as well.
        ServerManager.getInstance().setToken(null);
        
        // Closes the open network status period so the stored period gets an end.
        mNetworkStatusManager.closeOpenPeriod();

        // Unregister all callbacks.
        mCallbacks.kill();
                
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        if (am != null) {
            if (mHostLookupSender != null) {
                am.cancel(mHostLookupSender);
                QDLog.d(TAG, "Cancelled host lookup alarm");
            }
    
            if (mAppStatisticSender != null) {
                am.cancel(mAppStatisticSender);
                QDLog.d(TAG, "Cancelled app statistics alarm");
            }
        
            if (mAlarmSender != null && !Configuration.getInstance().isBackgroundMonitoringEnabled()) {
                am.cancel(mAlarmSender);
                QDLog.d(TAG, "Cancelled info alarm");
            }
        }

        if (mDetectorManager != null) {
            // Undo requestLocationUpdates and unregister sensors
            mDetectorManager.stopLocationUpdates();
            mDetectorManager.stopTroughputMeasurements();
            mDetectorManager.stopActiveTest(false, -1, null);
        }
        
        if (mNetworkReceiverRegistered) {
            unregisterReceiver(mNetworkStateReceiver);
        }
        if (mScreenReceiverRegistered) {
            unregisterReceiver(mScreenReceiver);
        }
        if (mIsRunning) {
            mDetectorManager.unregisterListener();
            mIsRunning = false;

            stopForeground(true);
        }
        if (mHandler != null) {
            // Cancels a pending scheduled host lookup so it cannot run after destruction; the push
            // registration runnable instead checks the executor state when it runs.
            mHandler.removeCallbacks(mAuthenticationRunnable);
        }
        mExecutor.shutdown();

        // Receivers may already have been unregistered
        try {
            unregisterReceiver(mNetworkStateReceiver);
        } catch (IllegalArgumentException e) {
            /* ignore */
        }
        try {
            unregisterReceiver(mConnectionChangeReceiver);
        } catch (IllegalArgumentException e) {
            /* ignore */
        }
        super.onDestroy();
    }
    
    /**
     * Uses the values last gathered by onLocationInfoUpdated and asks the detector only for those
     * still null. With neither available it returns null without a server call; with a
     * geolocation, the result gets its latitude and longitude copied in.
     */
    private LocationServiceQuality getServiceQualityForLocation() {
        LocationServiceQuality ssServiceQuality = null;
        if (mReceivedGsmInformation == null) {
            mReceivedGsmInformation = mDetectorManager.getGsmInformation();
        }
        if (mReceivedGeoLocation == null) {
            mReceivedGeoLocation = mDetectorManager.getGeoLocation();
        }
        
        if (mReceivedGeoLocation != null || mReceivedGsmInformation != null) {
            ssServiceQuality = ServerManager.getInstance().getServiceQualityForLocation(
                    mReceivedGsmInformation, mReceivedGeoLocation);
            if (mReceivedGeoLocation != null && ssServiceQuality != null) {
                ssServiceQuality.latitude = mReceivedGeoLocation.getmLatitude();
                ssServiceQuality.longitude = mReceivedGeoLocation.getmLongitude();
            }
        }
        return ssServiceQuality;
    }
    
    /**
     * Snapshot of the static counters at call time; mPingReportCount is reported as the throughput
     * count.
     */
    private ICEMServiceInfo iCEMServiceInfo() {
        ICEMServiceInfo ssiinfo = new ICEMServiceInfo();
        ssiinfo.setCallDroppedCount(mCallDroppedCount);
        ssiinfo.setVoiceErrorCount(mVoiceErrorCount);
        ssiinfo.setDataErrorCount(mDataErrorCount);
        ssiinfo.setThroughputCount(mPingReportCount);
        ssiinfo.setInfoCount(mInfoReportCount);
        ssiinfo.setTicketCount(mTicketCount);
        ssiinfo.setLastReport(TimeUtil.millisecondsToString(mLastReport));
        ssiinfo.setServiceStarted(TimeUtil.millisecondsToString(mServiceStarted));
        return ssiinfo;
    }
    
    // ###### MeasurementListener implementation begins #........................................

    @Override
    public void handoverReady(Handover handover) {
        // Handovers are dropped while monitoring is off. Otherwise each is added to the file cache
        // under CACHE_LOCK, and the server manager decides whether enough is queued to send; any
        // exception is logged and swallowed so the detector is not disturbed.
        if (!Configuration.getInstance().isBackgroundMonitoringEnabled()) {
            QDLog.d(TAG, "handoverReady, background monitoring disabled - discarding");
            return;
        }
        
        try {
            Context context = getApplicationContext();
            
            mHandoverCount++;
            
            synchronized (CACHE_LOCK) {
                HandoverCache handoverCache = HandoverCache.getInstance(context);
                handoverCache.add(context, handover);
            }
            
            mServerManager.sendHandoversIfNeeded();
        } catch (Exception e) {
            QDLog.e(TAG, "handoverReady(): " + e.toString());
        }
    }
    
    /**
     * Same path as handoverReady, using the service event cache and sendServiceEventsIfNeeded.
     */
    @Override
    public void serviceEventReady(ServiceEvent serviceEvent) {
        if (!Configuration.getInstance().isBackgroundMonitoringEnabled()) {
            QDLog.d(TAG, "serviceEventReady, background monitoring disabled - discarding");
            return;
        }
        
        try {
            Context context = getApplicationContext();
            
            mHandoverCount++;
            
            synchronized (CACHE_LOCK) {
                ServiceEventCache serviceEventCache = ServiceEventCache.getInstance(context);
                serviceEventCache.add(context, serviceEvent);
            }
            
            mServerManager.sendServiceEventsIfNeeded();
        } catch (Exception e) {
            QDLog.e(TAG, "serviceEventReady(): " + e.toString());
        }
    }
    
    /**
     * Forwards only samples that belong to an active test (id not -1) and carry download rate
     * data; each becomes one MSG_ACTIVE_TEST_THROUGHPUT with the test id, app average and max, and
     * nothing is stored.
     */
    @Override
    public void activeTestSampleReady(DataRecord dataRecord) {
        // Update each sample from youtube and possibly from others
        try {
            if (dataRecord != null && dataRecord.getActiveTestId() != -1) {
                BitRateData bData = dataRecord.getDownloadRateData();
                if (bData != null) {
                    int testId = dataRecord.getActiveTestId();
                    Bundle data = new Bundle();
                    data.putInt(VALUE_ACTIVE_TEST_ID, dataRecord.getActiveTestId());
                    data.putFloat(VALUE_DL_RATE_APP_AVERAGE, bData.appAvg);
                    data.putFloat(VALUE_DL_RATE_MAX, bData.max);
                    Message msg = Message.obtain(mHandler, MSG_ACTIVE_TEST_THROUGHPUT);
                    msg.setData(data);
                    mHandler.sendMessage(msg);
                    QDLog.d("ACTIVETEST", "activeTestSampleReady, avg:" + bData.avg, false);
                }
            }
        } catch (Exception e) {
            QDLog.e(TAG, "activeTestSampleReady(): " + e.toString());
        }
    }
    
    /**
     * Rules in order: throughput measured under this app's own package during an active test is
     * relabeled; active data service records always go to the throughput database; non-ticket
     * records are then dropped while monitoring is off; the report type picks a counter; tickets
     * are sent at once and not cached; the rest go to the data record cache before the upload
     * check. Early returns skip that upload check.
     */
    @Override
    public void measurementReady(DataRecord dataRecord) {
        QDLog.d(TAG, "measurementReady", false);
        try {
            if (dataRecord != null) {
            
                // Tag active test data with the tested application
                if (dataRecord.getActiveTestId() != -1) {
                    BitRateData bData = dataRecord.getDownloadRateData();
                    // Relabeling applies only when the measured package is this app's own; the
                    // test id then picks fixed package and display names, with ACTIVE_TEST_SPEED
                    // taking this app's package from ICEMUtil and ACTIVE_TEST_BROWSER falling into
                    // the last branch.
                    if (bData != null && bData.appPackageName != null && bData.appPackageName.equals(getPackageName())) {
                    
                        int testId = dataRecord.getActiveTestId();
                        if (testId == ACTIVE_TEST_YOUTUBE) {
                            bData.appPackageName = "com.google.android.youtube";
                            bData.appName = "YouTube";
                        } else if (testId == ACTIVE_TEST_SPEED) {
                            bData.appPackageName = ICEMUtil.getApplicationPackage(this);
                            bData.appName = "SpeedTest";
                        } else {
                            // Browser throughput for now = chrome
                            bData.appPackageName = "com.android.chrome";
                            bData.appName = "Chrome";
                        }
                    
                        QDLog.d(TAG, "measurementReady, app: " + bData.appName + ", package: "
                                + bData.appPackageName + ", avg:" + bData.avg, false);
                    }
                }

                // Runs before the monitoring check, so active data service results reach the local
                // throughput database and clients even with monitoring off.
                if (dataRecord.getReportType() == DataRecord.TYPE_ACTIVE_DATA_SERVICE) {
                    mPingReportCount++;
                    ThroughputDataManager stManager = new ThroughputDataManager(this);
                    stManager.addNewThroughput(dataRecord);
                    mHandler.sendEmptyMessage(MSG_DATABASE_UPDATED);
                }
            
                // Tickets are always handled, other reports only when background monitoring is enabled
                if (!dataRecord.isTicketReport() && !Configuration.getInstance().isBackgroundMonitoringEnabled()) {
                    QDLog.d(TAG, "measurementReady, background monitoring disabled - discarding");
                    return;
                }
                
                // Create drop notification
                if (dataRecord.getReportType() == DataRecord.TYPE_CALL_DROPPED) {
                    String call_drop_title = getString(R.string.call_drop_title);
                    String call_drop_text;
                    if (dataRecord.getCallDropReason() == DataRecord.CALL_DROP_REASON_WEAK_SIGNAL) {
                        call_drop_text = getString(R.string.call_drop_weak_signal_text);
                    } else {
                        call_drop_text = getString(R.string.call_drop_text);
                    }
                    mPushNotificationHandler.createNotification(call_drop_title, call_drop_text, null, null);
                    mCallDroppedCount++;
                } else if (dataRecord.getReportType() != DataRecord.TYPE_SERVICE_AVAILABILTY_DELAY
                        && dataRecord.getReportType() != DataRecord.TYPE_UNRELIABLE_DATA_CONNECTION) {
                    if (dataRecord.getReportType() == DataRecord.TYPE_NO_VOICE_SERVICES) {
                        mVoiceErrorCount++;
                    } else if (dataRecord.getReportType() == DataRecord.TYPE_NO_DATA_SERVICES) {
                        mDataErrorCount++;
                    } else if (dataRecord.isTicketReport()) {
                        // A ticket report with tickets disabled returns before mLastReport changes
                        // and before any upload check.
                        if (!Configuration.getInstance().isTicketsEnabled()) {
                            QDLog.w(TAG, "Tickets are disabled, cannot send");
                            return;
                        }
                        mTicketCount++;
                        mServerManager.sendTicketReport(dataRecord);
                    } else if (!dataRecord.isApplicationStatisticReport()
                            || Configuration.getInstance().isAppStatisticsEnabled()) {
                        mInfoReportCount++;
                    } else {
                        return;
                    }
                }
    
                mLastReport = dataRecord.getTimeStamp();
                if (!dataRecord.isTicketReport()) {
                    synchronized (CACHE_LOCK) {
                        DataRecordCache dataRecordCache = DataRecordCache.getInstance(getApplicationContext());
                        dataRecordCache.add(getApplicationContext(), dataRecord);
                    }
                }
            }
    
            QDLog.d(TAG, "measurementReady(): data not null=" + (dataRecord == null ? false : true), true);
            // Also reached with a null record, which still triggers the upload check.
            mServerManager.sendReportsIfNeeded();
        } catch (Exception e) {
            QDLog.e(TAG, "measurementReady(): " + e.toString());
        }
    }
    
    // #### MeasurementListener implementation ends. ...................................................
    private void createTicketReport(Message msg) {
        // Reads the TicketInfo stored under VALUE_TICKET_NEW in the message bundle, and a missing
        // ticket is only logged; the ticket is cached and saved before the detector is asked to
        // build and generate its reports, and failures there are logged.
        QDLog.d(TAG, "sendTicketReport()", false);
        
        TicketInfo ticketInfo = (TicketInfo)msg.getData().getSerializable(
                VALUE_TICKET_NEW);
        
        if (ticketInfo == null) {
            QDLog.e(TAG, "parameter ticket == null");
        } else {
            try {
                TicketInfoCache ticketInfoCache = TicketInfoCache.getInstance(getApplicationContext());
                ticketInfoCache.add(ticketInfo);
                TicketInfoCache.saveCache(getApplicationContext(), ticketInfoCache);
                
                mDetectorManager.startGenerateTicketReport(ticketInfo);
                mDetectorManager.generateTicketReports();
            } catch (Exception e) {
                QDLog.e(TAG, "sendTicketReport(): " + e.toString());
            }
        }
    }
    
    /**
     * Reached from sendTicket. With tickets disabled nothing happens; otherwise detection starts
     * without an alarm if needed, the ticket is saved to the cache file, and report generation is
     * posted to mHandler so it runs on the main thread.
     */
    private void newTicket(final TicketInfo ticket) {
        if (!Configuration.getInstance().isTicketsEnabled()) {
            QDLog.w(TAG, "Tickets are disabled, cannot send");
            return;
        }
        if (!mIsRunning) {
            startDetecting(false);
        }
        
        TicketInfoCache ticketCache = TicketInfoCache.getInstance(this);
        ticketCache.add(ticket);
        TicketInfoCache.saveCache(this, ticketCache);
        
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDetectorManager.startGenerateTicketReport(ticket);
            }
        });
    }
    
    private void sendUpdateQualityHistoryToUi() {
        QDLog.d(TAG, "sendUpdateQualityHistoryToUi()", false);
    }
    
    // ###### ServerListener implementation begins #........................................

    @Override
    public void onDataSentReady(ServerResponse response) {
        // An ERROR result is only logged and leaves the ticket cache alone. Any other result,
        // SERVICE_ERROR included, updates the ticket cache from the response, and a SUCCESS for a
        // ticket also forwards the server's ticket response text to clients.
        if (response.resultCode == ServerResponse.ERROR) {
            QDLog.e(TAG, "Server request failed: " + response.error);
        } else {
            if (response.resultCode == ServerResponse.SUCCESS) {
                QDLog.d(TAG, "Server request ready", false);
                if (response.isTicket) {
                    Bundle data = new Bundle();
                    data.putString(VALUE_TICKET_RESPONSE, response.ticketResponse);
                    Message msg = Message.obtain(mHandler, MSG_TICKET_RESPONSE);
                    msg.setData(data);
                    mHandler.sendMessage(msg);
                }
            } else if (response.resultCode == ServerResponse.SERVICE_ERROR) {
                QDLog.e(TAG, "Server returned error: " + response.serviceError);
            }
            
            updateTicketCache(response);
        }
    }
    
    /**
     * Maps the lookup status to the code clients receive: ok 1, invalid 2, expired 3, and -1 for
     * anything else or a missing host configuration. Ok and expired both save the host
     * configuration and start login with a cleared token, so an expired key still logs in.
     */
    @Override
    public void onHostLookupFinished(ServerResponse response) {
        QDLog.d(TAG, "onHostLookupFinished", false);
    
        String apiKey = "";
        String status;
        int resultCode = -1;
        // Clearing the flag first lets the retry below get past authenticateClient's
        // already-authenticating check.
        mIsAuthenticating = false;
        if (response.hostConfiguration != null) {
            String serverAddress = response.hostConfiguration.getServerAddress();
            apiKey = response.hostConfiguration.getApiKey();
            status = response.hostConfiguration.getStatus();
            boolean isAnonymous = response.hostConfiguration.isAnonymous();
            QDLog.d(TAG, "server address: " + serverAddress + " " +
                    "apiKey set: " + (apiKey != null && apiKey.length() > 0) + " " +
                    "status: " + status + " " +
                    "anonymous: " + isAnonymous, false);
            if ("ok".equals(status) || "expired".equals(status)) {
                Configuration.getInstance().setHostConfiguration(response.hostConfigJson);
                Configuration.getInstance().saveConfiguration(this);
                
                // Host lookup is ready, send authentication to server
                DataRecord deviceInfo = mDetectorManager.getDeviceInfo();
                mCurrentAuthenticationAttempts = 0;
                // Reset cached token
                ICEMSettings.setToken(this, null);
                mAccessToken = null;
                mServerManager.authenticate(deviceInfo, isAnonymous);                
            }
    
            if ("ok".equals(status)) {
                resultCode = 1;
            } else if ("expired".equals(status)) {
                resultCode = 3;
            } else if ("invalid".equals(status)) {
                resultCode = 2;
                // Return the previous key so it can be changed in the activity
                apiKey = Configuration.getInstance().getRemoteServerApiKey();
            }
        }
    
        // Perform new hostlookup if failed and network connection is available
        if (response.resultCode != 200) {
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = null;
            if (cm != null) {
                activeNetwork = cm.getActiveNetworkInfo();
            }
            
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            if (isConnected) {
                QDLog.d(TAG, "Host lookup has failed, network available - schedule new");
                authenticateClient();
            } else {
                QDLog.d(TAG, "Host lookup has failed, no connection - waiting network");
                mCurrentAuthenticationAttempts = 0;
            }
        }
        
        // Always notify the listeners about the result
        Message msg = mHandler.obtainMessage(MSG_API_KEY_UPDATED);
        // status holds resultCode, so -1 reaches clients when the lookup gave no recognized
        // status.
        Bundle b = new Bundle();
        b.putString("api_key", apiKey);
        b.putInt("status", resultCode);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }
    
    /**
     * Tapping opens the app's launch activity; the request code and notification id are both
     * EXPIRED_NOTIFICATION_ID, and FLAG_UPDATE_CURRENT refreshes the existing PendingIntent, so
     * repeated calls update a single notification.
     */
    private void showExpiredNotification() {
        // Start Activity launch intent
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.service_icon)
                .setContentTitle(getString(R.string.api_key_expired_notification_title))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentText(getString(R.string.api_key_expired_notification_message));

        Intent launchIntent = getLaunchIntent();
        PendingIntent pIntent = PendingIntent.getActivity(this, EXPIRED_NOTIFICATION_ID, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent);
        
        Notification notification = mBuilder.build();
        
        NotificationManager notifier = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        if (notification != null && notifier != null) {
            notifier.notify(EXPIRED_NOTIFICATION_ID, notification);
        }
    }
    
    /**
     * A non-empty token is success: the token goes to memory, ServerManager and settings, clients
     * are told, and the server's content and communication configuration are saved before
     * monitoring is re-read. Location, tickets, the daily host lookup, app statistics and push
     * registration are then set up in that order, with both retry counters reset.
     */
    @Override
    public void onAuthenticationFinished(ServerResponse response) {
        QDLog.d(TAG, "onAuthenticationFinished", false);
        mIsAuthenticating = false;
        if (response.token != null && response.token.length() > 0) {
            mCurrentAuthenticationAttempts = 0;
            if (mAccessToken == null) {
                if (response.token != null) {
                    // login was successful
                }
            }

            mAccessToken = response.token;
            ServerManager.getInstance().setToken(mAccessToken);
            mHandler.sendEmptyMessage(MSG_AUTHENTICATED);

            Configuration.getInstance().setContentConfiguration(response.contentConfiguration);
            Configuration.getInstance().setCommunicationConfiguration(response.communicationConfiguration);
            Configuration.getInstance().saveConfiguration(this);
            
            // Detecting might have been on before authentication was ready
            mActiveMonitoringEnabled = Configuration.getInstance().isBackgroundMonitoringEnabled();
            mDetectorManager.setActiveMonitoringEnabled(mActiveMonitoringEnabled);
            
            // Save used imsi and token
            Context context = getApplicationContext();
            ICEMSettings.setToken(context, response.token);
            ICEMSettings.setIMSI(context, mDetectorManager.getIMSI());
            
            onLocationInfoUpdated();
            
            getTickets(false);

            // The host lookup alarm is cancelled and the field nulled because
            // scheduleHostLookup(true) creates an alarm only when none is set; this restarts the
            // 24-hour period from this login.
            if (mHostLookupSender != null) {
                AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
                am.cancel(mHostLookupSender);
                mHostLookupSender = null;
            }
            scheduleHostLookup(true);
    
            scheduleAppStatisticReading(true);
        
            mCurrentGcmRegistrationAttempts = 0;
            registerToGcm();
        } else {
            // An empty token with SUCCESS does not retry; any other result retries with backoff
            // while connected, or resets the counter and waits for connectivity.
            if (response.resultCode != ServerResponse.SUCCESS) {
                ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = null;
                if (cm != null) {
                    activeNetwork = cm.getActiveNetworkInfo();
                }
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                if (isConnected) {
                    authenticateClient();
                } else {
                    mCurrentAuthenticationAttempts = 0;
                }
            }
        }
    }
    
    /**
     * Backoff: attempt n is posted after n * 3000 ms and runs on mExecutor through
     * mGcmRegistrationRunnable; example: the third call (n = 2) waits 6000 ms. From the fifteenth
     * attempt on it only logs.
     */
    private void registerToGcm() {
        if (mCurrentGcmRegistrationAttempts >= MAX_AUTH_REQUESTS) {
            QDLog.e(TAG, "Max gcm registration requests reached");
        } else {
            long delay = mCurrentGcmRegistrationAttempts * GCM_REGISTRATION_DELAY_INCREASE_ON_FAIL;
            QDLog.d(TAG, "Scheduling gcm registration to: " + delay, false);
            // Registration could take some time, so make it outside android main thread
            mHandler.postDelayed(mGcmRegistrationRunnable, delay);
            mCurrentGcmRegistrationAttempts++;
        }
    }
    
    /**
     * With schedule true an alarm is created only when none is set, first firing one
     * HOST_LOOKUP_INTERVAL (24 hours) from now and repeating at that interval; with false a
     * matching PendingIntent is built and cancelled. Each firing re-enters onStartCommand with
     * ACTION_HOST_LOOKUP.
     */
    private void scheduleHostLookup(boolean schedule) {
        // Set host lookup sender
        if (!schedule || mHostLookupSender == null) {
            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
            Intent i = new Intent(getApplicationContext(), ICEMService.class);
            i.setAction(ACTION_HOST_LOOKUP);
            mHostLookupSender = PendingIntent.getService(getApplicationContext(), 0, i, 0);
    
            if (!schedule) {
                am.cancel(mHostLookupSender);
                mHostLookupSender = null;
                QDLog.d(TAG, "Cancelled scheduled host lookup");
            } else {
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        Clock.elapsedRealtime() + HOST_LOOKUP_INTERVAL,
                        HOST_LOOKUP_INTERVAL, mHostLookupSender);
                QDLog.d(TAG, "Host lookup scheduled, interval: " + HOST_LOOKUP_INTERVAL);
            }
        }
    }
    
    /**
     * Enabled with an existing alarm: nothing changes. Enabled with none: a repeating alarm starts
     * one minute from now and fires hourly. Disabled, or schedule false: the PendingIntent is
     * rebuilt and cancelled, leaving no alarm and a null field.
     */
    private void scheduleAppStatisticReading(boolean schedule) {
        boolean appStatisticsEnabled = Configuration.getInstance().isAppStatisticsEnabled();
        
        // Set app statistic sender
        if (!appStatisticsEnabled || !schedule || mAppStatisticSender == null) {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent i = new Intent(getApplicationContext(), ICEMService.class);
            i.setAction(ACTION_APP_STATISTICS);
            mAppStatisticSender = PendingIntent.getService(getApplicationContext(), 0, i, 0);
            
            if (schedule && appStatisticsEnabled) {
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        Clock.elapsedRealtime() + APP_STATISTIC_INITIAL_DELAY,
                        APP_STATISTIC_INTERVAL,
                        mAppStatisticSender);
            } else {
                // Stop reading, for example when monitoring is disabled
                QDLog.d(TAG, "Cancelling app statistic reading");
                am.cancel(mAppStatisticSender);
                mAppStatisticSender = null;
            }
        }
        
    }
    
    /**
     * Does nothing while tickets are disabled. A server fetch happens when the cache may not be
     * used or the last list fetch is at least 30 minutes old; otherwise clients are only told the
     * cached list is current. Before any list arrives mLastTicketListFetch is 0, so the age is
     * time since boot; example: 10 minutes after boot with canUseCache true, 600000 ms is below
     * 1800000 ms and nothing is fetched.
     */
    private void getTickets(boolean canUseCache) {
        boolean ticketsEnabled = Configuration.getInstance().isTicketsEnabled();
        
        QDLog.d("Tickets", "getTickets, tickets enabled: " + ticketsEnabled + ", canUseCache: " + canUseCache);
        if (ticketsEnabled) {
            long currentTime = SystemClock.elapsedRealtime();
            long cacheAge = currentTime - mLastTicketListFetch;
            boolean load = !canUseCache
                    || cacheAge >= MAX_TICKET_LIST_CACHE_VALIDITY;
                    
            if (load) {
                mServerManager.getTickets();
            } else {
                Message msg = Message.obtain(mHandler,
                        MSG_TICKETS_UPDATED);
                mHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * An IMSI of n/a returns false and changes nothing. A change counts only when the new IMSI
     * differs from the stored one and the stored one is not n/a; then the token is dropped
     * everywhere, the new IMSI stored, the data record cache file cleared under CACHE_LOCK and
     * login restarted. Any readable IMSI returns true.
     */
    private boolean handleIMSIchanged() {
        String imsi = mDetectorManager.getIMSI();
    
        Context context = getApplicationContext();
        String lastImsi = ICEMSettings.getIMSI(getApplicationContext());

        boolean isImsiAvailable;
        if ("n/a".equals(imsi)) {
            QDLog.e(TAG, "IMSI not available");
            isImsiAvailable = false;
        } else {
            boolean hasImsiChanged = !imsi.equals(ICEMSettings.getIMSI(context)) && !"n/a".equals(lastImsi);
            if (hasImsiChanged) {
                QDLog.e(TAG, "IMSI CHANGED, data cache cleared");
    
                // New IMSI - perform host lookup again
                mAccessToken = null;
                ServerManager.getInstance().setToken(null);
                ICEMSettings.setToken(context, null);
                ICEMSettings.setIMSI(context, imsi);
                
                // Always clear Datarecord cache when IMSI changes
                synchronized (CACHE_LOCK) {
                    DataRecordCache.clearCacheFile(context);
                }
                
                authenticateClient();
            }
            isImsiAvailable = true;
        }
        return isImsiAvailable;
    }
    
    /**
     * Schedule host lookup
     */
    private void authenticateClient() {
        // mIsAuthenticating prevents overlapping lookups and is cleared by the host lookup and
        // login callbacks. Attempt n posts mAuthenticationRunnable after n * 2000 ms: 0, 2000,
        // 4000 and so on up to 28000 ms for the fifteenth, and a sixteenth call stops the service.
        // The counter is reset by a host lookup answering ok or expired, by a successful login, or
        // when a retry finds no network.
        if (mDetectorManager == null) {
            QDLog.e(TAG, "Cannot authenticate, Detector manager is null");
            return;
        }

        if (mIsAuthenticating) {
            QDLog.e(TAG, "Already authenticating");
        } else if (mCurrentAuthenticationAttempts >= MAX_AUTH_REQUESTS) {
            QDLog.e(TAG, "Max authentication requests reached, stopping service");
            
            stopForeground(true);
            stopSelf();
        } else {
            mIsAuthenticating = true;
            long delay = mCurrentAuthenticationAttempts * AUTHENTICATION_DELAY_INCREASE_ON_FAIL;
            QDLog.d(TAG, "Scheduling authentication to: " + delay, false);
            mHandler.postDelayed(mAuthenticationRunnable, delay);            
            mCurrentAuthenticationAttempts++;
        }
    }

    /**
     * Whether authentication is in progress
     */
    private boolean mIsAuthenticating = false;
    
    /**
     * Perform host lookup with given server key
     * @param serverApiKey server api key
     * @param resetRetryCount not used
     */
    private void doHostLookup(String serverApiKey, boolean resetRetryCount) {
        // Records when and with which key the lookup ran, then sends it with the device info only
        // when a host lookup URL is configured; the answer arrives in onHostLookupFinished.
        mLastHostLookup = Clock.elapsedRealtime();
        mLastHostLookupKey = serverApiKey;
        String hostLookupUrl = Configuration.getInstance().getHostLookupUrl();
        if (hostLookupUrl != null && hostLookupUrl.length() > 0) {
            DataRecord deviceInfo = mDetectorManager.getDeviceInfo();
            mServerManager.hostLookup(deviceInfo, hostLookupUrl, serverApiKey);
        }
    }
    
    /**
     * A full ticket list replaces the cache file and resets the list age used by getTickets;
     * statuses in any response are appended and saved. Every call ends by sending
     * MSG_TICKETS_UPDATED, and a single-ticket response also forces a fresh list fetch.
     */
    private void updateTicketCache(ServerResponse response) {
        Context context = getApplicationContext();
        if (response.isTicketList) {
            TicketInfoCache.clearCacheFile(context);
            mLastTicketListFetch = SystemClock.elapsedRealtime();
        }
        
        int statusCount = response.ticketStatuses.size();
        if (statusCount > 0) {
            TicketInfoCache ticketInfoCache = TicketInfoCache.getInstance(context);
            for (int i = 0; i < statusCount; i++) {
                ServerResponse.TicketStatus ticketStatus = response.ticketStatuses.get(i);
                TicketInfo ticketInfo = new TicketInfo();
                ticketInfo.setTicketId(ticketStatus.getTicketId());
                ticketInfo.setTimeStamp(ticketStatus.getTimeStamp());
                ticketInfo.setReportType(ticketStatus.getTicketType());
                ticketInfo.setTicketStatus(ticketStatus.getStatus());
                ticketInfo.setLatitude(ticketStatus.getLatitude());
                ticketInfo.setLongitude(ticketStatus.getLongitude());
                ticketInfoCache.add(ticketInfo);
            }
            TicketInfoCache.saveCache(context, ticketInfoCache);
        }
        
        Message msg = Message.obtain(mHandler, MSG_TICKETS_UPDATED);
        mHandler.sendMessage(msg);
        
        if (response.isTicket) {
            getTickets(false);
        }
    }
    
    /**
     * Listens about network state changes and if rssi changes calls needed functions
     */
    private final BroadcastReceiver mNetworkStateReceiver = new NetworkStateReceiver();

    /**
     * Acts only on RSSI_CHANGED_ACTION and ignores any other action it receives; a missing RSSI
     * extra reads as 0.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                if (mDetectorManager != null) {
                    mDetectorManager.setWifiDbm(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0));
                }
            }
        }
    }
    
    /**
     * Receives network connection state changes
     */
    private final BroadcastReceiver mConnectionChangeReceiver =
            new ConnectionChangeReceiver();
    
    /**
     * Examines the active network after any connectivity change. With no token, any connected
     * network starts login, so authentication resumes after an outage. Mobile and Wi-Fi go to
     * their handlers, other types are only logged, and no active network leads to
     * noNetworkConnection.
     */
    private class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivitymanager = (ConnectivityManager)context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            
            NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
            
            if (networkinfo != null) {
                String value = networkinfo.getExtraInfo();
                QDLog.d("ConnectionChange", "CONN:" + networkinfo.getTypeName()
                        + ", extra:" + value, false);
                
                boolean isConnected = networkinfo.isConnected();
                
                if (mAccessToken == null && isConnected) {
                    authenticateClient();
                }
                
                if (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    connectedToMobileNetwork(networkinfo, isConnected);
                    
                } else if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    connectedToWifi(networkinfo, isConnected);
                    
                } else {
                    QDLog.e("ConnectionChange", "otherNetworkType: " + networkinfo.getType());
                }
            } else {
                QDLog.d("ConnectionChange", "DISCONNECT", false);
                noNetworkConnection(context);
            }
        }
    }
    
    /**
     * Pushnotification handler for ICEM messages
     */
    private PushNotificationHandler mPushNotificationHandler;
    
    /**
     * Notification listener class defines what to do on notification
     * handled cases
     */
    private final INotificationListener mNotificationListener = new INotificationListener() {
        
        /**
         * Registration to gcm successful, send received id to
         * the server
         */
        @Override
        public void onRegistrationComplete(String registrationId, boolean fromCache) {
            // mReceivedGcmId records whether an id came back, and a non-null id is sent to the
            // server whether it is fresh or from cache.
            QDLog.d(TAG, "onRegistrationComplete(), "
                    + " id exists: " + (registrationId != null), false);
            
            mReceivedGcmId = registrationId != null;
            
            if (registrationId != null) {
                mServerManager.sendGcmRegistrationId(registrationId);
            }
        }
        
        @Override
        public void onRegistrationFailed(int cause) {
            // Failures other than missing Google Play services retry through registerToGcm, which
            // adds delay and stops after 15 attempts; with Play services missing there is no
            // retry.
            QDLog.d(TAG, "onRegistrationFailed(), reason: " + cause, false);
            
            if (cause != INotificationListener.REASON_GOOGLE_PLAY_SERVICES_NOT_AVAILABLE) {
                // Retry now or after some time
                registerToGcm();
            }
        }
    };

    /**
     * Local variable for test record which should be saved if and when active test is started
     */
    private DataRecord mPendingActiveTestRecord = null;
    
    /**
     * Sends the detector's location for each of the four sources under the GPS, INFO, NETWORK and
     * FUSED keys, and a source with no location is stored as null; nothing is sent before the
     * detector exists.
     */
    @Override
    public void cachedLocationChanged() {
        if (mDetectorManager != null && mHandler != null) {
            Location gpsLocation = mDetectorManager.getLocation(1);
            Location infoLocation = mDetectorManager.getLocation(3);
            Location networkLocation = mDetectorManager.getLocation(2);
            Location fusedLocation = mDetectorManager.getLocation(4);
            Message msg = Message.obtain(null, MSG_LOCATION_UPDATED);
            Bundle b = new Bundle();
            b.putParcelable(GPS, gpsLocation);
            b.putParcelable(INFO, infoLocation);
            b.putParcelable(NETWORK, networkLocation);
            b.putParcelable(FUSED, fusedLocation);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Runs on a new thread each call; afterwards mReceivedGsmInformation and mReceivedGeoLocation
     * hold the latest values read by getServiceQualityForLocation. The current access token is
     * passed in, so a call right after login uses the new token.
     */
    @Override
    public void onLocationInfoUpdated() {
        // moved to thread as information update could take some time
        final Thread t = new Thread() {
            public void run() {
                mDetectorManager.updateLocation(mAccessToken);
                mReceivedGsmInformation = mDetectorManager.getGsmInformation();
                mReceivedGeoLocation = mDetectorManager.getGeoLocation();
            }
        };
        t.start();
    }

    /**
     * Opens a network status period with the new type and tells clients the database changed.
     */
    @Override
    public void onNetworkTypeChanged(int nwType) {
        mNetworkStatusManager.networkOnline(nwType);
        mHandler.sendEmptyMessage(MSG_DATABASE_UPDATED);
    }

    /**
     * Whether a gcm registration id has been received
     */
    private boolean mReceivedGcmId;
    /**
     * Received (gsm) location information
     */
    private GsmInformation mReceivedGsmInformation;
    /**
     * Received geolocation
     */
    private GeoLocation mReceivedGeoLocation;
    
    /**
     * Posted by registerToGcm on mHandler after the backoff delay; it hands the registration to
     * mExecutor, and the result comes back through mNotificationListener.
     */
    private final Runnable mGcmRegistrationRunnable = new Runnable() {
        @Override
        public void run() {
            // A registration retry may still arrive after onDestroy has shut the executor down.
            if (mExecutor.isShutdown()) {
                return;
            }
            mExecutor.execute(new Runnable() {
                public void run() {
                    mPushNotificationHandler.register(SERVICE_PREFS);
                }
            });
        }
    };
    /**
     * Host lookup runnable is scheduled to wait some time
     * before performing authentication. This could avoid too rapid
     * host lookups if login failures are instant
     */
    private final Runnable mAuthenticationRunnable = new Runnable() {
        @Override
        public void run() {
            QDLog.d(TAG, "Scheduled host lookup", false);
            // The key is read from ICEMSettings when the runnable fires, so a key changed during
            // the delay is the one used.
            String apiKey = ICEMSettings.getServerApiKey(ICEMService.this);
            doHostLookup(apiKey, false);
        }
    };
    
    @Override
    public void onGcmRegistrationComplete() {
        QDLog.d(TAG, "onGcmRegistrationComplete", false);
    }
    
    @Override
    public void onGcmRegistrationFailed() {
        QDLog.d(TAG, "onGcmRegistrationFailed", false);
    }
    
    /**
     * Forwarded through mHandler so that clients are called on its thread.
     */
    @Override
    public void onCallLogUpdated() {
        Message msg = Message.obtain(null, MSG_CALL_LOGS_UPDATED);
        mHandler.sendMessage(msg);
    }
    
    /**
     * Any status other than STATUS_DOWNLOAD_FAILED counts as finished. The active test is stopped
     * with the total time in the result bundle, and clients get the reason in arg1 and the time in
     * arg2, cast to int, so it stays exact only up to Integer.MAX_VALUE milliseconds.
     */
    @Override
    public void onDownloadStatusChanged(int status, long totalTime) {
        QDLog.d(TAG, "onDownloadStatusChanged(), status: " + status + ", loading time: " + totalTime);
        Bundle b = new Bundle();
        b.putLong("total_time", totalTime);
        int reason = status == STATUS_DOWNLOAD_FAILED ? REASON_ACTIVE_TEST_FAILED : REASON_ACTIVE_TEST_FINISHED;
        stopActiveTestMeasuring(ICEMService.ACTIVE_TEST_SPEED, reason, b);
        Message msg = Message.obtain(null, MSG_SPEED_TEST_UPDATED, reason, (int)totalTime);
        mHandler.sendMessage(msg);
    }
    
}
