/*
 * Writes tagged debug, warning and error lines either to standard output or through
 * FileUtil.writeToLog, depending on two static switches. Nothing is written until
 * setLogEnabled(true). A null tag or message becomes placeholder text, so each line still has both
 * fields.
 */
package com.mitavia.icemengine.utils;

public class QDLog {

	/**
	 * Off by default. ICEMMobileApplication turns it on only for debuggable builds.
	 */
	private static boolean LOG_ENABLED = false;

	/**
	 * When false, lines go to the log file as level, tag and message separated by tabs. For
	 * example, d("Net", "up") writes "D\tNet\tup".
	 */
	private static boolean USE_SYSTEM_OUT = false;

	public static void d(String aTag, String aMessage) {
		// The two-argument forms delegate with forceToFile set to false.
		d(aTag, aMessage, false);
	}
	
	public static void d(String aTag, String aMessage, boolean forceToFile) {
		if (LOG_ENABLED) {
			String tag = aTag == null ? "null tag" : aTag;
			String message = aMessage == null ? "null message" : aMessage;

            if (USE_SYSTEM_OUT) {
                System.out.println("D/" + tag + "\t" + message);
            } else {

               String errorMessage = "D\t" + tag + "\t" + message;
               FileUtil.writeToLog(errorMessage);
            }

		}
	}
	
	public static void w(String aTag, String aMessage) {
		w(aTag, aMessage, false);
	}
	
	public static void w(String aTag, String aMessage, boolean forceToFile) {
		if (LOG_ENABLED) {
			String tag = aTag == null ? "null tag" : aTag;
			String message = aMessage == null ? "null message" : aMessage;

            if (USE_SYSTEM_OUT) {
                System.out.println("W/" + tag + "\t" + message);
            } else {
               String errorMessage = "W\t" + tag + "\t" + message;
               FileUtil.writeToLog(errorMessage);
            }
		}
	}

	public static void setSystemOutEnabled(boolean aEnable) {
		USE_SYSTEM_OUT = aEnable;
	}

	public static void setLogEnabled(boolean aEnabled) {
		LOG_ENABLED = aEnabled;
	}
	
	public static boolean isLogEnabled() {
		return LOG_ENABLED;
	}
	
	public static void e(String aTag, String aMessage) {
		if (LOG_ENABLED) {
			String tag = aTag == null ? "null tag" : aTag;
			String message = aMessage == null ? "null message" : aMessage;
            if (USE_SYSTEM_OUT) {
                System.out.println("E/" + tag + "\t" + message);
            } else {
               String errorMessage = "E\t" + tag + "\t" + message;
               FileUtil.writeToLog(errorMessage);
            }
        }
	}	
}
