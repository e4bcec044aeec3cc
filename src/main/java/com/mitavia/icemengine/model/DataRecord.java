/*
 * Holds one network-quality report: device identity read from Build at construction, radio,
 * location and signal snapshots, and type-specific measurement fields that callers fill through
 * setters. The integer reportType decides how the record is serialized. Values of TYPE_TICKET (30)
 * and above go through toTicketJSON, and everything else goes through toMeasurementJSON. Both
 * start from addGenericInformation, which writes the shared type, timestamp and snapshot keys.
 * isValidJSON makes the same choice and accepts the record only when the result is non-empty and a
 * type was set. Static helpers map a report type to a string resource and to a service group.
 */
package com.mitavia.icemengine.model;

import android.os.Build;
import android.os.Bundle;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.R;
import com.mitavia.icemengine.utils.QDLog;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are Java-serializable, so every non-transient field's object, such as the location,
 * signal and ticket models, must also be serializable at runtime or writing the record fails.
 */
public class DataRecord implements Serializable
{
	
	/**
	 * The voice-call codes (TYPE_CALL_DROPPED, TYPE_INCOMING_CALL, TYPE_CALL_ENDED,
	 * TYPE_OUTGOING_CALL) use the same small numbers 0 to 2 as other report types, so a reportType
	 * of 1 is read by isNoCoverageReport as no voice service.
	 */
	public static final int TYPE_NO_VOICE_SERVICES 				= 1;
	public static final int TYPE_CALL_DROPPED					= 0;
	public static final int TYPE_CALL_ENDED						= 2;
	public static final int TYPE_INCOMING_CALL					= 1;
	public static final int TYPE_NO_DATA_SERVICES				= 10;
	public static final int TYPE_ACTIVE_DATA_SERVICE			= 11;
	
	/**
	 * Values for mCallDropReason; toMeasurementJSON turns only the first two into a reason string,
	 * so CALL_END_NORMAL and the default -1 add no reason key.
	 */
	public static final int CALL_DROP_REASON_WEAK_SIGNAL = 1;
	public static final int CALL_DROP_REASON_NO_SERVICE = 2;
	public static final int CALL_END_NORMAL = 3;

	public static final int TYPE_SERVICE_AVAILABILTY_DELAY			= 12;
	public static final int TYPE_UNRELIABLE_DATA_CONNECTION		    = 14;
	public static final int TYPE_APP_TRANSFER_STATISTIC				= 15;
	/**
	 * Client-info records get no type-specific block in toMeasurementJSON, only the generic keys.
	 */
	public static final int TYPE_CLIENT_INFO						= 20;
	/**
	 * Threshold for isTicketReport: any reportType of 30 or more, including every TYPE_TICKET_*
	 * subtype from 30 to 61, is serialized as a ticket rather than a measurement.
	 */
	public static final int TYPE_TICKET 							= 30;
	public static final int TYPE_OUTGOING_CALL 						= 2;
	
	

	// ticket types
	public static final int TYPE_TICKET_APPEARANCE_DAILY = 1;
	public static final int TYPE_TICKET_APPEARANCE_WEEKLY = 2;
	public static final int TYPE_TICKET_APPEARANCE_MONTHLY = 3;
	public static final int TYPE_TICKET_APPEARANCE_RARELY = 4;
	/**
	 * Ticket subtypes are grouped by tens, and getServiceType relies on that grouping: 30-39
	 * voice, 40-49 internet, 50-59 SMS, 60 and above feedback.
	 */
	public static final int TYPE_TICKET_VOICE_CALL_DROP = 30;
	public static final int TYPE_TICKET_VOICE_BAD_AUDIO_QUALITY = 31;
	public static final int TYPE_TICKET_VOICE_NO_RINGING_TONE = 32;
	public static final int TYPE_TICKET_VOICE_REDIRECTED_TO_VOICE_MAIL = 33;
	public static final int TYPE_TICKET_VOICE_WEAK_SIGNAL_STRENGTH = 34;
	public static final int TYPE_TICKET_DATA_NO_INTERNET = 41;
	public static final int TYPE_TICKET_DATA_UNRELIABLE_INTERNET = 42;
	public static final int TYPE_TICKET_DATA_SLOW_INTERNET = 43;
	public static final int TYPE_TICKET_SMS_DELIVERY_FAILED = 51;
	public static final int TYPE_TICKET_SMS_DELIVERY_DELAYED = 52;
	public static final int TYPE_TICKET_OPEN_FEEDBACK = 61;

