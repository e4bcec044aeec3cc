package com.mitavia.icemengine.model;

import android.telephony.TelephonyManager;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a Handover state
 * @see Handover
 */
public class HandoverState extends Data implements Serializable {
	private static final long serialVersionUID = 2141323194564895069L;
	private int mCid;
	private int mLac;
	private int mPsc;
	private String mMnc;
	private String mMcc;
	private int mNetworkType;
	private int mServiceState;
	private int mCallState;
	private int mDataActivity;
	private GeoLocation mGeoLocation;
	private long mTimeStamp;
	private String mNetworkOperatorId;
	private String mSimOperatorId;
	
	/**
	 * Create empty HandoverState
	 */
	public HandoverState() {
		// Every numeric field starts at -1 for unknown. Handover.validate rejects a state whose
		// cid, lac, call state or data activity is still negative.
		mCid = -1;
		mLac = -1;
		mPsc = -1;
		mMnc = null;
		mMcc = null;
		mNetworkType = -1;
		mServiceState = -1;
		mCallState = -1;
		mDataActivity = -1;
		mTimeStamp = -1L;
	}
	
	/**
	 * Get the cell id (GSM/UMTS) at the moment of this handover event
	 * @return the cell id, or -1 if none was detected
	 */
	public int getCid() {
		return mCid;
	}

	public void setCid(int mCid) {
		this.mCid = mCid;
	}

	/**
	 * Get the location area code (GSM/UMTS) at the moment of this handover event
	 * @return the lac, or -1 if none was detected
	 */
	public int getLac() {
		return mLac;
	}

	public void setLac(int mLac) {
		this.mLac = mLac;
	}

	/**
	 * Get the primary scrambling code (UMTS) at the moment of this handover event
	 * @return the psc, or -1 if none was detected
	 */
	public int getPsc() {
		return mPsc;
	}

	/**
	 * Mapping Integer.MAX_VALUE to -1 lets a state reported that way compare equal to an unknown
	 * psc in Handover.validate.
	 */
	public void setPsc(int mPsc) {
		// Integer.MAX_VALUE is stored as an unknown psc (-1)
		this.mPsc = mPsc == Integer.MAX_VALUE ? -1 : mPsc;
	}

	/**
	 * Get the mobile network code at the moment of this handover event
	 * @return the mnc, or null if this was unknown
	 */
	public String getMnc() {
		return mMnc;
	}

	public void setMnc(String mMnc) {
		this.mMnc = mMnc;
	}

	/**
	 * Get the mobile country code at the moment of this handover event
	 * @return the mcc, or null if this was unknown
	 */
	public String getMcc() {
		return mMcc;
	}

	public void setMcc(String mMcc) {
		this.mMcc = mMcc;
	}

	
	/**
	 * Get the network type at the moment of this handover event
	 * @return the network type, or -1 if this was unknown
	 */
	public int getNetworkType() {
		return mNetworkType;
	}

	public void setNetworkType(int mNetworkType) {
		this.mNetworkType = mNetworkType;
	}

