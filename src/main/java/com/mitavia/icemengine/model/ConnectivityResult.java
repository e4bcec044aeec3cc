/*
 * Collects per-generation connectivity rows and turns each into a weighted sub-score whose weights
 * depend on bestGeneration. addRowForGeneration computes the sub-score once and stores it in a
 * ConnectivityRow. getTotalScore sums and rounds the stored sub-scores, and the lookup methods
 * return data from the first row matching a generation. As a Parcelable it writes totalTime,
 * bestGeneration, score and the row list in the same order readFromParcel reads them back.
 */
package com.mitavia.icemengine.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Stores the data about the connectivity level and the score for mobile network.
 */
public class ConnectivityResult implements Parcelable {

	/**
	 * Weights used when bestGeneration is 4; a row adds its weight times its percent, so 4G at
	 * 100% adds 5.0 and 2G at 100% adds 0.5.
	 */
	private static final double G4_WEIGHT_FOR_4G = 5.0;
	private static final double G4_WEIGHT_FOR_3G = 3.0;
	private static final double G4_WEIGHT_FOR_2G = 0.5;
	private static final double G3_WEIGHT_FOR_3G = 5.0;
	private static final double G3_WEIGHT_FOR_2G = 0.5;
	
	public static final Parcelable.Creator<ConnectivityResult> CREATOR = new Parcelable.Creator<ConnectivityResult>() {

		@Override
		public ConnectivityResult createFromParcel(Parcel source) {
			return new ConnectivityResult(source);
		}

		@Override
		public ConnectivityResult[] newArray(int size) {
			return new ConnectivityResult[size];
		}
	};
	
	/**
	 * These two weights apply to generations 0 and 1 whatever bestGeneration is.
	 */
	private static final double WEIGHT_FOR_NO_DATA = 0.1;

	private static final double WEIGHT_FOR_WIFI = 5.0;

	public ArrayList<ConnectivityRow> allResults;
	public long totalTime = 0;
	public int bestGeneration = 0;
	public int score = 0;

	public ConnectivityResult(int bestGeneration) {

		this.bestGeneration = bestGeneration;
		// Math.max avoids the exception a negative capacity would throw, as with bestGeneration 0;
		// bestGeneration 4 reserves 3 slots.
		allResults = new ArrayList<ConnectivityRow>(Math.max(0, bestGeneration - 1));
		score = 0;
	}

	private ConnectivityResult() {
		// no default constructor
	}

	private ConnectivityResult(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(totalTime);
		parcel.writeInt(bestGeneration);
		parcel.writeInt(score);
		parcel.writeTypedList(allResults);
	}

	/**
	 * Must read in exactly the order writeToParcel writes: long, int, int, then the typed list.
	 */
	private void readFromParcel(Parcel source) {
		totalTime = source.readLong();
		bestGeneration = source.readInt();
		score = source.readInt();
		allResults = new ArrayList<ConnectivityRow>(Math.max(0, bestGeneration - 1));
		source.readTypedList(allResults, ConnectivityRow.CREATOR);
	}

	/**
	 * Splits the seconds into days, hours, minutes and seconds and shows only the two largest
	 * units that apply: 90061 gives 1 d 1 h, 3725 gives 1 h 2 m, and 75 gives 1 m 15 s.
	 */
	private String calculateTimestamp(long total_secs) {
		final int secs_in_day = 24 * 60 * 60;
		final int secs_in_hour = 60 * 60;
		final int secs_in_min = 60;

		long days = total_secs / secs_in_day;
		long remaining_secs = total_secs % secs_in_day;
		long hours = remaining_secs / secs_in_hour;
		remaining_secs = remaining_secs % secs_in_hour;
		long minutes = remaining_secs / secs_in_min;
		remaining_secs = remaining_secs % secs_in_min;
		String timestamp;
		if (days > 0) {
			timestamp = days + " d " + hours + " h";
		} else if (hours > 0) {
			timestamp = hours + " h " + minutes + " m";
		} else {
			timestamp = minutes + " m " + remaining_secs + " s";
		}
		return timestamp;
	}

	public String getTimestampForGeneration(int generation) {
		for (ConnectivityRow row : allResults) {
			if (row.generation == generation) {
				return calculateTimestamp(row.seconds);
			}
		}
		// A generation with no row is shown as 0 m 0 s.
		return calculateTimestamp(0);
	}

	/**
	 * True only if the first row for the generation has positive seconds; later rows with the same
	 * generation are not examined.
	 */
	public boolean hasResults(int generation) {
		boolean hasResults = false;
		for (ConnectivityRow row : allResults) {
			if (row.generation == generation) {
				if (row.seconds > 0) {
					hasResults = true;
				}
				break;
			}
		}
		return hasResults;
	}

	public int getPercentForGeneration(int generation) {
		int resultPercent = 0;
		for (ConnectivityRow row : allResults) {
			if (row.generation == generation) {
				resultPercent = row.resultPercent;
				break;
			}
		}
		return resultPercent;
	}

	public int getTotalScore() {
		double result = 0;
		for (ConnectivityRow row : allResults) {
			result += row.subScore;
		}
		// Rounds half up, so sub-scores 5.0 and 1.5 give 7.
		return (int) Math.round(result);
	}

	public void addRowForGeneration(int generation, int resultPercent, long seconds) {
		allResults.add(new ConnectivityRow(generation, resultPercent, calculateSubScore(generation, resultPercent), seconds));
	}

	/**
	 * Worked example: with bestGeneration 3, generation 3 at 60% gives 5.0 * 0.6 = 3.0. Any
	 * generation matched by neither switch scores 0.
	 */
	private double calculateSubScore(int generation, int percent) {
		double subScore = 0;

		if (this.bestGeneration == 4) {
			switch (generation) {
				case 4:
					subScore = G4_WEIGHT_FOR_4G * (percent / 100.0);
					break;
				case 3:
					subScore = G4_WEIGHT_FOR_3G * (percent / 100.0);
					break;
				case 2:
					subScore = G4_WEIGHT_FOR_2G * (percent / 100.0);
					break;
			}
		}
		
		else {
			switch (generation) {
			case 3:
				subScore = G3_WEIGHT_FOR_3G * (percent / 100.0);
				break;
			case 2:
				subScore = G3_WEIGHT_FOR_2G * (percent / 100.0);
				break;
			}
		}
		

		

		// Runs after the best-generation switch, so generations 1 and 0 use the Wi-Fi and no-data
		// weights regardless of bestGeneration.
		switch (generation) {
			case 1:
				subScore = WEIGHT_FOR_WIFI * (percent / 100.0);
				break;

			case 0:
				subScore = WEIGHT_FOR_NO_DATA * (percent / 100.0);
				break;
		}
		return subScore;
	}
}
