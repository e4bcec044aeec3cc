// Stand-in for MPAndroidChart 2.1's BarDataSet (com.github.mikephil.charting.data), written from the app's callers:
// one series of bars.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }
}
