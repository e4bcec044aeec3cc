/*
 * Runs the speed test screen: each time the fragment resumes without a completed result, it clears
 * the chart and state, reads the kBps setting and asks the listener to start a speed test. Each
 * throughput bundle passed to activeTestThroughputUpdated adds one point to a single red line and
 * updates the detail panel through the parent class. onSpeedTestUpdated maps the service's end
 * reason to success or failure. onResume uses the chart and status view, which onCreateView
 * creates, so it relies on that call order. Stopping the fragment cancels the running test, and a
 * completed result stays on screen across stop and resume.
 */
package com.mitavia.icemmobile.ui;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.model.SdkConfiguration;
import com.mitavia.icemengine.model.ThroughputEvent;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemmobile.R;
import com.mitavia.icemmobile.ui.components.AutoResizeTextView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SpeedTester extends MeasurementDetailFragment {

  private static final String TAG = SpeedTester.class.getName();

  /**
   * Result collector.
   */
  List<Float> mResults = new ArrayList<>();

  private LineChart mChart;

  /**
   * View displaying test status information.
   */
  private AutoResizeTextView mTestStatusView;

  /**
   * Listener to activity events.
   */
  private TestingView.ActiveTestListener mListener;

  /**
   * Current State of test.
   */
  private TestState mCurrentState = TestState.uninitialized;

  /**
   * Set by onSdkConfigurationUpdated and written to the log when a test starts; it is empty until
   * the first configuration arrives.
   */
  private String mDownloadUrl = "";

  private boolean mCancelled = false;

  private LinearLayout mDlSpeedLayout;

  /**
   * Read from the settings at every test start. When false, chart values are rescaled by 8/1024
   * and createSet picks the non-kBps legend.
   */
  private boolean mUnitKbps = false;


  /**
   * Called when measurement testing is ended.
   *
   * @param status measurement status (1: failed, 2 and 3: completed).
   * @param loadingTime time
   */
  public void onSpeedTestUpdated(int status, int loadingTime) {
    QDLog.d(TAG, "onSpeedTestUpdated, status: " + status + " loading time: " + loadingTime);
    // A cancelled test is passed on as completed too, so it shows as complete if at least one
    // sample arrived. Any other status is ignored.
    switch (status) {
      case ICEMService.REASON_ACTIVE_TEST_FAILED:
        onTestEnded(false);
        break;
      case ICEMService.REASON_ACTIVE_TEST_CANCELLED:
      case ICEMService.REASON_ACTIVE_TEST_FINISHED:
        onTestEnded(true);
        break;
      default: {
      }
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    QDLog.d(TAG, "onCreateView", false);
    View view;
    view = inflater.inflate(R.layout.speedtestview, container, false);

    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    mChart = (LineChart) view.findViewById(R.id.speedtest_linechart);
    mChart.setDescription("");

    // enable value highlighting
    mChart.setHighlightEnabled(true);

    // enable scaling and dragging
    mChart.setDragEnabled(true);
    mChart.setScaleEnabled(true);

    // if disabled, scaling can be done on x- and y-axis separately
    mChart.setPinchZoom(true);

    // Lets the y-axis range follow the visible values as the curve grows.
    mChart.setAutoScaleMinMaxEnabled(true);
    mChart.setDrawGridBackground(false);
    mChart.setNoDataText("");

    // add empty data
    LineData dataObj = new LineData();
    dataObj.setValueTextColor(Color.WHITE);

    // Starts with an empty LineData so addEntry finds a data object; the first data set is created
    // when the first sample arrives.
    mChart.setData(dataObj);

    YAxis yl = mChart.getAxisLeft();

    // Both axes label their values with one decimal through LegendFormatter.
    yl.setValueFormatter(new LegendFormatter());
    yl.setDrawGridLines(false);

    yl = mChart.getAxisRight();
    yl.setValueFormatter(new LegendFormatter());
    yl.setDrawGridLines(false);

    XAxis xAxis = mChart.getXAxis();
    xAxis.setDrawGridLines(false);


    mTestStatusView = (AutoResizeTextView) view.findViewById(R.id.test_status);
    mDlSpeedLayout = (LinearLayout) view.findViewById(R.id.download_speed);

    setupDetailView(view);

    return view;
  }

  @Override
  public void onResume() {
    QDLog.d(TAG, "onResume()", false);
    super.onResume();

    // Because onStop resets only incomplete tests, returning to the screen after a finished test
    // leaves its curve and result in place.
    if (mCurrentState != TestState.complete) {
      // a completed test is not restarted
      startTest();
    }
  }


  public void onSdkConfigurationUpdated(SdkConfiguration cfg) {
    QDLog.d(TAG, "onSdkConfigurationUpdated, current: " + mDownloadUrl + "," + " new: " +
        cfg.speedTestAddress);
    mDownloadUrl = cfg.speedTestAddress;
  }


  private void startTest() {

    // Always a full reset: old samples, chart data and the detail result are dropped before the
    // new test is requested.
    resetTest(true);

    QDLog.d(TAG, "Starting test, address: " + mDownloadUrl);

    onTestStarted();
  }

  @Override
  public void onDestroy() {
    QDLog.d(TAG, "onDestroy", false);

    if (mListener != null) {
      mListener.testViewClosed();
    }

    // Forgets a completed state, so if this instance resumes again, a new test starts.
    mCurrentState = TestState.uninitialized;
    super.onDestroy();
  }

  @Override
  public void onStop() {

    QDLog.d(TAG, "onStop", false);

    // The screen may sleep again once the view is no longer visible, whether or not the test
    // finished.
    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // An incomplete test is wiped (samples, chart and detail result), while a completed one keeps
    // its results for display.
    resetTest(mCurrentState != TestState.complete);

    if (mListener != null) {
      // The stop request carries the cancelled reason even after a completed test.
      mListener.stopTest(ICEMService.ACTIVE_TEST_SPEED, ICEMService.REASON_ACTIVE_TEST_CANCELLED, null);
    }

    super.onStop();
  }

  /**
   * Set the listener to active testing events.
   */
  public void setTestingViewListener(TestingView.ActiveTestListener listener) {
    mListener = listener;
  }


  public void activeTestThroughputUpdated(final Bundle b) {

    // Missing keys read as 0, which is still charted and counted as a sample.
    float avg = b.getFloat("dl_rate_app_avg", 0f);
    float max = b.getFloat("dl_rate_max", 0f);

    float avg_value = avg;

    if (!mUnitKbps) {
      // Affects the chart value only: for example, avg 512 becomes 512 * 8 / 1024 = 4.0 when the
      // kBps setting is off. mResults and the event keep the raw avg.
      avg_value = avg * 8f / 1024f;
    }

    addEntry(avg_value);

    // onTestEnded counts these samples and needs at least one to report completion.
    mResults.add(avg);


    ThroughputEvent evt = new ThroughputEvent();
    evt.activeTestType = ICEMService.ACTIVE_TEST_SPEED;
    evt.resultMax = max;
    evt.resultAvg = avg;
    // Network name and type come from fields of the parent class.
    evt.networkName = mNetworkName;
    evt.networkType = mNetworkType;

    QDLog.d(TAG, "-->>: avg: " + evt.resultAvg + ", max:" + evt.resultMax);

    setDetailResult(evt);
  }

  private void updateThroughput(String value, String unit) {
    if (!isAdded()) {
      return;
    }
  }

  /**
   * Reset test.
   */
  void resetTest(boolean reset) {
    /**
     * Indicates that test was cancelled.
     */
    mCancelled = false;

    // With reset false, only the cancel flag is cleared, and the samples, chart and state stay
    // untouched.
    if (reset == true) {
      mResults.clear();
      // A restarted test draws a new curve, in the unit read at its start.
      LineData dataObj = new LineData();
      dataObj.setValueTextColor(Color.WHITE);
      mChart.setData(dataObj);
      // Update UI.
      mCurrentState = TestState.uninitialized;

      updateThroughput(String.valueOf(0), getString(R.string.not_available_abbr));

      clearDetailResult();
    }
  }

  /**
   * Notifies there is a new test beginning.
   */
  void onTestStarted() {
    QDLog.d(TAG, "onTestStarted", false);

    // Read at each start, so a changed setting applies from the next test. resetTest has already
    // dropped the old data set, so createSet picks the matching legend.
    mUnitKbps = ICEMSettings.isSpeedUnitkBps(getActivity());

    if (mListener != null) {
      QDLog.d(TAG, "mListener.startTest", false);
      mListener.startTest(ICEMService.ACTIVE_TEST_SPEED);
    } else {
      QDLog.d(TAG, "Listener is null", false);
    }

    // When the fragment is detached, the listener is still asked to start, but the state stays
    // uninitialized and neither the UI nor the window flag is touched.
    if (isAdded()) {
      setReferenceValueBasedOnNetwork();
      setDynamic();

      getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      // Update UI.
      mCurrentState = TestState.initializing;
      mTestStatusView.setText(getString(R.string.test_running));
    }

  }

  /**
   * Notifies test was ended.
   */
  void onTestEnded(boolean completed) {
    QDLog.d(TAG, "Test ended: completed:" + completed + ", results:" + mResults.size());

    if (isAdded()) {
      // A completed end with no samples is reported as a failure. That path never sets the state
      // to complete, so the next onResume starts a new test.
      if (completed && mResults.size() > 0) {
        mTestStatusView.setText(getString(R.string.test_completed));
        mCurrentState = TestState.complete;
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        mTestStatusView.setText(getString(R.string.speed_test_failed_msg));
      }
    }
  }

  /**
   * @param value throughput in the selected unit
   */
  private void addEntry(float value) {
    QDLog.d(TAG, "addEntry:" + value, false);

    LineData data = mChart.getData();

    if (data != null) {
      // Only data set 0 is used. It is created lazily, so its legend reflects mUnitKbps at the
      // first sample.
      LineDataSet dataSet = data.getDataSetByIndex(0);

      if (dataSet == null) {
        dataSet = createSet();
        data.addDataSet(dataSet);
      }

      // Adds an empty x label for each point so the x-value count stays equal to the entry count.
      // Each entry's x index is the previous count, for example 0, 1, 2 for the first three
      // samples.
      data.addXValue("");

      data.addEntry(new Entry(value, dataSet.getEntryCount()), 0);

      // let the chart know it's data has changed
      mChart.notifyDataSetChanged();

      // Redraws after notifyDataSetChanged has recalculated the chart's ranges.
      mChart.invalidate();
    }
  }

  private LineDataSet createSet() {
    String legend;

    if (mUnitKbps) {
      legend = getString(R.string.speed_test_legend_kbps);
    } else {
      legend = getString(R.string.speed_test_legend);
    }

    // Starts with no entries and is drawn as a red line of width 2, without value labels or point
    // circles.
    LineDataSet set = new LineDataSet(null, legend);
    set.setAxisDependency(YAxis.AxisDependency.LEFT);
    set.setColor(Color.RED);
    set.setLineWidth(2f);
    set.setFillColor(Color.RED);
    set.setFillAlpha(65);
    set.setHighLightColor(Color.rgb(244, 117, 117));
    set.setValueTextColor(Color.WHITE);
    set.setValueTextSize(9f);
    set.setDrawValues(false);
    set.setDrawCircles(false);
    return set;
  }

  public class LegendFormatter implements ValueFormatter {


    private DecimalFormat mFormat;

    /**
     * Constructor.
     */
    public LegendFormatter() {
      // Formats with one decimal digit, for example 3.14159 is shown as 3.1.
      mFormat = new DecimalFormat("0.0");
    }

    @Override
    public String getFormattedValue(float value) {

      return "" + mFormat.format(value);
    }
  }


  /**
   * Enum of possible test states.
   */
  static enum TestState {
    /**
     * This class assigns only uninitialized, initializing and complete. onResume compares the
     * state against complete to decide whether to restart.
     */
    uninitialized, initializing, initialLoad, loading, complete,
  }
}
