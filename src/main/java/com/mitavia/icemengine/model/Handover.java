/*
 * Records one cell change: the network state before (origin) and after (target), plus position,
 * time, a link to a previous event and the screen state. validate() compares the two states, picks
 * a HandoverTypes value and stores a success code. toJSON then writes that code together with both
 * states, each serialised by its own toJSON. The constructor supplies empty states so both methods
 * can run before setOrigin or setTarget, and copy() duplicates the states rather than sharing
 * them.
 */
package com.mitavia.icemengine.model;

import com.mitavia.icemengine.utils.QDLog;

import java.io.Serializable;

import org.json.JSONObject;

public class Handover extends Data implements Serializable {
	private static final long serialVersionUID = 8161823993504495269L;
	private double mLatitude;
	private double mLongitude;
	private long mTimeStamp;
	private long mPrevious;
	/**
	 * Set by validate: 1 for a legitimate change, 0 when details are missing, -1 for invalid state
	 * values, -2 when nothing changed, -3 when both sides are idle, and -4 when no change is
	 * recognised.
	 */
	private int mSuccess;
	private HandoverState mOrigin;
	private HandoverState mTarget;
	/**
	 * Stays null until validate reaches a classifying branch or setType is called; the -1 branch
	 * of validate leaves it untouched.
	 */
	private HandoverTypes mType;
	/**
	 * Both default to -1, which toJSON treats as not set and leaves out.
	 */
	private long mTimestampOfPreviousSameType;
	private long mDistanceToPreviousSameType;
	private boolean mIsScreenOn;

	/**
	 * toJSON writes the ordinal, so the order of these constants is part of the JSON format, and
	 * reordering or inserting constants changes the encoded numbers.
	 */
	public enum HandoverTypes {
		UNKNOWN, INTERSYSTEM, INTRA_RAT, INTERPSC, INTERMNC, INTERMCC  
	}
	
	public Handover() {
		mLatitude = 0;
		mLongitude = 0;
		mTimeStamp = 0;
		mPrevious = -1;
		mSuccess = 0;
		mOrigin = new HandoverState();
		mTarget = new HandoverState();	
		mIsScreenOn = false;
		mDistanceToPreviousSameType = -1;
		mTimestampOfPreviousSameType = -1;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double mLatitude) {
		this.mLatitude = mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double mLongitude) {
		this.mLongitude = mLongitude;
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}

	public void setTimeStamp(long mTimeStamp) {
		this.mTimeStamp = mTimeStamp;
	}

	public int getSuccess() {
		return mSuccess;
	}

	public void setSuccess(int mSuccess) {
		this.mSuccess = mSuccess;
	}

	public HandoverState getOrigin() {
		return mOrigin;
	}

	public void setOrigin(HandoverState mOrigin) {
		this.mOrigin = mOrigin;
	}

	public HandoverState getTarget() {
		return mTarget;
	}

	public void setTarget(HandoverState mTarget) {
		this.mTarget = mTarget;
	}

	public HandoverTypes getType() {
		return mType;
	}

	public void setType(HandoverTypes mType) {
		this.mType = mType;
	}
	
	/**
	 * Throws NullPointerException while mType is still null.
	 */
	public int getTypeInt() {
		return mType.ordinal();
	}

	public long getPrevious() {
		return mPrevious;
	}

	public void setPrevious(long mPrevious) {
		this.mPrevious = mPrevious;
	}

