/*
 * Runs a timed web page load test inside a fragment and shows its progress, a star rating and a
 * result dialog. startTest resets all state and posts a delayed runnable, which attaches the
 * WebView clients and loads the configured address. Their callbacks move mCurrentState from
 * initializing to initialLoad to loading, measure the wait before the first progress report, and
 * add up the time between later progress events. updateInitialLoad and showBufferingResults turn
 * those times into per-metric ratings, which updateRating combines into the lower one, draws as
 * stars and publishes through setDetailResult. A delayed progress check ends the run once the page
 * stays at 100, reporting to the ActiveTestListener, while load errors or a rating of 1 lead to
 * testFailed; every timer shares one Handler, so stop paths remove its pending runnables.
 */
package com.mitavia.icemmobile.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.model.SdkConfiguration;
import com.mitavia.icemengine.model.ThroughputEvent;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemmobile.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Relies on MeasurementDetailFragment for the detail view (setupDetailView, setDetailResult,
 * clearDetailResult) and for its reference value and label settings.
 */
public class BrowserTester extends MeasurementDetailFragment {
    private static final String TAG = BrowserTester.class.getName();
    /**
     * Delay in milliseconds between progress reaching 100 and the check that ends the test. A
     * later progress or page-finished event removes and reposts the check, so the run ends only
     * after two quiet seconds at 100.
     */
    private static final long PROGRESS_CHECK = 2000;

    private WebView mWebView;
    private TextView mBrowserStatusView;
    private TextView mVideoQualityView;
    private LinearLayout mQualityContainer;
    private Handler mHandler;
    private AlertDialog mResultDialog;
    private int mInterruptionCount;
    private TestingView.ActiveTestListener mListener;
    private RelativeLayout mTestingviewResults;
    /**
     * Elapsed-realtime stamp of each page start, keyed by URL; a repeated URL overwrites its
     * earlier stamp.
     */
    private HashMap<String, Long> mPageLoadTimes = new HashMap<>();
    /**
     * Moves uninitialized to initializing (onTestStarted), to initialLoad (first page start), to
     * loading (first progress above 0), then to complete on success; testFailed and resetTest with
     * counters put it back to uninitialized.
     */
    private BrowserState mCurrentState = BrowserState.uninitialized;
    /**
     * Raised on each onPageStarted and set back to 0 by resetTest.
     */
    private int mPendingPageCount = 0;
    private int mCompletedPageCount = 0;
    /**
     * Milliseconds from the first page start to the first progress above 0, updated live while
     * waiting; reported as time_to_first_byte.
     */
    private long mInitialLoadTime = 0;
    private long mBufferingEndTime;
    /**
     * Stamp of the last timing event; each new event adds the gap since it to mBufferingTotalTime
     * and then moves it forward. A value of 0 means timing has not started, and
     * showBufferingResults then adds nothing.
     */
    private long mBufferingStartTime;
    /**
     * Filled by onSdkConfigurationUpdated and loaded by mDelayedTestStart.
     */
    private String mBrowserAddress = "";

    enum BrowserState {
        uninitialized, initializing, initialLoad, loading, complete
    }

    /**
     * Attaches the clients and starts loading the browser test page.
     */
    private Runnable mDelayedTestStart = new Runnable() {

        @Override
        public void run() {
            // Runs two seconds after startTest, when the fragment may already be detached.
            // resetTest(true, true) removed both clients, so they are attached again here before
            // loading, or no timing callbacks would arrive.
            if (isAdded()) {
                mWebView.setWebChromeClient(mWebChromeClient);
                mWebView.setWebViewClient(mWebViewClient);
                mWebView.loadUrl(mBrowserAddress);
            }

        }
    };

    private Runnable mTestStopLimit = new Runnable() {

        @Override
        public void run() {
            if (!isAdded()) {
            }
        }
    };

    private final WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // One timestamp is used for every calculation in this callback so the initial load
            // time and the added gap agree.
            long now = SystemClock.elapsedRealtime();

