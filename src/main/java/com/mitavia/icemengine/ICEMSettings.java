/*
 * Static getters and setters for the engine's settings, spread over two SharedPreferences stores.
 * The app's default preferences hold the four user options: autostart, speed unit, active
 * monitoring and network type. A private file named by PREFS_NAME holds everything else, such as
 * the disclaimer, token, operator id, timeframes, IMSI, server configuration, anonymous mode and
 * logging. Every setter, and getNetworkType when it rewrites, saves with commit(), so the value is
 * on disk before the call returns. isSystemGpsAllowed is the one method that reads the platform's
 * secure settings instead of the app's stores.
 */
package com.mitavia.icemengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.mitavia.icemengine.utils.QDLog;

public class ICEMSettings {


    /**
     * Key strings are the stored identifiers, so renaming one loses any value already saved under
     * the old name.
     */
    public static final String SETTING_VERSION                  = "version";

    public static final String SETTING_AUTOSTART                = "autostart";
    public static final String SETTING_ACTIVE_MONITORING        = "active_monitoring";
    public static final String SETTING_NETWORK_TYPE             = "network_type";
    public static final String SETTING_DISCLAIMER_ACCEPTED      = "disclaimerAccept";
    public static final String SETTING_TIMEFRAME                = "time_frame";
    public static final String SETTING_SPEED_UNIT               = "speed_unit";

    public static final String SETTING_OPERATOR_ID              = "operatorId";

    public static final String SETTING_DEVICE_ID                = "deviceId";
    public static final String SETTING_IMSI                     = "imsi";
    public static final String SETTING_TOKEN                    = "token";

    /**
     * These keys are package-private; only this package's setters can write them, while their
     * getters further down are public.
     */
    static final String SETTING_SERVER_ADDRESS        = "server_address";
    static final String SETTING_SERVER_API_KEY        = "api_key";
    static final String SETTING_HOST_LOOKUP_URL       = "host_lookup_url";
    static final String SETTING_ANONYMOUS_MODE        = "anonymous_mode";

    public static final String SETTING_KEY_EULA                    = "eula";

    public static final String SETTING_PLAY_SERVICES            = "play_services";

    /**
     * Private key, so the timeframe stored under it can only be set and read through
     * setCallQualityTimeframe and getCallQualityTimeFrame.
     */
    private static final String SETTING_CALL_QUALITY_TIMEFRAME   = "call_quality_timeframe";

    /**
     * Network types are saved as decimal strings made by Integer.toString, not as ints, and
     * getNetworkType parses them back.
     */
    public final static int  SETTING_NETWORK_TYPE_MOBILE_ONLY = 0;
    public final static int  SETTING_NETWORK_TYPE_WIFI_ONLY   = 1;
    public final static int  SETTING_NETWORK_TYPE_MOBILE_WIFI = 2;

    private static final String SETTING_LOGS_ENABLED = "logs_enabled";

    public static final String SETTING_TOOLTIP_UNDERSTOOD                    = "tooltip_understood";
    public static final String SETTING_LEGAL_NOTICES = "legal_notices";

    /**
     * Name of the private preferences file; the mode 0 passed with it throughout is
     * Context.MODE_PRIVATE.
     */
    private static final String PREFS_NAME         = "iCemSettings";
    private static final String TAG                = "ICEMSettings";

    /**
     * Holds only static members, so the private constructor stops anyone creating an instance.
     */
    private ICEMSettings(){
    }

    /**
     * Reads the default preferences, so autostart is on when the key was never written.
     */
    public static boolean getAutoStartup(final Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean autostart = preferences.getBoolean(SETTING_AUTOSTART, true);
        return autostart;
    }

    /**
     * The stored boolean means "Mbps" when true, and the method returns its inverse. With no
     * stored value the default true gives false, meaning Mbps; storing false gives true, meaning
     * kBps.
     */
    public static boolean isSpeedUnitkBps(final Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isSpeedUnitMbps = preferences.getBoolean(SETTING_SPEED_UNIT, true);
        return !isSpeedUnitMbps;
    }

