package com.mitavia.icemmobile;

import android.app.Activity;
import android.view.View;

import com.mitavia.icemmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: runs the app in Robolectric as Android runs it (see AppHost) for
 * -Dstart.seconds (app clock, default 10), then prints the texts of the shown views and writes
 * target/start.png. Flags: -Dstart.accept=true accepts the disclaimer; -Dstart.tile=N taps the
 * navigation bar's tab N (1 calls, 2 service) or start page tile N (3 tests, 4 new ticket, 5 map,
 * 6 stats, 7 settings, 8 about) once the service is bound; -Dstart.menu=T then taps the options
 * menu's item titled T (Status). It is not a test (surefire's default
 * includes leave it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private static final int[] TILES = { 0, R.id.navigation_calls, R.id.navigation_service, R.id.open_main_test,
			R.id.open_main_ticket, R.id.open_main_map, R.id.open_main_stats, R.id.open_main_settings,
			R.id.open_main_about };

	@Test
	public void start() throws Exception {
		long millis = (long) (Double.parseDouble(System.getProperty("start.seconds", "10")) * 1000);
		AppHost host = new AppHost();
		try {
			host.launch();
			if (Boolean.getBoolean("start.accept")) {
				View accept = ShadowDialog.getLatestDialog().findViewById(R.id.button_accept);
				accept.performClick();
			}
			host.run(millis / 2);
			int tile = Integer.getInteger("start.tile", 0);
			if (tile > 0) {
				host.main.get().findViewById(TILES[tile]).performClick();
			}
			String menuItem = System.getProperty("start.menu");
			if (menuItem != null) {
				host.tapMenuItem(host.main.get(), menuItem);
			}
			host.run(millis - millis / 2);
			Activity shown = host.launchStartedActivity(host.main.get());
			if (shown == null) {
				shown = host.main.get();
			}
			System.out.println("== Server log");
			for (String request : host.server.getRequests()) {
				System.out.println("  " + request);
			}
			System.out.println("== Shown texts");
			for (String text : host.visibleTexts(shown)) {
				System.out.println("  " + text.replace('\n', ' '));
			}
			host.screenshot(shown, "target/start.png");
			System.out.println("== Window written to target/start.png");
		} finally {
			host.stop();
		}
	}
}
