// Stand-in for MPAndroidChart 2.1's LineChart (com.github.mikephil.charting.charts), written from the app's callers:
// a line chart view that keeps its data, axes and viewport settings and draws no chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.LineData;

public class LineChart extends BarLineChartBase<LineData> {

    private final XAxis mXAxis = new XAxis();
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    private boolean mAutoScaleMinMax;
    private float mVisibleXRangeMaximum;
    private float mVisibleXRangeMinimum;
    private float mViewX;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMax = enabled;
    }

    public void setVisibleXRangeMaximum(float range) {
        mVisibleXRangeMaximum = range;
    }

    public void setVisibleXRangeMinimum(float range) {
        mVisibleXRangeMinimum = range;
    }

    /** Scrolls the view so that it starts at the x index given. */
    public void moveViewToX(float xIndex) {
        mViewX = xIndex;
        invalidate();
    }
}
