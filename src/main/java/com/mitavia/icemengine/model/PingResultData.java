/*
 * Carries one ping outcome, an int result and a long time, both -1 until set. It can be passed
 * between Android components as a Parcelable or stored through Serializable.
 */
package com.mitavia.icemengine.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PingResultData implements Serializable, Parcelable {

    public int result = -1;
    public long time = -1;


    public static final Creator<PingResultData> CREATOR = new Creator<PingResultData>() {
        @Override
        public PingResultData createFromParcel(Parcel source) {
            return new PingResultData(source);
        }

        @Override
        public PingResultData[] newArray(int size) {
            return new PingResultData[size];
        }
    };

    public PingResultData() {
        // empty
    }

    /**
     * Reads in the same order writeToParcel writes, int then long; changing one order without the
     * other misreads both values.
     */
    private PingResultData(Parcel in) {
        result = in.readInt();
        time = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(result);
        dest.writeLong(time);
    }
}
