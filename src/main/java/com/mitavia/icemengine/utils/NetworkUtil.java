/*
 * Reads Android connectivity, telephony and settings state to judge whether mobile data ought to
 * work, and builds a running text summary of what it found. isMobileNetworkUnavailable clears the
 * shared static summary, runs the individual checks (isMobileDataEnabled appends its own entry),
 * then adds its own fields and the uptime before deciding. isNetworkAvailable separately decides
 * whether the active connected network may be used, asking Configuration whether mobile or
 * non-mobile data is allowed given the roaming state. The summary is static, so all callers in the
 * process share it.
 */
package com.mitavia.icemengine.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.mitavia.icemengine.Configuration;

import java.lang.reflect.Method;

public class NetworkUtil {

    private static final String TAG = "NetworkUtil";
    /**
     * Diagnostic text read back through getPhoneNwSettings; resetPhoneNwSettings empties it and
     * isMobileDataEnabled and isMobileNetworkUnavailable append to it.
     */
    private static String mPhoneSettings;

    public static String getPhoneNwSettings() {
        return mPhoneSettings;
    }
    public static void addPhoneNwSettings(String aSetting) {
        // Appends by concatenation, so callers end or start each fragment with a separator to keep
        // the pieces readable as one comma-separated line.
        mPhoneSettings += aSetting;
    }
    public static void resetPhoneNwSettings() { mPhoneSettings = ""; }

