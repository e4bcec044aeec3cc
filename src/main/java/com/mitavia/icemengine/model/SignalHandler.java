/*
 * Turns an Android SignalStrength snapshot into a Signal object. Each metric is read through
 * reflection by getter name, so a getter missing on the running platform yields Integer.MAX_VALUE
 * instead of an error. getSignal calls getValueWithMethod for each metric, and that method falls
 * back to parsing the SignalStrength string for four LTE metrics. isValidValue then checks every
 * result against a per-metric range, some of which depend on the network generation. Only values
 * that pass are copied into the Signal, and one of several candidates becomes the overall signal
 * strength. getSignalValues is a separate diagnostic that logs every no-argument getter.
 */
package com.mitavia.icemengine.model;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mitavia.icemengine.utils.QDLog;

import java.lang.reflect.Method;

public class SignalHandler {
    /**
     * Used both as the getter name to invoke and as the key for isValidValue, so both uses must
     * keep the same string.
     */
    private static final String LTE_SIGNAL_STRENGTH = "getLteSignalStrength";

    private static final String TAG = SignalHandler.class.getSimpleName();

    private SignalStrength signalStrength;
    private TelephonyManager telephonyManager;

    /**
     * Logs the values of all getter methods of the given SignalStrength.
     *
     * @param sig Signal input
     */
    public static final void getSignalValues(SignalStrength sig) {
        // One try wraps the whole loop, so the first getter that throws ends the listing. Getters
        // that take arguments are skipped.
        try {
            Method[] methods = SignalStrength.class.getMethods();
            QDLog.d(TAG, "************* METHODS ************************", false);
            for (Method mthd : methods) {
                String name = null;
                if (mthd != null) {
                    name = mthd.getName();
                }
                if (name != null) {
                    String lowerCaseMethodName = name.toLowerCase();
                    // The prefix test is case-insensitive and getMethods includes inherited public
                    // methods, so getters such as getClass are logged too.
                    if ((lowerCaseMethodName.startsWith("get") || lowerCaseMethodName.startsWith("is"))
                            && mthd.getParameterTypes().length == 0) {
                        Object value = mthd.invoke(sig);
                        Log.i(TAG, mthd.getName() + "() :" + value);
                    }
                }
            }
            QDLog.d(TAG, "*************************************", false);
        } catch (Exception e) {
            QDLog.e(TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Builds a Signal for the given network type. Each metric that fails isValidValue is left
     * unset on the Signal. The chosen signal strength is always set, even when it is still
     * Integer.MAX_VALUE.
     */
    public static Signal getSignal(SignalStrength mSignalStrength, int networkType) {
        Signal s = new Signal();
        int gsmSignalStrength = mSignalStrength.getGsmSignalStrength();
        int gsmBitErrorRate = mSignalStrength.getGsmBitErrorRate();
        // int is Integer.MAX_VALUE when not valid
        int asuLevel = getValueWithMethod(mSignalStrength, "getAsuLevel", networkType);
        // LTE getters are queried only for generation 4. On other generations they stay MAX_VALUE
        // and their Ok flags are false without validation.
        boolean isLte = HandoverState.getGeneration(networkType) == 4;
        int lteRssi = isLte ? getValueWithMethod(mSignalStrength, LTE_SIGNAL_STRENGTH, networkType) : Integer.MAX_VALUE;
        int lteRsrp = isLte ? getValueWithMethod(mSignalStrength, "getLteRsrp", networkType) : Integer.MAX_VALUE;
        int lteRsrq = isLte ? getValueWithMethod(mSignalStrength, "getLteRsrq", networkType) : Integer.MAX_VALUE;
        int lteRssnr = isLte ? getValueWithMethod(mSignalStrength, "getLteRssnr", networkType) : Integer.MAX_VALUE;
        int lteCqi = isLte ? getValueWithMethod(mSignalStrength, "getLteCqi", networkType) : Integer.MAX_VALUE;
        int dbm = getValueWithMethod(mSignalStrength, "getDbm", networkType);
        // Choice order: a positive, valid GSM value wins. A nonzero GSM value triggers the
        // level-derived fallback if it is valid (negative down to -5 on 2G) or if neither LTE RSSI
        // nor ASU level is valid. Otherwise a valid LTE RSSI is used, and failing that the raw ASU
        // level. Example on LTE: GSM 99 fails its range (below 99), the second test is false
        // because LTE RSSI 25 is valid, so the result is 25.
        int usedSignalStrength = Integer.MAX_VALUE;

        boolean isLteRssiOk = isLte && isValidValue(lteRssi, LTE_SIGNAL_STRENGTH, networkType);
        boolean isLteRsrpOk = isLte && isValidValue(lteRsrp, "getLteRsrp", networkType);
        boolean isLteRssnrOk = isLte && isValidValue(lteRssnr, "getLteRssnr", networkType);
        boolean isLteCqiOk = isLte && isValidValue(lteCqi, "getLteCqi", networkType);
        boolean isLteRsrqOk = isLte && isValidValue(lteRsrq, "getLteRsrq", networkType);
        boolean isDbmOk = isValidValue(dbm, "getDbm", networkType);
        boolean isAsuLevelOk = isValidValue(asuLevel, "getAsuLevel", networkType);
        //assign values:
        if (gsmSignalStrength > 0 && isValidValue(gsmSignalStrength, "getGsmSignalStrength", networkType)) {
            //GSM value (mostly in 3G)
            usedSignalStrength = gsmSignalStrength;
        } else if (gsmSignalStrength != 0 && (isValidValue(gsmSignalStrength, "getGsmSignalStrength", networkType)
                || !isLteRssiOk && !isAsuLevelOk)) {
            // Fall back to a value derived from the signal level
            int calculatedLevel = getAsuFromSignalLevel(mSignalStrength, networkType);

            // The derived ASU value (1 to 20) is checked against the generation's ASU range, and
            // any generation other than 2, 3 or 4 rejects it. If it is rejected, the GSM value is
            // kept only if it is valid; otherwise the strength stays MAX_VALUE.
            if (isValidValue(calculatedLevel, "getAsuLevel", networkType)) {
                usedSignalStrength = calculatedLevel;
            } else if (isValidValue(gsmSignalStrength, "getGsmSignalStrength", networkType)) {
                usedSignalStrength = gsmSignalStrength;
            }
        } else if (isLteRssiOk) {
            usedSignalStrength = lteRssi;
        } else {
            // Reached when LTE RSSI is unusable and either GSM is 0 or the ASU level is valid.
            // When GSM is 0, asuLevel is used even if it failed validation, for example MAX_VALUE.
            usedSignalStrength = asuLevel;
        }

        //set values
        if (isValidValue(gsmBitErrorRate, "getGsmBitErrorRate", networkType)) {
            s.setmBitErrorRate(gsmBitErrorRate);
        }
        if (isDbmOk) {
            s.setDbm(dbm);
        }
        if (isAsuLevelOk) {
            s.setAsuLevel(asuLevel);
        }
        if (isLteCqiOk) {
            s.setCQI(lteCqi);
        }
        if (isLteRsrpOk) {
            s.setRSRP(lteRsrp);
        }
        if (isLteRssnrOk) {
            s.setRSSNR(lteRssnr);
        }
        if (isLteRsrqOk) {
            s.setRSRQ(lteRsrq);
        }
        if (networkType != -1) {
            s.setNetworkType(networkType);
        }
        // Set unconditionally, so an unresolved strength reaches the Signal as Integer.MAX_VALUE.
        s.setmSignalStrenght(usedSignalStrength);

        return s;
    }

    /**
     * Maps the 0–4 signal level to an ASU-like number: 4→20, 3→10, 2→7, 1→4, and any other level
     * (in practice 0) →1. getValueWithMethod already turns an invalid or missing level into
     * MAX_VALUE, which is passed through.
     */
    private static final int getAsuFromSignalLevel(SignalStrength signalStrength, int networkType) {
        int level = getValueWithMethod(signalStrength, "getLevel", networkType);
        if (level != Integer.MAX_VALUE) {
            if (level == 4) {
                return 20;
            } else if (level == 3) {
                return 10;
            } else if (level == 2) {
                return 7;
            } else if (level == 1) {
                return 4;
            } else {
                return 1;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Invokes the named no-argument getter and unboxes its result. A missing method, a throwing
     * call, a null result or a non-Integer result all leave MAX_VALUE. Any value that then fails
     * isValidValue for this network type is replaced by the string-parsing result. That parser
     * knows only four LTE names, so for any other name an invalid value ends as MAX_VALUE; for
     * example, an RSRP of -150 is replaced by the parsed token.
     */
    private static final int getValueWithMethod(SignalStrength s, String aMethodName, int networkType) {
        int res = Integer.MAX_VALUE;

        try {
            Class<?> cls = SignalStrength.class;
            // A null parameter-type array selects the overload with no parameters.
            Method method = cls.getMethod(aMethodName, (Class[]) null);
            res = (Integer) method.invoke(s);
        } catch (Exception e) {
            // aMethodName is not supported, the value stays invalid
        }

        if (!isValidValue(res, aMethodName, networkType)) {
            // Parse the SignalStrength string, whose values are:
            // gsm rssi, gsm ber, cdma dbm, cdma ecio, evdo dbm, evdo ecio, evdo signal to noise ratio, lte signal strength, lte rsrp,
            // lte rsrq, lte rssnr, lte cqi
            String[] parsedString = s.toString().split(" ");
            // The parsed value is returned without a range check here; getSignal validates it
            // again before use.
            res = getLteValueFromParsing(parsedString, aMethodName);
        }

        return res;
    }

    /**
     * Reads RSRP, RSRQ, RSSNR and CQI from tokens 9 to 12 of the space-split string. Fewer than 13
     * tokens, a null array or any other name gives MAX_VALUE, as does a token that is not an
     * integer.
     */
    private static final int getLteValueFromParsing(String[] parsed, String valueName) {
        int returnValue = Integer.MAX_VALUE;
        if (parsed != null && parsed.length >= 13) {

            if ("getLteRsrp".equals(valueName)) {
                return tryParseInteger(parsed[9]);
            } else if ("getLteRsrq".equals(valueName)) {
                return tryParseInteger(parsed[10]);
            } else if ("getLteRssnr".equals(valueName)) {
                return tryParseInteger(parsed[11]);
            } else if ("getLteCqi".equals(valueName)) {
                return tryParseInteger(parsed[12]);
            }
        }

        return returnValue;
    }

    /**
     * MAX_VALUE and MIN_VALUE are rejected for every name as "no value" markers. Each known getter
     * name then has inclusive bounds, and an unknown name is always invalid. GSM and LTE strength
     * accept values down to -5 on 2G and down to 0 otherwise, and must stay below 99. The ASU
     * level has a separate upper bound for each generation and fails for any generation other than
     * 2, 3 or 4.
     */
    private static final boolean isValidValue(int value, String methodName, int currentNetworkType) {
        if (value == Integer.MAX_VALUE || value == Integer.MIN_VALUE) {
            return false;
        }

        boolean isOk = false;
        int currentNetGen = HandoverState.getGeneration(currentNetworkType);

        if ("getLteRsrp".equals(methodName)) {
            // Lte Rsrp
            isOk = value <= -44 && value >= -140;
        } else if ("getLteRsrq".equals(methodName)) {
            // Lte Rsrq
            isOk = value <= -3 && value >= -20;
        } else if ("getLteRssnr".equals(methodName)) {
            // Lte Rssnr
            isOk = value >= -200 && value <= 300;
        } else if (LTE_SIGNAL_STRENGTH.equals(methodName) || "getGsmSignalStrength".equals(methodName)) {
            // Lte && Gsm signal strength
            isOk = value >= (currentNetGen == 2 ? -5 : 0) && value < 99;
        } else if ("getAsuLevel".equals(methodName)) {
            // Asu level
            if (currentNetGen == 2) {
                isOk = value >= -5 && value < 91;
            } else if (currentNetGen == 3) {
                isOk = value >= 0 && value < 99;
            } else if (currentNetGen == 4) {
                isOk = value >= 0 && value < 97;
            }
        } else if ("getDbm".equals(methodName)) {
            // Dbm
            isOk = value <= 0;
        } else if ("getLteCqi".equals(methodName)) {
            // Lte Cqi
            isOk = value >= 0 && value <= 15;
        } else if ("getLevel".equals(methodName)) {
            // Signal level
            isOk = value >= 0 && value <= 4;
        } else if ("getGsmBitErrorRate".equals(methodName)) {
            // Gsm bit error rate
            isOk = value >= 0 && value <= 7;
        }

        return isOk;
    }

    /**
     * Returns MAX_VALUE, the "no value" marker, when the text is null or not a decimal integer.
     */
    private static int tryParseInteger(String str) {
        int returnValue = Integer.MAX_VALUE;
        try {
            returnValue = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }
        return returnValue;
    }
}
