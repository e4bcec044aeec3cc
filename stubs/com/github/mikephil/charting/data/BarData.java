// Stand-in for MPAndroidChart 2.1's BarData (com.github.mikephil.charting.data), written from the app's callers:
// the data of a bar chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
