/*
 * A service-quality response for one location, holding a today percentage, a user count, a
 * location label and coordinates, which stay at -1 or empty until filled in. getTodayStars maps
 * the percentage to a 0–5 star rating. The class is Parcelable so it can be passed between Android
 * components, and writeToParcel and readFromParcel must keep exactly the same field order.
 */
package com.mitavia.icemengine.network.response;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationServiceQuality extends
		AbstractResponse implements Parcelable {

	public int today;
	public int users;

    private static int NO_RESULT  = 0;
    private static int ONE_STAR   = 1;
    private static int TWO_STARS  = 2;
    private static int THREE_STARS = 3;
    private static int FOUR_STARS = 4;
    private static int FIVE_STARS = 5;

    public String locationString;
    public double latitude;
    public double longitude;

    public static final Parcelable.Creator<LocationServiceQuality> CREATOR = new Parcelable.Creator<LocationServiceQuality>() {
        @Override
        public LocationServiceQuality createFromParcel(Parcel source) {
            return new LocationServiceQuality(source);
        }

        @Override
        public LocationServiceQuality[] newArray(int size) {
            return new LocationServiceQuality[size];
        }
    };

    public LocationServiceQuality() {
        // -1 lies outside every star range, so getTodayStars returns NO_RESULT until today is set.
        this.today = -1;
        this.users = -1;
        this.locationString = "";
		this.latitude = -1;
		this.longitude = -1;
	}

    private LocationServiceQuality(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Each bucket is closed at its top: 0–20 gives 1, 21–40 gives 2, 41–60 gives 3, 61–80 gives 4
     * and 81–100 gives 5, so 20 maps to one star and 21 to two. Negative values and values above
     * 100 give 0.
     */
    private static int convertToStars(int percent) {
        if (percent >= 0 && percent <= 20) {
            return ONE_STAR;
        } else if (percent > 20 && percent <= 40) {
            return TWO_STARS;
        } else if (percent > 40 && percent <= 60) {
            return THREE_STARS;
        } else if (percent > 60 && percent <= 80) {
            return FOUR_STARS;
        } else if (percent > 80 && percent <= 100) {
            return FIVE_STARS;
        } else {
            return NO_RESULT;
        }
    }

    public int getTodayStars() {
        return convertToStars(today);
    }

    public int getUserCount() {
        return users;
    }

    public String getLocationString() {
        return locationString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base-class fields are written as well, so the creation time survives the round trip
        // instead of being reset when the object is read back.
        dest.writeLong(created);
        dest.writeInt(responseStatus);
        dest.writeString(errorMessage);
        dest.writeInt(today);
        dest.writeInt(users);
        dest.writeString(locationString);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public void readFromParcel(Parcel in) {
        created = in.readLong();
        responseStatus = in.readInt();
        errorMessage = in.readString();
        today = in.readInt();
        users = in.readInt();
        locationString = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }
}
