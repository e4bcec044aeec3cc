// Stand-in for MPAndroidChart 2.1's PieData (com.github.mikephil.charting.data), written from the app's callers:
// the data of a pie chart, one data set of slices.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PieData extends ChartData<PieDataSet> {

    public PieData() {
        super(new ArrayList<String>(), new ArrayList<PieDataSet>());
    }

    public PieData(List<String> xVals, PieDataSet dataSet) {
        super(xVals, Collections.singletonList(dataSet));
    }
}
