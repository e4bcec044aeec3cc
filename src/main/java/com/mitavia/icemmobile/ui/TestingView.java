/*
 * Hosts a menu of active network tests and swaps a YouTube, browser or speed-test fragment into
 * active_test_container when its button is tapped. The three tester fragments are created only
 * when their fields are still null. All of them report through mActiveTestListener, which forwards
 * start and stop events to the listener given to setTestingViewListener and shows the menu again
 * when a tester closes. The host pushes data inward: configuration through
 * onSdkConfigurationUpdated, throughput through activeTestThroughputUpdated and speed results
 * through onSpeedTestUpdated.
 */
package com.mitavia.icemmobile.ui;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.model.SdkConfiguration;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemmobile.R;

public class TestingView extends Fragment {
	private static final String TAG = TestingView.class.getName();

	/**
	 * Contract used both by the tester fragments to report to this view and by this view to report
	 * to its host; testViewClosed is handled locally and never forwarded.
	 */
	public interface ActiveTestListener {
		public void startTest(int testType);

		public void stopTest(int testType, int reason, Bundle messageData);

		public void testViewClosed();

	}
	private LinearLayout mButtonContainer;

	// Active tests
	private YouTubeTester mYouTubeTester;
	private BrowserTester mBrowserTester;
	private SpeedTester mSpeedTester;

	private ActiveTestListener mListener;

	/**
	 * Last non-null configuration received, kept so that testers built or reused in onCreateView
	 * get it even when it arrived before the view existed.
	 */
	private SdkConfiguration mConfiguration;

