/*
 * Routes wall-clock and elapsed-time reads through one replaceable static clock that starts as the
 * system sources, so every caller gets whichever clock setClock last installed.
 */
package com.mitavia.icemengine.utils;

import android.os.SystemClock;

public class Clock
{
  private static SdkSystemClock sdkSystemClock = new RealClock();

  private Clock()
  {
  }

  /**
   * Swaps the clock for all later calls in the process; a null argument is stored as is, and both
   * getters then throw.
   */
  public static void setClock(SdkSystemClock clock)
  {
    sdkSystemClock = clock;
  }

  public static long currentTimeMillis()
  {
    return sdkSystemClock.currentTimeMillis();
  }

  public static long elapsedRealtime()
  {
    return sdkSystemClock.elapsedRealtime();
  }

  private static class RealClock implements SdkSystemClock
  {
    @Override
    public long currentTimeMillis()
    {
      return System.currentTimeMillis();
    }
    @Override
    public long elapsedRealtime()
    {
      return SystemClock.elapsedRealtime();
    }
  }
}
