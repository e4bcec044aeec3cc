// Stand-in for MPAndroidChart 2.1's AxisBase (com.github.mikephil.charting.components), written from the app's
// callers: the settings shared by a chart's x and y axes. The stand-in draws no chart and only keeps
// them.
package com.github.mikephil.charting.components;

public abstract class AxisBase {

    private boolean mDrawGridLines = true;
    private boolean mDrawLabels = true;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }
}
