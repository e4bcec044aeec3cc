// Stand-in for MPAndroidChart 2.1's LineDataSet (com.github.mikephil.charting.data), written from the app's callers:
// one line's entries and its drawing settings, which the stand-in only keeps.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one chart line's entries and drawing settings; its setters only store their values.
 */
public class LineDataSet extends DataSet<Entry> {

    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private float mLineWidth;
    private int mFillColor;
    private int mFillAlpha;
    private int mHighLightColor;
    private int mValueTextColor;
    private float mValueTextSize;
    private boolean mDrawCircles = true;
    private boolean mDrawFilled;
    private float mCircleSize;
    private final List<Integer> mCircleColors = new ArrayList<>();

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    /**
     * Stores the width as given, unlike MPAndroidChart, which bounds it and converts it from dp to
     * pixels.
     */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public void setCircleSize(float size) {
        mCircleSize = size;
    }

    public void setCircleColors(List<Integer> colors) {
        mCircleColors.clear();
        mCircleColors.addAll(colors);
    }
}
