package com.mitavia.icemengine.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers. Every time stamp is in epoch milliseconds; dates are shown and compared in the
 * device's local time zone. "Now" comes from Clock.
 * Must not log through QDLog: QDLog writes through FileUtil, which calls getTimeStamp().
 */
public class TimeUtil
{
  private static final long MINUTE = 60 * 1000;

  private TimeUtil()
  {
  }

  private static String format(String pattern, long milliseconds)
  {
    return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(milliseconds));
  }

  /**
   * Date and time, e.g. "2015-06-30 14:05:09".
   */
  public static String millisecondsToString(long milliseconds)
  {
    return format("yyyy-MM-dd HH:mm:ss", milliseconds);
  }

  /**
   * Date and time of a ticket, e.g. "2015-06-30 14:05".
   */
  public static String millisecondsToTicketTimeFormat(long milliseconds)
  {
    return format("yyyy-MM-dd HH:mm", milliseconds);
  }

  /**
   * Time of day only, e.g. "14:05".
   */
  public static String simpleTimeFromMilliseconds(long milliseconds)
  {
    return format("HH:mm", milliseconds);
  }

  /**
   * The prefix of each log file line, e.g. "2015-06-30 14:05:09.123".
   */
  public static String getTimeStamp()
  {
    return format("yyyy-MM-dd HH:mm:ss.SSS", Clock.currentTimeMillis());
  }

  /**
   * A call duration, e.g. "1h 2m 5s", "2m 30s" or "45s".
   */
  public static String getDurationString(long milliseconds)
  {
    long seconds = milliseconds / 1000;
    long hours = seconds / 3600;
    long minutes = (seconds / 60) % 60;
    seconds = seconds % 60;

    if (hours > 0)
    {
      return hours + "h " + minutes + "m " + seconds + "s";
    }
    if (minutes > 0)
    {
      return minutes + "m " + seconds + "s";
    }
    return seconds + "s";
  }

  /**
   * A player position, e.g. "2:05", or "1:02:05" from one hour on.
   */
  public static String getDurationAsString(long milliseconds)
  {
    long seconds = milliseconds / 1000;
    long hours = seconds / 3600;
    long minutes = (seconds / 60) % 60;
    seconds = seconds % 60;

    if (hours > 0)
    {
      return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds);
    }
    return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
  }

  public static long getTimeStampFromLast15Minutes()
  {
    return Clock.currentTimeMillis() - 15 * MINUTE;
  }

  /**
   * Today 00:00:00.000 local time.
   */
  public static long getTimeStampOfMidnight()
  {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(Clock.currentTimeMillis());
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();
  }

  /**
   * The same time of day seven calendar days ago, as CallsView's "last 7 days".
   */
  public static long getTimeStampOfLastWeek()
  {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(Clock.currentTimeMillis());
    cal.add(Calendar.DAY_OF_MONTH, -7);
    return cal.getTimeInMillis();
  }

  /**
   * True when the time stamp lies in the current calendar minute (local time).
   */
  public static boolean isTimeStampFromThisMinute(long timeStamp)
  {
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(Clock.currentTimeMillis());
    Calendar then = Calendar.getInstance();
    then.setTimeInMillis(timeStamp);
    return isSameDay(now, then)
        && now.get(Calendar.HOUR_OF_DAY) == then.get(Calendar.HOUR_OF_DAY)
        && now.get(Calendar.MINUTE) == then.get(Calendar.MINUTE);
  }

  /**
   * True when the time stamp lies in the current calendar day (local time).
   */
  public static boolean isTimeStampFromThisDay(long timeStamp)
  {
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(Clock.currentTimeMillis());
    Calendar then = Calendar.getInstance();
    then.setTimeInMillis(timeStamp);
    return isSameDay(now, then);
  }

  private static boolean isSameDay(Calendar a, Calendar b)
  {
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
        && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
  }
}
