/*
 * Fragment that shows call statistics for a chosen timeframe as a pie chart of successful versus
 * dropped calls, two horizontal bar charts of incoming and outgoing minutes split into home and
 * roaming, and a row of quality stars. It does not read call logs itself. The spinner and onResume
 * ask a CallsViewListener for data starting at the stored since time, and the owner pushes results
 * back through updateCallLogs as a Bundle. Charts are built in onCreateView, so the listener must
 * be set and the view created before data can show.
 */
package com.mitavia.icemmobile.ui;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemengine.utils.TimeUtil;
import com.mitavia.icemmobile.R;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.Calendar;

public class CallsView extends Fragment {

    private static final String TAG = CallsView.class.getName();

    /**
     * Callback the host implements to load call logs from the given start time in milliseconds;
     * results are expected back via updateCallLogs.
     */
    interface CallsViewListener {
        void getCallLogs(long since);
    }

    private TextView mNoCallsView;
    private LinearLayout mCallRecordContainer;
    private PieChart mPieChart;
    private HorizontalBarChart mIncomingCallsBarChart;
    private HorizontalBarChart mOutgoingCallsBarChart;

    private CallsViewListener mListener;

    /**
     * Start of the selected timeframe in milliseconds, reused by onResume to reload data and
     * exposed through getSince.
     */
    private long since;
    private LinearLayout mQualityContainer;
    private Spinner mTimeSelector;

    /**
     * Shows whole numbers only, e.g. 3.0 becomes "3" and 2.5 becomes "", so pie counts and
     * bar-axis ticks never show fractional labels.
     */
    private ValueFormatter mFailedCallCountFormatter = new ValueFormatter() {
        @Override
        public String getFormattedValue(float value) {
            if ((value % 1.0) != 0) {
                return "";
            }
            return String.valueOf((int) value);
        }
    };

    /**
     * Bar values arrive in minutes (see updateCalls), so 2.5 becomes 150 seconds and then 150000
     * ms before it is turned into a duration string.
     */
    private ValueFormatter mValueFormatter = new ValueFormatter() {
        @Override
        public String getFormattedValue(float value) {
            // formatting label from minutes to a duration string
            long millis = (long) (value * 60) * 1000;
            // The seconds are truncated to a long before scaling, so any value under 1/60 minute
            // gives 0 and shows no label instead of a zero duration.
            if (millis == 0) {
                return "";
            }
            return TimeUtil.getDurationString(millis);
        }
    };

    public CallsView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        QDLog.d(TAG, "onCreateView", false);
        View view = inflater.inflate(R.layout.calls, container, false);
        mCallRecordContainer = (LinearLayout)view.findViewById(R.id.call_container_layout);
        mNoCallsView = (TextView)view.findViewById(R.id.no_calls_view);
        mNoCallsView.setVisibility(View.GONE);
        mCallRecordContainer.setVisibility(View.VISIBLE);
        mPieChart = (PieChart)view.findViewById(R.id.calls_piechart);
        mPieChart.setLogEnabled(true);
        mPieChart.setUsePercentValues(false);
        mPieChart.setDescription("");
        mPieChart.setDragDecelerationFrictionCoef(0.95f);
        mPieChart.setDrawHoleEnabled(true);
        mPieChart.setHoleColorTransparent(true);
        mPieChart.setTransparentCircleColor(Color.WHITE);
        mPieChart.setHoleRadius(58f);
        mPieChart.setTransparentCircleRadius(61f);
        mPieChart.setDrawCenterText(true);
        mPieChart.setRotationAngle(0);
        // disable rotation of the chart by touch
        mPieChart.setRotationEnabled(false);
        // Touch, highlight and rotation are all turned off, so the pie chart is display-only.
        mPieChart.setOnChartValueSelectedListener(null);
        mPieChart.setCenterTextColor(getResources().getColor(R.color.ic_circle_red));
        mPieChart.setCenterTextSize(22f);
        mPieChart.setHighlightEnabled(false);
        mPieChart.setTouchEnabled(false);

        mTimeSelector = (Spinner)view.findViewById(R.id.timeselector);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.callsTimeSelectValues, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTimeSelector.setAdapter(adapter);

        // The default timeframe is today with hour, minute and second set to zero, whatever
        // position the spinner later restores.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        since = c.getTimeInMillis();

        mTimeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                // Selections are ignored while no listener is set, so since, the saved timeframe
                // and the data stay unchanged.
                if (mListener != null) {
                    Calendar c = Calendar.getInstance();
                    // Position 0 means from today's zeroed time. Any other position means the last
                    // seven days counted back from now.
                    if (position == 0) {
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                    } else {
                        c.add(Calendar.DAY_OF_MONTH, -7);
                    }
                    since = c.getTimeInMillis();
                    mListener.getCallLogs(c.getTimeInMillis());
                    // Stores the position so the same timeframe is selected again the next time
                    // the view is created.
                    ICEMSettings.setCallQualityTimeframe(getActivity(), position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Restores the timeframe saved by the selection handler.
        int selection = ICEMSettings.getCallQualityTimeFrame(getActivity());
        mTimeSelector.setSelection(selection);

        mQualityContainer = (LinearLayout)view.findViewById(R.id.quality_stars);
        mIncomingCallsBarChart = (HorizontalBarChart)view.findViewById(R.id.incoming_calls_barchart);
        mIncomingCallsBarChart.setDrawGridBackground(false);
        mIncomingCallsBarChart.setTouchEnabled(false);
        mIncomingCallsBarChart.setDescription("");

        mOutgoingCallsBarChart = (HorizontalBarChart)view.findViewById(R.id.outgoing_calls_barchart);
        mOutgoingCallsBarChart.setDrawGridBackground(false);
        mOutgoingCallsBarChart.setTouchEnabled(false);
        mOutgoingCallsBarChart.setDescription("");

        setupLegend(mIncomingCallsBarChart.getLegend());
        setupLegend(mOutgoingCallsBarChart.getLegend());
        setupLegend(mPieChart.getLegend());
        // Shows the full five stars until real data arrives.
        setQualityStars(0);

        return view;
    }

    /**
     * Turns the failed-call count into 5 minus that count, with at least one star. For example, 2
     * failed calls give 3 stars and 7 give 1.
     */
    private void setQualityStars(int droppedCallCount) {
        int starCount = 5 - droppedCallCount;

        if (starCount < 1) {
            starCount = 1;
        }

        // Old stars are cleared first so repeated updates replace the row rather than append to
        // it.
        mQualityContainer.removeAllViews();

        for (int i = 0; i < starCount; i++) {
            ImageView v = new ImageView(getActivity());
            v.setImageResource(android.R.drawable.btn_star_big_on);
            mQualityContainer.addView(v);
        }
    }

    /**
     * Gives every chart the same legend placed to the right, so all three look alike.
     */
    private void setupLegend(Legend legend) {
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
        legend.setXEntrySpace(7f);
        legend.setYEntrySpace(0f);
        legend.setYOffset(0f);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The hint can arrive before onCreateView has built the chart, so the animation only
        // replays when the chart exists, each time the fragment becomes visible.
        if (isVisibleToUser && mPieChart != null) {
            mPieChart.animateY(1500, Easing.EasingOption.EaseInOutQuad);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        QDLog.d(TAG, "onResume", false);
        // Reloads for the current timeframe on every resume, so data stays fresh after returning
        // to the screen.
        if (mListener != null) {
            mListener.getCallLogs(since);
        }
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

    /**
     * updates the charts with the call log data from the bundle
     *
     * @param data
     */
    public void updateCallLogs(Bundle data) {

        // getString and getResources need the fragment attached to an activity, so updates are
        // dropped while it is detached or when no data is given.
        if (data != null && isAdded()) {
            // Missing keys read as 0, so a partial bundle still draws, with empty categories.
            int incomingOkCount = data.getInt("INCOMING_OK_COUNT", 0);
            long incomingOkDuration = data.getLong(
                    "NCOMING_OK_DURATION", 0);
            int incomingOkRoamingCount = data.getInt(
                    "INCOMING_OK_ROAMING_COUNT", 0);
            long incomingOkRoamingDuration = data.getLong(
                    "INCOMING_OK_ROAMING_DURATION", 0);

            int outgoingOkCount = data.getInt("OUTGOING_OK_COUNT", 0);
            long outgoingOkDuration = data.getLong(
                    "OUTGOING_OK_DURATION", 0);
            int outgoingOkRoamingCount = data.getInt(
                    "OUTGOING_OK_ROAMING_COUNT", 0);
            long outgoingOkRoamingDuration = data.getLong(
                    "OUTGOING_OK_ROAMING_DURATION", 0);

            int failedIncomingCount = data.getInt(
                    "FAILED_INCOMING_COUNT", 0);
            long failedIncomingDuration = data.getLong(
                    "FAILED_INCOMING_DURATION", 0);
            int failedIncomingRoamingCount = data.getInt(
                    "FAILED_INCOMING_ROAMING_COUNT", 0);
            long failedIncomingRoamingDuration = data.getLong(
                    "FAILED_INCOMING_ROAMING_DURATION", 0);

            int failedOutgoingCount = data.getInt(
                    "FAILED_OUTGOING_COUNT", 0);
            long failedOutgoingDuration = data.getLong(
                    "FAILED_OUTGOING_DURATION", 0);
            int failedOutgoingRoamingCount = data.getInt(
                    "FAILED_OUTGOING_ROAMING_COUNT", 0);
            long failedOutgoingRoamingDuration = data.getLong(
                    "FAILED_OUTGOING_ROAMING_DURATION", 0);

            // for the pie chart settings
            long totalOkCalls = incomingOkCount + incomingOkRoamingCount + outgoingOkCount
                    + outgoingOkRoamingCount;
            long totalFailedCalls = failedIncomingCount + failedIncomingRoamingCount
                    + failedOutgoingCount + failedOutgoingRoamingCount;
            // For example, 8 successful and 2 failed calls give a total of 10, a 20% dropped rate
            // and 3 stars.
            long totalCallCount = totalOkCalls + totalFailedCalls;

            updateDroppedCalls(totalFailedCalls, totalOkCalls, totalCallCount);

            // for the bar chart settings
            String simOperator = data.getString("SIM_OPERATOR_CODE",
                    null);

            // A missing or empty operator code falls back to a generic home-network label for the
            // first bar series.
            if (simOperator == null || simOperator.length() == 0) {
                simOperator = getString(R.string.home_network);
            }

            // Failed-call durations are added into the home and roaming totals, so the bars show
            // all call time, not only successful calls.
            long totalIncomingHomeDuration = incomingOkDuration + failedIncomingDuration;
            long totalIncomingRoamingDuration = incomingOkRoamingDuration
                    + failedIncomingRoamingDuration;
            updateCalls(true, totalIncomingHomeDuration, totalIncomingRoamingDuration, simOperator);

            long totalOutgoingHomeDuration = outgoingOkDuration + failedOutgoingDuration;
            long totalOutgoingRoamingDuration = outgoingOkRoamingDuration
                    + failedOutgoingRoamingDuration;
            updateCalls(false, totalOutgoingHomeDuration, totalOutgoingRoamingDuration,
                    simOperator);

            // Failed calls above Integer.MAX_VALUE would wrap on this cast, while any count of 4
            // or more already gives the one-star minimum.
            setQualityStars((int) totalFailedCalls);
        }
    }

    private void updateDroppedCalls(long totalFailedCalls, long totalOkCalls, long totalCallCount) {
        String centerText;

        // A zero total shows the no-records text and also avoids dividing by zero.
        if (totalCallCount > 0) {
            // For example, 2 failed out of 10 gives 2 / 10 * 100 = 20.0, passed as a float format
            // argument.
            float failPercentage = (float) totalFailedCalls / (float) totalCallCount * 100;
            centerText = getString(R.string.dropped_calls_rate, failPercentage);
        } else {
            centerText = getString(R.string.no_call_records);
        }

        mPieChart.setCenterText(centerText);
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        // Index 0 is successful and index 1 is dropped, matching the order of the legend labels
        // and of the green and red colours below.
        yVals1.add(new Entry(totalOkCalls, 0));
        yVals1.add(new Entry(totalFailedCalls, 1));

        ArrayList<String> xVals = new ArrayList<String>();
        xVals.add(getString(R.string.successful_calls_legend));
        xVals.add(getString(R.string.dropped_calls_legend));

        PieDataSet dataSet = new PieDataSet(yVals1, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        Resources res = getResources();
        int[] colors = {res.getColor(R.color.ic_circle_green), res.getColor(R.color.ic_circle_red)};

        dataSet.setColors(colors);

        PieData pieData = new PieData(xVals, dataSet);
        pieData.setValueFormatter(mFailedCallCountFormatter);
        pieData.setValueTextSize(11f);
        pieData.setValueTextColor(res.getColor(R.color.black));

        mPieChart.setData(pieData);
        // Clears any leftover highlight before redrawing with the new data.
        mPieChart.highlightValues(null);
        mPieChart.invalidate();
    }

    /**
     * Draws one bar group under a single minutes label, with a home series and a roaming series
     * side by side, each holding one entry at x index 0.
     */
    private void updateCalls(boolean incoming, long totalHomeNetworkDuration,
            long totalRoamingDuration, String operatorName) {
        BarChart chart = (incoming ? mIncomingCallsBarChart : mOutgoingCallsBarChart);
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

        ArrayList<String> xVals = new ArrayList<String>();
        xVals.add(getString(R.string.minutes));

        // Dividing by 60 turns the duration into minutes, which mValueFormatter turns back into
        // milliseconds; 150 gives 2.5 here and a 150000 ms label.
        yVals1.add(new BarEntry((totalHomeNetworkDuration / 60f), 0));
        BarDataSet set1 = new BarDataSet(yVals1, operatorName);

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);

        ArrayList<BarEntry> yVals2 = new ArrayList<BarEntry>();
        yVals2.add(new BarEntry((totalRoamingDuration / 60f), 0));

        BarDataSet set2 = new BarDataSet(yVals2, getString(R.string.roaming_network));
        dataSets.add(set2);

        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(11f);

        // Home bars are green and roaming bars are yellow, set on each series after the BarData is
        // built.
        int[] colors1 = {getResources().getColor(R.color.ic_circle_green)};

        set1.setColors(colors1);

        colors1 = new int[] {getResources().getColor(R.color.ic_circle_yellow)};
        set2.setColors(colors1);

        data.setValueFormatter(mValueFormatter);
        // Both axes use the whole-number formatter, so only integral minute ticks get labels.
        chart.getAxisLeft().setValueFormatter(mFailedCallCountFormatter);
        chart.getAxisRight().setValueFormatter(mFailedCallCountFormatter);

        chart.setData(data);
        chart.invalidate();
    }

    /**
     * Set this before the spinner fires or onResume runs, or no call logs will be requested.
     */
    public void setListener(CallsViewListener listener) {
        mListener = listener;
    }

    /**
     * Returns the start of the last selected timeframe, or today's zeroed time if none was chosen.
     */
    public long getSince() {
        return since;
    }

}
