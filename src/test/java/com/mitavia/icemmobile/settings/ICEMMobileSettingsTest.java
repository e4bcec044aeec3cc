/*
 * Drives the settings screen the way a user reaches it. Each test builds an AppHost, marks the
 * disclaimer accepted, launches MainView, waits until a login token is stored, then taps the
 * settings tile and builds the activity MainView asked for. Preferences are changed through tap(),
 * the host runs the looper, and the results are read from dialogs, the server's log, the service's
 * configuration, boot broadcasts and the stats page. stop() ends the service and server after
 * every test.
 */
package com.mitavia.icemmobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.IICEMService;
import com.mitavia.icemengine.detection.ThroughputDataManager;
import com.mitavia.icemengine.model.BitRateData;
import com.mitavia.icemengine.model.DataRecord;
import com.mitavia.icemmobile.AppHost;
import com.mitavia.icemmobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, opened from MainView's settings tile with the service bound and logged in. */
@RunWith(RobolectricTestRunner.class)
public class ICEMMobileSettingsTest {
	private AppHost host;
	private ActivityController<ICEMMobileSettings> settings;
	private PreferenceFragment prefs;

	@Before
	public void openSettings() throws Exception {
		host = new AppHost();
		// Accepted before launch, so no disclaimer dialog blocks the start.
		ICEMSettings.setDisclaimerAccepted(host.app);
		host.launch();
		// Setup fails when login has not stored a token within 20 s of real time.
		assertTrue(host.runUntil(() -> ICEMSettings.getToken(host.app) != null, 20000));
		host.main.get().findViewById(R.id.open_main_settings).performClick();
		// performClick only records the start; Robolectric does not run it, so the activity is
		// built from the recorded intent.
		Intent started = shadowOf(host.main.get()).getNextStartedActivity();
		settings = Robolectric.buildActivity(ICEMMobileSettings.class, started).setup();
		host.run(500);
		// The first fragment of the settings activity is taken as its preference fragment.
		prefs = (PreferenceFragment) settings.get().getFragmentManager().getFragments().get(0);
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void anEnteredKeyIsLookedUpAndRefusedAsInvalid() {
		EditTextPreference apiKey = (EditTextPreference) prefs.findPreference("api_key");
		assertEquals(host.app.getString(R.string.api_key_activate), apiKey.getSummary());
		// Tapping the row opens the preference's dialog; getEditText and getDialog are used only
		// after it is shown.
		tap("api_key");
		apiKey.getEditText().setText("typed-key-42");
		((AlertDialog) apiKey.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		String invalid = host.app.getString(R.string.api_key_invalid_dialog_message);
		// Polls the latest alert dialog for up to 20 s of real time; String.valueOf turns a
		// missing message into "null" instead of throwing.
		assertTrue(host.runUntil(() -> invalid.equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(host.server.getLog().contains("POST /hostlookup/ -> 200 api key \"typed-key-42\" refused: invalid"));
		// the progress dialog was shown and the answer closed it
		Dialog progress = null;
		// Keeps the last ProgressDialog among the shown dialogs; if none was shown, progress stays
		// null and the next line throws.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			progress = dialog instanceof ProgressDialog ? dialog : progress;
		}
		assertFalse(progress.isShowing());
		// After the refusal the summary still shows the activation prompt.
		assertEquals(host.app.getString(R.string.api_key_activate), apiKey.getSummary());
	}

	@Test
	public void activeMonitoringOffReachesTheServiceAndStopsBackgroundStarts() throws Exception {
		SwitchPreference monitoring = (SwitchPreference) prefs.findPreference("active_monitoring");
		assertTrue(monitoring.isChecked());
		// Baseline: while monitoring is on, a boot broadcast starts the service.
		assertTrue(bootStartsTheService());
		tap("active_monitoring");
		host.run(0);
		assertFalse(monitoring.isChecked());
		// The configuration is read from the service itself through its binder, not from the
		// preferences.
		IICEMService service = IICEMService.Stub.asInterface(host.service.get().onBind(null));
		assertFalse(service.getSdkConfiguration().isBackgroundMonitoringEnabled);
		assertFalse(bootStartsTheService());
	}

	private boolean bootStartsTheService() {
		// Clears the starts recorded earlier, so only a start made by this boot broadcast is seen.
		shadowOf(host.app).clearStartedServices();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper lets the boot receiver run.
		shadowOf(Looper.getMainLooper()).idle();
		// peek leaves the start queued, where getNextStartedService would consume it.
		return shadowOf(host.app).peekNextStartedService() != null;
	}

	@Test
	public void theSpeedUnitSetsTheUnitOfTheStatsPage() {
		// a speed test result of 512 kB/s as ICEMService hands it to the database
		DataRecord record = new DataRecord();
		record.setTimeStamp(System.currentTimeMillis());
		record.setActiveTestId(3);
		BitRateData rate = new BitRateData();
		rate.max = 512;
		rate.avg = 256;
		record.setDownloadRateData(rate);
		// The record is stored directly, without running a speed test.
		new ThroughputDataManager(host.app).addNewThroughput(record);

		assertTrue(((SwitchPreference) prefs.findPreference("speed_unit")).isChecked());
		tap("speed_unit");
		assertTrue(ICEMSettings.isSpeedUnitkBps(host.app));
		// Settings is closed, so the stats tile is tapped on MainView.
		settings.pause().stop().destroy();
		host.main.get().findViewById(R.id.open_main_stats).performClick();
		host.run(500);
		// With kBps chosen, the stored maximum of 512 is shown as 512 with the unit label below
		// it.
		assertEquals("512", ((TextView) host.main.get().findViewById(R.id.event_detail_center_text_2)).getText().toString());
		assertEquals("kBps", ((TextView) host.main.get().findViewById(R.id.event_detail_center_text_3)).getText().toString());
	}

	/** Taps the preference's row in the list, as a finger does. */
	private void tap(String key) {
		ListView list = (ListView) prefs.getView().findViewById(android.R.id.list);
		ListAdapter rows = prefs.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == prefs.findPreference(key)) {
				// List positions count header views and adapter rows do not; with one header, row
				// 0 is position 1.
				list.performItemClick(null, i + list.getHeaderViewsCount(), i);
				return;
			}
		}
		// Fails loudly when the key has no row on the current screen.
		throw new AssertionError("no row for " + key);
	}
}
