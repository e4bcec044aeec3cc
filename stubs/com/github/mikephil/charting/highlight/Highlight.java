// Stand-in for MPAndroidChart 2.1's Highlight (com.github.mikephil.charting.highlight), written from the app's
// callers, which name it only as a type: a highlighted value of a chart.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
