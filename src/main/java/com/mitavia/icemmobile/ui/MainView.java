/*
 * Hosts the app's main screen: it swaps page fragments into one container, starts and binds a
 * background measurement service, and relays that service's callbacks to the pages. Service
 * callbacks arrive on binder threads and are posted as messages to a main-thread Handler, which
 * passes each one to a page-specific handler. Remote calls whose results go back to the UI run on
 * a three-thread executor and post their results with runOnUiThread. The service reference is set
 * when the connection completes and cleared on disconnect or unbind, so most entry points test it
 * for null both before and inside worker tasks. The service is started and bound only after the
 * disclaimer has been accepted.
 */
package com.mitavia.icemmobile.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.IICEMService;
import com.mitavia.icemengine.IICEMServiceCallback;
import com.mitavia.icemengine.model.SdkConfiguration;
import com.mitavia.icemengine.model.TicketInfo;
import com.mitavia.icemengine.utils.ICEMUtil;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemmobile.R;
import com.mitavia.icemmobile.settings.ICEMMobileSettings;
import com.mitavia.icemmobile.ui.components.DisclaimerDialog;
import com.mitavia.icemmobile.ui.components.EnableLocationDialog;
import com.mitavia.icemmobile.ui.components.NavigationBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the start page's tile callback and the navigation bar's tab callback, and both routes
 * end in OnItemSelected, keyed by the PAGE_ constants.
 */
public class MainView extends Activity implements StartView.OnStartItemSelected, NavigationBar.NavigationBarListener {
	private static final String TAG = "MainView";

	/**
	 * Page ids shared by the start tiles and the navigation bar; OnItemSelected branches on each
	 * value except PAGE_START, which has no branch, so selecting it does nothing there.
	 */
	public static final int PAGE_START = 0;
	public static final int PAGE_CALLS = 1;
	public static final int PAGE_SERVICE = 2;
	public static final int PAGE_TESTING = 3;
	public static final int PAGE_SUPPORT = 4;
	public static final int PAGE_MAP = 5;
	public static final int PAGE_STATS = 6;
	public static final int PAGE_SETTINGS = 7;
	public static final int PAGE_ABOUT = 8;

	/**
	 * Page fragments; onCreate either recovers each one by its tag after recreation or creates it
	 * new, so after onCreate every field from mCallsView through mAboutView except
	 * mMapsNotInstalledView is non-null.
	 */
	StartView mStartView;
	CallsView mCallsView;
	ServiceQualityView mServiceView;
	TestingView mTestingView;
	MapView mMapView;
	MapsNotInstalled mMapsNotInstalledView;
	TestNavigationView mTestNavView;
	SupportView mSupportView;
	StatsView mStatsView;
	AboutView mAboutView;

	/**
	 * Three worker threads run the remote calls whose results are posted back to the UI; onDestroy
	 * shuts it down, after which new tasks are rejected.
	 */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	/**
	 * Created lazily by newTicket and reused afterwards, so a ticket draft survives navigation;
	 * mTicketContainer is the same page container the other pages use.
	 */
	TicketSendingView mTicketView;
	FrameLayout mTicketContainer;
	/**
	 * Set by the first back press while a ticket is in progress and cleared by the second press,
	 * which aborts the ticket; see onKeyDown.
	 */
	private boolean mAbortTicketClicked = false;

	/**
	 * Uptime of the last accepted action bar tap, used to ignore taps that come within one second
	 * of it.
	 */
	private long mLastClickTime = 0;

	/** True from bindService until the matching unbindService, connected or not. */
	private boolean mBound = false;