	/**
	 * Lower bounds of the ranges that getServiceType compares against, so their order must stay
	 * ascending.
	 */
	public static final int SERVICE_TYPE_VOICE_CALLS = 30;
	public static final int SERVICE_TYPE_INTERNET = 40;
	public static final int SERVICE_TYPE_SMS = 50;
	public static final int SERVICE_TYPE_FEEDBACK = 60;

	/**
	 * Java serialization matches stored records against this id, so it must change whenever the
	 * field layout changes incompatibly.
	 */
	private static final long serialVersionUID = 26L;
	
	private static final String TAG = "DataRecord";

	/**
	 * Device identity is copied from Build here, and Java deserialization does not rerun this
	 * constructor, so a restored record keeps the values of the device that created it.
	 * geoLocation, dataState, signalStrength and ticket start as empty objects, while the second
	 * snapshots, cell lists and test data start null; the serializers check each one before use.
	 */
	public DataRecord()
	{
		setTicket(new TicketInfo());
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		platform = Build.VERSION.SDK_INT;
		os = "Android";
		osver = Build.VERSION.RELEASE;
		osbid = Build.VERSION.INCREMENTAL;
		hwser = Build.SERIAL;
		timeStamp = 0L;
		timeStamp2 = 0L;
		token = null;
		imei = "n/a";
		imsi = "n/a";
		mac = "n/a";
		ipaddr = "n/a";
		operatorId = "n/a";
		gsmInformation = null;
		geoLocation = new GeoLocation();
		gsmInformation2 = null;
		geoLocation2 = null;
		networkType = -1;
		dataState = new DataState();
		signalStrength = new Signal();
		neighboringCellInfo = null;
		wifiLocation = null;
		mPingData = null;
		mDownloadRate = null;
		mUploadRate = null;
		mDuration = 0L;
		mActiveTestId = -1;
		mActiveTestResultCode = -1;
		mCallDropReason = -1;
	}

