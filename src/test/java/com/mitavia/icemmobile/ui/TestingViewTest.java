package com.mitavia.icemmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.mitavia.icemengine.Configuration;
import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.detection.ThroughputDataManager;
import com.mitavia.icemengine.model.ThroughputEvent;
import com.mitavia.icemmobile.AppHost;
import com.mitavia.icemmobile.HostTrafficStats;
import com.mitavia.icemmobile.HostWebView;
import com.mitavia.icemmobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The tests page (start tile 3): the speed, browser and video tests, each started from MainView as
 * the start command starts the app, against the stand-in server. Robolectric's WebView loads no
 * page and runs no script, so the test plays the browser engine (the WebView's clients, HostWebView)
 * and the video page (its calls to testinterface), and the bytes they receive (HostTrafficStats).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostTrafficStats.class, HostWebView.class })
public class TestingViewTest {
	private AppHost host;

	/**
	 * Moves the app clock on with real time, also while the main thread is busy: the engine times
	 * the transfers of its active tests with it, and the tests time their page and player events.
	 */
	private final Thread mClock = new Thread(new Runnable() {
		@Override
		public void run() {
			long last = System.nanoTime();
			while (!Thread.interrupted()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
				long now = System.nanoTime();
				ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
				last = now;
			}
		}
	});

	@After
	public void stopHost() throws InterruptedException {
		mClock.interrupt();
		mClock.join();
		if (host != null) {
			host.stop();
		}
	}

	@Test
	public void speedTestDownloadsTheStandInFileAndStoresItsResult() throws Exception {
		openTestsPage();
		TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSimOperatorName("Mitavia Net");
		view(R.id.open_speed_testpage).performClick();
		host.run(0);
		assertEquals("Test running", text(R.id.test_status));

		assertTrue(runRealTimeUntil(() -> !"Test running".equals(text(R.id.test_status)), 30000));
		assertEquals("Test completed", text(R.id.test_status));
		assertTrue(host.server.getRequests().contains("GET /speedtest/testfile.bin"));
		LineChart chart = (LineChart) view(R.id.speedtest_linechart);
		assertTrue(chart.getData().getDataSetByIndex(0).getEntryCount() > 0);
		PieDataSet slices = ((PieChart) view(R.id.event_detail_piechart)).getData().getDataSetByIndex(0);
		assertEquals(100f, slices.getEntryForXIndex(0).getVal() + slices.getEntryForXIndex(1).getVal(), 0.01f);
		assertEquals("Speed", text(R.id.event_detail_center_text_1));
		assertTrue(Float.parseFloat(text(R.id.event_detail_center_text_2)) > 0);
		assertEquals("Mitavia Net", text(R.id.event_detail_network_name));
		assertEquals("LTE", text(R.id.event_detail_network));

		ThroughputEvent stored = storedResult(3);
		assertEquals("SpeedTest", stored.application);
		assertTrue(stored.resultMax > 0);
	}

	@Test
	public void speedTestFailsWhenTheDownloadFails() throws Exception {
		openTestsPage();
		host.server.stop();
		view(R.id.open_speed_testpage).performClick();
		host.run(0);

		assertTrue(runRealTimeUntil(() -> !"Test running".equals(text(R.id.test_status)), 30000));
		assertEquals("Speed test failed", text(R.id.test_status));
	}

	@Test
	public void speedTestRestartedOnResumeStartsANewCurve() throws Exception {
		openTestsPage();
		view(R.id.open_speed_testpage).performClick();
		host.run(0);
		LineChart chart = (LineChart) view(R.id.speedtest_linechart);
		assertTrue(runRealTimeUntil(() -> chart.getData().getDataSetByIndex(0) != null, 30000));

		// the user leaves the app during the test and comes back: the test starts again
		host.main.pause().stop();
		host.run(500);
		host.main.start().resume();
		assertEquals("Test running", text(R.id.test_status));
		assertNull(chart.getData().getDataSetByIndex(0));
	}

	@Test
	public void browserTestTimesThePageLoadAndStoresItsResult() throws Exception {
		WebView web = browserPage();
		HostWebView engine = Shadow.extract(web);
		String page = engine.getLastLoadedUrl();
		assertEquals(host.server.getBaseUrl() + "/browsertest/", page);

		// first progress after 0.4 s, the whole page in 3.1 s, as an engine loading it reports
		engine.getWebViewClient().onPageStarted(web, page, null);
		for (int progress = 10; progress <= 100; progress += 10) {
			receive(progress == 10 ? 400 : 300, 20000);
			engine.progress(web, progress);
		}
		engine.getWebViewClient().onPageFinished(web, page);
		runRealTime(2500);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Test completed", shadowOf(dialog).getTitle());
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.matches("Total load time: [0-9.]+ s\nFirst load: [0-9.]+ ms\n"
				+ "Average throughput: [0-9.]+ Mbps"));
		assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

