/*
 * Holds one signal reading and renders it as JSON, with isValid judging the reading from the
 * strength value alone. Unset fields keep marker values and toJSON skips them, so the output holds
 * only what was set. Only setmSignalStrenght stamps the reading with the current time, and that
 * timestamp is written only alongside the strength.
 */
package com.mitavia.icemengine.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields use Integer.MAX_VALUE as "not set". Bit error rate, dBm, timestamp and network type
 * use -1. toJSON() omits fields holding their marker.
 */
public class Signal extends Data implements Serializable {

    private static final long serialVersionUID = 4135977155502606936L;

    private int mSignalStrenght = Integer.MAX_VALUE;
    private int mBitErrorRate = -1;
    private int mDbm = -1;

    private int mRSRP = Integer.MAX_VALUE;
    private int mRSRQ = Integer.MAX_VALUE;
    private int mRSSNR = Integer.MAX_VALUE;
    private int mCQI = Integer.MAX_VALUE;
    private long mTimeStamp = -1;
    private int mAsu = Integer.MAX_VALUE;
    private int mNetworkType = -1;

    public Signal() {
    }

    public int getmSignalStrenght() {
        return mSignalStrenght;
    }

    public void setmSignalStrenght(int mSignalStrenght) {
        this.mSignalStrenght = mSignalStrenght;
        // The other setters leave the timestamp alone, so it tells when the strength was last set,
        // not when any other value changed.
        this.mTimeStamp = System.currentTimeMillis();
    }

    public int getmBitErrorRate() {
        return mBitErrorRate;
    }

    public void setmBitErrorRate(int mBitErrorRate) {
        this.mBitErrorRate = mBitErrorRate;
    }

    public int getDbm() {
        return mDbm;
    }

    public void setDbm(int aDbm) {
        this.mDbm = aDbm;
    }

    public int getRSRP() {
        return mRSRP;
    }

    public void setRSRP(int value) {
        this.mRSRP = value;
    }

    public int getRSRQ() {
        return mRSRQ;
    }

    public void setRSRQ(int value) {
        this.mRSRQ = value;
    }

    public int getRSSNR() {
        return mRSSNR;
    }

    public void setRSSNR(int value) {
        this.mRSSNR = value;
    }

    public int getCQI() {
        return mCQI;
    }

    public void setCQI(int value) {
        this.mCQI = value;
    }

    public void setAsuLevel(int asuLevel) {
        mAsu = asuLevel;
    }

    public int getAsu() {
        return mAsu;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setNetworkType(int networkType) {
        mNetworkType = networkType;
    }

    public int getmNetworkType() {
        return mNetworkType;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            // Integer.MIN_VALUE also counts as unset for the strength, though the default is
            // MAX_VALUE; for example a strength of 20 set through the setter adds both "strength"
            // and "ts".
            if ((mSignalStrenght != Integer.MAX_VALUE)&&(mSignalStrenght != Integer.MIN_VALUE)) {
                obj.put("strength", this.mSignalStrenght);
                if (this.mTimeStamp != -1) {
                    obj.put("ts", this.mTimeStamp);
                }
            }
            if (mDbm != -1) {
                obj.put("dbm", this.mDbm);
            }
            if (mBitErrorRate != -1) {
                obj.put("ber", mBitErrorRate);
            }
            // For an int, less than Integer.MAX_VALUE is the same test as not equal to it, so
            // these checks match the class's marker rule.
            if (mRSRP < Integer.MAX_VALUE) {
                obj.put("rsrp", this.mRSRP);
            }
            if (mRSRQ < Integer.MAX_VALUE) {
                obj.put("rsrq", this.mRSRQ);
            }
            if (mRSSNR < Integer.MAX_VALUE) {
                obj.put("rssnr", this.mRSSNR);
            }
            if (mCQI < Integer.MAX_VALUE) {
                obj.put("cqi", this.mCQI);
            }
            if (mAsu < Integer.MAX_VALUE) {
                obj.put("asu", this.mAsu);
            }
            if (mNetworkType != -1) {
                obj.put("nw",this.mNetworkType);
            }

        } catch (JSONException e) {
        }
        // A JSONException is swallowed, so the object may hold only the keys written before it;
        // callers always receive a non-null object.
        return obj;
    }

    @Override
    public boolean isValid() {
        // Uses the same two markers as toJSON, so a reading with only RSRP, dBm or other fields
        // set still counts as invalid.
        return ((mSignalStrenght != Integer.MAX_VALUE)&&(mSignalStrenght != Integer.MIN_VALUE));
    }
}
