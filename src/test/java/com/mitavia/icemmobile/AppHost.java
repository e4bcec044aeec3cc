package com.mitavia.icemmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.mitavia.backend.BackendServer;
import com.mitavia.backend.BackendSetting;
import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.detection.DataTransferMeasurer;
import com.mitavia.icemengine.detection.ping.PingTask;
import com.mitavia.icemmobile.ui.MainView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of running the app in Robolectric, as Android would run it: the manifest's
 * permissions granted as an install of a targetSdk-22 app grants them, the backend stand-in started
 * on this machine with the app pointed at it, ICEMService created, started and bound when the app
 * asks for it, due alarms fired, the launcher activity started, and the main looper run.
 */
public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final BackendServer server;
	public final ServiceController<ICEMService> service = Robolectric.buildService(ICEMService.class);
	public ActivityController<MainView> main;
	private final Location mLocation = new Location(LocationManager.NETWORK_PROVIDER);
	private boolean mServiceCreated;
	private boolean mLocationDelivered;
	private int mStartId;

	public AppHost() throws Exception {
		// a fresh app process: the engine's static throughput schedule flag starts over
		ReflectionHelpers.setStaticField(DataTransferMeasurer.class, "mScheduled", false);
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		server = BackendSetting.start(app);
		// Robolectric binds only a service it is told answers the bind.
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, ICEMService.class),
				service.get().onBind(null));
		// The simulated phone: its identity, SIM and network.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId("358240051111110");
		phone.setSubscriberId("232010000000001");
		phone.setSimState(TelephonyManager.SIM_STATE_READY);
		phone.setSimOperator("23201");
		phone.setNetworkOperator("23201");
		phone.setNetworkOperatorName("Test Mobile");
		phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		// Its mobile data connection: the active network, and the sticky broadcast a receiver gets.
		phone.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		phone.setDataState(TelephonyManager.DATA_CONNECTED);
		NetworkInfo data = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(data);
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, data));
		// The device has a location fix from its network provider.
		mLocation.setLatitude(48.2082);
		mLocation.setLongitude(16.3738);
		mLocation.setAccuracy(25);
		mLocation.setTime(System.currentTimeMillis());
		simulateLocation();
	}

	private void simulateLocation() {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(mLocation);
	}

	/** Starts the launcher activity as Android does, creating the service first if it is started. */
	public MainView launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		main = Robolectric.buildActivity(MainView.class, launch).create();
		deliverServiceStarts();
		main.start().postCreate(null).resume().visible();
		run(0);
		return main.get();
	}

	/**
	 * Starts the activity that the given one asked for last, as Android does, and returns it (null
	 * when it asked for none of this app's activities).
	 */
	public Activity launchStartedActivity(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity started = Robolectric.buildActivity(type, intent).setup().get();
			run(0);
			return started;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Creates ICEMService when the app started or bound it, and delivers each start to
	 * onStartCommand, as Android does.
	 */
	private void deliverServiceStarts() {
		ShadowApplication shadowApp = shadowOf(app);
		if (!mServiceCreated && !shadowApp.getBoundServiceConnections().isEmpty()) {
			createService();
		}
		Intent start;
		while ((start = shadowApp.getNextStartedService()) != null) {
			if (!ICEMService.class.getName().equals(start.getComponent().getClassName())) {
				continue;
			}
			createService();
			service.withIntent(start).startCommand(0, ++mStartId);
		}
	}

	private void createService() {
		if (!mServiceCreated) {
			mServiceCreated = true;
			service.create();
		}
	}

	/**
	 * Runs the main looper for the given time (app clock), in steps, giving the app's background
	 * threads real time to work, handing service starts over and firing the alarms that fall due.
	 */
	public void run(long millis) {
		long step = 100;
		long done = 0;
		do {
			deliverServiceStarts();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - done)));
			fireDueAlarms();
			deliverServiceStarts();
			sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			if (mStartId > 0 && !mLocationDelivered) {
				// The provider delivers its fix to the updates the started service asked for.
				mLocationDelivered = true;
				simulateLocation();
			}
			done += step;
		} while (done < millis);
	}

	/** The user tapping the options menu's item with the given title, as the menu hands the tap on. */
	public void tapMenuItem(Activity activity, String title) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
			}
		}
		run(0);
	}

	/** Runs until the condition holds, for at most the given real time. */
	public boolean runUntil(java.util.function.BooleanSupplier condition, long maxRealMillis) {
		long end = System.nanoTime() / 1000000 + maxRealMillis;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() / 1000000 > end) {
				return false;
			}
			run(100);
		}
		return true;
	}

	private void fireDueAlarms() {
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = shadowOf(alarmManager);
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
			boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
			long now = wallClock ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime();
			if (alarm.triggerAtTime <= now) {
				alarms.fireAlarm(alarm);
				if (alarm.interval > 0 && alarms.getScheduledAlarms().indexOf(alarm) < 0) {
					alarmManager.setRepeating(alarm.type, alarm.triggerAtTime + alarm.interval, alarm.interval,
							alarm.operation);
				}
			}
		}
	}

	/** Texts of the shown views of the activity and of its shown dialogs, top window last. */
	public List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collectTexts(activity.getWindow().getDecorView(), texts);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				collectTexts(dialog.getWindow().getDecorView(), texts);
			}
		}
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Writes a PNG of the activity's window with its shown dialogs drawn over it (native graphics). */
	public void screenshot(Activity activity, String file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View dialogDecor = dialog.getWindow().getDecorView();
				canvas.save();
				canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f,
						(decor.getHeight() - dialogDecor.getHeight()) / 2f);
				dialogDecor.draw(canvas);
				canvas.restore();
			}
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * The app's process ends: the engine's running ping is let finish, the service is destroyed
	 * (ending its throughput schedule and measurements), and the stand-in stops.
	 */
	public void stop() {
		if (mServiceCreated) {
			runUntil(() -> !pinging(), 10000);
			service.destroy();
			mServiceCreated = false;
		}
		server.stop();
	}

	/** Whether the engine's ping (a ping command to this machine) is running. */
	private boolean pinging() {
		Object detector = ReflectionHelpers.getField(service.get(), "mDetectorManager");
		return detector != null && ((PingTask) ReflectionHelpers.getField(detector, "mPingTask")).isActive();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Google's push service's part: GCM's RECEIVE broadcast to the app with the message's data. */
	public void push(Bundle data) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.addCategory(BuildConfig.APPLICATION_ID);
		push.setPackage(app.getPackageName());
		push.putExtras(data);
		app.sendBroadcast(push);
		run(0);
	}

	/**
	 * The user opening a notification: its intent is sent, and the activity start it makes reaches
	 * the running MainView through onNewIntent, as Android delivers a single-top start.
	 */
	public void open(Notification notification) throws PendingIntent.CanceledException {
		notification.contentIntent.send();
		main.newIntent(shadowOf(app).getNextStartedActivity());
		run(0);
	}
}
