/*
 * Displays a history of throughput events as a scrollable line chart, one point per event, with
 * the detail panel showing the tapped or the newest event. On each resume it reads the kBps
 * setting and signals the listener through onStatsViewReady. Events arrive through onEventsReady,
 * which rebuilds the chart from scratch and keeps the list so a tapped point can be mapped back to
 * its event by index. It then scrolls to the end of a five-point window. Browser and YouTube tests
 * are plotted by rating, and other tests by their maximum result in the chosen unit.
 */
package com.mitavia.icemmobile.ui;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.model.ThroughputEvent;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemmobile.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StatsView extends MeasurementDetailFragment {

  private static final String TAG = StatsView.class.getSimpleName();

  private LineChart mLineChart;

  private StatsListener mListener;

  private String mMeasurementUnit;

  /**
   * Number of x positions visible at once. It also fixes the zoom, since both the minimum and the
   * maximum visible range are set to it.
   */
  private static final int mWindowSize = 5;

  /**
   * Replaced by each onEventsReady call; its order matches the chart's x indices.
   */
  private List<ThroughputEvent> mEvents = new ArrayList<>();

  /**
   * Set on every resume. When false, non-rating results are converted to Mbps and createSet picks
   * the non-kBps legend.
   */
  private boolean mUnitKbps = false;

  public class LegendFormatter implements ValueFormatter {

    private DecimalFormat mFormat;

    /**
     * Constructor.
     */
    public LegendFormatter() {
      mFormat = new DecimalFormat("0.0");
    }

    @Override
    public String getFormattedValue(float value) {

      return "" + mFormat.format(value);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    QDLog.d(TAG, "onCreateView", false);
    super.onCreateView(inflater, container, savedInstanceState);
    View view;

    view = inflater.inflate(R.layout.statsview, container, false);
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    mLineChart = (LineChart) view.findViewById(R.id.stats_linechart);
    mLineChart.setDescription("");

    // enable dragging, disable scaling
    mLineChart.setDragEnabled(true);
    mLineChart.setScaleEnabled(false);

    // if disabled, scaling can be done on x- and y-axis separately
    mLineChart.setPinchZoom(false);

    mLineChart.setAutoScaleMinMaxEnabled(true);
    mLineChart.setDrawGridBackground(false);
    mLineChart.setNoDataText("");
    // Legend and axis labels are hidden, so only the points and the filled area show.
    mLineChart.getLegend().setEnabled(false);

    mLineChart.getAxisLeft().setDrawLabels(false);
    mLineChart.getAxisRight().setDrawLabels(false);

    mLineChart.getAxisLeft().setDrawGridLines(false);
    mLineChart.getAxisRight().setDrawGridLines(false);
    mLineChart.getXAxis().setDrawLabels(false);

    mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
      @Override
      public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

        // The entry's x index equals the event's position in mEvents, because onEventsReady adds
        // entries in list order starting at 0.
        setDetailResult(mEvents.get(e.getXIndex()));
      }

      @Override
      public void onNothingSelected() {
      }
    });

    // add empty data
    LineData data = new LineData();
    data.setValueTextColor(Color.BLACK);

    mLineChart.setData(data);

    YAxis yl = mLineChart.getAxisLeft();

    yl.setValueFormatter(new LegendFormatter());
    // Both axes start at zero and leave 30 percent headroom above the highest value.
    yl.setSpaceTop(30.0f);
    yl.setStartAtZero(true);

    yl = mLineChart.getAxisRight();
    yl.setValueFormatter(new LegendFormatter());
    yl.setSpaceTop(30.0f);
    yl.setStartAtZero(true);

    setupDetailView(view);

    return view;
  }

  /***
   * On activity created
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    QDLog.d(TAG, "onActivityCreated", false);
    super.onActivityCreated(savedInstanceState);

  }

  @Override
  public void onResume() {
    QDLog.d(TAG, "onResume", false);
    super.onResume();

    // Read on every resume, so a changed unit setting applies to the next chart rebuild.
    if (ICEMSettings.isSpeedUnitkBps(getActivity())) {
      mMeasurementUnit = "kBps";
      mUnitKbps = true;
    } else {
      mMeasurementUnit = "Mbps";
      mUnitKbps = false;
    }

    if (mListener != null) {
      mListener.onStatsViewReady();
    }
  }

  /**
   * Call in case new events are ready to be displayed in the view.
   */
  @Override
  public void onEventsReady(List<ThroughputEvent> events) {

    // Events that arrive while the fragment is detached are dropped without being stored.
    if (!isAdded()) {
      return;
    }

    super.onEventsReady(events);

    mEvents = events;

    if (mLineChart == null) {
      QDLog.d(TAG, "Chart is null", false);
    } else {

      int cnt = 0;

      if (events != null) {
        cnt = events.size();
      }

      // A fresh LineData on every call, so old points never pile up; the data set is created along
      // with the first event.
      LineData data = new LineData();
      data.setValueTextColor(Color.WHITE);

      mLineChart.setData(data);

      mLineChart.invalidate();

      // This is null for the new, empty data, so the loop below creates the set.
      LineDataSet set = data.getDataSetByIndex(0);

      List<Integer> colors = new ArrayList<Integer>();

      QDLog.d(TAG, "received events:" + cnt, false);

      if (events != null && cnt > 0) {

        for (ThroughputEvent event : events) {

          float value;
          // test types 0 and 2 are shown by their rating
          if (event.activeTestType == ICEMService.ACTIVE_TEST_BROWSER ||
              event.activeTestType == ICEMService.ACTIVE_TEST_YOUTUBE) {
            value = event.rating;
          } else {
            // Other tests plot resultMax, which the event itself converts to Mbps when the kBps
            // setting is off.
            value = event.resultMax;
            if (mUnitKbps == false) {
              value = event.getResultAsMbps();
            }
          }


          if (set == null) {
            set = createSet();
            data.addDataSet(set);
          }

          // Circle colours are collected in the same order as the entries, so each point gets its
          // own event's colour.
          colors.add(getEventColor(event));
          data.addXValue("");
          // The x index is the count before adding, for example 0, 1, 2, which matches each
          // event's list index.
          data.addEntry(new Entry(value, set.getEntryCount()), 0);
        }

        // let the chart know it's data has changed
        set.setCircleColors(colors);
        mLineChart.notifyDataSetChanged();

        mLineChart.invalidate();

        // The detail panel shows the newest event until a point is tapped.
        setDetailResult(events.get(events.size() - 1));

        mLineChart.setVisibleXRangeMaximum(mWindowSize);
        mLineChart.setVisibleXRangeMinimum(mWindowSize);

        // Scrolls toward the newest events: 12 events give 12 - 5 - 1 = 6 as the left edge. Fewer
        // than 6 events give a negative value, which is clamped to 0.
        int moveIdx = events.size() - mWindowSize - 1;

        if (moveIdx < 0) {
          moveIdx = 0;
        }

        mLineChart.moveViewToX(moveIdx);

      } else {
        // With null or empty events, the chart stays empty and the panel shows the no-results
        // text.
        data.setValueTextColor(Color.WHITE);

        clearDetailResult();
        setDetailInfoText(getResources().getString(R.string.no_results));
      }
    }
  }

  /**
   * Set the listener used for communications between view and container.
   *
   * @param listener view listener
   */
  public void setListener(StatsListener listener) {
    mListener = listener;
  }

  /**
   * @param value value in the selected unit
   */
  private void addEntry(float value, ThroughputEvent evt) {
    QDLog.d("TEST", "addEntry:" + value, false);

    LineData data = mLineChart.getData();

    if (data != null) {
      LineDataSet dataSet = data.getDataSetByIndex(0);

      if (dataSet == null) {
        dataSet = createSet();
        data.addDataSet(dataSet);
      }

      data.addXValue("");

      data.addEntry(new Entry(value, dataSet.getEntryCount()), 0);

      // let the chart know it's data has changed
      mLineChart.notifyDataSetChanged();

      mLineChart.invalidate();
    }
  }

  /**
   * Builds the single set: filled, opaque, with size-10 circles whose colours onEventsReady sets
   * per point, and the legend chosen by mUnitKbps.
   */
  private LineDataSet createSet() {

    String legend;

    if (mUnitKbps) {
      legend = getString(R.string.speed_test_legend_kbps);
    } else {
      legend = getString(R.string.speed_test_legend);
    }

    LineDataSet set = new LineDataSet(null, legend);
    set.setAxisDependency(YAxis.AxisDependency.LEFT);
    set.setColor(getResources().getColor(R.color.accanto_red));
    set.setLineWidth(2f);
    set.setFillColor(getResources().getColor(R.color.accanto_red));
    set.setFillAlpha(255);
    set.setValueTextColor(Color.BLACK);
    set.setValueTextSize(10f);
    set.setDrawValues(false);
    set.setDrawCircles(true);
    set.setDrawFilled(true);
    set.setCircleSize(10f);


    return set;
  }
}
