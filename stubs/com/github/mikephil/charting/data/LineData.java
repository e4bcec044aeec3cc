// Stand-in for MPAndroidChart 2.1's LineData (com.github.mikephil.charting.data), written from the app's callers:
// the data of a line chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineData extends ChartData<LineDataSet> {

    public LineData() {
        super(new ArrayList<String>(), new ArrayList<LineDataSet>());
    }

    /** Adds the entry to the data set at dataSetIndex. */
    public void addEntry(Entry entry, int dataSetIndex) {
        mDataSets.get(dataSetIndex).addEntry(entry);
    }
}