	/**
	 * Validate this Handover and determine its type and its success code:
	 * 1 for a legitimate handover, 0 when network details are missing, and a
	 * negative value when the states are invalid or the change is discarded.
	 */
	public int validate() {
		// A negative cid, lac, call state or data activity on either side marks the state as
		// unusable.
		if (mOrigin.getCid() < 0 || mOrigin.getLac() < 0 || mTarget.getCid() < 0
				|| mTarget.getLac() < 0 || mOrigin.getCallState() < 0
				|| mTarget.getCallState() < 0 || mOrigin.getDataActivity() < 0
				|| mTarget.getDataActivity() < 0) {
			this.setSuccess(-1);
			return getSuccess();
		}

		// Check if the cid/lac are the same
		boolean sameCidLac = mOrigin.getCid() == mTarget.getCid()
				&& mOrigin.getLac() == mTarget.getLac();
		// take the PSC into consideration as well
		boolean samePsc = (mOrigin.getPsc() == mTarget.getPsc());
		// Check if the network operators are the same
		boolean sameMnc = false, sameMcc = false;
		if (mOrigin.getMnc() != null && mTarget.getMnc() != null) {
			sameMnc = mOrigin.getMnc().equals(mTarget.getMnc());
		}
		if (mOrigin.getMcc() != null && mTarget.getMcc() != null) {
			sameMcc = mOrigin.getMcc().equals(mTarget.getMcc());
		}
		// Check if the network types are the same
		boolean sameNetwType = (HandoverState.getGeneration(mOrigin
				.getNetworkType()) == HandoverState
				.getGeneration(mTarget.getNetworkType()));
		// Check if the service states are equal
		boolean sameServiceState = mOrigin.getServiceState() == mTarget
				.getServiceState();

		// Nothing observable changed, so the event is rejected with -2.
		if (sameCidLac && samePsc && sameMnc && sameMcc && sameNetwType && sameServiceState) {
			setType(HandoverTypes.UNKNOWN);
			setSuccess(-2);

			return getSuccess();
		}

		// When both sides are idle and there is no generation change, the result is -3. Data
		// activity appears only in the log text, not in the condition.
		if (mOrigin.getServiceState() < 1 && mTarget.getServiceState() < 1
				&& mOrigin.getCallState() < 1 && mTarget.getCallState() < 1
				&& sameNetwType 
				) {
			QDLog.d("Handover", "Discarding with -3, serviceState condition: " + (mOrigin.getServiceState() < 1 && mTarget.getServiceState() < 1) + ", callState condition: " + (mOrigin.getCallState() < 1 && mTarget.getCallState() < 1) + ", sameNetworkType: " + sameNetwType + ", dataActivity condition: " + (mOrigin.getDataActivity() < 1 && mTarget.getDataActivity() < 1));
			setType(HandoverTypes.UNKNOWN);
			setSuccess(-3);

			return getSuccess();
		}

		// Full classification needs the network type and service state known, and all four
		// operator codes present, on both sides; otherwise the result is 0.
		if (mOrigin.getNetworkType() >= 0 && mTarget.getNetworkType() >= 0
				&& mOrigin.getServiceState() >= 0 && mTarget.getServiceState() >= 0
				&& mOrigin.getMcc() != null && mTarget.getMcc() != null
				&& mOrigin.getMnc() != null && mTarget.getMnc() != null) {
			// Order decides the type: an MCC change is checked first, then an MNC change, then a
			// generation change. For example, mcc 100/mnc 10 on 3G to mcc 100/mnc 20 on 4G gives
			// INTERMNC, not INTERSYSTEM. When both MCC and MNC differ, neither of the first two
			// branches matches and only the generation check remains.
			if (!sameMcc && sameMnc && !mTarget.getMcc().equals("0")) {
				setType(HandoverTypes.INTERMCC);
				setSuccess(1);
			} else if (sameMcc && !sameMnc && !mTarget.getMnc().equals("0")) {
				setType(HandoverTypes.INTERMNC);
				setSuccess(1);
			} else if (mOrigin.getGeneration() != mTarget.getGeneration()) {
				setType(HandoverTypes.INTERSYSTEM);
				setSuccess(1);
			} else {
				setType(HandoverTypes.UNKNOWN);
				setSuccess(-4);
			}
		} else {
			setType(HandoverTypes.UNKNOWN);
			setSuccess(0);
		}

		return getSuccess();
	}

	public String toString() {
		String str = "Handover [Lat=" + mLatitude + ", Lon=" + mLongitude
				+ ", TS=" + mTimeStamp + ", P=" + mPrevious + ", Suc="
				+ mSuccess + ", Type=" + mType + ", Or=" + mOrigin + ", Ta="
				+ mTarget + "]";

		return str;
	}

	/**
	 * The two states are copied through HandoverState.copy, and that copy still shares its
	 * GeoLocation object with the source.
	 */
	public Handover copy() {
		Handover handover = new Handover();

		handover.mLatitude = this.mLatitude;
		handover.mLongitude = this.mLongitude;
		handover.mTimeStamp = this.mTimeStamp;
		handover.mPrevious = this.mPrevious;
		handover.mSuccess = this.mSuccess;
		handover.mType = this.mType;
		handover.mTimestampOfPreviousSameType = this.mTimestampOfPreviousSameType;
		handover.mDistanceToPreviousSameType = this.mDistanceToPreviousSameType;
		handover.mIsScreenOn = this.mIsScreenOn;

		handover.mOrigin = (this.mOrigin != null) ? this.mOrigin.copy() : null;
		handover.mTarget = (this.mTarget != null) ? this.mTarget.copy() : null;

		return handover;
	}

	/**
	 * Any exception, for example from a null type or a null origin, is logged and yields null
	 * instead of a partial object.
	 */
	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("lat", mLatitude);
			jsonObject.put("lon", mLongitude);

			jsonObject.put("ts", mTimeStamp);
			jsonObject.put("prev", mPrevious);

			jsonObject.put("suc", mSuccess);
			jsonObject.put("type", this.getTypeInt());

			jsonObject.put("org", this.getOrigin().toJSON());
			jsonObject.put("tgt", this.getTarget().toJSON());

			if (mDistanceToPreviousSameType != -1)
				jsonObject.put("distancetoprevious", mDistanceToPreviousSameType);

			if (mTimestampOfPreviousSameType != -1)
				jsonObject.put("previoussamekind", mTimestampOfPreviousSameType);

			jsonObject.put("screenstateon", mIsScreenOn);

		} catch (Exception e) {
			QDLog.e("Handover",
					"Failed to create handover JSON: " + e.toString());

			jsonObject = null;

		}

		return jsonObject;
	}

	/**
	 * Always true; the real checks are in validate.
	 */
	@Override
	boolean isValid() {
		return true;
	}

	public void setScreenStatus(boolean isScreenOn) {
		this.mIsScreenOn = isScreenOn;
	}
	
	public void setDistanceToPreviousSameType(long distance) {
		this.mDistanceToPreviousSameType = distance;
	}

	public void setTimestampOfPreviousSameType(long previousSameType) {
		this.mTimestampOfPreviousSameType = previousSameType;
	}

	/**
	 * Builds the whole JSON only to test it, and returns false when toJSON gave null or an empty
	 * object.
	 */
	public boolean isValidJSON() {
		JSONObject json = this.toJSON();
		if(json == null || json.length() <= 0)
			return false;
		else
			return true;
	}

}
