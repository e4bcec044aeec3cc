/*
 * Holds the result of one ping run: a status code from the constants below, the target address,
 * packet count and size, packet loss, time, and round-trip min, average, max and mean deviation.
 * Values reach it through the public fields or the setters. toString gives a multi-line readable
 * dump, and toJSON turns the measurements into a JSONObject with short keys. Java serialization is
 * supported through Serializable.
 */
package com.mitavia.icemengine.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PingData extends Data implements Serializable {
    /**
     * OK is the only non-negative status; the unset state and every failure code are negative.
     */
    public static final int UNINITIALIZED = -1;
    public static final int OK = 0;
    public static final int IO_ERROR = -2;
    public static final int INTERRUPTED = -3;
    public static final int TOO_MUCH_TRAFFIC = -4;

    /**
     * Stays UNINITIALIZED until a setter or a direct field write records an outcome.
     */
    public int mStatus = UNINITIALIZED;
    public String mAddress = null;
    public int mCount = 0;
    public int mSize = 0;
    /**
     * Packet loss starts at 100, so an object that is never filled in reads as total loss rather
     * than perfect delivery.
     */
    public int mPacketLoss = 100;
    public int mTime = 0;
    public double mMin = 0;
    public double mAverage = 0;
    public double mMax = 0;
    public double mMeanDeviation = 0;

    private static final long serialVersionUID = 5725578297731238442L;

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public int getPacketLoss() {
        return mPacketLoss;
    }

    public void setPacketLoss(int packetLoss) {
        mPacketLoss = packetLoss;
    }

    public int getTime() {
        return mTime;
    }

    public void setTime(int time) {
        mTime = time;
    }

    public double getMin() {
        return mMin;
    }

    public void setMin(double min) {
        mMin = min;
    }

    public double getAverage() {
        return mAverage;
    }

    public void setAverage(double average) {
        mAverage = average;
    }

    public double getMax() {
        return mMax;
    }

    public void setMax(double max) {
        mMax = max;
    }

    public double getMeanDeviation() {
        return mMeanDeviation;
    }

    public void setMeanDeviation(double meanDeviation) {
        mMeanDeviation = meanDeviation;
    }


    @Override
    public String toString() {
        // Lists every field, including status, one per line; a null address prints as "null".
        return "Ping status: " + mStatus + "\n" +
               "Ping address: " + mAddress + "\n" +
               "Ping count: " + mCount + "\n" +
               "Ping packet size: " + mSize + "\n" +
               "Ping packet loss: " + mPacketLoss + "\n" +
               "Ping time: " + mTime + "\n" +
               "Ping min: " + mMin + "\n" +
               "Ping average: " + mAverage + "\n" +
               "Ping max: " + mMax + "\n" +
               "Ping mdev: " + mMeanDeviation;
    }

    @Override
    public JSONObject toJSON() {
        // The status code is not written. The keys are address (only when non-null), count, size,
        // pl, time, min, avg, max and mdev.
        JSONObject json = new JSONObject();
        // org.json throws JSONException for a NaN or infinite double. If, for example, mMin were
        // NaN, the exception is swallowed, the keys after it are missing, and the partly filled
        // object is still returned.
        try {
            if (mAddress != null) {
                json.put("address", mAddress);
            }
            json.put("count", mCount);
            json.put("size", mSize);
            json.put("pl", mPacketLoss);
            json.put("time", mTime);
            json.put("min", mMin);
            json.put("avg", mAverage);
            json.put("max", mMax);
            json.put("mdev", mMeanDeviation);
        } catch (JSONException e) {
            // ignore
        }
        return json;
    }

    /**
     * Always reports valid, whatever the status, so a caller that filters on isValid also keeps
     * failed pings.
     */
    @Override public boolean isValid() {
        return true;
    }

}