    /**
     * Active monitoring counts as on until something stores false under this key in the default
     * preferences.
     */
    static boolean isActiveMonitoringOn(final Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean activeMonitoringOn = preferences.getBoolean(SETTING_ACTIVE_MONITORING, true);
        return activeMonitoringOn;
    }

    /**
     * Unlike the user options, the logging flag lives in the private file and is off by default.
     */
    public static boolean isLogsEnabled(final Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getBoolean(SETTING_LOGS_ENABLED, false);
    }

    public static void setLogsEnabled(final Context context, final boolean isEnabled) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        settings.edit().putBoolean(SETTING_LOGS_ENABLED, isEnabled).commit();
    }

    /**
     * Always ends by returning MOBILE_ONLY. A stored "2" parses to 2, which is rewritten to "0"
     * and replaced by 0. A stored value that is not a number makes Integer.parseInt throw
     * NumberFormatException before any rewrite.
     */
    public static int getNetworkType(final Context context) {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        int result = Integer.parseInt(preferences.getString(SETTING_NETWORK_TYPE,
                Integer.toString(ICEMSettings.SETTING_NETWORK_TYPE_MOBILE_ONLY)));
        // Any type other than mobile-only is written back as mobile-only, so later reads, and the
        // settings UI bound to this key, see "0".
        if (result != SETTING_NETWORK_TYPE_MOBILE_ONLY){
            preferences.edit().putString(SETTING_NETWORK_TYPE,
                    Integer.toString(ICEMSettings.SETTING_NETWORK_TYPE_MOBILE_ONLY)).commit();
            result = SETTING_NETWORK_TYPE_MOBILE_ONLY;
        }
        return result; // wifi is disabled => default MOBILE_ONLY
    }

    /**
     * False until setDisclaimerAccepted runs; nothing here can turn the flag back to false.
     */
    public static boolean isDisclaimerAccepted(final Context context){
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        boolean result = settings.getBoolean(SETTING_DISCLAIMER_ACCEPTED, false);
        return result;
    }

    public static void setDisclaimerAccepted(Context context) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SETTING_DISCLAIMER_ACCEPTED, true);
        editor.commit();
    }

    /**
     * Returns true whatever setPlayServicesAccepted has stored; the stored flag is never read in
     * this class.
     */
    public static boolean isPlayServicesAccepted(Context context){
        return true;
    }

    public static void setPlayServicesAccepted(Context context, boolean accepted) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SETTING_PLAY_SERVICES, accepted);
        editor.commit();
    }


    /**
     * Defaults to false until setTooltipUnderstood stores a value.
     */
    public static boolean isTooltipUnderstood(final Context context){
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        boolean result  = settings.getBoolean(SETTING_TOOLTIP_UNDERSTOOD, false);
        return result;
    }

    public static void setTooltipUnderstood(Context context, boolean understood) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SETTING_TOOLTIP_UNDERSTOOD, understood);
        editor.commit();
    }


    /**
     * Reads the token twice: once so the log can show only whether it is null, never the value,
     * and once for the return. Gives null when no token is stored.
     */
    public static String getToken(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        QDLog.d(TAG, "getToken(" + context + "), null: " + (settings.getString(SETTING_TOKEN, null) == null),  false);
        return settings.getString(SETTING_TOKEN, null);
    }

    /**
     * The log line records the id before it is saved.
     */
    public static void setOperatorID(Context context, int operatorId) {
        QDLog.d(TAG, "setOperatorID(" + operatorId + ")", false);
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt(SETTING_OPERATOR_ID, operatorId);
        editor.commit();
    }

    /**
     * -1 marks "no operator id stored".
     */
    public static int getOperatorID(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getInt(SETTING_OPERATOR_ID, -1);
    }


    public static void setSettingTimeframe(Context context, int timeFrame) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt(SETTING_TIMEFRAME, timeFrame);
        editor.commit();
    }

    /**
     * Saved apart from the general timeframe under its own private key.
     */
    public static void setCallQualityTimeframe(Context context, int timeFrame) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt(SETTING_CALL_QUALITY_TIMEFRAME, timeFrame);
        editor.commit();
    }

    /**
     * Defaults to 0 when unset, unlike getSettingTimeFrame, which defaults to 2.
     */
    public static int getCallQualityTimeFrame(Context context) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getInt(SETTING_CALL_QUALITY_TIMEFRAME, 0);

    }

    /**
     * Gives 2 when setSettingTimeframe has never run.
     */
    public static int getSettingTimeFrame(Context context) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getInt(SETTING_TIMEFRAME, 2);

    }


    /**
     * Logs only whether the token is null. Under the SharedPreferences contract, putString with
     * null removes the key, so getToken then returns null again.
     */
    public static void setToken(final Context context, final String token) {
        QDLog.d(TAG, "setToken, null: " + (token == null), false);
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(SETTING_TOKEN, token);
        editor.commit();
    }

    /**
     * LOCATION_PROVIDERS_ALLOWED is a comma-separated provider list, and the check is a plain
     * substring search, so any entry containing "gps" counts as allowed.
     */
    public static boolean isSystemGpsAllowed(final Context context) {
        boolean result = false;
        String providersAllowed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        int pos = providersAllowed.indexOf("gps");
        if (pos >= 0) {
            result = true;
            QDLog.d(TAG, "isSystemGpsAllowed() == true", false);
        } else {
            QDLog.d(TAG, "isSystemGpsAllowed() == false", false);
        }
        return result;
    }

    /**
     * Relies on getNetworkType, which returns MOBILE_ONLY, so this yields true.
     */
    public static boolean isTrackingMobile(Context context){
        final int networkType = getNetworkType(context);
        return networkType == ICEMSettings.SETTING_NETWORK_TYPE_MOBILE_ONLY || networkType == ICEMSettings.SETTING_NETWORK_TYPE_MOBILE_WIFI;
    }
    
    /**
     * Relies on getNetworkType, which returns MOBILE_ONLY, so this yields false.
     */
    public static boolean isTrackingWifi(Context context){
        final int networkType = getNetworkType(context);
        return networkType == ICEMSettings.SETTING_NETWORK_TYPE_WIFI_ONLY || networkType == ICEMSettings.SETTING_NETWORK_TYPE_MOBILE_WIFI;
    }
    
    /**
     * Returns the literal "n/a" when no IMSI is stored, never null.
     */
    public static String getIMSI(Context context) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString(SETTING_IMSI, "n/a");
    }
    
    /**
     * As with the token, passing null removes the stored IMSI, so getIMSI falls back to "n/a".
     */
    public static void setIMSI(final Context context, final String imsi) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SETTING_IMSI, imsi);
        editor.commit();
    }

    /**
     * Server configuration is written only from within this package and read through the public
     * getters below.
     */
    static void setServerApiKey(final Context context, final String serverApiKey) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        settings.edit().putString(ICEMSettings.SETTING_SERVER_API_KEY, serverApiKey).commit();
    }

    static void setHostLookupUrl(final Context context, final String hostLookupUrl) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        settings.edit().putString(ICEMSettings.SETTING_HOST_LOOKUP_URL, hostLookupUrl).commit();
    }

    static void setServerAddress(final Context context, final String serverAddress) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        settings.edit().putString(ICEMSettings.SETTING_SERVER_ADDRESS, serverAddress).commit();
    }

    static void setAnonymousMode(Context context, final boolean isAnonymous) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        settings.edit().putBoolean(ICEMSettings.SETTING_ANONYMOUS_MODE, isAnonymous).commit();
    }

    /**
     * An unset API key comes back as an empty string, not null.
     */
    public static String getServerApiKey(Context context) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString(ICEMSettings.SETTING_SERVER_API_KEY, "");
    }

    /**
     * Like the API key, an unset lookup URL reads as an empty string.
     */
    public static String getHostLookupUrl(Context context) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString(ICEMSettings.SETTING_HOST_LOOKUP_URL, "");
    }

    /**
     * Unlike the API key and lookup URL, an unset server address reads as null, so callers must
     * test for null, not emptiness.
     */
    public static String getServerAddress(Context context) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString(ICEMSettings.SETTING_SERVER_ADDRESS, null);
    }

    /**
     * Anonymous mode is on until setAnonymousMode stores false.
     */
    public static boolean isAnonymousMode(Context context) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getBoolean(ICEMSettings.SETTING_ANONYMOUS_MODE, true);
    }
}
