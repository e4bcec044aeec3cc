/*
 * Bundles the SDK's settings: five feature switches, lookup URLs and API keys for the host
 * application and the remote configuration, and addresses for YouTube, speed and browser tests.
 * writeToParcel flattens the fields in a fixed order. The CREATOR rebuilds an instance through the
 * protected constructor, which reads them back in that same order.
 */
package com.mitavia.icemengine.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SdkConfiguration implements Parcelable {
    public boolean isBackgroundMonitoringEnabled;
    public boolean isRemoteBackgroundMonitoringEnabled;
    public boolean isHostAppBackgroundMonitoringEnabled;
    public boolean isApplicationStatisticsEnabled;
    public boolean isTicketsEnabled;

    public String hostApplicationHostLookupUrl;
    public String remoteConfigHostApplicationLookupUrl;
    public String hostApplicationServerApiKey;
    public String remoteConfigServerApiKey;

    public String youTubeTestVideoId;
    public String speedTestAddress;
    public String browserTestAddress;

    public SdkConfiguration() {

    }

    /**
     * Delegates to readFromParcel so the field-by-field reading sits in one place, next to the
     * layout it must mirror.
     */
    protected SdkConfiguration(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag is stored as an int, 1 for true and 0 for false. The five ints come first,
        // then the seven strings, and readFromParcel depends on exactly this order and count;
        // adding a field means adding it at the same position in both methods.
        dest.writeInt(isBackgroundMonitoringEnabled ? 1 : 0);
        dest.writeInt(isRemoteBackgroundMonitoringEnabled ? 1 : 0);
        dest.writeInt(isHostAppBackgroundMonitoringEnabled ? 1 : 0);
        dest.writeInt(isApplicationStatisticsEnabled ? 1 : 0);
        dest.writeInt(isTicketsEnabled ? 1 : 0);

        // writeString accepts null, so unset URLs, keys and addresses come back as null after the
        // round trip.
        dest.writeString(hostApplicationHostLookupUrl);
        dest.writeString(remoteConfigHostApplicationLookupUrl);
        dest.writeString(hostApplicationServerApiKey);
        dest.writeString(remoteConfigServerApiKey);
        dest.writeString(youTubeTestVideoId);
        dest.writeString(speedTestAddress);
        dest.writeString(browserTestAddress);
    }

    public static final Creator<SdkConfiguration> CREATOR = new Creator<SdkConfiguration>() {
        @Override
        public SdkConfiguration createFromParcel(Parcel in) {
            return new SdkConfiguration(in);
        }

        @Override
        public SdkConfiguration[] newArray(int size) {
            return new SdkConfiguration[size];
        }
    };

    private void readFromParcel(Parcel in) {
        // Any non-zero int reads as true, so the 1 or 0 written above maps back to the original
        // flag.
        isBackgroundMonitoringEnabled = in.readInt() != 0;
        isRemoteBackgroundMonitoringEnabled = in.readInt() != 0;
        isHostAppBackgroundMonitoringEnabled = in.readInt() != 0;
        isApplicationStatisticsEnabled = in.readInt() != 0;
        isTicketsEnabled = in.readInt() != 0;

        hostApplicationHostLookupUrl = in.readString();
        remoteConfigHostApplicationLookupUrl = in.readString();
        hostApplicationServerApiKey = in.readString();
        remoteConfigServerApiKey = in.readString();
        youTubeTestVideoId = in.readString();
        speedTestAddress = in.readString();
        browserTestAddress = in.readString();
    }
}
