/*
 * Holds one throughput measurement: peak and average results, speed range, location, test and
 * playback figures and an optional rating. It can be sent by Java serialization or as a
 * Parcelable. Numeric fields use -1 and coordinates use null for "no value". readFromParcel
 * mirrors writeToParcel type by type, so the two methods must change together and in the same
 * order.
 */
package com.mitavia.icemengine.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ThroughputEvent implements Serializable, Parcelable {

    public long time = -1;
    public String application;
    public String packageName;
    public float resultMax = -1;
    public float resultAvg = -1;
    public int measurements = 0;
    public int networkType = -1;
    public String networkName;

    public float maxSpeed = -1;
    public float minSpeed = -1;
    public Double lat = null;
    public Double lon = null;

    public int activeTestType = -1;
    public int rating = -1;
    public int bufferingTime = -1;
    public int interruptions = -1;
    public int timeToFirstByte = -1;
    public int totalTime = -1;
    public String videoQuality = "";

    public ThroughputEvent() {
    }

    @Override
    public String toString() {
        // Comma-joins time, packageName, application, resultMax and the coordinates, and appends
        // the rating only when one is set.
        String res = time + "," + packageName + "," + application + "," + resultMax + "," + lat + "," + lon;
        if (rating != -1) {
            res += ", rating:" + rating;
        }
        return res;
    }

    /**
     * Multiplies by 8 and divides by 1024. For example, resultMax 1280 gives 10.0, and the -1
     * default gives -0.0078125.
     */
    public float getResultAsMbps() {
        return resultMax * 8f / 1024f;
    }

    public float getResultAvgAsMbps() {
        return resultAvg * 8f / 1024f;
    }

    /**
     * A stored rating wins. Otherwise resultMax/maxThroughput is bucketed: below 0.15→1, below
     * 0.3→2, below 0.55→3, below 0.85→4, else 5. Example: 400/1000 = 0.4 gives 3. A maxThroughput
     * of 0 gives Infinity or NaN, and both fall through to 5. A negative resultMax gives 1.
     */
    public int getEventRating(float maxThroughput) {
        if (rating != -1) {
            return rating;
        } else {
            float refRatio = resultMax / maxThroughput;
            double smallRank = 0.15; // 15%
            double middleSmallRank = 0.3; // 30%
            double middleRank = 0.55; // 55%
            double middleLargeRank = 0.85; // 85%

            return (refRatio < smallRank) ? 1 : (refRatio < middleSmallRank) ? 2 :
                    (refRatio < middleRank) ? 3 : (refRatio < middleLargeRank) ? 4 : 5;
        }
    }

    private ThroughputEvent(Parcel parcel) {
        readFromParcel(parcel);
    }

    public static final Parcelable.Creator<ThroughputEvent> CREATOR = new Parcelable.Creator<ThroughputEvent>() {
        public ThroughputEvent createFromParcel(Parcel parcel) {
            return new ThroughputEvent(parcel);
        }

        public ThroughputEvent[] newArray(int size) {
            return new ThroughputEvent[size];
        }
    };

    /**
     * networkType and networkName occur twice in both the write and the read sequence at matching
     * positions, so the later reads set their final values.
     */
    private void readFromParcel(Parcel in) {
        time = in.readLong();
        application = in.readString();
        packageName = in.readString();
        resultMax = in.readFloat();
        measurements = in.readInt();
        networkType = in.readInt();
        networkName = in.readString();

        lat = in.readDouble();
        lon = in.readDouble();

        // Double.MIN_VALUE marks a missing coordinate
        if (lat == Double.MIN_VALUE) {
            lat = null;
        }

        if (lon == Double.MIN_VALUE) {
            lon = null;
        }

        activeTestType = in.readInt();
        bufferingTime = in.readInt();
        interruptions = in.readInt();
        maxSpeed = in.readFloat();
        minSpeed = in.readFloat();
        networkType = in.readInt();
        rating = in.readInt();
        resultAvg = in.readFloat();
        totalTime = in.readInt();
        networkName = in.readString();
        videoQuality = in.readString();
        timeToFirstByte = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(time);
        parcel.writeString(application);
        parcel.writeString(packageName);
        parcel.writeFloat(resultMax);
        parcel.writeInt(measurements);
        parcel.writeInt(networkType);
        parcel.writeString(networkName);

        // A null coordinate is written as Double.MIN_VALUE, which readFromParcel turns back into
        // null.
        double latToSave = lat != null ? lat : Double.MIN_VALUE;
        parcel.writeDouble(latToSave);

        double lonToSave = lon != null ? lon : Double.MIN_VALUE;
        parcel.writeDouble(lonToSave);

        parcel.writeInt(activeTestType);
        parcel.writeInt(bufferingTime);
        parcel.writeInt(interruptions);
        parcel.writeFloat(maxSpeed);
        parcel.writeFloat(minSpeed);
        parcel.writeInt(networkType);
        parcel.writeInt(rating);
        parcel.writeFloat(resultAvg);
        parcel.writeInt(totalTime);
        parcel.writeString(networkName);
        parcel.writeString(videoQuality);
        parcel.writeInt(timeToFirstByte);
    }
}
