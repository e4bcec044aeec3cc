// Stand-in for MPAndroidChart 2.1's BarEntry (com.github.mikephil.charting.data), written from the app's callers:
// one bar's value at its x index.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
