// Stand-in for MPAndroidChart 2.1's HorizontalBarChart (com.github.mikephil.charting.charts), written from the app's
// callers: a bar chart with horizontal bars; like the others it draws no chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalBarChart extends BarChart {

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