		// the times are the app clock's, which moves with real time: a slow host loads slowly
		ThroughputEvent stored = storedResult(2);
		assertTrue(message, message.startsWith("Total load time: " + String.format("%.1f", stored.totalTime / 1000f)
				+ " s\nFirst load: " + stored.timeToFirstByte + ".0 ms"));
		// the total adds the spans that the app clock timed
		assertTrue(stored.totalTime >= 3100 && stored.timeToFirstByte >= 400);
		assertEquals(stars(), stored.rating);
		assertTrue(stored.resultMax > 0);
	}

	@Test
	public void browserTestRatingBackAndPageError() throws Exception {
		WebView web = browserPage();
		HostWebView engine = Shadow.extract(web);
		String page = engine.getLastLoadedUrl();

		// a first load of 3.5 s rates 3 (under 5 s), the total so far 4 (under 5 s): 3 stars
		engine.getWebViewClient().onPageStarted(web, page, null);
		runRealTime(3500);
		engine.progress(web, 20);
		assertEquals(3, stars());
		assertTrue(text(R.id.event_detail_center_text_4).matches("3[5-9][0-9][0-9] ms"));

		// back during the test asks whether to close it; cancel goes on with the test
		host.main.get().onBackPressed();
		AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Close the test?", shadowOf(close).getTitle());
		close.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		runRealTime(100);
		assertFalse(close.isShowing());
		assertFalse(view(R.id.test_container_layout).isShown());

		// a page error fails the test; retry loads the page again
		engine.getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", page);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Test failed", shadowOf(failed).getTitle());
		assertEquals("about:blank", engine.getLastLoadedUrl());
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runRealTime(2500);
		assertEquals(page, engine.getLastLoadedUrl());
	}

	@Test
	public void browserTestFailsOnceWhenTheFirstLoadTakesTenSeconds() throws Exception {
		WebView web = browserPage();
		HostWebView engine = Shadow.extract(web);
		engine.getWebViewClient().onPageStarted(web, engine.getLastLoadedUrl(), null);
		runRealTime(10500);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Test failed", shadowOf(failed).getTitle());

		failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		runRealTime(2500);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void browserTestCountsTheTimeToPageFinishedOnce() throws Exception {
		WebView web = browserPage();
		HostWebView engine = Shadow.extract(web);
		String page = engine.getLastLoadedUrl();

		// the whole page after 0.4 s; the engine reports it finished 1.5 s later, then 100 % again
		engine.getWebViewClient().onPageStarted(web, page, null);
		runRealTime(400);
		engine.progress(web, 100);
		runRealTime(1500);
		engine.getWebViewClient().onPageFinished(web, page);
		engine.progress(web, 100);
		runRealTime(2500);

		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		float total = Float.parseFloat(message.replaceAll("(?s)Total load time: ([0-9.]+) s.*", "$1"));
		assertTrue(message, total >= 1.9f && total < 3f);
	}

	@Test
	public void videoTestPlaysTheVideoAndStoresItsResult() throws Exception {
		openTest(R.id.open_youtube_testpage);
		YouTubeTester.YouTubeTestInterface player = videoPage();
		assertEquals(Configuration.getInstance().getYouTubeTestVideoId(), player.getVideoId());
		assertEquals("Cancel test", text(R.id.test_youtube_btn));

		// 1.2 s of buffering, then 3 s of playing to the end
		player.onNewEvent("iframeapiready", "");
		player.onNewEvent("playerready", "large");
		assertEquals("javascript:startTest()", ((HostWebView) Shadow.extract(view(R.id.youtube_webview)))
				.getLastLoadedUrl());
		player.onNewEvent("startingtest", "");
		player.onNewEvent("playerstatechanged", "3");
		runRealTime(1200);
		player.onNewEvent("playerstatechanged", "1");
		for (int second = 1; second <= 3; second++) {
			receive(1000, 200000);
			player.durationupdate(second, 3);
		}
		assertEquals("0:03 / 0:03", text(R.id.test_youtube_player_status));
		player.onNewEvent("playerstatechanged", "0");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Test completed", shadowOf(dialog).getTitle());
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.matches("Buffering time: [0-9.]+ s\nInterruptions: 0\n"
				+ "Average throughput: [0-9.]+ Mbps"));
		assertEquals("Reset test", text(R.id.test_youtube_btn));

		ThroughputEvent stored = storedResult(0);
		assertTrue(message, message.startsWith("Buffering time: "
				+ String.format("%.1f", stored.bufferingTime / 1000f) + " s"));
		assertTrue(stored.bufferingTime >= 1200);
		assertEquals(0, stored.interruptions);
		assertEquals("480p", stored.videoQuality);
		assertEquals(stars(), stored.rating);
	}

	@Test
	public void videoTestInterruptionsFailItAndBackClosesIt() throws Exception {
		openTest(R.id.open_youtube_testpage);
		YouTubeTester.YouTubeTestInterface player = videoPage();
		player.onNewEvent("playerready", "medium");
		assertEquals(R.drawable.textbackground_yellow,
				shadowOf(view(R.id.video_quality).getBackground()).getCreatedFromResId());
		player.onNewEvent("playerstatechanged", "3");
		runRealTime(500);
		player.onNewEvent("playerstatechanged", "1");
		assertEquals(5, stars());

		// each buffering while playing is an interruption and costs a star; the fourth fails the test
		player.onNewEvent("playerstatechanged", "3");
		player.onNewEvent("playerstatechanged", "1");
		assertEquals(4, stars());
		for (int i = 0; i < 3; i++) {
			player.onNewEvent("playerstatechanged", "3");
			player.onNewEvent("playerstatechanged", "1");
		}
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Test failed", shadowOf(failed).getTitle());
		assertEquals("Reset test", text(R.id.test_youtube_btn));

		// the button starts a new test; back while it plays asks whether to close it, close leaves it
		view(R.id.test_youtube_btn).performClick();
		player.onNewEvent("playerready", "medium");
		player.onNewEvent("playerstatechanged", "3");
		player.onNewEvent("playerstatechanged", "1");
		host.main.get().onBackPressed();
		AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Close the test?", shadowOf(close).getTitle());
		close.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(500);
		assertTrue(view(R.id.test_container_layout).isShown());
	}

	@Test
	public void videoTestWithoutBufferingOrThroughputReportsZeros() throws Exception {
		openTest(R.id.open_youtube_testpage);
		YouTubeTester.YouTubeTestInterface player = videoPage();
		mClock.interrupt(); // the app clock stands still: the player buffers for no time
		mClock.join();
		player.onNewEvent("playerready", "large");
		player.onNewEvent("playerstatechanged", "3");
		player.onNewEvent("playerstatechanged", "1");
		player.onNewEvent("playerstatechanged", "0");

		assertEquals("Buffering time: 0.0 s\nInterruptions: 0\nAverage throughput: 0 Mbps",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Starts the app as the start command does, logged in to the stand-in, and taps the tests tile. */
	private void openTestsPage() throws Exception {
		host = new AppHost();
		HostTrafficStats.countFrom(host.server);
		ICEMSettings.setDisclaimerAccepted(host.app);
		host.launch();
		mClock.start();
		assertTrue(host.runUntil(() -> host.server.getRequests().contains("POST /gettickets/"), 20000));
		host.run(1000);
		view(R.id.open_main_test).performClick();
		host.run(500);
	}

	private void openTest(int button) throws Exception {
		openTestsPage();
		view(button).performClick();
		host.run(0);
	}

	/** The browser test's page, once the test has loaded it. */
	private WebView browserPage() throws Exception {
		openTest(R.id.open_browser_testpage);
		runRealTime(2500);
		return (WebView) view(R.id.youtube_webview);
	}

	/** The video page's side: the app's testinterface, after the app loaded the page. */
	private YouTubeTester.YouTubeTestInterface videoPage() throws Exception {
		HostWebView engine = Shadow.extract(view(R.id.youtube_webview));
		assertEquals("file:///android_asset/youtubeloader.html", engine.getLastLoadedUrl());
		try (InputStream in = host.app.getAssets().open("youtubeloader.html")) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			for (String function : new String[] { "startTest()", "stopTest()", "getLoadedFraction()" }) {
				assertTrue(function, html.contains("function " + function));
			}
		}
		return (YouTubeTester.YouTubeTestInterface) engine.getJavascriptInterface("testinterface");
	}

	/** The engine receives the given bytes spread over the given real time. */
	private void receive(long millis, long bytes) {
		for (int step = 0; step < 4; step++) {
			HostTrafficStats.engineReceived(bytes / 4);
			runRealTime(millis / 4);
		}
	}

	/**
	 * Runs the main looper in real time until the app clock, moving with real time (mClock), has
	 * advanced by the given time: the app times its events with that clock.
	 */
	private static void runRealTime(long millis) {
		long end = SystemClock.elapsedRealtime() + millis;
		while (SystemClock.elapsedRealtime() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static boolean runRealTimeUntil(BooleanSupplier condition, long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			runRealTime(100);
		}
		return true;
	}

	/** The one stored result of the test type, once the engine has stored it. */
	private ThroughputEvent storedResult(int testType) {
		final ThroughputDataManager results = new ThroughputDataManager(host.app);
		assertTrue(host.runUntil(() -> results.getActiveTestMeasurements(Arrays.asList(testType), 10) != null,
				10000));
		List<ThroughputEvent> stored = results.getActiveTestMeasurements(Arrays.asList(testType), 10);
		assertEquals(1, stored.size());
		assertEquals(testType, stored.get(0).activeTestType);
		return stored.get(0);
	}

	private View view(int id) {
		View view = host.main.get().findViewById(id);
		assertNotNull(view);
		return view;
	}

	private String text(int id) {
		return ((android.widget.TextView) view(id)).getText().toString();
	}

	private int stars() {
		return ((ViewGroup) view(R.id.youtube_quality_container)).getChildCount();
	}
}