            // Clean pending request for update progress since this page load.
            mHandler.removeCallbacks(mCheckProgress);
            mHandler.removeCallbacks(mUpdateInitialLoad);

            QDLog.d(TAG, "New progress: " + progress, false);
            // Only the first progress above 0 while in initialLoad fixes the initial load time.
            // Example: page started at 10 000 ms, first progress at 10 850 ms, so mInitialLoadTime
            // is 850.
            switch (mCurrentState) {
                case initialLoad:
                    if (progress > 0) {
                        mCurrentState = BrowserState.loading;
                        mInitialLoadTime = now - mBufferingStartTime;
                        updateInitialLoad();
                        QDLog.d(TAG, " Initial load: " + (now - mBufferingStartTime), false);
                    }
                    break;
                default:
                    break;
            }

            // Adds the time since the previous event to the total. In initialLoad the start stamp
            // is the page start, so the initial wait also counts toward the total. Example:
            // previous event at 10 850, this one at 11 300, so 450 ms is added.
            showBufferingResults(mBufferingStartTime, now);
            mBufferingStartTime = now;

            setPageProgress(progress);

            // Check to see if we have completed loaded
            if (progress >= 100) {
                // At 100 a confirmation is scheduled; below 100 the one-second ticker keeps times
                // moving if progress stalls without new events.
                mHandler.postDelayed(mCheckProgress, PROGRESS_CHECK);
            } else if (progress < 100) {
                mHandler.postDelayed(mUpdateInitialLoad, 1000);
            }

