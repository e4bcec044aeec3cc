/*
 * One parcelable row of a connectivity result: a generation, its percent, the sub-score derived
 * from them, and a duration in seconds. writeToParcel and readFromParcel use the same order (int,
 * int, double, long). The package-private CREATOR is what ConnectivityResult passes to
 * readTypedList.
 */
package com.mitavia.icemengine.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectivityRow implements Parcelable {
	static final Parcelable.Creator<ConnectivityRow> CREATOR = new Parcelable.Creator<ConnectivityRow>() {

		@Override
		public ConnectivityRow createFromParcel(Parcel source) {
			return new ConnectivityRow(source);
		}

		@Override
		public ConnectivityRow[] newArray(int size) {
			return new ConnectivityRow[size];
		}
	};
	public int generation = 0;
	public int resultPercent = 0;
	public double subScore = 0;
	public long seconds = 0;

	/**
	 * Private, so rows are built only through the four-value constructor or from a Parcel.
	 */
	@SuppressWarnings("unused")
	private ConnectivityRow() {
		// no default constructor
	}

	ConnectivityRow(int gen, int result, double score, long sec) {
		generation = gen;
		resultPercent = result;
		subScore = score;
		seconds = sec;
	}

	private ConnectivityRow(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(generation);
		parcel.writeInt(resultPercent);
		parcel.writeDouble(subScore);
		parcel.writeLong(seconds);
	}

	private void readFromParcel(Parcel source) {
		generation = source.readInt();
		resultPercent = source.readInt();
		subScore = source.readDouble();
		seconds = source.readLong();
	}
}
