/*
 * Checks TimeUtil's time frames and its same-minute and same-day checks against a clock frozen at
 * one instant in a zone with summer time. setUp saves the JVM's default zone, switches it, and
 * installs a Clock whose wall time reads mNow; tearDown restores both, so later tests see the real
 * zone and time. Expected instants come from at(), which reads calendar fields in the same default
 * zone, so each assertion compares local times.
 */
package com.mitavia.icemengine.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The time frames of the quality page (today, last week) and the cache checks of ServerManager
 * (same minute, same day), in local time with a fixed clock.
 */
public class TimeUtilTest
{
  /**
   * The JVM-wide default zone before setUp, kept so tearDown can put it back for the tests that
   * run after this class.
   */
  private TimeZone mDefaultZone;
  private long mNow;

  @Before
  public void setUp()
  {
    mDefaultZone = TimeZone.getDefault();
    // A fixed zone makes the expected values the same on any host, including where local midnight
    // and the summer-time shift fall.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    // Tuesday 31 March 2015, 14:05:30.500; summer time began on the Sunday before.
    setNow(at(2015, Calendar.MARCH, 31, 14, 5, 30, 500));
  }

  @After
  public void tearDown()
  {
    TimeZone.setDefault(mDefaultZone);
    // Clock is static, so without this the frozen time would stay installed for every later test.
    Clock.setClock(new SdkSystemClock()
    {
      public long elapsedRealtime() { return android.os.SystemClock.elapsedRealtime(); }
      public long currentTimeMillis() { return System.currentTimeMillis(); }
    });
  }

  private void setNow(final long now)
  {
    mNow = now;
    Clock.setClock(new SdkSystemClock()
    {
      public long elapsedRealtime() { return 0; }
      public long currentTimeMillis() { return mNow; }
    });
  }

  private static long at(int year, int month, int day, int hour, int minute, int second, int ms)
  {
    Calendar cal = Calendar.getInstance();
    // clear() resets every field first, so nothing from the current instant leaks into the result.
    cal.clear();
    cal.set(year, month, day, hour, minute, second);
    cal.set(Calendar.MILLISECOND, ms);
    return cal.getTimeInMillis();
  }

  @Test
  public void timeFramesStartAtLocalMidnightAndSameTimeSevenDaysAgo()
  {
    assertEquals(at(2015, Calendar.MARCH, 31, 0, 0, 0, 0), TimeUtil.getTimeStampOfMidnight());
    // Seven calendar days back across the switch to summer time: 167 hours, not 168.
    assertEquals(at(2015, Calendar.MARCH, 24, 14, 5, 30, 500), TimeUtil.getTimeStampOfLastWeek());
    // The quarter-hour frame is plain subtraction: 15 × 60 × 1000 = 900000 ms before now.
    assertEquals(mNow - 15 * 60 * 1000, TimeUtil.getTimeStampFromLast15Minutes());
  }

  @Test
  public void sameMinuteAndSameDayFollowTheCalendar()
  {
    // The first millisecond of the current minute counts, and one millisecond earlier does not.
    assertTrue(TimeUtil.isTimeStampFromThisMinute(at(2015, Calendar.MARCH, 31, 14, 5, 0, 0)));
    assertFalse(TimeUtil.isTimeStampFromThisMinute(at(2015, Calendar.MARCH, 31, 14, 4, 59, 999)));
    // The same hour and minute a day earlier is rejected, so the whole date is compared and not
    // only the minute of the hour.
    assertFalse(TimeUtil.isTimeStampFromThisMinute(at(2015, Calendar.MARCH, 30, 14, 5, 30, 0)));

    assertTrue(TimeUtil.isTimeStampFromThisDay(at(2015, Calendar.MARCH, 31, 0, 0, 0, 0)));
    assertFalse(TimeUtil.isTimeStampFromThisDay(at(2015, Calendar.MARCH, 30, 23, 59, 59, 999)));
    // Same month, day and time a year earlier is rejected, so the year is part of the day check.
    assertFalse(TimeUtil.isTimeStampFromThisDay(at(2014, Calendar.MARCH, 31, 14, 5, 30, 0)));
  }
}
