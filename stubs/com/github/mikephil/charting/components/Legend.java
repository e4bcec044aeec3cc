// Stand-in for MPAndroidChart 2.1's Legend (com.github.mikephil.charting.components), written from the app's
// callers: a chart's legend, keeping its settings (the stand-in draws no chart).
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendPosition {
        RIGHT_OF_CHART
    }

    private boolean mEnabled = true;
    private LegendPosition mPosition;
    private float mXEntrySpace;
    private float mYEntrySpace;
    private float mYOffset;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setPosition(LegendPosition position) {
        mPosition = position;
    }

    public void setXEntrySpace(float space) {
        mXEntrySpace = space;
    }

    public void setYEntrySpace(float space) {
        mYEntrySpace = space;
    }

    public void setYOffset(float offset) {
        mYOffset = offset;
    }
}
