package com.mitavia.icemengine.utils;

/**
 * Source of both clocks. elapsedRealtime does not jump when the wall clock is changed;
 * currentTimeMillis can.
 */
public interface SdkSystemClock {

    /**
     * Returns milliseconds since boot, including time spent in sleep.
     *
     * @see android.os.SystemClock#elapsedRealtime()
     */
    public long elapsedRealtime();

    /**
     * Returns milliseconds since January 1, 1970.
     *
     * @see System#currentTimeMillis
     */
    public long currentTimeMillis();

}