    /**
     * @desc  Checks if current access point is wifi instead of mobile data
     */
    public static boolean isActiveNetworkWifi(Context aContext) {

        NetworkInfo networkInfo = null;
        boolean isWifi = false;
        try {
            ConnectivityManager cm  =  (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = cm.getActiveNetworkInfo();

            if (networkInfo != null) {
                // Any active type other than TYPE_MOBILE counts as wifi, so other non-mobile
                // transports also return true; with no active network, or on an exception, the
                // result stays false.
                isWifi =  (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE) ? true : false;
            } else {
                QDLog.d(TAG, "active network == null", true);
            }

        } catch (Exception e) {
            QDLog.e(TAG, e.toString());
        }

        return isWifi;
    }

    /**
     * @desc  Checks if mobile data is enabled (under settings)
     */
    public static boolean isMobileDataEnabled(Context aContext) {

        boolean result = true;
        boolean settings = true;
        boolean reflect_res = true;
        String reflect_call = "failed";

        try {
            // A missing "mobile_data" setting is treated as enabled, so it alone cannot report
            // data as off.
            settings = Settings.Secure.getInt(aContext.getContentResolver(), "mobile_data") == 1 ;
        } catch (Settings.SettingNotFoundException e) {
            QDLog.e(TAG, "mobile_data enabled setting not found: " + e.toString());
            settings = true;
        }

        // Both sources must agree on enabled. A null result from reflection keeps reflect_res
        // true, so the setting alone decides. Example: setting true and reflection false gives
        // false; setting true and reflection null gives true with refl_call "failed".
        Boolean call = isMobileDataEnabled_reflect(aContext);
        if (call != null) {
            reflect_res = call.booleanValue();
            reflect_call = "ok";
        }

        result = settings && reflect_res ? true : false;
        addPhoneNwSettings("mobile_data, settings: " + settings + ", refl_call:" + reflect_call + ", refl_value:" + reflect_res + ", ");
        return result;
    }

    /**
     * @desc  Reflect (magical) call getMobileDataEnabled to check if mobile data is disabled.
     *
     */
    public static Boolean isMobileDataEnabled_reflect(Context aContext) {

        Boolean result = null;

        Object connectivityService = aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) connectivityService;

        try {
            // Looks up getMobileDataEnabled on the runtime class of the manager and makes it
            // accessible. Any lookup or invocation failure is caught and returns null, which the
            // caller treats as unknown.
            Class<?> c = Class.forName(cm.getClass().getName());
            Method m = c.getDeclaredMethod("getMobileDataEnabled");
            m.setAccessible(true);
            result = (Boolean)m.invoke(cm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @desc  Checks if airplane mode is on
     */
    public static boolean isAirplaneModeOn(Context aContext) {

        // A missing setting defaults to 0, so it counts as off.
        return Settings.System.getInt(aContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }

    public static boolean isDataRoamingOn(Context aContext) {
        return Settings.System.getInt(aContext.getContentResolver(), Settings.System.DATA_ROAMING, 0) == 1;
    }


    /**
     * desc: Checks if network is available based on the current configuration.
     */
    public static boolean isNetworkAvailable(Context aContext) {
        ConnectivityManager conn = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean availableOrAllowed = false;

        NetworkInfo netInfo = conn.getActiveNetworkInfo();

        QDLog.d(TAG, "isNetworkAvailable(), Network info: " + (netInfo != null ? netInfo.toString() : "null"));

        // Only a connected active network can qualify. No network, or one still connecting,
        // returns false without consulting Configuration.
        if (netInfo != null && netInfo.isConnected()) {
            int type = netInfo.getType();
            boolean isRoaming = netInfo.isRoaming();

            // The roaming flag is passed through so the configuration can allow or forbid each
            // transport separately while roaming.
            if (type == ConnectivityManager.TYPE_MOBILE) {
                availableOrAllowed = Configuration.getInstance().isMobileDataAllowed(isRoaming);
                QDLog.d(TAG, "Network connected, Mobile allowed: " + availableOrAllowed);
            } else {
                availableOrAllowed = Configuration.getInstance().isWifiDataAllowed(isRoaming);
                QDLog.d(TAG, "Network connected, WiFi allowed: " + availableOrAllowed);
            }
        }

        return availableOrAllowed;
    }

    /**
     * desc: Checks if SIM is ready (in case of mobile data)
     */
    public static boolean isSimReady(Context aContext) {

        TelephonyManager telephonymanager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);

        // Any state other than SIM_STATE_READY, such as absent or locked, counts as not ready.
        if (telephonymanager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * desc: Checks if mobile network is unavailable although the phone settings allow mobile data
     */
    public static boolean isMobileNetworkUnavailable(Context aContext, boolean aRoamingNw){

        // Clears the summary first because isMobileDataEnabled appends to it, so the mobile_data
        // entry leads the text.
        resetPhoneNwSettings();
        boolean mobileDataEnabled = isMobileDataEnabled(aContext);
        boolean airplaneMode = isAirplaneModeOn(aContext);
        boolean simReady = isSimReady(aContext);
        boolean isWifi = isActiveNetworkWifi(aContext);
        boolean dataRoaming = isDataRoamingOn(aContext);

        addPhoneNwSettings("mobiledata: " + mobileDataEnabled + ", airplane:" + airplaneMode + ", simReady:" + simReady + ", wifi:" + isWifi + ", roam:" + aRoamingNw + ", dataroam: " + dataRoaming  );

        // Whole seconds since boot including sleep; for example 125400 ms becomes 125.
        long secsSinceBoot = SystemClock.elapsedRealtime()/1000;
        addPhoneNwSettings(", secsSinceBoot: " + secsSinceBoot  );

        // Returns true only when no setting explains missing data: not on wifi, data enabled,
        // airplane mode off and SIM ready. Example: on mobile with data enabled and the SIM ready,
        // aRoamingNw true with data roaming off returns false, while aRoamingNw false returns
        // true.
        if ((isWifi == false) && (mobileDataEnabled == true) && (airplaneMode == false) && (simReady == true)) {

            if ((aRoamingNw == true) && (dataRoaming == false)) {
                QDLog.d(TAG, "MOBILE DATA OK " + mPhoneSettings, false);
                return false; // roaming with data roaming off explains the missing data
            } else {
                QDLog.d(TAG, "MOBILE DATA NOT OK  " + mPhoneSettings, false);
                return true;
            }
        } else {
            QDLog.d(TAG, "MOBILE DATA OK " + mPhoneSettings, false);
            return false;
        }
    }
}