	/**
	 * Get the network generation for the given network type
	 * @param nwtype Network type
	 * @return The network generation, or 0 if unknown
	 */
	public static final int getGeneration(int nwtype){
		// Unlisted types, including -1, map to 0. Two unknown types therefore count as the same
		// generation in Handover.validate.
		switch (nwtype) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
     			return 2;
     	case TelephonyManager.NETWORK_TYPE_UMTS:
     	case TelephonyManager.NETWORK_TYPE_CDMA:
     	case TelephonyManager.NETWORK_TYPE_HSDPA:
     	case TelephonyManager.NETWORK_TYPE_HSUPA:
     	case TelephonyManager.NETWORK_TYPE_HSPA:
     	case TelephonyManager.NETWORK_TYPE_HSPAP:
     			return 3;
     	case TelephonyManager.NETWORK_TYPE_LTE:
     			return 4;
     	default:
     			return 0; 
     	}
	
	}
	
	/**
	 * Get the network generation for the current network type at the moment of
	 * this handover event
	 * @return The network generation, or 0 if unknown
	 */
	public int getGeneration(){
		return HandoverState.getGeneration(mNetworkType);
	}	
	
	/**
	 * Get the service state at the moment of this handover event
	 * @return The service state, or -1 if unknown
	 */
	public int getServiceState() {
		return mServiceState;
	}

	public void setServiceState(int mServiceState) {
		this.mServiceState = mServiceState;
	}

	/**
	 * Get the call state at the moment of this handover event
	 * @return Call state, or -1 if unknown
	 */
	public int getCallState() {
		return mCallState;
	}

	public void setCallState(int mCallState) {
		this.mCallState = mCallState;
	}

	/**
	 * Get the data activity at the moment of this handover event
	 * @return Data activity, or -1 if unknown
	 */
	public int getDataActivity() {
		return mDataActivity;
	}

	public void setDataActivity(int mDataActivity) {
		this.mDataActivity = mDataActivity;
	}
	
	/**
	 * Set the time stamp of the creation of this object
	 * @param timeStamp The time stamp
	 */
	public void setTimeStamp(long timeStamp) {
		this.mTimeStamp = timeStamp;
		
	}
		
	public String toString(){
		String str = "[Cid=" + mCid + ", Lac=" + mLac + ", Psc=" + mPsc + ", Mcc=" + mMcc 
			+ ", Mnc=" + mMnc + ", NetwTyp=" + mNetworkType + ", ServSta=" + mServiceState
			+ ", CallSta=" + mCallState + ", DataAct=" + mDataActivity + "]";
		
		return str;
	}
	
	/**
	 * Create a new HandoverState, based on this one
	 * @return The copy of this HandoverState
	 */
	public HandoverState copy() {
		// The GeoLocation reference is shared with the copy, not duplicated, so changes through
		// setters on it show in both.
		HandoverState state = new HandoverState();

		state.mCid = this.mCid;
		state.mLac = this.mLac;
		state.mPsc = this.mPsc;

		state.mMcc = this.mMcc;
		state.mMnc = this.mMnc;

		state.mNetworkType = this.mNetworkType;
		state.mServiceState = this.mServiceState;
		state.mCallState = this.mCallState;
		state.mDataActivity = this.mDataActivity;
		state.mGeoLocation = this.mGeoLocation;
		state.mTimeStamp = this.mTimeStamp;
		state.mNetworkOperatorId = this.mNetworkOperatorId;
		state.mSimOperatorId = this.mSimOperatorId;

		return state;
	}

	/**
	 * org.json removes a key when its value is null, so an unknown mcc, mnc or operator id is
	 * absent from the output. The method returns null if a put fails.
	 */
	public JSONObject toJSON() {
		JSONObject jObj = new JSONObject();

		try {
			jObj.put("cid", mCid);
			jObj.put("lac", mLac);
			jObj.put("psc", mPsc);

			jObj.put("mcc", mMcc);
			jObj.put("mnc", mMnc);

			jObj.put("netwtyp", mNetworkType);
			jObj.put("servsta", mServiceState);
			jObj.put("callsta", mCallState);
			jObj.put("dataact", mDataActivity);
			
			// The location is included only when both of its coordinates are set.
			if(mGeoLocation != null && mGeoLocation.isValid())
				jObj.put("geoloc", mGeoLocation.toJSON());

			// The timestamp is omitted while it still holds the -1 set by the constructor.
			if (mTimeStamp != -1l)
				jObj.put("ts", mTimeStamp);

			jObj.put("opid", mNetworkOperatorId);
			jObj.put("simopid", mSimOperatorId);

		} catch (JSONException e) {
			e.printStackTrace();
			jObj = null;
		}

		return jObj;
	}
	
	/**
	 * Always true, because validity is judged by Handover.validate.
	 */
	@Override
	boolean isValid() {
		return true;
	}

	public void setGeoLocation(GeoLocation geoLocation) {
		mGeoLocation = geoLocation;
	}

	public void setNetworkOperator(String networkOperator) {
		mNetworkOperatorId = networkOperator;
	}

	public void setSimOperatorId(String simOperatorId) {
		mSimOperatorId = simOperatorId;
	}

}
