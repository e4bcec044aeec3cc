/*
 * Holds one Wi-Fi access point observation: BSSID, SSID, an id, channel, access point count and
 * overlap, strength, dBm and link speed. toJSON turns it into a JSON object. Every int field
 * starts at -1, which toJSON treats as unset and leaves out, so a real value of -1 cannot be sent.
 */
package com.mitavia.icemengine.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiLocation extends Data implements Serializable {
    private static final long serialVersionUID = 5107073440993677132L;

    private String mBSSID = null;
    private String mSSID = null;
    private int mWifiID = -1;
    private int mApChannel = -1;
    private int mApCount = -1;
    private int mApOverlap = -1;
    private int mSignalStrenght = -1;
    private int mDbm = -1;
    private int mLinkSpeed = -1;

    public String getBSSID() {
        return mBSSID;
    }

    public void setBSSID(String aBSSID) {
        mBSSID = aBSSID;
    }

    public String getSSID() {
        return mSSID;
    }

    public void setSSID(String aSSID) {
        mSSID = aSSID;
    }

    public int getWifiID() {
        return mWifiID;
    }

    public void setWifiID(int aWifiID) {
        mWifiID = aWifiID;
    }

    public int getApChannel() {
        return mApChannel;
    }

    public void setApChannel(int aApChannel) {
        mApChannel = aApChannel;
    }

    public int getApCount() {
        return mApCount;
    }

    public void setApCount(int aApCount) {
        mApCount = aApCount;
    }

    public int getApOverlap() {
        return mApOverlap;
    }

    public void setApOverlap(int aApOverlap) {
        mApOverlap = aApOverlap;
    }

    /**
     * Returns null when both SSID and BSSID are null. Otherwise it always adds "nw" with 30, then
     * each string that is non-null and each int that differs from -1. If a put throws
     * JSONException, the entries added so far are still returned.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject obj = null;
        if ((mSSID != null) || (mBSSID != null)) {
            obj = new JSONObject();
            try {
                obj.put("nw", 30);
                if (mWifiID != -1) {
                    obj.put("wifiid", mWifiID);
                }
                if (mBSSID != null) {
                    obj.put("bssid", mBSSID);
                }
                if (mSSID != null) {
                    obj.put("ssid", mSSID);
                }
                if (mApCount != -1) {
                    obj.put("apcnt", mApCount);
                }
                if (mApChannel != -1) {
                    obj.put("apch", mApChannel);
                }
                if (mApOverlap != -1) {
                    obj.put("apovrl", mApOverlap);
                }
                if (mSignalStrenght != -1) {
                    obj.put("strength", mSignalStrenght);
                }
                if (mDbm != -1) {
                    obj.put("dbm", mDbm);
                }
                if (mLinkSpeed != -1) {
                    obj.put("linkspeed", mLinkSpeed);
                }
            } catch (JSONException ignored) {
            }
        }
        return obj;
    }

    /**
     * Every instance counts as valid whatever its fields hold; toJSON makes the null check on SSID
     * and BSSID instead.
     */
    @Override
    boolean isValid() {
        return true;
    }

    public void setSignalStrenght(int signalStrenght) {
        mSignalStrenght = signalStrenght;
    }

    public void setDbm(int dbm) {
        mDbm = dbm;
    }

    public void setLinkSpeed(int linkSpeed) {
        mLinkSpeed = linkSpeed;
    }
}
