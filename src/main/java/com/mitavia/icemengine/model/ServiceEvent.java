/*
 * Records one call as a service event. The static start method captures the opening timestamp,
 * cell, operator, network type, service state and location. addHandover collects handovers while
 * the call runs, and end records the same readings at the close and may reclassify the call type.
 * addHandover reads the start timestamp and type, and end reads the start network type and type,
 * so start must run first. toJSONObject flattens everything into short keys, and isValidJSON
 * reuses it to test whether serialization succeeds.
 */
package com.mitavia.icemengine.model;

import android.telephony.TelephonyManager;

import com.mitavia.icemengine.utils.Clock;
import com.mitavia.icemengine.utils.QDLog;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceEvent implements Serializable {

    /**
     * Fixed so that serialized instances stay readable while the field layout stays compatible;
     * changing it makes previously serialized events fail to deserialize.
     */
    private static final long serialVersionUID = 1123825653704895969L;

    /**
     * the different types of service events
     */
    public enum ServiceEventTypes {
        /**
         * The JSON output stores the ordinal from getTypeInt, so reordering or inserting constants
         * changes the numbers written for existing types; UNKNOWN is 0.
         */
        UNKNOWN, MT_NORMAL_CALL, MT_CSFB_CALL, MO_NORMAL_CALL, MO_CSFB_CALL
    }

    /**
     * Null until setType or start assigns it; with a null type isCallEvent returns false and
     * toJSONObject returns null.
     */
    private ServiceEventTypes mType;
    /**
     * Handovers in the order added; the first handover of an MT call may be rejected by
     * addHandover instead of stored.
     */
    private ArrayList<Handover> mHandovers = new ArrayList<Handover>();
    /**
     * -1 marks a value not yet recorded for this and every numeric start and end field below;
     * toJSONObject writes them unchanged, so readers see -1 for a side that was never set.
     */
    private long mStartTimeStamp = -1;
    private long mEndTimeStamp = -1;
    private double mStartLatitude = -1;
    private double mEndLatitude = -1;
    private double mStartLongitude = -1;
    private double mEndLongitude = -1;
    private int mStartNetworkType = -1;
    private int mEndNetworkType = -1;
    private int mStartServiceState = -1;
    private int mEndServiceState = -1;
    private int mStartCid = -1;
    private int mEndCid = -1;
    private int mStartLac = -1;
    private int mEndLac = -1;
    private int mStartPsc = -1;
    private int mEndPsc = -1;
    /**
     * Null until an operator string is supplied; null values are left out of the JSON, because
     * JSONObject.put with a null value removes the key.
     */
    private String mStartMnc = null;
    private String mEndMnc = null;
    private String mStartMcc = null;
    private String mEndMcc = null;

    // network and SIM operator ids at the start and end of the event
    private String mStartNetworkOperator;
    private String mEndNetworkOperator;
    private String mStartSimOperatorId;
    private String mEndSimOperatorId;

    /**
     * Milliseconds, compared in addHandover against the gap between the call's start timestamp and
     * its first handover's timestamp.
     */
    public final static int MT_CSFB_DURATION = 10000; // 10 seconds

    /**
     * Leaves every field at its unset value, including a null type; start is the factory that
     * fills in the opening readings.
     */
    public ServiceEvent() {
    }

    /**
     * Starts a service event from the given type, location, cell, operators,
     * network type and service state.
     *
     * @return the new service event
     */
    public static ServiceEvent start(ServiceEventTypes type, GeoLocation geoLoc, HandoverState cell,
            String networkOperator, String simOperatorId, int networkType, int serviceState) {
        // geoLoc and cell are dereferenced without checks, so both must be non-null.
        ServiceEvent evt = new ServiceEvent();
        // start timestamp
        evt.setStartTimeStamp(Clock.currentTimeMillis());
        evt.setStartCid(cell.getCid());
        evt.setStartLac(cell.getLac());
        evt.setStartPsc(cell.getPsc());
        // mnc and mcc get set only if the operator exists
        if ((networkOperator != null) && (networkOperator.length() > 0)) {
            // The first three characters become the MCC and the rest the MNC; for example "310260"
            // gives MCC "310" and MNC "260". A null or empty operator leaves MCC, MNC and the
            // operator id null.
            evt.setStartMcc(networkOperator.substring(0, 3));
            evt.setStartMnc(networkOperator.substring(3));
            QDLog.d("ServiceEvent", "Service event start, operator: " + networkOperator, false);
            evt.mStartNetworkOperator = networkOperator;
        }
        
        if ((simOperatorId != null) && (simOperatorId.length() > 0)) {
            evt.mStartSimOperatorId = simOperatorId;
        }
        // network type
        evt.setStartNetworkType(networkType);
        // service state
        QDLog.d("ServiceEvent", "Service event start, networktype:" + networkType + " calltype: " + type, false);
        evt.setStartServiceState(serviceState);
        // location
        evt.setStartLatitude(geoLoc.getmLatitude());
        evt.setStartLongitude(geoLoc.getmLongitude());
        
        // The type is set last; end later combines it with the recorded start network type to
        // decide whether to reclassify.
        evt.setType(type);
        return evt;
    }

    /**
     * Output the service event to a string.
     *
     * @return the result string.
     */
    @Override
    public String toString() {
        return "[T=" + mType + "]";
    }

    /**
     * Returns this ServiceEvent as a JSONObject.
     *
     * @return the result object.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // If the type is null, ordinal() throws a NullPointerException, which the outer catch
            // turns into a null result.
            jsonObject.put("type", getTypeInt());
            jsonObject.put("sts", mStartTimeStamp);
            jsonObject.put("ets", mEndTimeStamp);
            jsonObject.put("slat", mStartLatitude);
            jsonObject.put("elat", mEndLatitude);
            jsonObject.put("slon", mStartLongitude);
            jsonObject.put("elon", mEndLongitude);
            jsonObject.put("snwt", mStartNetworkType);
            jsonObject.put("enwt", mEndNetworkType);
            jsonObject.put("ssst", mStartServiceState);
            jsonObject.put("esst", mEndServiceState);
            jsonObject.put("scid", mStartCid);
            jsonObject.put("ecid", mEndCid);
            jsonObject.put("slac", mStartLac);
            jsonObject.put("elac", mEndLac);
            jsonObject.put("spsc", mStartPsc);
            jsonObject.put("epsc", mEndPsc);
            jsonObject.put("smnc", mStartMnc);
            jsonObject.put("emnc", mEndMnc);
            jsonObject.put("smcc", mStartMcc);
            jsonObject.put("emcc", mEndMcc);

            // Counts every handover, while the array below holds only those whose isValid is true,
            // so this count can exceed the array length.
            jsonObject.put("hos", mHandovers.size());
            // hand overs
            try {
                // A failure while building the handover array is swallowed so the remaining keys
                // are still written; in that case the "handovers" key is absent.
                JSONArray jArray = new JSONArray();
                for (Handover tmp : mHandovers) {
                    if (tmp.isValid()) {
                        jArray.put(tmp.toJSON());
                    }
                }
                jsonObject.put("handovers", jArray);
            } catch (Exception e) {
            }
            
            jsonObject.put("s_opid", mStartNetworkOperator);
            jsonObject.put("e_opid", mEndNetworkOperator);
            
            jsonObject.put("s_simopid", mStartSimOperatorId);
            jsonObject.put("e_simopid", mEndSimOperatorId);

        } catch (Exception e) {
            // Any other failure discards the partial object and returns null, which isValidJSON
            // reports as invalid.
            QDLog.e("ServiceEvent", "Failed to write JSON: " + e.toString());
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Meant to follow start on the same event: it overwrites only the end fields and reads
     * mStartNetworkType and mType to adjust the type. A second call overwrites the first end
     * readings and runs the reclassification again on the already adjusted type.
     */
    public void end(GeoLocation geoLoc, HandoverState cell, String networkOperator, String simOperatorId, int networkType, int serviceState) {
        mEndTimeStamp = Clock.currentTimeMillis();
        mEndCid = cell.getCid();
        mEndLac = cell.getLac();
        mEndPsc = cell.getPsc();
        // mnc and mcc get set only if the operator exists
        if ((networkOperator != null) && (networkOperator.length() > 0)) {
            // Same split as in start; when no operator is given, the end MCC, MNC and operator id
            // keep their earlier values, which are null on a first call.
            mEndMcc = networkOperator.substring(0, 3);
            mEndMnc = networkOperator.substring(3);
            mEndNetworkOperator = networkOperator;
        }
        
        if ((simOperatorId != null) && (simOperatorId.length() > 0)) {
            mEndSimOperatorId = simOperatorId;
        }
        // network type and service state
        mEndNetworkType = networkType;
        mEndServiceState = serviceState;
        // location
        mEndLatitude = geoLoc.getmLatitude();
        mEndLongitude = geoLoc.getmLongitude();
        
        // adjust the call type from the start and end network types
        if ((mStartNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) || (mEndNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN)) {
            // network type 0 (unknown) at either end: CSFB calls are
            // reclassified as normal calls
            if (mType == ServiceEventTypes.MT_CSFB_CALL) {
                // Normal and UNKNOWN types pass through this branch unchanged.
                mType = ServiceEventTypes.MT_NORMAL_CALL;
            } else if (mType == ServiceEventTypes.MO_CSFB_CALL) {
                mType = ServiceEventTypes.MO_NORMAL_CALL;
            }
        } else {
            // Only an MO normal call is upgraded, for example one starting on LTE and ending on
            // any known non-LTE type; MT calls and calls that stayed on LTE keep their type.
            if ((mType == ServiceEventTypes.MO_NORMAL_CALL) && (mStartNetworkType == TelephonyManager.NETWORK_TYPE_LTE) && ((mEndNetworkType != TelephonyManager.NETWORK_TYPE_LTE) && (mEndNetworkType != TelephonyManager.NETWORK_TYPE_UNKNOWN))) {
                mType = ServiceEventTypes.MO_CSFB_CALL; // started on type 13 and ended on another known type
            }
        }
        QDLog.d("ServiceEvent", "Service event end, startnetwork:"+mStartNetworkType+", endnetworkt:"+mEndNetworkType+" event type:"+mType, false);
    }
    
    /**
     * Check if the event is a call event
     * @return true if it is a call event, false otherwise
     */
    public boolean isCallEvent() {
        // True for every call type; false only for UNKNOWN or a null type.
        return (mType == ServiceEventTypes.MT_CSFB_CALL) ||
                (mType == ServiceEventTypes.MT_NORMAL_CALL) ||
                (mType == ServiceEventTypes.MO_CSFB_CALL) ||
                (mType == ServiceEventTypes.MO_NORMAL_CALL);
    }
    
    /**
     * Add a handover to a service event.
     *
     * @param handover
     *            the handover to append to the event
     */
    public void addHandover(Handover handover) {
        // The timing check applies only while the list is empty and the call is MT; once one
        // handover is stored, every later one is appended unconditionally.
        if ((mHandovers.size() == 0) && ((mType == ServiceEventTypes.MT_CSFB_CALL) || (mType == ServiceEventTypes.MT_NORMAL_CALL))) {
            // first handover of an MT call
            if ((mStartTimeStamp - handover.getTimeStamp()) > MT_CSFB_DURATION) {
                // the handover happened more than 10 seconds before the call
                // started, so it is not a CSFB call; the handover is dropped
                mType = ServiceEventTypes.MT_NORMAL_CALL;
            } else {
                // Worked example: a start at 50000 ms and a handover at 42000 ms give a gap of
                // 8000, within 10000, so the handover is kept; one at 38000 ms gives 12000 and is
                // dropped. A handover after the start gives a negative gap and is kept. A dropped
                // handover leaves the list empty, so the next handover faces the same check.
                mHandovers.add(handover);
            }
        } else {
            mHandovers.add(handover);
        }
    }

    public ServiceEventTypes getType() {
        return mType;
    }

    public void setType(ServiceEventTypes mType) {
        this.mType = mType;
    }

    public int getTypeInt() {
        // Throws a NullPointerException when no type has been set, and the value depends on the
        // enum's declaration order.
        return mType.ordinal();
    }

    public long getStartTimeStamp() {
        return mStartTimeStamp;
    }

    public void setStartTimeStamp(long mStartTimeStamp) {
        this.mStartTimeStamp = mStartTimeStamp;
    }

    public long getEndTimeStamp() {
        return mEndTimeStamp;
    }

    public void setEndTimeStamp(long mEndTimeStamp) {
        this.mEndTimeStamp = mEndTimeStamp;
    }

    public double getStartLatitude() {
        return mStartLatitude;
    }

    public void setStartLatitude(double mStartLatitude) {
        this.mStartLatitude = mStartLatitude;
    }

    public double getStartLongitude() {
        return mStartLongitude;
    }

    public void setStartLongitude(double mStartLongitude) {
        this.mStartLongitude = mStartLongitude;
    }

    public double getEndLatitude() {
        return mEndLatitude;
    }

    public void setEndLatitude(double mEndLatitude) {
        this.mEndLatitude = mEndLatitude;
    }

    public double getEndLongitude() {
        return mEndLongitude;
    }

    public void setEndLongitude(double mEndLongitude) {
        this.mEndLongitude = mEndLongitude;
    }

    public int getStartNetworkType() {
        return mStartNetworkType;
    }

    public void setStartNetworkType(int mStartNetworkType) {
        this.mStartNetworkType = mStartNetworkType;
    }

    public int getEndNetworkType() {
        return mEndNetworkType;
    }

    public void setEndNetworkType(int mEndNetworkType) {
        this.mEndNetworkType = mEndNetworkType;
    }

    public int getStartServiceState() {
        return mStartServiceState;
    }

    public void setStartServiceState(int mStartServiceState) {
        this.mStartServiceState = mStartServiceState;
    }

    public int getEndServiceState() {
        return mEndServiceState;
    }

    public void setEndServiceState(int mEndServiceState) {
        this.mEndServiceState = mEndServiceState;
    }

    public int getStartCid() {
        return mStartCid;
    }

    public void setStartCid(int mStartCid) {
        this.mStartCid = mStartCid;
    }

    public int getEndCid() {
        return mEndCid;
    }

    public void setEndCid(int mEndCid) {
        this.mEndCid = mEndCid;
    }
    
    public int getStartLac() {
        return mStartLac;
    }

    public void setStartLac(int mStartLac) {
        this.mStartLac = mStartLac;
    }

    public int getEndLac() {
        return mEndLac;
    }
    
    public void setEndLac(int mEndLac) {
        this.mEndLac = mEndLac;
    }
    
    public int getStartPsc() {
        return mStartPsc;
    }
    
    public void setStartPsc(int mStartPsc) {
        this.mStartPsc = mStartPsc;
    }

    public int getEndPsc() {
        return mEndPsc;
    }
    
    public void setEndPsc(int mEndPsc) {
        this.mEndPsc = mEndPsc;
    }
    
    public String getStartMnc() {
        return mStartMnc;
    }

    public void setStartMnc(String mStartMnc) {
        this.mStartMnc = mStartMnc;
    }

    public String getEndMnc() {
        return mEndMnc;
    }

    public void setEndMnc(String mEndMnc) {
        this.mEndMnc = mEndMnc;
    }

    public String getStartMcc() {
        return mStartMcc;
    }

    public void setStartMcc(String mStartMcc) {
        this.mStartMcc = mStartMcc;
    }

    public String getEndMcc() {
        return mEndMcc;
    }

    public void setEndMcc(String mEndMcc) {
        this.mEndMcc = mEndMcc;
    }

    /**
     * Returns the live list, so handovers added through it bypass the first-handover check in
     * addHandover.
     */
    public ArrayList<Handover> getHandovers() {
        return mHandovers;
    }

    /**
     * Check if this is a valid json
     *
     * @return true if the JSON object could be built and is not empty
     */
    public boolean isValidJSON() {
        // Builds the full JSON each time, so this check costs as much as a real serialization.
        JSONObject object = toJSONObject();
        // Any non-null result already holds the "type" key and the keys after it, so in practice
        // this is false only when toJSONObject returned null.
        if (object == null || object.length() <= 0) {
            return false;
        }
        return true;
    }
}
