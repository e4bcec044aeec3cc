/*
 * Runs MainView's first and later starts through AppHost, each test with a fresh host that is
 * stopped afterwards. The tests cover accepting or declining the disclaimer, back navigation
 * between pages, the data-disabled indicator, releasing the binding when the user leaves again at
 * once, and the prompt to open the location settings. Dialogs are found as DialogFragments by tag.
 * page() runs the looper before it reads the page container, so pending fragment transactions have
 * been applied.
 */
package com.mitavia.icemmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemmobile.AppHost;
import com.mitavia.icemmobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainViewStartTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private DialogFragment dialog(MainView main, String tag) {
		// Returns null when no fragment has the tag, which the later-start test relies on.
		return (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
	}

	private Object page(MainView main) {
		host.run(0);
		return main.getFragmentManager().findFragmentById(R.id.page_container);
	}

	private static int links(TextView text) {
		// Counts the URL spans over the whole text; the cast assumes the text is Spanned and
		// throws on a plain String.
		return ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length;
	}

	@Test
	public void firstStartAcceptedLogsInAndTheTilesOpenTheirPages() {
		MainView main = host.launch();
		assertEquals("ICEM Mobile", ((TextView) main.getActionBar().getCustomView()).getText().toString());
		DialogFragment disclaimer = dialog(main, "disclaimer");
		// The disclaimer cannot be dismissed with back; only its buttons close it.
		assertFalse(disclaimer.isCancelable());
		TextView text = (TextView) disclaimer.getDialog().findViewById(R.id.text_disclaimer_text);
		assertEquals(2, links(text));

		disclaimer.getDialog().findViewById(R.id.button_accept).performClick();
		assertTrue(ICEMSettings.isDisclaimerAccepted(host.app));
		// Login is confirmed by the server having received the authentication request within 30 s
		// of real time.
		assertTrue(host.runUntil(() -> host.server.getRequests().contains("POST /authentication/"), 30000));

		main.findViewById(R.id.open_main_about).performClick();
		assertTrue(page(main) instanceof AboutView);
		assertEquals(2, links((TextView) main.findViewById(R.id.aboutViewLicence)));
		// The first back pops the page back stack to StartView; the second, with the stack empty,
		// finishes the activity.
		main.onBackPressed();
		assertTrue(page(main) instanceof StartView);
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void declineClosesTheAppWithoutStartingTheService() {
		MainView main = host.launch();
		dialog(main, "disclaimer").getDialog().findViewById(R.id.button_unaccept).performClick();
		assertTrue(main.isFinishing());
		assertFalse(ICEMSettings.isDisclaimerAccepted(host.app));
		// Declining records no service start at all.
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void laterStartSkipsTheDisclaimerAndShowsThatDataIsDisabled() {
		ICEMSettings.setDisclaimerAccepted(host.app);
		// A mobile_data setting of 0 and no active network together make data switched off.
		Settings.Secure.putInt(host.app.getContentResolver(), "mobile_data", 0);
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		MainView main = host.launch();
		assertNull(dialog(main, "disclaimer"));
		TextView indicator = (TextView) main.findViewById(R.id.wifi_connection_indicator);
		// The indicator is polled for up to 20 s of real time.
		assertTrue(host.runUntil(() -> indicator.getVisibility() == View.VISIBLE, 20000));
		assertEquals(main.getString(R.string.data_disabled), indicator.getText().toString());
	}

	@Test
	public void leavingAgainBeforeTheServiceAnswersReleasesTheBinding() {
		ICEMSettings.setDisclaimerAccepted(host.app);
		host.launch();
		host.main.pause().stop();
		int bound = shadowOf(host.app).getBoundServiceConnections().size();
		// The restart binds again and the stop comes before the looper runs, so the connection
		// count only matches if that stop released the new binding.
		host.main.restart().stop(); // back to the app and away again at once
		assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
	}

	@Test
	public void locationOffAsksToOpenTheLocationSettings() {
		LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Both providers are off, so the device has no location source.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MainView main = host.launch();
		AlertDialog prompt = (AlertDialog) dialog(main, "enablelocation").getDialog();
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the click's work run before the recorded start is read.
		host.run(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}
}