	private ServiceConnection mConnection = new ServiceConnection() {
		// Runs on the main thread when the bind completes: it wraps the binder, registers for
		// callbacks, rewires the page listeners, then pulls the configuration, the data status,
		// any pending ticket update and the call logs.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			QDLog.d(TAG, "Service binded");
			mICEMService = IICEMService.Stub.asInterface(service);
			try {
				// If registration throws, the exception is swallowed and setup continues, so the
				// pages still get the initial pulls below.
				mICEMService.registerCallback(mCallback);
			} catch (RemoteException e) {
			}

			// Repeats the wiring from onCreate: the navigation panel feeds the stats and map
			// pages, and both of them report back to it.
			List<DatabaseMeasurementListener> dbListeners = new ArrayList<DatabaseMeasurementListener>();
			dbListeners.add(mStatsView);
			dbListeners.add(mMapView);
			mTestNavView.setListeners(dbListeners);

			mMapView.setListener(mTestNavView);
			mStatsView.setListener(mTestNavView);

			mTestingView.setTestingViewListener(mTestingViewListener);
			mSupportView.setSupportViewListener(mSupportViewListener);

			// Each of these pulls needs mICEMService, which is first available here rather than in
			// onCreate.
			updateConfiguration();
			updateWiFiConnectionStatus();
			getCachedLocations();
			// check if was started from a ticket update
			handleTicketUpdatedIntent(getIntent());
			// Reloads calls from the calls page's own start time; since stays 0 only if that page
			// is missing.
			long since = 0;
			if (mCallsView != null) {
				since = mCallsView.getSince();
			}
			getCalls(since);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the reference is cleared; mBound stays true, so the later unbind in onStop
			// still runs.
			QDLog.e(TAG, "Service has unexpectedly disconnected");
			mICEMService = null;
		}
	};

	/**
	 * Forwards the support page's ticket request to getTicketInfo, which does the worker-thread
	 * lookup.
	 */
	private final SupportView.SupportViewListener mSupportViewListener = new SupportView.SupportViewListener() {
		public void getTicketFromService(int id) {
			getTicketInfo( id );
		}
	};

	/**
	 * Forwards test start and stop to the service on a worker thread; closing the test view makes
	 * no service call.
	 */
	private final TestingView.ActiveTestListener mTestingViewListener = new TestingView.ActiveTestListener() {

		@Override
		public void startTest(int testId) {
			QDLog.d("TEST", "mTestingViewListener.startTest", false);
			startActiveTest(testId);
		}

		@Override
		public void stopTest(int testId, int reason, Bundle testResults) {
			stopActiveTest(testId, reason, testResults);

		}

		@Override
		public void testViewClosed() {

		}
	};

	/**
	 * Binder-thread callbacks from the service; each one that acts only posts a Message, so the
	 * work happens in mHandler on the main thread. locationUpdated and serverApiKeyUpdated do
	 * nothing, and the latter answers false.
	 */
	private IICEMServiceCallback mCallback = new IICEMServiceCallback.Stub() {
		// The flag travels as arg1, 1 for success and 0 for failure, because a Message has no
		// boolean slot.
		public void authenticated(boolean success) throws RemoteException {
			// Do not do UI stuff in callbacks, so using handler here
			mHandler.sendMessage(mHandler.obtainMessage(MSG_AUTHENTICATED, success ? 1 : 0, 0));
		}

		public void databaseUpdated() throws RemoteException {
			// Do not do UI stuff in callbacks, so using handler here
			mHandler.sendMessage(mHandler.obtainMessage(MSG_DATABASE_UPDATED));
		}

		// The whole extras Bundle travels as Message data, and the handler reads the ticket
		// response text from it.
		public void ticketResponse(Bundle extras) throws RemoteException {
			Message msg = mHandler.obtainMessage(MSG_TICKET_RESPONSE);
			msg.setData(extras);
			mHandler.sendMessage(msg);
		}

		public void connectionChanged(Bundle extras) {
			// Do not do UI stuff in callbacks, so using handler here
			Message msg = mHandler.obtainMessage(MSG_CONNECTION_CHANGED);
			msg.setData(extras);
			mHandler.sendMessage(msg);
		}

		public void ticketsUpdated() throws RemoteException {
			// Do not do UI stuff in callbacks, so using handler here
			mHandler.sendMessage(mHandler.obtainMessage(MSG_TICKETS_UPDATED));
		}

		public void locationUpdated(Bundle aExtras) throws RemoteException {
		}

		@Override
		public void activeTestThroughputUpdated(Bundle extras) throws RemoteException {
			// Do not do UI stuff in callbacks, so using handler here
			Message msg = mHandler.obtainMessage(MSG_ACTIVE_TEST_THROUGHPUT);
			msg.setData(extras);
			mHandler.sendMessage(msg);
		}

		@Override
		public boolean serverApiKeyUpdated(Bundle data) throws RemoteException {
			return false;
		}

		@Override
		public void callLogsUpdated() throws RemoteException {
			// Do not do UI stuff in callbacks, so using handler here
			Message msg = mHandler.obtainMessage(MSG_CALL_LOGS_UPDATED);
			mHandler.sendMessage(msg);
		}

		// Both ints travel as arg1 and arg2, so no Bundle is needed.
		@Override
		public void speedTestStatusUpdated(int lastSpeedTestStatus, int loadingTime) throws RemoteException {
			// Do not do UI stuff in callbacks, so using handler here
			Message msg = mHandler.obtainMessage(MSG_SPEED_TEST_UPDATED, lastSpeedTestStatus, loadingTime);
			mHandler.sendMessage(msg);

		}

	};

	private IICEMService mICEMService;

	private static final int MSG_AUTHENTICATED = 1;
	private static final int MSG_DATABASE_UPDATED = 2;
	private static final int MSG_CONNECTION_CHANGED = 3;
	private static final int MSG_TICKETS_UPDATED = 4;
	private static final int MSG_TICKET_RESPONSE = 10;
	private static final int MSG_LOCATION_UPDATED = 15;
	private static final int MSG_ACTIVE_TEST_THROUGHPUT = 5;
	private static final int MSG_CALL_LOGS_UPDATED = 12;
	private static final int MSG_SPEED_TEST_UPDATED = 13;

	/**
	 * Passed as an extra on both the start intent and the bind intent, so the service receives it
	 * whichever way it is reached first.
	 */
	private static final String HOST_LOOKUP_URL = "https://lookup-proxy.example/master/hostlookup";

	/**
	 * Main-thread dispatcher for the messages posted by mCallback; unknown codes fall through to
	 * the base Handler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOCATION_UPDATED: {
				QDLog.d(TAG, "handleMessage: MSG_LOCATION_UPDATED", false);
				Bundle locationBundle = msg.getData();
				handleLocationUpdate(locationBundle);
			}
				break;
			case MSG_ACTIVE_TEST_THROUGHPUT: {
				QDLog.d(TAG, "handleMessage: MSG_ACTIVE_TEST_THROUGHPUT", false);
				Bundle results = msg.getData();
				handleActiveTestThroughput(results);
			}
				break;
			case MSG_TICKET_RESPONSE: {
				QDLog.d(TAG, "handleMessage: MSG_TICKET_RESPONSE", false);
				Bundle extras = msg.getData();
				// The response text is read under this key from the extras the service sent; a
				// missing key gives null.
				String aMessage = extras.getString("DetectorService.TicketResponse");
				handleTicketResponse(aMessage);
			}
				break;
			case MSG_CALL_LOGS_UPDATED: {
				QDLog.d(TAG, "handleMessage: MSG_CALL_LOGS_UPDATED", false);
				long since = 0;
				if (mCallsView != null) {
					since = mCallsView.getSince();
				} else {
					// With no calls page, reload from local midnight today: hour, minute and
					// second are zeroed but milliseconds are kept, so 14:05:30.250 becomes
					// 00:00:00.250.
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					since = cal.getTimeInMillis();
				}
				getCalls(since);
			}
				break;
			case MSG_AUTHENTICATED:
				// arg1 is 1 only when the service reported success.
				authenticated(msg.arg1 == 1);
				break;
			case MSG_DATABASE_UPDATED:
				refreshServiceView();
				break;
			case MSG_SPEED_TEST_UPDATED: {
				QDLog.d(TAG, "handleMessage: MSG_SPEED_TEST_UPDATED");
				handleSpeedTestUpdated(msg.arg1, msg.arg2);
			}
				break;
			case MSG_CONNECTION_CHANGED: {
				QDLog.d(TAG, "handleMessage: MSG_CONNECTION_CHANGED", false);
				Bundle extras = msg.getData();
				handleConnectionChanged(extras);
				break;
			}
			case MSG_TICKETS_UPDATED: {
				QDLog.d(TAG, "handleMessage: MSG_TICKETS_UPDATED", false);
				updateTickets();
			}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Calls getSdkConfiguration on the calling thread, which is the main thread for both callers,
	 * and hands the result to the testing page; a remote failure is only logged.
	 */
	private void updateConfiguration() {
		QDLog.d(TAG, "updateConfiguration()");
		if (mICEMService != null) {
			try {
				SdkConfiguration config = mICEMService.getSdkConfiguration();
				if (mTestingView != null) {
					mTestingView.onSdkConfigurationUpdated(config);
				}
			} catch (RemoteException e) {
				QDLog.e(TAG, "Failed to update configuration: " + e.toString());
			}
		}
	}

	/**
	 * The success flag is not read, so any authentication result triggers a configuration refresh.
	 */
	private void authenticated(boolean success) {
		// refresh config
		QDLog.d(TAG, "Authentication done callback");
		updateConfiguration();
	}

	/**
	 * Skips the reload when the service page is not added to the activity.
	 */
	public void refreshServiceView() {
		QDLog.d(TAG, "refreshServiceView()", false);
		if (mServiceView != null && mServiceView.isAdded()) {
			mServiceView.getResultsForCurrentTimeFrame();
		}
	}

	/**
	 * Shows the server's reply on the ticket form if the form exists, then refetches the ticket
	 * list so the support page reflects the change.
	 */
	private void handleTicketResponse(String aMessage) {
		QDLog.d(TAG, "Handle ticket response: " + aMessage, false);
		if (mTicketView != null) {
			mTicketView.setServerTicketResponse(aMessage);
		}

		updateTickets();
	}

	private CallsView.CallsViewListener mCallsViewListener = new CallsView.CallsViewListener() {
		@Override
		public void getCallLogs(long since) {
			getCalls(since);
		}
	};

	/**
	 * Central page switch; every route needs the bound service and returns silently without it.
	 * Map, stats, testing and the plain pages are pushed onto the back stack, support opens the
	 * ticket form, and settings starts a separate activity.
	 */
	@Override
	public void OnItemSelected(int item) {
		QDLog.d(TAG, "OnItemSelected " + item);
		if (mICEMService == null) {
			QDLog.d(TAG, "Service not bound yet");
			return;
		}

		if (item == PAGE_TESTING) {

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Replace whatever is in the fragment_container view with this
			// fragment,
			// and add the transaction to the back stack so the user can
			// navigate back
			ft.replace(R.id.page_container, mTestingView, "frag_testing");
			ft.addToBackStack(null);

			// Commit the transaction
			ft.commit();

		} else if (item == PAGE_MAP) {

			// Map shows a placeholder when Play services were unusable at creation; otherwise one
			// transaction fills two containers, the navigation panel and the map, so a single back
			// press undoes both.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Replace whatever is in the fragment_container view with this
			// fragment,
			// and add the transaction to the back stack so the user can
			// navigate back
			if (mMapsNotInstalledView != null) {
				ft.replace(R.id.page_container, mMapsNotInstalledView, "frag_maps_not_installed");
			} else {
				ft.replace(R.id.testnavigation_container, mTestNavView, "frag_testnav");
				ft.replace(R.id.page_container, mMapView, "frag_map");
			}
			ft.addToBackStack(null);

			// Commit the transaction
			ft.commit();

		} else if (item == PAGE_STATS) {

			// Stats shares the navigation panel with the map, so it replaces the same two
			// containers in one transaction.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Replace whatever is in the fragment_container view with this
			// fragment,
			// and add the transaction to the back stack so the user can
			// navigate back
			ft.replace(R.id.testnavigation_container, mTestNavView, "frag_testnav");
			ft.replace(R.id.page_container, mStatsView, "frag_stats");
			ft.addToBackStack(null);

			// Commit the transaction
			ft.commit();

		} else if (item == PAGE_SUPPORT) {
			newTicket();
		} else if (item == PAGE_SETTINGS) {
			// These two extras follow the PreferenceActivity convention for opening one preference
			// fragment directly, without the header list.
			Intent intent = new Intent(getApplicationContext(), ICEMMobileSettings.class);
			// pass extras to tell activity to show preferences immediately
			intent.putExtra(":android:show_fragment", ICEMMobileSettings.ClientPreferences.class.getName());
			intent.putExtra(":android:no_headers", true);
			startActivity(intent);
		} else if (item == PAGE_ABOUT) {
			showFragment(mAboutView, "frag_about");
		} else if (item == PAGE_CALLS) {
			showFragment(mCallsView, "frag_calls");
		} else if (item == PAGE_SERVICE) {
			showFragment(mServiceView, "frag_service");
		}
	}

	/**
	 * Clears the whole back stack before switching, so the new page sits directly over the start
	 * page; returns whether the switch happened, which is false while unbound.
	 */
	@Override
	public boolean onPageChanged(int newPage) {
		if (mICEMService != null) {
			// A tab opens its page from the start page, as a tile does: no map or stats panel stays.
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		OnItemSelected(newPage);
		return mICEMService != null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets a later reconnect see this intent's ticket update as
		// well.
		setIntent(intent);
		handleTicketUpdatedIntent(intent);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a dialog for the ticket named in a ticket_update extra, only while bound; the remote
	 * fetch runs on a worker and the dialog opens on the main thread. A missing ticket_id, read as
	 * -1, does nothing. If showing fails, the bundle is put back on the activity intent so
	 * onServiceConnected retries on the next connect.
	 */
	private void handleTicketUpdatedIntent(Intent intent) {
		if (mICEMService != null && intent != null) {
			if (intent.hasExtra("ticket_update")) {
				final Bundle bundle = intent.getExtras().getBundle("ticket_update");
				if (bundle != null) {
					// The extra is removed from both the new intent and the activity's intent so the
					// same update is not shown again on the next reconnect.
					intent.removeExtra("ticket_update");
					getIntent().removeExtra("ticket_update");

					final int ticketId = bundle.getInt("ticket_id", -1);
					if (ticketId != -1) {
						mExecutor.execute(new Runnable() {
							@Override
							public void run() {
								try {
									// The service is checked again here because it may have been
									// unbound between scheduling and running.
									final TicketInfo ticket = mICEMService != null ? mICEMService.getTicket(ticketId) : null;
									if (ticket != null) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													// No dialog is shown once the activity is finishing.
													if (!isFinishing()) {
														TicketDialog ticketDialog = new TicketDialog();
														// pass ticket to dialog
														// fragment
														ticketDialog.setTicket(ticket);
														ticketDialog.setProcessing(false);
														ticketDialog.show(getFragmentManager(), "ticket_dialog");
													}
												} catch (Exception ee) {
													// not shown now: the next connect shows it
													getIntent().putExtra("ticket_update", bundle);
												}
											}
										});
									}
								} catch (RemoteException e) {
									QDLog.e(TAG, "handleTicketUpdatedIntent, remote exception: " + e);
								}
							}
						});
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the page fragments, wires their listeners, decides map support and starts the
		// service if the disclaimer was accepted. On recreation the framework restores fragments
		// by tag, so they are looked up by those same tags rather than created again.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mainview);
		setupActionBar();

		if (savedInstanceState != null) {
			// get existing instances of fragments, otherwise need to recreate
			// them having exactly same tags as existing ones
			mTestNavView = (TestNavigationView) getFragmentManager().findFragmentByTag("frag_testnav");
			if (mTestNavView != null) {
				QDLog.d("FRAGMENT_DEBUG", "found fragment:" + mTestNavView);
			}
			mTestingView = (TestingView) getFragmentManager().findFragmentByTag("frag_testing");
			if (mTestingView != null) {
				QDLog.d("FRAGMENT_DEBUG", "found fragment:" + mTestingView);
			}
			mMapView = (MapView) getFragmentManager().findFragmentByTag("frag_map");
			if (mMapView != null) {
				QDLog.d("FRAGMENT_DEBUG", "found fragment:" + mMapView);
			}
			mStatsView = (StatsView) getFragmentManager().findFragmentByTag("frag_stats");
			if (mStatsView != null) {
				QDLog.d("FRAGMENT_DEBUG", "found fragment:" + mStatsView);
			}
			mSupportView = (SupportView) getFragmentManager().findFragmentByTag("frag_support");
			if (mSupportView != null) {
				QDLog.d("FRAGMENT_DEBUG", "found fragment:" + mSupportView);
			}
			mAboutView = (AboutView) getFragmentManager().findFragmentByTag("frag_about");
			if (mAboutView != null) {
				QDLog.d("FRAGMENT_DEBUG", "found fragment:" + mAboutView);
			}
			mCallsView = (CallsView) getFragmentManager().findFragmentByTag("frag_calls");
			mServiceView = (ServiceQualityView) getFragmentManager().findFragmentByTag("frag_service");
		}

		if (mTestingView == null) {
			mTestingView = new TestingView();
			mTestingView.setTestingViewListener(mTestingViewListener);
		}
		if (mTestNavView == null) {
			mTestNavView = new TestNavigationView();
			QDLog.d("FRAGMENT_DEBUG", "created mTestNavView:" + mTestNavView, false);
		}
		if (mMapView == null) {
			mMapView = new MapView();
			QDLog.d("FRAGMENT_DEBUG", "created MapView:" + mMapView);
		}
		if (mStatsView == null) {
			mStatsView = new StatsView();
			QDLog.d("FRAGMENT_DEBUG", "created MapView:" + mStatsView);
		}
		if (mSupportView == null) {
			mSupportView = new SupportView();
			mSupportView.setSupportViewListener(mSupportViewListener);
		}
		if (mAboutView == null) {
			mAboutView = new AboutView();
		}
		if (mCallsView == null) {
			mCallsView = new CallsView();
		}
		// Set unconditionally, unlike the testing and support listeners, which are set here only
		// on new instances and again in onServiceConnected.
		mCallsView.setListener(mCallsViewListener);
		if (mServiceView == null) {
			mServiceView = new ServiceQualityView();
		}
		((NavigationBar) getFragmentManager().findFragmentByTag("navigation_bar")).setNavigationBarListener(this);

		// Same wiring as in onServiceConnected, done here so the pages are linked before any bind
		// completes.
		List<DatabaseMeasurementListener> dbListeners = new ArrayList<DatabaseMeasurementListener>();
		dbListeners.add(mStatsView);
		dbListeners.add(mMapView);
		mTestNavView.setListeners(dbListeners);

		mMapView.setListener(mTestNavView);
		mStatsView.setListener(mTestNavView);

		// when relaunched from history, drop a stale ticket update
		int flags = getIntent().getFlags();
		// A launch from recents replays the original intent, so any ticket update it carries is
		// stale and is dropped.
		if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			getIntent().removeExtra("ticket_update");
		}

		// setup maps fragment with google maps, if possible
		boolean availible = ICEMUtil.isPlayServicesAvailable(this);
		boolean accepted = ICEMSettings.isPlayServicesAccepted(this);
		QDLog.d(TAG, "play avail:" + availible + ", accept:" + accepted, false);
		// Both checks must pass for the real map; otherwise the placeholder is created and
		// OnItemSelected shows it instead. The choice is made once per activity creation.
		if (ICEMUtil.isPlayServicesAvailable(this) && ICEMSettings.isPlayServicesAccepted(this)) {
			QDLog.d(TAG, "play services ok", false);
			if (mMapView == null) {
				mMapView = new MapView();
			}

		} else {
			QDLog.d(TAG, "play services not ok", false);
			mMapsNotInstalledView = new MapsNotInstalled();

		}

		mTicketContainer = (FrameLayout) findViewById(R.id.page_container);

		checkLocationServicesState();

		// Without acceptance nothing touches the service; a positive answer in the disclaimer
		// starts and binds it.
		if (ICEMSettings.isDisclaimerAccepted(getApplicationContext())) {
			// Start and bind the service
			startDetectorService();
			doBindService();
		} else {
			// if disclaimer was not accepted, show it
			showDisclaimer();
		}

		// Only on first creation, because after recreation the restored fragments already fill the
		// container.
		if (savedInstanceState == null) {
			QDLog.d("TEST", "savedInstanceState is null, add fragment", false);
			// Create a new Fragment to be placed in the activity layout
			Fragment newFragment = new StartView();

			FragmentTransaction ft = getFragmentManager().beginTransaction();

			// Replace whatever is in the fragment_container view with this
			// fragment
			ft.replace(R.id.page_container, newFragment).commit();
		}
	}

	private void setupActionBar() {
		ActionBar ab = getActionBar();
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);

		// set custom view
		LayoutInflater aInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = aInflater.inflate(R.layout.action_bar, null);

		ab.setCustomView(v);
	}

	/**
	 * Reports a test start to the service off the main thread; nothing happens while unbound.
	 */
	private void startActiveTest(final int testId) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (mICEMService != null) {
						mICEMService.activeTestStarted(testId);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Reports the end of a test with its reason and results bundle, also on a worker and only
	 * while bound.
	 */
	private void stopActiveTest(final int testId, final int reason, final Bundle testResults) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (mICEMService != null) {
						mICEMService.activeTestEnded(testId, reason, testResults);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fetches the ticket list on a worker and hands it to the support page on the main thread; a
	 * null list leaves the page as it is.
	 */
	private void updateTickets() {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (mICEMService != null) {
						final List<TicketInfo> tickets = mICEMService.getTickets();
						if (tickets != null) {
							runOnUiThread(new Runnable() {
								public void run() {
									if (mSupportView != null) {
										QDLog.d(TAG, "settickets:" + tickets.size());
										mSupportView.setTickets(tickets);
									}
								}
							});
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shows the data-disabled indicator when the service reports data disabled; this path never
	 * hides it.
	 */
	private void updateWiFiConnectionStatus() {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (mICEMService == null) {
						return;
					}
					mICEMService.isConnectedToWiFi();
					final boolean isDataDisabled = mICEMService.isDataDisabled();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isDataDisabled) {
								setDataDisabledIndicatorVisible(isDataDisabled);
							}
						}
					});
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fetches one ticket by id on a worker; while unbound, null is passed to the support page.
	 */
	private void getTicketInfo(final int id) {
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					final TicketInfo info = mICEMService != null ? mICEMService.getTicket(id) : null;
					runOnUiThread(new Runnable() {
						public void run() {
							mSupportView.setTicketInfo(info);
						}
					});
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void updateMapIfNeeded() {
	}

	/**
	 * The dialog cannot be dismissed without an answer, and declining closes the activity.
	 */
	private void showDisclaimer() {
		QDLog.d(TAG, "showDisclaimer()", false);
		DisclaimerDialog disclaimerDialog = new DisclaimerDialog();
		disclaimerDialog.setDisclaimerListener(new DisclaimerDialog.DisclaimerListener() {
			@Override
			public void onAnswer(boolean answer) {
				if (answer) {
					ICEMSettings.setDisclaimerAccepted(getApplicationContext());
					// Start and bind the service
					startDetectorService();
					doBindService();
				} else {
					finish();
				}
			}
		});
		disclaimerDialog.setCancelable(false);
		disclaimerDialog.show(getFragmentManager(), "disclaimer");
	}

	/**
	 * Offers the location settings dialog only when both the GPS and network providers are off;
	 * either one alone is enough.
	 */
	private void checkLocationServicesState() {
		final LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
		final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		final boolean nwEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!nwEnabled && !gpsEnabled) {
			EnableLocationDialog enableLoc = new EnableLocationDialog();
			enableLoc.show(getFragmentManager(), "enablelocation");
		}
	}

	/* Called when the activity becomes visible. */
	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with the unbind in onStop, so the connection is held only while the activity is
		// visible.
		if (ICEMSettings.isDisclaimerAccepted(getApplicationContext())) {
			// Start and bind the service
			startDetectorService();
			doBindService();
		}
	}

	/* Called when the activity is no longer visible. */
	@Override
	protected void onStop() {
		super.onStop();
		doUnbindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the workers from accepting new tasks; tasks already queued still run.
		mExecutor.shutdown();
	}

	@Override
	public void onBackPressed() {
		// The testing page may consume back; the default back navigation runs only if it declines.
		boolean consumed = false;
		if (mTestingView != null) {
			consumed = mTestingView.onBackPressed();
		}
		if (!consumed) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called when a ActionBar item is tapped.
	 **/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Debounces taps within 1000 ms of the last accepted one: taps at 5000 and 5600 open one
		// screen, and a tap at 6200 opens another, because 6200 minus 5000 is 1200.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
			return true; // Return true to prevent other onclick actions
		else
			mLastClickTime = SystemClock.elapsedRealtime();

		// The menu's one item: the status screen.
		startActivity(new Intent(this, StatusActivity.class));

		return true;
	}

	/**
	 * Asks the service to reload its ticket list, passing whether an alarm triggered the refresh;
	 * the binding is checked both before scheduling and inside the task.
	 */
	private void refreshTickets(final boolean fromAlarm) {
		if (mICEMService != null) {
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						if (mICEMService != null) {
							mICEMService.refreshTicketList(fromAlarm);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Hands a finished ticket to the service on a worker; nothing is sent while unbound.
	 */
	private void sendTicket(final TicketInfo aTicket) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (mICEMService != null) {
						mICEMService.sendTicket(aTicket);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * First use creates the form and routes each created ticket to sendTicket; later uses reset
	 * and reshow the form only when no ticket is being filled in, so a draft in progress is not
	 * discarded here.
	 */
	private void newTicket() {
		if (mTicketView == null) {
			// create ticket view and set ticket listener
			mTicketView = new TicketSendingView();
			mTicketView.setTicketSendingListener(new TicketSendingView.TicketSendingListener() {
				@Override
				public void onTicketCreated(TicketInfo aTicket) {
					sendTicket(aTicket);
				}
			});
			// show ticket view
			showTicketPage();

		} else {
			if (!isTicketInProgress()) {
				mTicketView.startNewTicket();
				// show ticket view
				showTicketPage();
			}
		}

	}

	/**
	 * Pops one back stack entry before pushing the form so repeated openings do not pile up: with
	 * entries A and B, B is popped and the form is pushed, leaving A and the form.
	 */
	private void showTicketPage() {
		mTicketContainer.setVisibility(View.VISIBLE);
		FragmentManager manager = getFragmentManager();
		FragmentTransaction fTr = manager.beginTransaction();
		fTr.replace(R.id.page_container, mTicketView);
		fTr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		int bsCount = manager.getBackStackEntryCount();
		if (bsCount > 0) {
			manager.popBackStack();
		}
		fTr.addToBackStack(null);
		fTr.commit();
	}

	/**
	 * Pushes a page onto the back stack under a tag, the same tag onCreate uses to find that page
	 * after recreation.
	 */
	private void showFragment(Fragment frag, String frag_name) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Replace whatever is in the fragment_container view with this
		// fragment,
		// and add the transaction to the back stack so the user can
		// navigate back
		ft.replace(R.id.page_container, frag, frag_name);
		ft.addToBackStack(null);

		// Commit the transaction
		ft.commit();
	}

	private void showStartView() {
		FragmentTransaction fTr = getFragmentManager().beginTransaction();
		fTr.replace(R.id.page_container, mStartView);
		fTr.commit();
	}

	/**
	 * Back during a ticket in progress is handled here: the first press shows a warning toast and
	 * arms mAbortTicketClicked, and the second resets the form. All other keys, and back with no
	 * ticket in progress, go to the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// while a ticket is in progress, the first press warns and the second one aborts it
			if (isTicketInProgress()) {
				if (mAbortTicketClicked) {
					mTicketView.startNewTicket();
					mAbortTicketClicked = false;
				} else {
					Toast.makeText(getApplicationContext(), R.string.ticket_abort_toast, Toast.LENGTH_SHORT).show();
					mAbortTicketClicked = true;
				}
			} else {
				consumed = super.onKeyDown(keyCode, event);
			}
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}

	private boolean isTicketInProgress() {
		return mTicketView != null && mTicketView.isTicketInProgress();
	}

	/**
	 * Public view-click handlers that forward to the ticket form; they need mTicketView to have
	 * been created by newTicket.
	 */
	public void onServiceTypeClicked(View aView) {
		mTicketView.onServiceTypeClicked(aView);
	}

	public void onProblemTypeClicked(View aView) {
		mTicketView.onProblemTypeClicked(aView);
	}

	/**
	 * Opens the support page and refreshes its tickets at the same time.
	 */
	public void onViewTicketsClicked(View aView) {
		showFragment(mSupportView, "frag_support");
		updateTickets();
	}

	/**
	 * Starting the service before binding keeps it running past the unbind in onStop.
	 */
	private void startDetectorService() {
		// Start and bind the service
		Intent msgIntent = new Intent(this, ICEMService.class);
		msgIntent.setAction("com.mitavia.icemmobile.android.DetectorService.Action_started_from_activity");
		msgIntent.putExtra("host_lookup_url", HOST_LOOKUP_URL);
		startService(msgIntent);
	}

	private void doBindService() {
		try {
			QDLog.d(TAG, "binding to service");
			Intent msgIntent = new Intent(this, ICEMService.class);
			msgIntent.putExtra("host_lookup_url", HOST_LOOKUP_URL);
			// BIND_AUTO_CREATE creates the service if needed, and BIND_ABOVE_CLIENT ranks the
			// service above this app. mBound records whether the bind was accepted, so only an
			// accepted binding is unbound later.
			mBound = bindService(msgIntent, mConnection, BIND_AUTO_CREATE | BIND_ABOVE_CLIENT);
		} catch (Exception e) {
			QDLog.e(TAG, e.toString());
		}
	}

	/**
	 * Unregisters the callback before unbinding so the service stops calling into this activity;
	 * checking mBound keeps unbindService from throwing on a connection that was never bound.
	 */
	private void doUnbindService() {
		if (mICEMService != null) {
			// Detach our existing connection.
			try {
				mICEMService.unregisterCallback(mCallback);
			} catch (RemoteException e) { // Client died; ignore
			}
		}
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
			QDLog.d(TAG, "unbind from service");
		}
		mICEMService = null;
	}

	private void handleLocationUpdate(Bundle aBundle) {

	}

	/**
	 * Throughput bundles reach the testing page only when both the bundle and the page exist.
	 */
	private void handleActiveTestThroughput(Bundle results) {
		if (results != null) {
			if (mTestingView != null) {
				mTestingView.activeTestThroughputUpdated(results);
			}
		}
	}

	private void handleSpeedTestUpdated(int lastSpeedTestStatus, int loadingTime) {
		QDLog.d(TAG, "handleSpeedTestUpdated, status: " + lastSpeedTestStatus + ", loading time: " + loadingTime);
		if (mTestingView != null) {
			mTestingView.onSpeedTestUpdated(lastSpeedTestStatus, loadingTime);
		}
	}

	/**
	 * Fetches the call logs newer than since into a fresh Bundle that the service fills, then
	 * posts the Bundle to the calls page.
	 */
	private void getCalls(final long since) {
		if (mICEMService != null) {
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						if (mICEMService == null) {
							return;
						}
						Bundle results = new Bundle();
						mICEMService.getCallLogs(since, results);

						updateCallsView(results);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Checked twice, before posting and again on the main thread, because the activity may start
	 * finishing in between.
	 */
	private void updateCallsView(final Bundle aData) {
		if (aData != null && !isFinishing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mCallsView != null && !isFinishing()) {
						mCallsView.updateCallLogs(aData);
					}
				}
			});
		}
	}

	private void getCachedLocations() {
	}

	/**
	 * Only the data-disabled flag drives the UI; a missing Bundle or key counts as data enabled.
	 */
	private void handleConnectionChanged(Bundle extras) {
		boolean disabledData = false;
		if (extras != null) {
			extras.getBoolean("DetectorService.ConnectedToWifi", false);
			extras.getBoolean("DetectorService.ConnectedToMobile", false);
			extras.getBoolean("DetectorService.NoConnection", false);
			disabledData = extras.getBoolean("DetectorService.DataDisabled", false);
		}

		// show network info if data was disabled
		if (disabledData) {
			setDataDisabledIndicatorVisible(disabledData);
		}
	}

	/**
	 * Sets the fixed data-disabled text, then shows or hides the indicator; nothing happens if the
	 * layout has no such view.
	 */
	private void setDataDisabledIndicatorVisible(boolean aVisible) {
		TextView indicator = (TextView) findViewById(R.id.wifi_connection_indicator);
		if (indicator != null) {
			String message = getResources().getString(R.string.data_disabled);
			indicator.setText(message);
			indicator.setVisibility(aVisible ? View.VISIBLE : View.GONE);
		}
	}

}