	public int getReportType(){
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	/**
	 * toTicketJSON dereferences ticket without a null check, so passing null here makes it throw
	 * inside its try block and return null.
	 */
	public void setTicket(TicketInfo ticket) {
		this.ticket = ticket;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}
	public String getOS() {
		return os;
	}
	public String getOSVersion() {
		return osver;
	}
	public String getOSBuildID() {
		return osbid;
	}
	public String getHWSerial() {
		return hwser;
	}
	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getPlatform() {
		return platform;
	}

	public void setPlatform(int platform) {
		this.platform = platform;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long mTimeStamp) {
		this.timeStamp = mTimeStamp;
	}

	public long getTimeStamp2() {
		return timeStamp2;
	}

	/**
	 * A value of 0 keeps e_ts out of the measurement JSON.
	 */
	public void setTimeStamp2(long mTimeStamp) {
		this.timeStamp2 = mTimeStamp;
	}

	
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getIMEI() {
		return imei;
	}

	public void setIMEI(String imei) {
		this.imei = imei;
	}

	public String getIMSI() {
		return imsi;
	}
	public void setIMSI(String mIMSI) {
		this.imsi = mIMSI;
	}
	
	public String getMac() {
		return mac;
	}
	public void setMac(String aMac) {
		this.mac = aMac;
	}
	
	public String getTac() {
		return tac;
	}
	public void setTac(String tac) {
		this.tac = tac;
	}
	public String getIpAddress() {
		return ipaddr;
	}
	public void setIpAddress(String aIpAddress) {
		this.ipaddr = aIpAddress;
	}
	public GsmInformation getGsmInformation()
	{
		return gsmInformation;
	}
	public void setGsmInformation(GsmInformation gsmInformation) {
		this.gsmInformation = gsmInformation;
	}
	public GeoLocation getGeoLocation() {
		return geoLocation;
	}
	public void setGeoLocation(GeoLocation mGeoLocation) {
		this.geoLocation = mGeoLocation;
	}
	
	public GsmInformation getGsmInformation2()
	{
		return gsmInformation2;
	}
	public void setGsmInformation2(GsmInformation gsmInformation) {
		this.gsmInformation2 = gsmInformation;
	}
	public GeoLocation getGeoLocation2() {
		return geoLocation2;
	}
	public void setGeoLocation2(GeoLocation mGeoLocation) {
		this.geoLocation2 = mGeoLocation;
	}
	public DataState getDataState() {
		return dataState;
	}
	public void setDataState(DataState mDataState) {
		this.dataState = mDataState;
	}

	public Signal getSignalStrength() {
		return signalStrength;
	}
	public void setSignalStrength(Signal mSignalStrength) {
		this.signalStrength = mSignalStrength;
	}

	
	public WifiLocation getWifiLocation() {
		return wifiLocation;
	}
	public void setWifiLocation(WifiLocation aWifiLocation) {
		this.wifiLocation = aWifiLocation;
	}	
	
	public List<MyNeighboringCellInfo> getNeighboringCellInfo() {
		return neighboringCellInfo;
	}
	public void setNeighboringCellInfo(List<MyNeighboringCellInfo> aNeighboringCellInfo) {
		this.neighboringCellInfo = aNeighboringCellInfo;
	}
	public PingData getPingData() {
		return mPingData;
	}
	public void setPingData(PingData aPingData) {
		this.mPingData = aPingData;
	}
	public BitRateData getDownloadRateData() {
		return mDownloadRate;
	}
	public void setDownloadRateData(BitRateData aDataRate) {
		this.mDownloadRate = aDataRate;
	}

	public BitRateData getUploadRateData()
	{
		return mUploadRate;
	}

	public void setUploadRateData(BitRateData aDataRate)
	{
		this.mUploadRate = aDataRate;
	}
	public long getDuration() {
		return mDuration;
	}
	public void setDuration(long aDuration) {
		this.mDuration = aDuration;
	}

	public long getScreenOntime() {
		return mScreenOnTime;
	}
	
	public void setScreenOntime(long aDuration) {
		this.mScreenOnTime = aDuration;
	}

	public String getNwSettings() {
		return mNwSettings;
	}

	public void setNwSettings(String mNwSettings) {
		this.mNwSettings = mNwSettings;
	}
	
	/**
	 * Stores the list and its totals together; toMeasurementJSON emits them only for
	 * TYPE_APP_TRANSFER_STATISTIC records and only when the list is non-null.
	 */
	public void setApplicationStatistics(List<AppStatistic> statistics, long totalTx, long totalRx, long statStartDate)
	{
		mApplicationStatistics = statistics;
		mAppStatStartDate = statStartDate;
		mTotalTx = totalTx;
		mTotalRx = totalRx;
	}

	/**
	 * Builds multi-line debug text, writing "n/a" for each missing snapshot and listing neighbour
	 * cells by index; ping data and an application-statistics count are appended only when
	 * present.
	 */
	public String toString()
	{
		String info = "RECORD TYPE: " + getReportType() + "\n" + "TimeStamp: " +
							getTimeStamp() +
							"\nToken: " + token +
							"\nIMEI: " + imei +
							"\nIMSI: " + imsi +
							"\nOperatorID:" + operatorId +
							"\nLocation: cell id: " + ((gsmInformation != null) ? gsmInformation.getCellId() : "n/a") +
							", Lac: " + ((gsmInformation != null) ? gsmInformation.getLac() : "n/a") +
							", Psc: " + ((gsmInformation != null) ? gsmInformation.getPsc() : "n/a") +
							"\nGeoPosition, provider: ";
		 info += (geoLocation != null) ? (geoLocation.getmLocationProvider() + ", Lat: " + geoLocation.getmLatitude() +
										 ", Long: " + geoLocation.getmLongitude() + ", Altitude: " + geoLocation.getmAltitude() +
							               ", speed: " + geoLocation.getmSpeed()) : "n/a";

		 info += "\nNetworkType: " + networkType +
							"\nDataState: " + ((dataState != null) ? dataState.getmDataState() : "n/a") +
							", DataActivity: " + ((dataState != null) ? dataState.getmDataActivity() : "n/a") +
							"\nSignalStrength: " + ((signalStrength != null) ? signalStrength.getmSignalStrenght() : "n/a") +
							", error rate: " + ((signalStrength != null) ? signalStrength.getmBitErrorRate() : "n/a");

		if (neighboringCellInfo != null)
		{
			for (int i = 0; i < neighboringCellInfo.size(); i++)
			{
				info += "\nNeighboringCellInfo " + i + ": " + neighboringCellInfo.get(i).toString();
			}
		}

		if (mPingData != null)
		{
			info += "\n" + mPingData.toString();
		}

		if (mApplicationStatistics != null)
		{
			info += "\nCount of application statistics: " + mApplicationStatistics.size();
		}
		
		return "RECORD TYPE: " + getReportType() + " TIME: " + getTimeStamp() + "\n" + info;
	}

	public boolean isTicketReport() {
		// Examples: 42 gives true; 15 and the default -1 give false.
		return reportType >= TYPE_TICKET;
	}

	public boolean isClientInfoReport() {
		return reportType == TYPE_CLIENT_INFO;
	}
	public boolean isNoCoverageReport() {
		// Matches the value 1, which is also TYPE_INCOMING_CALL.
		return reportType == TYPE_NO_VOICE_SERVICES;
	}
	public boolean isNoDataServiceReport() {
		return reportType == TYPE_NO_DATA_SERVICES;
	}
	public boolean isServiceDelayReport() {
		return reportType == TYPE_SERVICE_AVAILABILTY_DELAY;
	}
	public boolean isCallDropReport() {
		return reportType == TYPE_CALL_DROPPED;	
	}
	public boolean isUnrealiableDataReport() {
		return reportType == TYPE_UNRELIABLE_DATA_CONNECTION;
	}

	public JSONObject getMeasurementJSON(DataRecord data) {
		return null;

	}

	// Creates JSON for ticket report
	public JSONObject toTicketJSON() {

		// Returns null for non-ticket records or when any step throws; otherwise it returns the
		// generic keys plus msg only for non-empty feedback, and reqReply only when a contact
		// request was made, so false is never written.
		JSONObject tickJSON = null;

		if (! isTicketReport())
			return tickJSON;

		tickJSON = new JSONObject();

		try {
			addGenericInformation(tickJSON);
			String feedback = ticket.getFeedback();
			if (feedback != null && feedback.length() > 0) {
				tickJSON.put("msg", feedback);
			}
			if (ticket.isContactRequest()) {
				tickJSON.put("reqReply", true);
			}
		} catch (Exception e) {
			tickJSON = null;
			QDLog.e(TAG, "Failed to create ticket JSON: " + e.toString());
		}

		return tickJSON;
	}

	/**
	 * Adds the attributes in common between ticket report and measurements
	 */
	private void addGenericInformation(JSONObject obj)
	{
		// A null object is ignored. type is written as a string and ts as a number. Each snapshot
		// is added only when present and reporting isValid(). A JSONException silently stops
		// further additions, keeping the keys already written.
		if (obj != null) {
			try {
				obj.put("type", "" + reportType);
				obj.put("ts", timeStamp);

				if (operatorId != null) {

				}

				if (gsmInformation != null && gsmInformation.isValid()) {
					obj.put("gsminformation", gsmInformation.toJSON());

				}
				if (geoLocation != null && geoLocation.isValid()) {
					obj.put("geoloc", geoLocation.toJSON());

				}
				if (signalStrength != null && signalStrength.isValid()) {
					obj.put("signal", signalStrength.toJSON());

				}
				if (wifiLocation != null && wifiLocation.isValid()) {
					obj.put("wifiloc", wifiLocation.toJSON());

				}
			} catch (JSONException e) {

			}
		}

	}

	/**
	 * Returns null for ticket records. Otherwise it adds the generic keys, then the end-of-report
	 * snapshot under e_ keys, then at most one block chosen by reportType. Types with no branch
	 * here, such as client info, carry only the generic keys.
	 */
	public JSONObject toMeasurementJSON() {
		JSONObject json = null;
		if (isTicketReport())
			return null;
		else
			json = new JSONObject();
		try {
			addGenericInformation(json); // Add the fields common to the HTTP tickets
			if (timeStamp2 != 0)
				json.put("e_ts", timeStamp2);
			if (geoLocation2 != null && geoLocation2.isValid()) {
				json.put("e_geoloc", geoLocation2.toJSON());
			}
			if (gsmInformation2 != null && gsmInformation2.isValid()) {
				json.put("e_gsminformation", gsmInformation2.toJSON());
			}
			// Only active data records carry ping, speed and active-test results; for other types
			// these fields are ignored even if set.
			if (reportType == TYPE_ACTIVE_DATA_SERVICE)
			{
				if (mPingData != null && mPingData.isValid())
				{
					json.put("ping", mPingData.toJSON());
				}

				if (mDownloadRate != null && mDownloadRate.isValid())
				{
					json.put("speed_dl", mDownloadRate.toJSON());

				}
				
				if (mUploadRate != null && mUploadRate.isValid()) {
					json.put("speed_ul", mUploadRate.toJSON());
				}

				// -1 means no active test was run, so the whole active_test_result block is
				// skipped; an id matching none of the cases leaves the type as an empty string.
				if (mActiveTestId != -1) {
					JSONObject activeTest = new JSONObject();
					String activeTestType = "";
					// Active test ids: 0 = video, 2 = browser, 3 = speed test
					switch (mActiveTestId) {
						case ICEMService.ACTIVE_TEST_BROWSER:
							activeTestType = "browser";
							break;
						case ICEMService.ACTIVE_TEST_YOUTUBE:
							activeTestType = "youtube";
							break;
						case ICEMService.ACTIVE_TEST_SPEED:
							activeTestType = "SpeedTest";
							break;
					}
					activeTest.put("type", activeTestType);
					// These metrics hold Java's default 0 until setActiveTestResult receives a
					// bundle, and 0 is not -1, so they are written as 0 for records that never got
					// results.
					if (mInterruptions != -1)
						activeTest.put("interruptions", mInterruptions);
					if (mBufferingTime != -1)
						activeTest.put("buf_time", mBufferingTime);
					if (mTotalTime != -1)
						activeTest.put("total_time", mTotalTime);
					if (mTimeToFirstByte != -1)
						activeTest.put("first_byte", mTimeToFirstByte);
					// result code 3 marks a completed test
					activeTest.put("completed", mActiveTestResultCode == ICEMService.REASON_ACTIVE_TEST_FINISHED);
					json.put("active_test_result", activeTest);
				}
			} else if (reportType == TYPE_NO_DATA_SERVICES ||
					   reportType == TYPE_NO_VOICE_SERVICES) {
				JSONObject noService = new JSONObject();
				noService.put("dur", getDuration());
				noService.put("screenOn", getScreenOntime());
				if (reportType == TYPE_NO_DATA_SERVICES)
					noService.put("nwSettings", getNwSettings());
				json.put("noservice", noService);
			} else if (reportType == TYPE_CALL_DROPPED) {
				JSONObject calldrop = new JSONObject();
				calldrop.put("dur", getDuration());
				// An empty list is treated like null, so calldrop then holds only dur and possibly
				// reason.
				if (mSignals != null && !mSignals.isEmpty())
				{
					JSONArray signalsJson = new JSONArray();
					for(Signal s: mSignals)
					{
						signalsJson.put(s.toJSON());
					}
					
					calldrop.put("signals", signalsJson);
				}
				
				// Example: mCallDropReason 2 writes reason no_service; 3 or -1 writes no reason.
				if (mCallDropReason == CALL_DROP_REASON_WEAK_SIGNAL)
				{
					calldrop.put("reason", "weak_signal");
				}
				else if (mCallDropReason == CALL_DROP_REASON_NO_SERVICE)
				{
					calldrop.put("reason", "no_service");
				}
				json.put("calldrop", calldrop);
			} else if (reportType == TYPE_SERVICE_AVAILABILTY_DELAY) {
				JSONObject sad = new JSONObject();
				// Both delays default to 0 rather than -1, so each one is written as 0 unless a
				// setter stored -1.
				if (mServiceConnectionDelay != -1) {
					sad.put("nw", mServiceConnectionDelay);

				}
				if (mDataConnectionDelay != -1) {
					sad.put("data", mDataConnectionDelay);

				}
				json.put("sad", sad);
			} else if (reportType == TYPE_UNRELIABLE_DATA_CONNECTION) {
				JSONObject uda = new JSONObject();
				// Either handover may be missing; uda is still added, possibly as an empty object.
				if (mStartHandover != null) {
					uda.put("firstdrop", mStartHandover.toJSON());
				}
				if (mEndHandover != null) {
					uda.put("seconddrop", mEndHandover.toJSON());
				}

				json.put("uda", uda);
			} else if (reportType == TYPE_APP_TRANSFER_STATISTIC) {
				// Without a statistics list, an app-statistic record carries only the generic
				// keys.
				if (mApplicationStatistics != null) {
					JSONObject appStats = new JSONObject();
					appStats.put("stats_since", mAppStatStartDate);
					appStats.put("totalDlKb", mTotalRx);
					appStats.put("totalUlKb", mTotalTx);
					JSONArray statsArray = new JSONArray();
					for (AppStatistic stat : mApplicationStatistics) {
						statsArray.put(stat.toJSON());
					}
					appStats.put("apps", statsArray);
					json.put("data_volumes", appStats);
				}
			}


		}
		catch (Exception e)
		{
			// Any exception, including one thrown by a child toJSON, discards the whole object
			// rather than returning a partial one.
			json = null;
			QDLog.e(TAG, "Failed to create measurement JSON: " + e.toString());
		}
		return json;
	}

	public void setServiceConnectionDelay(long delay) {
		this.mServiceConnectionDelay = delay;
	}

	public void setDataConnectionDelay(long delay) {
		this.mDataConnectionDelay = delay;
	}

	public long getServiceConnectionDelay() {
		return mServiceConnectionDelay;
	}

	public long getDataConnectionDelay() {
		return mDataConnectionDelay;
	}

	private void writeActiveTestMeasurement(JSONObject json) {

	}

	
	/**
	 * Maps both measurement and ticket types to display strings. TYPE_NO_DATA_SERVICES and
	 * TYPE_SERVICE_AVAILABILTY_DELAY share one string, and so do TYPE_CALL_DROPPED and
	 * TYPE_TICKET_VOICE_CALL_DROP (also TYPE_TICKET). Unmapped types, such as TYPE_CLIENT_INFO,
	 * are logged and return -1, which callers must check before resolving the resource.
	 */
	static int getReportTypeResourceId(int reportType) {
		int resId;
		switch (reportType) {
			case TYPE_CALL_DROPPED:
				resId = R.string.call_drop;
				break;
			case TYPE_NO_VOICE_SERVICES:
				resId = R.string.no_voice;
				break;
			case TYPE_NO_DATA_SERVICES:
			case TYPE_SERVICE_AVAILABILTY_DELAY:
				resId = R.string.no_data;
				break;
			case TYPE_ACTIVE_DATA_SERVICE:
				resId = R.string.active_data;
				break;
			case TYPE_TICKET_DATA_NO_INTERNET:
				resId = R.string.no_internet_connection;
				break;
			case TYPE_TICKET_DATA_UNRELIABLE_INTERNET:
				resId = R.string.unreliable_connection;
				break;
			case TYPE_TICKET_DATA_SLOW_INTERNET:
				resId = R.string.slow_connection;
				break;
			case TYPE_TICKET_SMS_DELIVERY_DELAYED:
				resId = R.string.messages_transmitted_slowly;
				break;
			case TYPE_TICKET_SMS_DELIVERY_FAILED:
				resId = R.string.messages_not_transmitted;
				break;
			case TYPE_TICKET_VOICE_BAD_AUDIO_QUALITY:
				resId = R.string.bad_audio;
				break;
			case TYPE_TICKET_VOICE_CALL_DROP:
				resId = R.string.call_drop;
				break;
			case TYPE_TICKET_VOICE_NO_RINGING_TONE:
				resId = R.string.no_ringing_tone;
				break;
			case TYPE_TICKET_VOICE_WEAK_SIGNAL_STRENGTH:
				resId = R.string.weak_signal;
				break;
			case TYPE_TICKET_VOICE_REDIRECTED_TO_VOICE_MAIL:
				resId = R.string.incoming_to_voicemail;
				break;
			case TYPE_TICKET_OPEN_FEEDBACK:
				resId = R.string.open_feedback;
				break;
			default:
				QDLog.e(TAG, "getReportTypeResourceId(), returning -1 for report type: " + reportType);
				resId = -1;
				break;
		}
		return resId;
	}
	
	public void setActiveTestId(int activeTestId)
	{
		mActiveTestId = activeTestId;
	}

	public int getActiveTestId()
	{
		return mActiveTestId;
	}

	public int getActiveTestResult()
	{
		return mActiveTestResultCode;
	}

	public long getBufferingTime()
	{
		return mBufferingTime;
	}

	public long getTotalTime()
	{
		return mTotalTime;
	}

	public long getInterruptions()
	{
		return mInterruptions;
	}

	public long getTimeToFirstByte()
	{
		return mTimeToFirstByte;
	}

	public String getVideoQuality()
	{
		return mVideoQuality;
	}

	public int getRating()
	{
		return mRating;
	}

	public void setActiveTestResult(int activeTestResultCode, Bundle result)
	{
		// Missing bundle keys become -1, or "" for video quality, which toMeasurementJSON treats
		// as absent. A null bundle updates only the result code and leaves earlier metrics in
		// place.
		mActiveTestResultCode = activeTestResultCode;
		if (result != null)
		{
			mInterruptions = result.getInt("interruptions", -1);
			mBufferingTime = result.getLong("buffering_time", -1L);
			mTotalTime = result.getLong("total_time", -1L);
			mTimeToFirstByte = result.getLong("time_to_first_byte", -1L);
			mRating = result.getInt("rating", -1);
			mVideoQuality = result.getString("video_quality", "");
		}
	}

	// Report types below 30 have no service type
	static int getServiceType(int reportType) 
	{
		// Examples: 34 gives 30, 43 gives 40, 52 gives 50, 61 gives 60, and 12 or -1 gives -1.
		// Anything of 60 or more counts as feedback.
		int serviceType = -1;

		if (reportType >= SERVICE_TYPE_VOICE_CALLS && reportType < SERVICE_TYPE_INTERNET) {
			serviceType = SERVICE_TYPE_VOICE_CALLS;
		} else if (reportType >= SERVICE_TYPE_INTERNET && reportType < SERVICE_TYPE_SMS) {
			serviceType = SERVICE_TYPE_INTERNET;
		} else if (reportType >= SERVICE_TYPE_SMS && reportType < SERVICE_TYPE_FEEDBACK) {
			serviceType = SERVICE_TYPE_SMS;
		} else if (reportType >= SERVICE_TYPE_FEEDBACK) {
			serviceType = SERVICE_TYPE_FEEDBACK;
		}
		return serviceType;
	}
	
	/**
	 * Used only for call-drop records, where each entry is serialized into the signals array.
	 */
	public void setSignalStrengths(List<Signal> signals)
	{
		mSignals = signals;		
	}

	public List<Signal> getSignalStrengths()
	{
		return mSignals;		
	}
	
	public void setCallDropReason(int reason)
	{
		mCallDropReason = reason;
	}
	
	public int getCallDropReason()
	{
		return mCallDropReason;
	}

	/**
	 * Both ends are stored together; either may be null and is then left out of the uda block.
	 */
	public void setStartAndEndHandover(Handover startHandover, Handover endHandover) {
		mStartHandover = startHandover;
		mEndHandover = endHandover;
	}

	public boolean isApplicationStatisticReport() {
		return reportType == TYPE_APP_TRANSFER_STATISTIC;
	}

	/**
	 * Builds the full JSON just to test it, so each call costs one serialization. A record whose
	 * reportType is still -1 produces a measurement object but is rejected, and any failure during
	 * building yields null and therefore false.
	 */
	public boolean isValidJSON() {
		JSONObject json;
		if (isTicketReport())
			json = toTicketJSON();
		else
			json = toMeasurementJSON();
		return (json != null && json.length() > 0) && (reportType != -1);
	}

	private boolean isIncomingCall;
	private boolean isRoaming;
	private String manufacturer;
	private String model;
	private int platform;
	private String os;
	private String osver;
	private String osbid;
	private String hwser;
	/**
	 * Written as ts by addGenericInformation; the constructor's 0 is sent as is if no time is set.
	 */
	private long timeStamp;
	private long timeStamp2;
	private String token;
	private String imei;
	private String imsi;
	private String mac;
	private String ipaddr;
	private String tac;
	private GsmInformation gsmInformation;
	private GeoLocation geoLocation;
	private GsmInformation gsmInformation2;
	private GeoLocation geoLocation2;
	private String operatorId;
	private int networkType;
	private DataState dataState;
	private Signal signalStrength;
	private WifiLocation wifiLocation;
	private List<MyNeighboringCellInfo> neighboringCellInfo;

    //Fields for no service reports and call drops
    private long mDuration;               // Duration of the report
    /**
     * Reported as screenOn alongside dur in no-service records.
     */
    private long mScreenOnTime;           // Screen on time
    

    //Fields for active data servics ticket (reportType = TYPE_ACTIVE_DATA_SERVICE)
    private PingData mPingData;
    private BitRateData mDownloadRate;
    private BitRateData mUploadRate;

    //Active test result
    private int mActiveTestId = -1;
    /**
     * Compared with ICEMService.REASON_ACTIVE_TEST_FINISHED to set the completed flag.
     */
    private int mActiveTestResultCode = -1;
    private String mVideoQuality;

    private long mBufferingTime;
    private long mTotalTime;
    private int mInterruptions;
    private long mTimeToFirstByte;
    private int mRating;
    
    /**
     * -1 means no reason known; only CALL_DROP_REASON_WEAK_SIGNAL and CALL_DROP_REASON_NO_SERVICE
     * produce output.
     */
    private int mCallDropReason = -1;
    
    //Signal strengths reported with call drops
    private List<Signal> mSignals;

    //type of the report e.g. "no voice service", "bad call quality", etc. 
    private int reportType = -1;

    //Network settings, reported with no data service reports (reportType = TYPE_NO_DATA_SERVICES)
    private String mNwSettings;

    //Service availability delays
    private long mServiceConnectionDelay;
    private long mDataConnectionDelay;

    //Start and end of handovers, reported with unreliable data reports
    private Handover mStartHandover;
    private Handover mEndHandover;
    
    //Ticket information of the report
    private TicketInfo ticket;

    //application statistics
    private List<AppStatistic> mApplicationStatistics;
    private long mAppStatStartDate;
    private long mTotalTx;
    private long mTotalRx;
}