	/**
	 * Forwards the callbacks of the active testers to the registered listener
	 */
	private final ActiveTestListener mActiveTestListener = new ActiveTestListener() {
		@Override
		public void startTest(int testType) {
			// Events are dropped silently while no host listener is set.
			QDLog.d("TEST", "Testing view listener start test:" +mListener, false);
			if (mListener != null) {
				mListener.startTest(testType);
			}
		}

		@Override
		public void stopTest(int testType, int reason, Bundle messageData) {
			if (mListener != null) {
				mListener.stopTest(testType, reason, messageData);
			}
		}

		@Override
		public void testViewClosed() {
			// Brings back the button menu that the open methods hid.
			mButtonContainer.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		QDLog.d(TAG, "onCreateView", false);

		// Inflate only the fragment container layout
		View view = inflater.inflate(R.layout.activetests, container, false);

		// The activity is locked to portrait for as long as this view is created.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Container layout will be hidden when any of the views is opened
		mButtonContainer = (LinearLayout)view.findViewById(R.id.test_container_layout);

		// After a restore the framework may have re-added tester fragments under their tags. They
		// are removed from the manager, but the instances stay in the fields and are reused below,
		// so these tags must match the ones used in the open methods.
		if (savedInstanceState != null) {
			// Remove active test fragments restored from the saved state
			mBrowserTester = ((BrowserTester) getFragmentManager().findFragmentByTag("Browser"));
			if (mBrowserTester != null){
				getFragmentManager().beginTransaction().remove(mBrowserTester).commit();
			}
			mYouTubeTester = ((YouTubeTester) getFragmentManager().findFragmentByTag("YouTube"));
			if (mYouTubeTester != null){
				getFragmentManager().beginTransaction().remove(mYouTubeTester).commit();

			}
			mSpeedTester = ((SpeedTester) getFragmentManager().findFragmentByTag("SpeedTest"));
			if (mSpeedTester != null){
				getFragmentManager().beginTransaction().remove(mSpeedTester).commit();

			}
		}

		// Youtube
		if (mYouTubeTester == null) {
			mYouTubeTester = new YouTubeTester();
		}
		// The listener is set again on every view creation, so reused instances also report to
		// this view.
		mYouTubeTester.setTestingViewListener(mActiveTestListener);

		// Browser
		if (mBrowserTester == null) {
			mBrowserTester = new BrowserTester();
		}
		mBrowserTester.setTestingViewListener(mActiveTestListener);

		// Speed test
		if (mSpeedTester == null) {
			mSpeedTester = new SpeedTester();
		}
		mSpeedTester.setTestingViewListener(mActiveTestListener);

		LinearLayout startSpeedTestButton = (LinearLayout)view.findViewById(R.id.open_speed_testpage);
		startSpeedTestButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				QDLog.d("TEST", "startSpeedTestButton click", false);
				openSpeedTester();
			}
		});


		// Provide the configuration to active testers
		if (mConfiguration != null) {
			mYouTubeTester.onSdkConfigurationUpdated(mConfiguration);
			mBrowserTester.onSdkConfigurationUpdated(mConfiguration);
			mSpeedTester.onSdkConfigurationUpdated(mConfiguration);
		}

		LinearLayout startYouTubeButton = (LinearLayout)view.findViewById(R.id.open_youtube_testpage);
		startYouTubeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openYouTubeTester();
			}
		});
		view.findViewById(R.id.open_browser_testpage).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openBrowserTester();
			}
		});


		return view;
	}

	@Override
	public void onResume() {
			super.onResume();
			QDLog.d(TAG, "onResume", false);
	}

	/**
	 * Each open method replaces whatever is in active_test_container, pushes the change onto the
	 * "activetest" back stack so Back can undo it, and hides the menu until testViewClosed shows
	 * it again.
	 */
	private void openSpeedTester() {

		// Launch Speed test fragment
		getFragmentManager().beginTransaction().replace(R.id.active_test_container, mSpeedTester, "SpeedTest")
		.addToBackStack("activetest").commit();

		mButtonContainer.setVisibility(View.GONE);
	}

	private void openYouTubeTester() {

			// Launch YouTube fragment
		getFragmentManager().beginTransaction().replace(R.id.active_test_container, mYouTubeTester, "YouTube")
		.addToBackStack("activetest").commit();

		mButtonContainer.setVisibility(View.GONE);
	}


	private void openBrowserTester() {
			// Launch Browser fragment
		getFragmentManager().beginTransaction().replace(R.id.active_test_container, mBrowserTester, "Browser")
		.addToBackStack("activetest").commit();

		mButtonContainer.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		QDLog.d(TAG, "onDestroy", false);
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		QDLog.d(TAG, "onStop", false);
	}

	public void setTestingViewListener(ActiveTestListener listener) {
		mListener = listener;
	}

	/**
	 * Update throughput values for active test if open
	 * @param messageData bundle containing new throughput data
	 */
	public void activeTestThroughputUpdated(Bundle messageData) {
		QDLog.d("TEST", "activeTestThroughputUpdated", false);
			try{
			// Routes by the "active_test_id" key to at most one tester; a missing key reads as -1
			// and matches no branch. A null bundle or an exception thrown by a tester is caught
			// and logged instead of reaching the caller.
			if (mYouTubeTester != null && messageData.getInt("active_test_id", -1) == ICEMService.ACTIVE_TEST_YOUTUBE) {
				// Youtube
				mYouTubeTester.activeTestThroughputUpdated(messageData);
			}else if (mBrowserTester != null && messageData.getInt("active_test_id", -1) == ICEMService.ACTIVE_TEST_BROWSER){
				mBrowserTester.activeTestThroughputUpdated(messageData);
			}else if (mSpeedTester != null && messageData.getInt("active_test_id", -1) == ICEMService.ACTIVE_TEST_SPEED){
				// Speed test
				mSpeedTester.activeTestThroughputUpdated(messageData);
				QDLog.d("TEST", "activeTestThroughputUpdated2", false);
			}
		}catch(Exception e)
		{
			QDLog.e(TAG, "Throughput update not handled: " + e.toString());
		}
	}

	/**
	 * Returns true when a tester handled Back. The YouTube tester is asked first and the browser
	 * tester only if the first did not consume it; the speed tester is not asked.
	 */
	public boolean onBackPressed(){
		boolean consumed = false;
		if (mYouTubeTester != null){
			consumed = mYouTubeTester.onBackPressed();
		}
		if (!consumed && mBrowserTester != null){
			consumed = mBrowserTester.onBackPressed();
		}
		return consumed;
	}

	public void onSdkConfigurationUpdated(SdkConfiguration newConfiguration) {
			// A null configuration is ignored and the previous one is kept.
			if (newConfiguration != null) {
					mConfiguration = newConfiguration;
					QDLog.d(TAG, "onSdkConfigurationUpdated(), update test configurations");
					if (mSpeedTester != null){
						mSpeedTester.onSdkConfigurationUpdated(mConfiguration);
					}
					if (mYouTubeTester != null) {
						mYouTubeTester.onSdkConfigurationUpdated(mConfiguration);
					}
					if (mBrowserTester != null) {
						mBrowserTester.onSdkConfigurationUpdated(mConfiguration);
					}
			}
	}

	public void onSpeedTestUpdated(int state, int loadingTime) {
		// Results that arrive before the speed tester exists are dropped.
		if(mSpeedTester != null){
			mSpeedTester.onSpeedTestUpdated(state, loadingTime);
		}
	}


}
