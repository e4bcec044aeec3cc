// Stand-in for MPAndroidChart 2.1's BarChart (com.github.mikephil.charting.charts), written from the app's callers:
// a bar chart view that keeps its data and settings and draws no chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
