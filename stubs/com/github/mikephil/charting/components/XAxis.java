// Stand-in for MPAndroidChart 2.1's XAxis (com.github.mikephil.charting.components), written from the app's
// callers: a chart's x axis, keeping its settings.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
