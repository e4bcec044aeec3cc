// Stand-in for MPAndroidChart 2.1's Entry (com.github.mikephil.charting.data), written from the app's callers: one
// value of a chart at its x index.
package com.github.mikephil.charting.data;

public class Entry {

    private final float mVal;
    private final int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    public int getXIndex() {
        return mXIndex;
    }
}
