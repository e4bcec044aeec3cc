/*
 * Carries service counters and two text fields between Android components as a Parcelable. The
 * default constructor sets every count to -1 and both strings to empty. writeToParcel and
 * readFromParcel must handle the same fields in the same order and with the same types, because
 * the parcel holds no field names. A field added to one must be added to the other at the same
 * position.
 */
package com.mitavia.icemengine.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ICEMServiceInfo implements Parcelable {
	private int callDroppedCount;
	private int voiceErrorCount;
	private int dataErrorCount;
	private int throughputCount;
	private int infoCount;
	private int ticketCount;
	private String lastReport;
	private String serviceStarted; 
	
	public ICEMServiceInfo() {
		callDroppedCount = -1;
		voiceErrorCount = -1;
		dataErrorCount = -1;
		throughputCount = -1;
		infoCount = -1;
		ticketCount = -1;
		lastReport = "";
		serviceStarted = "";		
	}
	
	/**
	 * Android uses this CREATOR to rebuild single instances and arrays from a parcel.
	 */
	public static final Parcelable.Creator<ICEMServiceInfo> CREATOR = new Parcelable.Creator<ICEMServiceInfo>() {
		@Override
		public ICEMServiceInfo createFromParcel(Parcel source) {
			return new ICEMServiceInfo(source);
		}

		@Override
		public ICEMServiceInfo[] newArray(int size) {
			// A negative size is clamped to 0 so that array creation cannot throw
			// NegativeArraySizeException.
			return new ICEMServiceInfo[size < 0 ? 0 : size];
		}
	};
	
	/**
	 * Fills every field straight from the parcel, so the defaults of the public constructor do not
	 * apply here.
	 */
	private ICEMServiceInfo(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(callDroppedCount);
		out.writeInt(voiceErrorCount);
		out.writeInt(dataErrorCount);
		out.writeInt(throughputCount);
		out.writeInt(infoCount);
		out.writeInt(ticketCount);
		out.writeString(lastReport);
		out.writeString(serviceStarted);
		
	}
	
	/**
	 * Public so that an existing instance can be refilled. A null string written by writeToParcel
	 * comes back as null, not as the empty default.
	 */
	public void readFromParcel(Parcel in) {
		callDroppedCount = in.readInt();
		voiceErrorCount = in.readInt();
		dataErrorCount = in.readInt();
		throughputCount = in.readInt();
		infoCount = in.readInt();
		ticketCount = in.readInt();
		lastReport = in.readString();
		serviceStarted = in.readString();
	}

	public int getCallDroppedCount() {
		return callDroppedCount;
	}

	public void setCallDroppedCount(int callDroppedCount) {
		this.callDroppedCount = callDroppedCount;
	}

	public int getVoiceErrorCount() {
		return voiceErrorCount;
	}

	public void setVoiceErrorCount(int voiceErrorCount) {
		this.voiceErrorCount = voiceErrorCount;
	}

	public int getDataErrorCount() {
		return dataErrorCount;
	}

	public void setDataErrorCount(int dataErrorCount) {
		this.dataErrorCount = dataErrorCount;
	}

	public int getThroughputCount() {
		return throughputCount;
	}

	public void setThroughputCount(int throughputCount) {
		this.throughputCount = throughputCount;
	}

	public int getInfoCount() {
		return infoCount;
	}

	public void setInfoCount(int infoCount) {
		this.infoCount = infoCount;
	}

	public int getTicketCount() {
		return ticketCount;
	}

	public void setTicketCount(int ticketCount) {
		this.ticketCount = ticketCount;
	}

	public String getLastReport() {
		return lastReport;
	}

	public void setLastReport(String lastReport) {
		this.lastReport = lastReport;
	}

	public String getServiceStarted() {
		return serviceStarted;
	}

	public void setServiceStarted(String serviceStarted) {
		this.serviceStarted = serviceStarted;
	}

}
