// Stand-in for MPAndroidChart 2.1's PieChart (com.github.mikephil.charting.charts), written from the app's callers:
// a pie chart view that keeps its data, highlighted values and settings and draws no chart, so an
// animation is only a redraw.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.highlight.Highlight;

public class PieChart extends Chart<PieData> {

    private Highlight[] mHighlights;
    private String mCenterText;
    private int mCenterTextColor;
    private float mCenterTextSize;
    private boolean mDrawCenterText = true;
    private boolean mUsePercentValues;
    private boolean mDrawHole = true;
    private boolean mHoleColorTransparent;
    private float mHoleRadius;
    private float mTransparentCircleRadius;
    private int mTransparentCircleColor;
    private float mRotationAngle;
    private boolean mRotationEnabled = true;
    private boolean mDrawSliceText = true;
    private boolean mLogEnabled;
    private float mDragDecelerationFrictionCoef;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Null clears the highlighted values. */
    public void highlightValues(Highlight[] highlights) {
        mHighlights = highlights;
        invalidate();
    }

    /**
     * MPAndroidChart animates the chart's values in over the given durations; here both durations
     * are ignored and the chart is only redrawn.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    /**
     * The duration and easing are ignored too, where MPAndroidChart would animate the y values
     * along that curve.
     */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    public void setCenterText(String text) {
        mCenterText = text;
    }

    public String getCenterText() {
        return mCenterText;
    }

    public void setCenterTextColor(int color) {
        mCenterTextColor = color;
    }

    public void setCenterTextSize(float size) {
        mCenterTextSize = size;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColorTransparent(boolean enabled) {
        mHoleColorTransparent = enabled;
    }

    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadius = percent;
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public void setDrawSliceText(boolean enabled) {
        mDrawSliceText = enabled;
    }

    public void setLogEnabled(boolean enabled) {
        mLogEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = coef;
    }
}