            super.onProgressChanged(view, progress);
        }
    };

    /**
     * Ends the run as a success only if the page still reports 100 when it fires. Otherwise it
     * does nothing, and a later progress event posts it again.
     */
    private Runnable mCheckProgress = new Runnable() {

        @Override
        public void run() {
            if (isAdded()) {
                QDLog.d(TAG, "Check progress: " + mWebView.getProgress(), false);
                if (mWebView.getProgress() >= 100) {
                    onTestEnded(true);
                }
            }
        }
    };
    /**
     * Updates the load times every second while the page is still loading.
     */
    private Runnable mUpdateInitialLoad = new Runnable() {
        @Override
        public void run() {
            // Ticker that posts itself again every second.
            long now = SystemClock.elapsedRealtime();

            // In initialLoad it refreshes the growing initial load time. In loading below 100 it
            // adds each second to the total. In any other state it does not repost, which ends the
            // chain.
            if (mCurrentState == BrowserState.initialLoad) {
                mInitialLoadTime = now - mBufferingStartTime;
                updateInitialLoad();
                mHandler.postDelayed(this, 1000);
            } else if (mCurrentState == BrowserState.loading && mWebView.getProgress() < 100) {
                // after initial load.
                showBufferingResults(mBufferingStartTime, now);
                mBufferingStartTime = now;
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private final WebViewClient mWebViewClient = new WebViewClient() {
        public void onPageFinished(WebView view, String url) {
            // Taken before super so the finish moment is not delayed by it.
            long now = SystemClock.elapsedRealtime();

            super.onPageFinished(view, url);

            QDLog.d(TAG, "Page finished " + url, false);
            // A page finish restarts the two-second confirmation and counts the time up to the
            // finish.
            mHandler.removeCallbacks(mCheckProgress);
            showBufferingResults(mBufferingStartTime, now);
            mBufferingStartTime = now;
            mHandler.postDelayed(mCheckProgress, PROGRESS_CHECK);
        }

        ;

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            long now = SystemClock.elapsedRealtime();
            mPendingPageCount++;
            mPageLoadTimes.put(url, now);
            // stop check for update since we have a new initial load page.
            mHandler.removeCallbacks(mUpdateInitialLoad);

            // Only the first page start after onTestStarted starts the clock; later starts, such
            // as redirects, leave mBufferingStartTime and the state as they are.
            switch (mCurrentState) {
                case initializing:
                    mBufferingStartTime = now;
                    mCurrentState = BrowserState.initialLoad;
                    // Starts the ticker that keeps the initial load time updating until the first
                    // progress arrives.
                    mHandler.postDelayed(mUpdateInitialLoad, 1000);
                    break;
            }
            QDLog.d(TAG, "Page started: " + url, false);
            super.onPageStarted(view, url, favicon);
        }

        ;

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // testFailed builds its dialog text from the current times before resetTest zeroes
            // them, so this order is needed. resetTest then detaches the clients and hides the
            // WebView.
            testFailed();
            resetTest(true, true);
            super.onReceivedError(view, errorCode, description, failingUrl);
            QDLog.d(TAG, "Page error " + failingUrl, false);
        }

        ;

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            QDLog.d(TAG, "Load resource " + url, false);
        }
    };

    List<Float> mResults = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        QDLog.d(TAG, "onCreateView", false);

        // Reuses the shared testing layout, so the WebView and labels are looked up under their
        // video-test ids.
        final View rootView = inflater.inflate(R.layout.testingview, container, false);

        // The test screen is locked to portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mWebView = (WebView) rootView.findViewById(R.id.youtube_webview);

        mWebView.getSettings().setJavaScriptEnabled(true);

        // Consuming every touch keeps the user from scrolling or following links, which would
        // start new loads and distort the timings.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // startTest detaches these again in resetTest; mDelayedTestStart attaches them once more
        // before loading.
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        // Overview mode with a wide viewport fits the whole page into the view.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);

        // Always load from the network
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mBrowserStatusView = ((TextView) rootView.findViewById(R.id.test_youtube_player_status));
        mVideoQualityView = ((TextView) rootView.findViewById(R.id.video_quality));
        mQualityContainer = ((LinearLayout) rootView.findViewById(R.id.youtube_quality_container));
        mTestingviewResults = (RelativeLayout) rootView.findViewById(R.id.testingview_results);

        ((TextView) rootView.findViewById(R.id.quality_text)).setText(R.string.browser_quality);
        // The info icon from the shared layout is hidden for this test.
        rootView.findViewById(R.id.video_quality_info).setVisibility(View.INVISIBLE);

        // Created on the UI thread, so every posted runnable runs there along with the WebView
        // callbacks, and the shared fields need no locking.
        mHandler = new Handler();

        // Lets the superclass set up its detail views inside the inflated layout.
        setupDetailView(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any result dialog left from before is closed. dismiss does not fire the cancel listener,
        // so a complete state stays complete and the test is not rerun.
        if (mResultDialog != null && mResultDialog.isShowing()) {
            mResultDialog.dismiss();
        }
        if (mCurrentState != BrowserState.complete) {
            startTest();
        }
    }

    /**
     * The new address is used only if this runs before mDelayedTestStart fires.
     */
    public void onSdkConfigurationUpdated(SdkConfiguration sdkConfig) {
        QDLog.d(TAG, "onSdkConfigurationUpdated, current: " + mBrowserAddress + ", new: " + sdkConfig.browserTestAddress);
        mBrowserAddress = sdkConfig.browserTestAddress;
    }

    private void startTest() {
        setReferenceValue(5.0f);
        setDynamic();
        setLabelColor(getResources().getColor(R.color.white));

        // Resets counters and detaches the clients so nothing from a previous run reaches this
        // one; onTestStarted then sets the initializing state that onPageStarted waits for.
        resetTest(true, true);
        onTestStarted();

        // Wait two seconds before starting the test
        mHandler.removeCallbacks(mDelayedTestStart);
        mHandler.removeCallbacks(mUpdateInitialLoad);
        mHandler.postDelayed(mDelayedTestStart, 2000);
    }

    private void setPageProgress(int progress) {
        if (isAdded()) {
            // The status text is hidden only at exactly 100 and shown for every other value.
            mBrowserStatusView.setVisibility(progress == 100 ? View.INVISIBLE : View.VISIBLE);
            mBrowserStatusView.setText(getString(R.string.load_progress, progress));
        }
    }

    @Override
    public void onDestroy() {
        QDLog.d(TAG, "onDestroy", false);
        // The listener is notified before the WebView is torn down.
        if (mListener != null) {
            mListener.testViewClosed();
        }
        mWebView.stopLoading();

        // Exceptions from clearing or destroying the WebView are ignored so that the state reset
        // and super.onDestroy still run.
        try {
            mWebView.clearHistory();
            mWebView.destroy();
        } catch (Exception e) {
        }

        mCurrentState = BrowserState.uninitialized;

        super.onDestroy();
    }

    @Override
    public void onStop() {
        QDLog.d(TAG, "onStop", false);
        // Pending start and ticker runnables are removed so nothing fires while the fragment is
        // stopped.
        mHandler.removeCallbacks(mDelayedTestStart);
        mHandler.removeCallbacks(mUpdateInitialLoad);

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A completed run keeps its counters, so its results are still shown on return; the
        // clients stay attached because stopWebview is false.
        resetTest((mCurrentState != BrowserState.complete), false);
        // The listener is told the test was cancelled on each stop, whatever the state.
        if (mListener != null) {
            mListener.stopTest(ICEMService.ACTIVE_TEST_BROWSER, ICEMService.REASON_ACTIVE_TEST_CANCELLED, null);
        }
        super.onStop();
    }

    public void setTestingViewListener(TestingView.ActiveTestListener listener) {
        this.mListener = listener;
    }

    /**
     * Appends the average rate from the bundle, or 0 if the key is absent; getThroughputAverage
     * averages these and getThroughputAvgString treats the result as kBps.
     */
    public void activeTestThroughputUpdated(Bundle result) {
        float averageRate = result.getFloat("dl_rate_app_avg", 0);
        mResults.add(averageRate);
    }

    private void updateThroughput(final String throughput, final String unit) {
        if (!isAdded()) {
        }
    }

    /**
     * Returns true to consume back while a run is in progress, showing the close dialog whose
     * positive button pops the back stack. Otherwise it returns false so the caller handles back.
     */
    public boolean onBackPressed() {
        if (mCurrentState != BrowserState.uninitialized && mCurrentState != BrowserState.complete) {
            // Test is going on interrupt it
            showTestResults(true);
            return true;
        }

        return false;

    }

    void resetTest(boolean resetCounters, boolean stopWebview) {
        // Always stops the page and both progress runnables, whatever the flags.
        mWebView.stopLoading();
        mHandler.removeCallbacks(mCheckProgress);
        mHandler.removeCallbacks(mUpdateInitialLoad);
        // Reset internal counters
        if (resetCounters) {
            // Ratings and total time go back to -1, meaning not yet measured; updateRating and
            // showBufferingResults depend on that.
            mInterruptionCount = 0;
            mBufferingStartTime = 0;
            mBufferingEndTime = 0;
            mPendingPageCount = 0;
            mCompletedPageCount = 0;
            mInitialLoadTime = 0;
            mResults.clear();
            mCurrentState = BrowserState.uninitialized;
            mServiceQualityRating = -1;
            mBufferingTimeRating = -1;
            mInitialLoadRating = -1;
            mBufferingTotalTime = -1;
            mQualityContainer.removeAllViews(); // Reset stars
            setPageProgress(0);
            mBrowserStatusView.setVisibility(View.INVISIBLE);
            // Refreshes the display from the zeroed values. updateInitialLoad sets the load rating
            // to 5 while the buffering rating is still -1, so updateRating computes -1 and clears
            // the stars. showBufferingResults(0, 0) then sets the buffering rating to 5, so five
            // stars are drawn, but the total stays -1 and no detail result is published.
            updatePlayerState(BrowserState.uninitialized);
            updateInitialLoad();
            showBufferingResults(0, 0);
            updateThroughput(String.valueOf(0), getString(R.string.not_available_abbr));
            clearDetailResult();
        }

        // The WebView is hidden in both cases; onTestStarted shows it again.
        mWebView.setVisibility(View.GONE);
        // Clearing history and cache keeps the next run loading from the network, and removing the
        // clients keeps the blank page from sending timing callbacks.
        if (stopWebview) {
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            // clearView before API 18, about:blank from API 18 on
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mWebView.clearView();
            } else {
                mWebView.loadUrl("about:blank");
            }
        }

    }

    /**
     * The listener is told even if the fragment is detached, but the state and views change only
     * while it is added.
     */
    void onTestStarted() {
        if (mListener != null) {
            mListener.startTest(ICEMService.ACTIVE_TEST_BROWSER);
        }
        if (isAdded()) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mCurrentState = BrowserState.initializing;
            mWebView.setVisibility(View.VISIBLE);
            mBrowserStatusView.setVisibility(View.VISIBLE);
        }
    }

    void onTestEnded(boolean success) {
        if (mListener != null) {
            // A failed end reports the FINISHED reason with a null bundle.
            Bundle result = null;

            if (success) {
                // Make sure all results are updated before asking for result
                updateRating();

                // The bundle carries the initial load time, the total time in milliseconds and the
                // combined 1 to 5 rating.
                result = new Bundle();
                result.putLong("time_to_first_byte", mInitialLoadTime);
                result.putLong("total_time", mBufferingTotalTime);
                result.putInt("rating", mServiceQualityRating);
            }

            mListener.stopTest(ICEMService.ACTIVE_TEST_BROWSER, ICEMService.REASON_ACTIVE_TEST_FINISHED, result);
        }

        mHandler.removeCallbacks(mUpdateInitialLoad);
        // Only success sets complete, which makes onResume skip a restart and onBackPressed return
        // false.
        if (success) {
            mCurrentState = BrowserState.complete;
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (isAdded()) {
            mBrowserStatusView.setVisibility(View.INVISIBLE);

            if (success) {
                showTestResults(false);
            }
        }
    }

    private void updateInitialLoad() {
        if (isAdded()) {
            // Converts to seconds for rating: under 1 s rates 5, under 3 s rates 4, under 5 s
            // rates 3, under 10 s rates 2, anything longer rates 1. Example: 2 400 ms is 2.4 s and
            // rates 4.
            final float timeInSeconds = (mInitialLoadTime / 1000.0f);
            final String value = String
                    .format("%.1f", (mInitialLoadTime >= 1000 ? timeInSeconds
                            : mInitialLoadTime));

            if (timeInSeconds < 1)
                mInitialLoadRating = 5;
            else if (timeInSeconds < 3)
                mInitialLoadRating = 4;
            else if (timeInSeconds < 5)
                mInitialLoadRating = 3;
            else if (timeInSeconds < 10)
                mInitialLoadRating = 2;
            else
                mInitialLoadRating = 1;

            final String unit = (mInitialLoadTime >= 1000 ? "" : "");

            if (mInitialLoadRating < 1)
                mInitialLoadRating = 1;

            // Recomputes the combined rating and stars from the new load rating.
            updateRating();
        }
    }

    /**
     * The initializing and initialLoad states show a 0 progress text; every other state hides the
     * status view.
     */
    private void updatePlayerState(BrowserState state) {
        if (isAdded()) {
            switch (state) {
                case initializing:
                case initialLoad:
                    mBrowserStatusView.setVisibility(View.VISIBLE);
                    mBrowserStatusView.setText(getString(R.string.load_progress, 0));
                    break;
                default:
                    mBrowserStatusView.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Maps ratings 1 to 5 onto circle values from WORST to BEST; any other value, including -1,
     * maps to BEST.
     */
    private ServiceQualityView.CircleValue getCircleValueForRating(int rating) {
        ServiceQualityView.CircleValue value;
        switch (rating) {
            case 1:
                value = ServiceQualityView.CircleValue.WORST;
                break;
            case 2:
                value = ServiceQualityView.CircleValue.BAD;
                break;
            case 3:
                value = ServiceQualityView.CircleValue.MEDIUM;
                break;
            case 4:
                value = ServiceQualityView.CircleValue.GOOD;
                break;
            case 5:
                value = ServiceQualityView.CircleValue.BEST;
                break;
            default:
                value = ServiceQualityView.CircleValue.BEST;
        }
        return value;
    }

    /**
     * A value of -1 means not yet measured; as the lowest value it wins the minimum in
     * updateRating.
     */
    private int mInitialLoadRating = -1;
    private int mVideoQualityRating = -1;
    private int mBufferingTimeRating = -1;
    private int mServiceQualityRating = -1;
    private long mBufferingTotalTime = -1;

    private void showBufferingResults(long start, long end) {

        if (isAdded()) {
            // A zero stamp means timing has not started, so nothing is added and the buffering
            // rating is set to 5.
            if (start > 0 && end > 0) {
                // Math.max treats the unset -1 as 0. Example: from -1, a gap of 850 ms gives 850,
                // and a further 450 ms gives 1 300 ms, which is 1.3 s and rates 5.
                mBufferingTotalTime = Math.max(mBufferingTotalTime, 0) + (end - start);
                final float timeInSeconds = (mBufferingTotalTime / 1000.0f);
                final String value = String
                        .format("%.1f", (mBufferingTotalTime >= 1000 ? timeInSeconds
                                : mBufferingTotalTime));

                // Thresholds on the running total: under 2 s rates 5, under 5 s rates 4, under 10
                // s rates 3, under 15 s rates 2, otherwise 1.
                if (timeInSeconds < 2)
                    mBufferingTimeRating = 5;
                else if (timeInSeconds < 5)
                    mBufferingTimeRating = 4;
                else if (timeInSeconds < 10)
                    mBufferingTimeRating = 3;
                else if (timeInSeconds < 15)
                    mBufferingTimeRating = 2;
                else
                    mBufferingTimeRating = 1;

                final String unit = (mBufferingTotalTime >= 1000 ? "" : "");

            } else {
                mBufferingTimeRating = 5;
            }

            updateRating();
        }
    }

    /**
     * Colors a measurement box's background, value and unit text according to the circle value,
     * then sets both labels.
     */
    private void setMeasurementValues(LinearLayout wrapperView, String mainLabel,
            String unitLabel,
            ServiceQualityView.CircleValue value) {
        if (isAdded()) {
            int color;
            int iconResId;

            iconResId = ServiceQualityView.getBackgroundForValue(value, false);
            wrapperView.findViewById(R.id.measurement_container).setBackgroundResource(iconResId);

            color = ServiceQualityView.getColorForTheValue(getActivity(), value);

            TextView unitTextView = (TextView) wrapperView.findViewById(R.id.measurement_unit_bottom);
            TextView mainTextView = (TextView) wrapperView.findViewById(R.id.measurement);

            unitTextView.setTextColor(color);
            mainTextView.setTextColor(color);
            unitTextView.setText(unitLabel);
            mainTextView.setText(mainLabel);
        }
    }

    public void updateRating() {
        if (isAdded()) {
            // The overall rating is the lower of the load and buffering ratings. If either is
            // still -1, the result is -1.
            int rating = mInitialLoadRating < mBufferingTimeRating ? mInitialLoadRating
                    : mBufferingTimeRating;
            mServiceQualityRating = rating;

            final int childCount = mQualityContainer.getChildCount();

            // Stars are rebuilt only when the count changes. A rating of -1 never equals the child
            // count, so all stars are removed and none are added.
            if (rating != childCount) {
                // Just reload the correct number of stars
                mQualityContainer.removeAllViews(); // Reset stars
                LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                for (int x = 0; x < rating; x++) {
                    View v = layoutInflater.inflate(R.layout.quality_star, null);
                    mQualityContainer.addView(v);
                }
            }

            // On every update where the rating stays 1, this is reached again. testFailed does not
            // open a second dialog while one is showing, but it notifies the listener each time.
            if (rating == 1) {
                // Lowest rating: test failed
                testFailed();
            }
            QDLog.d("TEST", "updateRating3:" + rating + ", " + mBufferingTotalTime + ", load:" + mInitialLoadTime);
            // A detail result is published only once both times have been measured since the last
            // reset, which leaves the total and the initial time non-negative.
            if (rating > 0 && mBufferingTotalTime >= 0 && mInitialLoadTime >= 0) {
                mTestingviewResults.setBackgroundColor(getResources().getColor(R.color.black_with_transparency));
                ThroughputEvent throughputEvent = new ThroughputEvent();
                throughputEvent.activeTestType = ICEMService.ACTIVE_TEST_BROWSER;
                throughputEvent.rating = rating;
                throughputEvent.totalTime = (int)mBufferingTotalTime;
                throughputEvent.timeToFirstByte = (int)mInitialLoadTime;
                throughputEvent.resultAvg = getThroughputAverage();
                setDetailResult(throughputEvent);
            }
        }
    }

    /**
     * Returns a value and a unit. In kBps mode the value is cut to an integer. Otherwise it is
     * converted to Mbps with one decimal at most: 640 kBps times 8 divided by 1024 is 5, shown as
     * "5".
     */
    private String[] getThroughputAvgString() {
        String value;
        String unit;
        float valueInKBps = getThroughputAverage();

        if (ICEMSettings.isSpeedUnitkBps(getActivity())) {
            value = "" + (int) valueInKBps;
            unit = "kBps";
        } else {
            float valueInMbps = valueInKBps * 8f / 1024f;
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(1);
            value = df.format(valueInMbps);
            unit = "Mbps";
        }
        return new String[]{value, unit};
    }

    /**
     * Averages all reported rates, giving 0 when none arrived. Example: 100 and 200 give 150.
     */
    private float getThroughputAverage() {
        float sum = 0;
        for (Float result : mResults) {
            sum += result;
        }
        float value = mResults.isEmpty() == true ? 0f : sum
                / (float) mResults.size();
        QDLog.d("TEST", "getThroughputAverage:" + value);
        return value;
    }

    /**
     * Returns only the number; callers pick the unit. Unmeasured values of -1 show as 0.0. Times
     * of a second or more show in seconds, so 2 400 ms gives "2.4", while shorter ones stay in
     * milliseconds, so 850 gives "850.0".
     */
    private String getLoadingTimeText(boolean isTotalTime) {
        String valueText;
        long time;
        float timeInSeconds;
        String timeUnit;

        if (isTotalTime) {
            time = (mBufferingTotalTime >= 0 ? mBufferingTotalTime : 0);
            timeInSeconds = (time > 1000 ? (time / 1000.0f) : time);
            if (time >= 1000) {
                timeUnit = getString(R.string.time_unit_second);
            } else {
                timeUnit = getString(R.string.time_unit_millisecond);
            }
            valueText = String.format("%.1f", timeInSeconds);
        } else {
            time = (mInitialLoadTime >= 0 ? mInitialLoadTime : 0);
            timeInSeconds = (time >= 1000 ? (time / 1000.0f) : time);
            valueText = String.format("%.1f", timeInSeconds);
        }

        return valueText;
    }

    /**
     * Shows test failed message, and lets the user retry the test.
     */
    public void testFailed() {
        // The listener hears about the failure even if the fragment is detached.
        if (mListener != null) {
            mListener.stopTest(ICEMService.ACTIVE_TEST_BROWSER, ICEMService.REASON_ACTIVE_TEST_FAILED, null);
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler.removeCallbacks(mUpdateInitialLoad);
        // The run is over: the ticker, which may repost itself after this, stops in this state.
        mCurrentState = BrowserState.uninitialized;

        // A dialog is built only when none is showing. Detaching the clients and stopping the load
        // keeps further callbacks from updating the times shown in it.
        if (isAdded() && (mResultDialog == null || !mResultDialog.isShowing())) {
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.stopLoading();

            String totalTimeUnit;
            if (mBufferingTotalTime >= 1000) {
                totalTimeUnit = getString(R.string.time_unit_second);
            } else {
                totalTimeUnit = getString(R.string.time_unit_millisecond);
            }
            final String totalTimeText = getLoadingTimeText(true);
            String initialLoadTimeText = getLoadingTimeText(false);
            final String userInfo = getString(R.string.browser_test_failed_message, totalTimeText,
                    totalTimeUnit,
                    initialLoadTimeText,
                    mInitialLoadTime >= 1000 ? getString(R.string.time_unit_second) : getString(R.string.time_unit_millisecond));

            // OK only closes the dialog; Retry runs startTest, which resets everything and starts
            // a fresh run.
            mResultDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.test_failed_title)
                    .setMessage(userInfo)
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startTest();
                        }
                    }).create();

            mResultDialog.show();

            updatePlayerState(BrowserState.uninitialized);
        }
    }

    private void showTestResults(final boolean closedByUser) {
        // The ticker is stopped so the figures in the dialog stay fixed while it is shown.
        mHandler.removeCallbacks(mUpdateInitialLoad);
        if (isAdded()) {
            String[] throughputAvg = getThroughputAvgString();

            String totalTimeUnit;
            if (mBufferingTotalTime >= 1000) {
                totalTimeUnit = getString(R.string.time_unit_second);
            } else {
                totalTimeUnit = getString(R.string.time_unit_millisecond);
            }
            final String totalTimeText = getLoadingTimeText(true);
            String initialLoadTimeText = getLoadingTimeText(false);
            String initialLoadTimeUnit;
            if (mInitialLoadTime >= 1000) {
                initialLoadTimeUnit = getString(R.string.time_unit_second);
            } else {
                initialLoadTimeUnit = getString(R.string.time_unit_millisecond);
            }
            final String userInfo = getString(R.string.browser_test_complete_message, totalTimeText,
                    totalTimeUnit,
                    initialLoadTimeText,
                    initialLoadTimeUnit,
                    throughputAvg[0],
                    throughputAvg[1]);

            // When the dialog comes from back, its buttons read Close (leave the screen) and
            // Cancel (stay). After a finished run they read OK (close the dialog) and Retry (start
            // again).
            final int positiveButtonStringId = closedByUser ? R.string.close : android.R.string.ok;
            final int negativeButtonStringId = closedByUser ? R.string.cancel : R.string.retry;

            final int titleStringId = closedByUser ? R.string.close_test_title
                    : R.string.test_complete_title;

            // A dialog already showing is replaced, so only one result dialog is on screen at a
            // time.
            if (mResultDialog != null && mResultDialog.isShowing()) {
                mResultDialog.dismiss();
            }
            mResultDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(titleStringId)
                    .setMessage(userInfo)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            QDLog.d(TAG, "onDismiss", false);
                            // Cancelling a completed result moves the state back to uninitialized,
                            // so the next onResume starts a new run.
                            if (mCurrentState == BrowserState.complete) {
                                mCurrentState = BrowserState.uninitialized;
                            }
                        }
                    })
                    .setNegativeButton(negativeButtonStringId,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!closedByUser) {
                                        startTest();
                                    }
                                }
                            })
                    .setPositiveButton(positiveButtonStringId,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (closedByUser) {
                                        getFragmentManager().popBackStack();
                                    }
                                }
                            }).create();

            mResultDialog.show();
        }
    }
}
