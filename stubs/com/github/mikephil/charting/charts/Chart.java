// Stand-in for MPAndroidChart 2.1's Chart (com.github.mikephil.charting.charts), written from the app's callers: the
// base of the chart views. A plain View, inflated from layouts, that keeps the data, legend,
// selection listener and settings given to it and draws no chart. A user's tap on a value is open
// to a host (tapValue).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<?>> extends View {

    private T mData;
    private final Legend mLegend = new Legend();
    private OnChartValueSelectedListener mSelectionListener;
    private String mDescription;
    private String mNoDataText;
    private boolean mHighlightEnabled = true;
    private boolean mTouchEnabled = true;

    Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
    }

    public T getData() {
        return mData;
    }

    /** The stand-in draws nothing, so changed data only needs a redraw of the view. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * A tap on the value at xIndex of the data set: the selection listener gets it, when touch and
     * highlighting are on and the data set holds such a value.
     */
    public void tapValue(int xIndex, int dataSetIndex) {
        if (!mTouchEnabled || !mHighlightEnabled || mData == null || mSelectionListener == null) {
            return;
        }
        DataSet<? extends Entry> set = mData.getDataSetByIndex(dataSetIndex);
        Entry entry = set != null ? set.getEntryForXIndex(xIndex) : null;
        if (entry != null) {
            mSelectionListener.onValueSelected(entry, dataSetIndex, new Highlight());
        }
    }
}
