// Stand-in for MPAndroidChart 2.1's YAxis (com.github.mikephil.charting.components), written from the app's
// callers: a chart's y axis, keeping its settings (the stand-in draws no chart).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis extends AxisBase {

    /** The axis that a data set's values are plotted against. */
    public enum AxisDependency {
        LEFT
    }

    private ValueFormatter mValueFormatter;
    private float mSpaceTop;
    private boolean mStartAtZero;

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }
}
