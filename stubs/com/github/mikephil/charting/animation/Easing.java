// Stand-in for MPAndroidChart 2.1's Easing (com.github.mikephil.charting.animation), written from the app's
// callers: the easing curves a chart animation can take.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
