/*
 * A response holding a list of hourly quality readings plus a mobile-data flag. put parses one
 * timestamp and value pair into a QualityHistoryData labelled by hour. The class is Parcelable,
 * with writeToParcel and readFromParcel handling the same fields in the same order.
 */
package com.mitavia.icemengine.network.response;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.mitavia.icemengine.model.QualityHistoryData;
import com.mitavia.icemengine.utils.QDLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServiceQualityHistory extends AbstractResponse implements Parcelable {
    private static final String TAG = ServiceQualityHistory.class.getSimpleName();

	private List<QualityHistoryData> mHistory = new ArrayList<QualityHistoryData>();
    private boolean mobileDataActive = false;

    private static int NO_RESULT  = 0;
    private static int ONE_STAR   = 1;
    private static int TWO_STARS  = 2;
    private static int THREE_STARS = 3;
    private static int FOUR_STARS = 4;
    private static int FIVE_STARS = 5;

    public ServiceQualityHistory() {
    }

    private ServiceQualityHistory(Parcel in) {
        readFromParcel(in);
    }

	/**
	 * Uses the same 0–20, 21–40, 41–60, 61–80 and 81–100 buckets as the location response, and is
	 * public so single history values can be rated from outside; for example 55 gives three stars
	 * and 101 gives 0.
	 */
	public static int convertToStars(int percent) {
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
	
	public void put(String dateStr, String valueStr) {
        // This is parsed before the try, so a non-numeric value throws NumberFormatException out
        // of put, while a bad date is only printed and that entry is skipped.
        int kqi = Integer.parseInt(valueStr);

		try {
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date;
            date = sdf.parse(dateStr);
	    	// Only the two-digit hour field is kept, so a timestamp with hour 14 is stored with
	    	// the label "14" and the date and minutes are dropped.
	    	String day = (String) DateFormat.format("kk", date);

	    	mHistory.add(new QualityHistoryData(day, kqi));
            QDLog.d(TAG, "history insert -> day: " + day + " kqi:" + kqi + ", size:" + mHistory.size(), false);

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

    public List<QualityHistoryData> getHistory() {
        return mHistory;
    }

    public boolean isMobileDataActive() {
        return mobileDataActive;
    }

    public void setMobileDataActive(boolean mMobileDataActive) {
        this.mobileDataActive = mMobileDataActive;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // created is not written, so an unparcelled copy gets a fresh creation time from the field
        // initializer.
        dest.writeInt(responseStatus);
        dest.writeString(errorMessage);
        dest.writeList(mHistory);
        dest.writeInt(isMobileDataActive() ? 1 : 0);
    }

    public void readFromParcel(Parcel in) {
        responseStatus = in.readInt();
        errorMessage = in.readString();
        // readList appends to mHistory, which the field initializer has already made an empty list
        // before the constructor calls this method.
        in.readList(mHistory, QualityHistoryData.class.getClassLoader());
        setMobileDataActive(in.readInt() == 1);
    }

    public static final Parcelable.Creator<ServiceQualityHistory> CREATOR = new Parcelable.Creator<ServiceQualityHistory>() {
        @Override
        public ServiceQualityHistory createFromParcel(Parcel source) {
            return new ServiceQualityHistory(source);
        }

        @Override
        public ServiceQualityHistory[] newArray(int size) {
            return new ServiceQualityHistory[size];
        }
    };
}
