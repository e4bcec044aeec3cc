// Stand-in for MPAndroidChart 2.1's ChartData (com.github.mikephil.charting.data), written from the app's callers:
// a chart's x values and its data sets, with the value label settings shared by all charts (kept,
// as the stand-in draws no chart).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<D extends DataSet<? extends Entry>> {

    private final List<String> mXVals;
    final List<D> mDataSets;
    private int mValueTextColor;
    private float mValueTextSize;
    private ValueFormatter mValueFormatter;

    ChartData(List<String> xVals, List<D> dataSets) {
        mXVals = new ArrayList<>(xVals);
        mDataSets = new ArrayList<>(dataSets);
    }

    /** The data set at index, or null when there is none. */
    public D getDataSetByIndex(int index) {
        return index >= 0 && index < mDataSets.size() ? mDataSets.get(index) : null;
    }

    public void addDataSet(D dataSet) {
        mDataSets.add(dataSet);
    }

    public void addXValue(String xVal) {
        mXVals.add(xVal);
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }
}
