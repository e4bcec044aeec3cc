/*
 * Runs a video-playback quality test inside a fragment. A WebView loads a local HTML page that
 * drives an embedded player, and the page reports player events back through the JavaScript bridge
 * in YouTubeTestInterface. Those events move the fragment's state through started, buffering,
 * playing and finished, count interruptions and add up buffering time. Interruptions and total
 * buffering time are each scored 1 to 5, and the lower score becomes the overall rating, shown as
 * stars and pushed as a ThroughputEvent. Throughput samples arrive from outside through
 * activeTestThroughputUpdated, and the listener is told when a test starts, stops or fails.
 */
package com.mitavia.icemmobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.model.SdkConfiguration;
import com.mitavia.icemengine.model.ThroughputEvent;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemengine.utils.TimeUtil;
import com.mitavia.icemmobile.R;
import com.mitavia.icemmobile.ui.ServiceQualityView.CircleValue;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class YouTubeTester extends MeasurementDetailFragment {

	private static final String TAG = YouTubeTester.class.getName();

	private static final String DEV_KEY = "YOUR_API_KEY";

	/**
	 * mYouTubeTestState is never set to initializing here; startTest passes that value only to
	 * updatePlayerState for the loading text. Cancelled, failed and finished are the end states
	 * that handleButtonClick reacts to.
	 */
	enum YouTubeTestStates {
		uninitialized, initializing, started, buffering, playing, cancelled, failed, finished
	}

	private LinearLayout mQualityContainer;
	private RelativeLayout mTestingviewResults;
	private Button mTestYouTubeButton;
	private TextView mYouTubePlayerStatusView;
	private TextView mVideoQualityView;
	private YouTubeTestInterface mInterface;
	private TestingView.ActiveTestListener mListener;
	private WebView mWebView;
	private YouTubeTestStates mYouTubeTestState = YouTubeTestStates.uninitialized;
	/**
	 * SystemClock.elapsedRealtime at the start of the current buffering interval; 0 means no
	 * interval, and showBufferingResults adds nothing while either bound is 0.
	 */
	private long mBufferingStartTime;
	private long mBufferingEndTime;
	/**
	 * Counts playing-to-buffering transitions reported by the page; initial buffering is not
	 * counted.
	 */
	private int mInterruptionCount;
	private boolean mPendingTest;
	/**
	 * Supplied by onSdkConfigurationUpdated and read by the page through getVideoId, so a change
	 * takes effect at the next page load.
	 */
	private String mVideoId = "";
	/**
	 * Throughput samples from activeTestThroughputUpdated, averaged by getThroughputAverage;
	 * cleared by resetTest.
	 */
	List<Float> mResults = new ArrayList<Float>();
	/**
	 * The -1 defaults are replaced by resetTest, which onCreateView calls before any test, so both
	 * scores start each test at 5.
	 */
	private int mInterruptionsRating = -1;
	private int mVideoQualityRating = -1;
	/**
	 * Total buffering in milliseconds across the whole test; resetTest sets it to 0 so that
	 * showBufferingResults accumulates from zero.
	 */
	private long mBufferingTotalTime = -1;
	private int mServiceQualityRating = -1;
	private int mBufferingTimeRating = -1;
	private String mVideoQualityDesc = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		QDLog.d(TAG, "onCreateView", false);

		View rootView = inflater.inflate(R.layout.testingview, container, false);

		setupDetailView(rootView);

		// web view hosting the YouTube player
		mWebView = (WebView) rootView.findViewById(R.id.youtube_webview);
		// Forwards page console output to the log, so script errors in the loader page show up
		// there.
		WebChromeClient webClient = new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				QDLog.d(TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId(), false);
				return true;
			}
		};
		// Created before being registered, and it captures getActivity() in its constructor, so
		// the fragment must already be attached here.
		mInterface = new YouTubeTestInterface(mWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// From API 17 on, lets the page start playback from script without a user tap, which the
		// test needs because touches are blocked below.
		if (android.os.Build.VERSION.SDK_INT >= 17)
			mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Consumes every touch, so the user cannot pause or seek; playback is driven only by the
		// page scripts and this class.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// The page reaches the bridge under the name testinterface; on API 17 and above only
		// methods marked @JavascriptInterface are callable from it.
		mWebView.addJavascriptInterface(mInterface, "testinterface");
		mWebView.setWebChromeClient(webClient);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setInitialScale(1);

		mTestYouTubeButton = (Button) rootView.findViewById(R.id.test_youtube_btn);
		mTestYouTubeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleButtonClick();
			}
		});

		mYouTubePlayerStatusView = (TextView) rootView.findViewById(R.id.test_youtube_player_status);

		mVideoQualityView = (TextView) rootView.findViewById(R.id.video_quality);

		mQualityContainer = (LinearLayout) rootView.findViewById(R.id.youtube_quality_container);
		mTestingviewResults = (RelativeLayout) rootView.findViewById(R.id.testingview_results);

		// Zeroes counters and views and sets the state to uninitialized, so the click that follows
		// takes the start branch.
		resetTest();
		
		// Starts the test as soon as the view is created, with no button press needed.
		handleButtonClick();		
		
		return rootView;
	}

	@Override
	public void onResume() {
		// Landscape is forced only while the fragment is resumed; onPause switches back to
		// portrait.
		super.onResume();
		
		// show the test in landscape
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		QDLog.d(TAG, "onPause");
		
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onDestroy() {
		QDLog.d(TAG, "onDestroy", false);
		// Sends stopTest to the page while a test is live, before the WebView is destroyed below.
		mInterface.stopTestIfNeeded();
		if (mListener != null) {
			mListener.testViewClosed();
		}
		try {
			mWebView.clearHistory();
			mWebView.destroy();
		} catch (Exception e) {
			//ignore
		}
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		QDLog.d(TAG, "onStop", false);
		// Each stop cancels and resets, and the listener then gets a cancelled stop even if the
		// test had already finished.
		mInterface.stopTestIfNeeded();
		resetTest();
		if (mListener != null) {
			mListener.stopTest(ICEMService.ACTIVE_TEST_YOUTUBE, ICEMService.REASON_ACTIVE_TEST_CANCELLED, null);
		}
	}

	public void setTestingViewListener(TestingView.ActiveTestListener listener) {
		mListener = listener;
	}

	public void activeTestThroughputUpdated(Bundle bundle) {
		// A missing key yields 0, which is still added and pulls the average down; updateRating
		// only acts while buffering or playing.
		float dl_rate_app_avg = bundle.getFloat("dl_rate_app_avg", 0);
		mResults.add(dl_rate_app_avg);
		updateRating();
	}

	/**
	 * If the test is running, asks whether to close it and consumes the back
	 * press. Otherwise, handles back action normally.
	 */
	public boolean onBackPressed() {
		if (mYouTubeTestState == YouTubeTestStates.buffering || mYouTubeTestState == YouTubeTestStates.playing) {
			// Opens the close-confirmation dialog; the fragment leaves only if the user picks
			// close there, otherwise the test keeps running.
			showTestResults(true);
			return true;
		}
		return false;
	}

	public void onSdkConfigurationUpdated(SdkConfiguration config) {
		QDLog.d(TAG, "onSdkConfigurationUpdated, current videoId: " + mVideoId + ", new: " + config.youTubeTestVideoId);
		mVideoId = config.youTubeTestVideoId;
	}

	private void handleButtonClick() {
		// One button serves three roles: start from uninitialized, failed or cancelled; cancel
		// while running; and reset after finished, so the next press starts again.
		switch (mYouTubeTestState) {
		case uninitialized:
		case failed:
		case cancelled:
			mInterface.startTest();
			break;
		case started:
		case buffering:
		case playing:
			mInterface.cancelTest();
			break;
		case finished:
			// a completed test
			mYouTubeTestState = YouTubeTestStates.uninitialized;
			resetTest();
			break;
		}
		updateYouTubeButtonText();
	}

	private void updateYouTubeButtonText() {
		if (isAdded()) {
			// Buffering and playing have no case, so the label keeps the cancel text set when the
			// test started.
			switch (mYouTubeTestState) {
			case uninitialized:
			case cancelled:
				mTestYouTubeButton.setText(R.string.test_youtube_button);
				break;

			case failed:
				mTestYouTubeButton.setText(R.string.reset_test_button);
				break;
			case started:
				mTestYouTubeButton.setText(R.string.cancel_test_button);
				break;
			case finished:
				mTestYouTubeButton.setText(R.string.reset_test_button);
				break;
			}
		}
	}

	/**
	 * Touches mQualityContainer and mWebView, so it may only run after onCreateView has found
	 * those views.
	 */
	void resetTest() {
		mInterruptionCount = 0;
		mBufferingStartTime = 0;
		mBufferingEndTime = 0;
		mResults.clear();
		mServiceQualityRating = -1;
		mBufferingTimeRating = -1;
		mInterruptionsRating = -1;
		mBufferingTotalTime = 0;
		mQualityContainer.removeAllViews();
		mYouTubeTestState = YouTubeTestStates.uninitialized;
		mWebView.setVisibility(View.GONE);
		updateYouTubeButtonText();
		updatePlayerState(YouTubeTestStates.uninitialized);
		// With the count at 0 this gives an interruptions score of 5; the updateRating call inside
		// does nothing because the state is uninitialized.
		updateInterruptions();
		// Passing zeros adds no time and only resets the buffering score to 5.
		showBufferingResults(0, 0);
		updateThroughput(String.valueOf(0), getString(R.string.not_available_abbr));
		clearDetailResult();
	}

	void onTestStarted() {
		if (mListener != null) {
			mListener.startTest(ICEMService.ACTIVE_TEST_YOUTUBE);
		}
		if (isAdded()) {
			mWebView.setVisibility(View.VISIBLE);
			mYouTubePlayerStatusView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stats are bundled only for a completed test; a cancel still reports
	 * REASON_ACTIVE_TEST_FINISHED but with a null bundle.
	 */
	void onTestEnded(boolean completed) {
		if (mListener != null) {
			Bundle b = null;
			if (completed) {
				b = new Bundle();
				b.putInt("interruptions", mInterruptionCount);
				b.putLong("buffering_time", mBufferingTotalTime);
				b.putString("video_quality", mVideoQualityDesc);
				b.putInt("rating", mServiceQualityRating);
			}
			mListener.stopTest(ICEMService.ACTIVE_TEST_YOUTUBE, ICEMService.REASON_ACTIVE_TEST_FINISHED, b);
		}
		if (isAdded()) {
			mWebView.setVisibility(View.GONE);
			mYouTubePlayerStatusView.setVisibility(View.INVISIBLE);
			if (completed) {
				showTestResults(false);
			}
		}
	}

	private void updateInterruptions() {
		// Score is 5 minus interruptions, clamped at 1: 0 gives 5, 2 gives 3, 4 or more give 1,
		// and 1 makes updateRating fail the test.
		mInterruptionsRating = 5 - mInterruptionCount;
		if(mInterruptionsRating<1) {
			mInterruptionsRating =1;
		}
		updateRating();
	}

	private void updatePlayerState(YouTubeTestStates newState) {
		if (isAdded()) {
			switch (newState) {
			case uninitialized:
				mYouTubePlayerStatusView.setVisibility(View.INVISIBLE);
				break;
			case initializing:
				mYouTubePlayerStatusView.setVisibility(View.VISIBLE);
				mYouTubePlayerStatusView.setText(R.string.test_youtube_player_loading);
				break;
			case started:
				mYouTubePlayerStatusView.setVisibility(View.VISIBLE);
				mYouTubePlayerStatusView.setText(R.string.test_youtube_player_loaded);
				break;
			case buffering:
				mYouTubePlayerStatusView.setVisibility(View.VISIBLE);
				mYouTubePlayerStatusView.setText(R.string.test_youtube_player_buffering);
				break;
			case playing:
				mYouTubePlayerStatusView.setVisibility(View.VISIBLE);
				mYouTubePlayerStatusView.setText(R.string.test_youtube_player_playing);
				break;
			case failed:
				mYouTubePlayerStatusView.setVisibility(View.VISIBLE);
				// Formats the numeric quality rating from getVideoQuality, not the quality label.
				mYouTubePlayerStatusView.setText(getString(R.string.youtube_test_failed, mInterface.getVideoQuality() + ""));
				break;
			case cancelled:
			case finished:
				mYouTubePlayerStatusView.setVisibility(View.INVISIBLE);
				break;
			}
		}
	}

	public class YouTubeTestInterface {

		private final Activity mActivity;
		private final WebView mWebView;
		/**
		 * Last player state code reported by the page, used to tell an interruption from initial
		 * buffering; resetTest does not clear it, so it carries into the next test.
		 */
		private int prevPlayerState = -1;

		public YouTubeTestInterface(WebView webview) {
			mActivity = getActivity();
			mWebView = webview;
		}

		private static final String QUALITY_SMALL = "small";
		private static final String QUALITY_MEDIUM = "medium";
		private static final String QUALITY_LARGE = "large";
		private static final String QUALITY_HD720 = "hd720";
		private static final String QUALITY_HD1080 = "hd1080";
		private static final String QUALITY_HIGHRES = "highres";

		private static final String EVENT_FRAME_LOADED = "iframeapiready";
		private static final String EVENT_PLAYER_READY = "playerready";
		private static final String EVENT_PLAYER_ERROR = "playererror";
		private static final String EVENT_PLAYER_STATE_CHANGED = "playerstatechanged";
		private static final String EVENT_STARTING_TEST = "startingtest";
		private static final String EVENT_PLAYER_STOPPING = "stoppingvideo";
		private static final String EVENT_TIMED_BUFFERING = "timedbuffering";
		private static final String EVENT_QUALITY_CHANGED = "qualitychanged";
		private static final String EVENT_LOADED_FRACTION = "loadedfraction";

		private static final int PLAYER_STATE_UNSTARTED = -1;
		private static final int PLAYER_STATE_ENDED = 0;
		private static final int PLAYER_STATE_PLAYING = 1;
		private static final int PLAYER_STATE_PAUSED = 2;
		private static final int PLAYER_STATE_BUFFERING = 3;
		private static final int PLAYER_STATE_VIDEO_CUED = 5;

		public void getLoadedFraction() {
			// loadUrl must run on the UI thread, hence the post; the page function is expected to
			// report back through onNewEvent.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl("javascript:getLoadedFraction()");
				}
			});
		}

		public void startTest() {
			if (isAdded()) {
				// Configures the inherited detail display for a 1 to 5 scale before resetting,
				// then sets the state to started so that the playerready event triggers playback.
				setReferenceValue(5);
				setDynamic();
				setLabelColor(getResources().getColor(R.color.facelift_light_blue));
				resetTest();
				mYouTubeTestState = YouTubeTestStates.started;
				mInterruptionCount = 0;
				updateYouTubeButtonText();
				updateInterruptions();
				updatePlayerState(YouTubeTestStates.initializing);
				// Shows the WebView and loads the local loader page; the page then fires
				// playerready, which onNewEvent answers with javascript:startTest().
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onTestStarted();
						mWebView.loadUrl("file:///android_asset/youtubeloader.html");
					}
				});
			}
		}

		public void cancelTest() {
			// Set before the page is stopped so that late player events no longer match the state
			// checks in onNewEvent and cannot advance the test.
			mYouTubeTestState = YouTubeTestStates.cancelled;
			updateYouTubeButtonText();
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl("javascript:stopTest()");
					onTestEnded(false);
				}
			});
		}

		private void stopTestIfNeeded() {
			// Sends the stop call only while a test is live and leaves mYouTubeTestState
			// unchanged; callers set or reset the state themselves.
			switch (mYouTubeTestState) {
			case started:
			case buffering:
			case playing:
			case initializing:
				mWebView.loadUrl("javascript:stopTest()");
				break;
			default:
				break;
			}
		}

		@JavascriptInterface
		public String getVideoId() {
			return mVideoId;
		}

		@JavascriptInterface
		public void durationupdate(final int seconds, final int total) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						// The page reports whole seconds; they are scaled to milliseconds for
						// TimeUtil and overwrite the player status text with current / total.
						String currentTimeString = TimeUtil.getDurationAsString(seconds * 1000);
						String totalTimeString = TimeUtil.getDurationAsString(total * 1000);
						mYouTubePlayerStatusView.setText(currentTimeString + " / " + totalTimeString);
					}
				}
			});
		}

		@JavascriptInterface
		public void onNewEvent(final String event, final String data) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (EVENT_PLAYER_STATE_CHANGED.equals(event)) {
						// Data is the player state code as text; null counts as -1, and a
						// non-numeric string makes Integer.valueOf throw inside the runnable.
						int newPlayerState = (data != null) ? Integer.valueOf(data) : -1;
						if (newPlayerState == PLAYER_STATE_BUFFERING) {
							// Buffering right after playing is an interruption: it raises the
							// count, which can lower the score, and opens a new buffering
							// interval.
							if (prevPlayerState == PLAYER_STATE_PLAYING) {
								// buffering after playing, that is
								// an interruption
								mInterruptionCount++;
								updateInterruptions();
								mBufferingStartTime = SystemClock.elapsedRealtime();
							}
							if (mYouTubeTestState == YouTubeTestStates.started) {
								mYouTubeTestState = YouTubeTestStates.buffering;
							
								// buffering first time, that counts towards initial buffering							
								mBufferingStartTime = SystemClock.elapsedRealtime();
							}
							// A repeated buffering report adds the time so far and restarts the
							// interval, so the shown total grows during long stalls; a start at
							// 1000 and a report at 4000 add 3000 ms and move the start to 4000.
							if (prevPlayerState == PLAYER_STATE_BUFFERING) {
								// buffering start when already buffering
								// update the duration to the current point							
								long currentTime = SystemClock.elapsedRealtime();
								showBufferingResults(mBufferingStartTime, currentTime);								
								mBufferingStartTime = currentTime;
							}
							
							// Keeps the failed display if testFailed already ran during this
							// event.
							if(mYouTubeTestState != YouTubeTestStates.failed) {
								updatePlayerState(YouTubeTestStates.buffering);
							}
						} else if (newPlayerState == PLAYER_STATE_PLAYING) {
							if (mYouTubeTestState == YouTubeTestStates.buffering) {
								mYouTubeTestState = YouTubeTestStates.playing;
								// buffering ended and playing started
								mBufferingEndTime = SystemClock.elapsedRealtime();
							}
							// Closes the open buffering interval; a start at 10000 and play at
							// 12500 add 2500 ms to the total.
							if (prevPlayerState == PLAYER_STATE_BUFFERING) {
								// buffering ended, add the duration
								// up to the current point
								long currentTime = SystemClock.elapsedRealtime();
								showBufferingResults(mBufferingStartTime, currentTime);								
								mBufferingEndTime = currentTime;							
							}
							updatePlayerState(YouTubeTestStates.playing);
						} else if (newPlayerState == PLAYER_STATE_ENDED || newPlayerState == PLAYER_STATE_PAUSED) {
							// Ended or paused finishes the test only from playing, so a pause ends
							// it with results; in any other state these codes are ignored.
							if (mYouTubeTestState == YouTubeTestStates.playing) {
								mYouTubeTestState = YouTubeTestStates.finished;
								updateYouTubeButtonText();
								updatePlayerState(YouTubeTestStates.finished);
								onTestEnded(true);
							}
						}
						// Recorded after handling so that the next event compares against this
						// one.
						prevPlayerState = newPlayerState;
					} else if (EVENT_TIMED_BUFFERING.equals(event)) {
						// timed buffering updates are not used
					} else if (EVENT_QUALITY_CHANGED.equals(event)) {
						setVideoQuality(data);
					} else if (EVENT_PLAYER_READY.equals(event)) {
						// Playback is started only while still in started, so a playerready
						// arriving after a cancel does not restart the video.
						if (mYouTubeTestState == YouTubeTestStates.started) {
							mWebView.loadUrl("javascript:startTest()");
							setVideoQuality(data);
						}
						updatePlayerState(YouTubeTestStates.started);
					}
				}

			});
		}

		/**
		 * Maps the player's quality label to a 2 to 5 score that colours only the quality view; it
		 * does not enter the overall rating. hd720 and above score 5, and an unknown or null label
		 * shows not-available but also scores 5.
		 */
		private void setVideoQuality(String data) {
			if (isAdded()) {
				//given value from youtube
				int resId = R.string.not_available_abbr;
				if (QUALITY_SMALL.equals(data)) {
					resId = R.string.quality_small;
					mVideoQualityRating = 2;
				} else if (QUALITY_MEDIUM.equals(data)) {
					resId = R.string.quality_medium;
					mVideoQualityRating = 3;
				} else if (QUALITY_LARGE.equals(data)) {
					resId = R.string.quality_large;
					mVideoQualityRating = 4;
				} else if (QUALITY_HD720.equals(data)) {
					resId = R.string.quality_hd720;
					mVideoQualityRating = 5;
				} else if (QUALITY_HD1080.equals(data)) {
					resId = R.string.quality_hd1080;
					mVideoQualityRating = 5;
				} else if (QUALITY_HIGHRES.equals(data)) {
					resId = R.string.quality_highres;
					mVideoQualityRating = 5;
				} else {
					resId = R.string.not_available_abbr;
					mVideoQualityRating = 5;
				}
				
				mVideoQualityDesc = getString(resId);
				CircleValue circleValue = getCircleValueForRating(mVideoQualityRating);
				int background = ServiceQualityView.getBackgroundForValue(circleValue, true);

				mVideoQualityView.setText(mVideoQualityDesc);
				mVideoQualityView.setBackgroundResource(background);

				updateRating();
			}
		}

		/**
		 * Returns the numeric score, not the label.
		 */
		private int getVideoQuality() {
			return mVideoQualityRating;
		}
	}

	private void updateThroughput(String valueString, String unitString) {
		if (isAdded()) {
		}
	}

	/**
	 * @param rating
	 *            Rating value from 1 to 5.
	 * @return Circle value matching the rating.
	 */
	private CircleValue getCircleValueForRating(int rating) {
		// The default case falls through to 5, so -1 or any value outside 1 to 5 maps to BEST.
		CircleValue circleValue = null;
		switch (rating) {
		default:
		case 5:
			circleValue = CircleValue.BEST;
			break;

		case 4:
			circleValue = CircleValue.GOOD;
			break;

		case 3:
			circleValue = CircleValue.MEDIUM;
			break;

		case 2:
			circleValue = CircleValue.BAD;
			break;

		case 1:
			circleValue = CircleValue.WORST;
			break;
		}

		return circleValue;
	}

	private void showBufferingResults(long bufferingStart, long bufferingEnd) {
		if (isAdded()) {

			// Both bounds must be positive, so the reset call with zeros adds nothing and only
			// sets the score to 5.
			if (bufferingStart > 0 && bufferingEnd > 0) {
				// Adds this interval to the running total, and the score below is taken from the
				// total: 12.3 s of total buffering scores 3, and 20 s or more scores 1.
				mBufferingTotalTime += bufferingEnd - bufferingStart;
				float bufferingTime = ((float) mBufferingTotalTime) / 1000;

				String valueString;
				if (mYouTubeTestState == YouTubeTestStates.buffering) {
					valueString = String.valueOf((int) bufferingTime);
				} else {
					valueString = String.format("%.1f", bufferingTime);
				}

				CircleValue circleValue;
				if (bufferingTime < 5f) {
					mBufferingTimeRating = 5;
					circleValue = CircleValue.BEST;
				} else if (bufferingTime < 10f) {
					mBufferingTimeRating = 4;
					circleValue = CircleValue.GOOD;

				} else if (bufferingTime < 15f) {
					mBufferingTimeRating = 3;
					circleValue = CircleValue.MEDIUM;
				} else if (bufferingTime < 20f) {
					mBufferingTimeRating = 2;
					circleValue = CircleValue.BAD;
				} else {
					mBufferingTimeRating = 1;
					circleValue = CircleValue.WORST;
				}
				
				
			} else {
				mBufferingTimeRating = 5;
				getCircleValueForRating(5);
			}

			updateRating();
		}
	}

	private void setMeasurementValues(LinearLayout container, String valueString, String unitBottomString, CircleValue circleValue) {
		if (isAdded()) {
			int backgroundResId = ServiceQualityView.getBackgroundForValue(circleValue, false);
			container.findViewById(R.id.measurement_container).setBackgroundResource(backgroundResId);
			int color = ServiceQualityView.getColorForTheValue(getActivity(), circleValue);
			TextView unitBottom = (TextView) container.findViewById(R.id.measurement_unit_bottom);
			TextView value = (TextView) container.findViewById(R.id.measurement);

			unitBottom.setTextColor(color);
			value.setTextColor(color);

			unitBottom.setText(unitBottomString);
			value.setText(valueString);
		}
	}

	public void updateRating() {
		if (isAdded() && (mYouTubeTestState == YouTubeTestStates.playing || mYouTubeTestState == YouTubeTestStates.buffering)) {

			// The overall rating is the lower of the two scores; 5 and 3 give 3.
			int ratingValue = (mInterruptionsRating < mBufferingTimeRating) ? mInterruptionsRating
					: mBufferingTimeRating;

			mServiceQualityRating = ratingValue;

			int childCount = mQualityContainer.getChildCount();

			// Star views are rebuilt only when the rating changes, one star per rating point.
			if (ratingValue != childCount) {
				mQualityContainer.removeAllViews();

				LayoutInflater inflater = getActivity().getLayoutInflater();
				for (int i = 0; i < ratingValue; i++) {
					View view = inflater.inflate(R.layout.quality_star, null);
					mQualityContainer.addView(view);
				}
			}

			//test failed when the rating drops to the lowest value
			if(ratingValue == 1) {
				testFailed();
			}
			
			// Publishes a result only after some buffering has been recorded, with buffering time
			// as whole milliseconds and the current throughput average.
			if(ratingValue>0 && mBufferingTotalTime>0) {
				
				QDLog.d("TEST", "rating:" + ratingValue + ", mInterruptionsRating:" + mInterruptionsRating + ", mBufferingTimeRating:" + mBufferingTimeRating + ", mBufferingTotalTime:" + mBufferingTotalTime);
				ThroughputEvent event = new ThroughputEvent();
				event.activeTestType = ICEMService.ACTIVE_TEST_YOUTUBE;
				event.rating = ratingValue;
				event.bufferingTime = (int) mBufferingTotalTime;//duration in ms
				event.interruptions = mInterruptionCount;
				event.resultAvg = getThroughputAverage();
				event.videoQuality = mVideoQualityDesc;
				setDetailResult(event);
			} else {
				QDLog.d("TEST", "---->rating:" + ratingValue + ", mInterruptionsRating:" + mInterruptionsRating + ", mBufferingTimeRating:" + mBufferingTimeRating + ", mBufferingTotalTime:" + mBufferingTotalTime);
			}
		}
	}

	private float getThroughputAverage() {
		float total = 0;
		for (float res : mResults) {
			total += res;
		}
		// With no throughput samples the average is 0.
		float avg = mResults.isEmpty() ? 0f : total / mResults.size();

		return avg;
	}

	private String[] getThroughputAverageString() {
		float avg = getThroughputAverage();

		String valueString;
		String unitString;
		// In kBps mode the average is truncated to an integer. Otherwise it is read as kilobytes
		// per second and converted, times 8 divided by 1024, with one decimal: 300 gives 2.34375,
		// shown as 2.3 Mbps.
		if (ICEMSettings.isSpeedUnitkBps(getActivity())) {
			valueString = (int) avg + "";
			unitString = "kBps";
		} else {
			float mbps = (avg * 8) / 1024;
			DecimalFormat format = new DecimalFormat();
			format.setMaximumFractionDigits(1);
			valueString = format.format(mbps);
			unitString = "Mbps";
		}

		return new String[] { valueString, unitString };
	}

	public void testFailed() {

		if (mListener != null) {
			// The listener is told first, then the page is stopped; the dialog's retry runs a
			// fresh startTest, which resets everything.
			mListener.stopTest(ICEMService.ACTIVE_TEST_YOUTUBE, ICEMService.REASON_ACTIVE_TEST_FAILED, null);
		}
		mInterface.stopTestIfNeeded();
		if (isAdded()) {
			float bufferingTime = ((float) mBufferingTotalTime) / 1000;
			String bufferingTimeString = String.format("%.1f", bufferingTime);
			
			String message = getString(R.string.test_failed_message, bufferingTimeString, mInterruptionCount);
			new AlertDialog.Builder(getActivity()).setTitle(R.string.test_failed_title).setMessage(message)
					.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}

					}).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mInterface.startTest();
						}
					}).create().show();
			
			mYouTubeTestState = YouTubeTestStates.failed;
			// Hides the status line; mYouTubeTestState is already failed, so the button shows the
			// reset text.
			updatePlayerState(YouTubeTestStates.uninitialized);
			updateYouTubeButtonText();
			
		}

	}

	private void showTestResults(final boolean userInitiated) {
		if (isAdded()) {

			String[] avgStrings = getThroughputAverageString();

			float bufferingTime = ((float) mBufferingTotalTime) / 1000;
			String bufferingTimeString = String.format("%.1f", bufferingTime);

			// Two modes: a back press gives Close, which pops the back stack, and Cancel, which
			// keeps the test running; a completed test gives OK, which only dismisses, and Retry,
			// which starts a new test.
			int positiveButton = userInitiated ? R.string.close : android.R.string.ok;
			int negativebutton = userInitiated ? R.string.cancel : R.string.retry;
			int title = userInitiated ? R.string.close_test_title : R.string.test_complete_title;

			// The message shows buffering in seconds with one decimal, the interruption count, and
			// the average throughput value and unit.
			String message = getString(R.string.test_complete_message, bufferingTimeString, mInterruptionCount, avgStrings[0], avgStrings[1]);
			new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
					.setNegativeButton(negativebutton, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!userInitiated) {
								mInterface.startTest();
							}
						}
					}).setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (userInitiated) {
								getFragmentManager().popBackStack();
							}
						}
					}).create().show();
		}
	}

}
