/*
 * Tracks one episode of a network condition, named by the type and label passed to the
 * constructor, from start() to stop(). At start it records the start time, screen-on time,
 * location, GSM info and network settings, and saves them in the "network" SharedPreferences under
 * the label, so a later instance with the same label resumes an open episode. With a positive
 * interval it also schedules a repeating alarm that sends the given action to ICEMService. While
 * active, generateReport() may be called to report each slice since the last report. stop() clears
 * the saved entry and cancels the alarm, then makes a final report if the episode lasted long
 * enough. Each report is completed by an asynchronous signal refresh, and the DetectorManager
 * listener receives it only if its duration and location pass the checks.
 */
package com.mitavia.icemengine.detection;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.model.DataRecord;
import com.mitavia.icemengine.model.GeoLocation;
import com.mitavia.icemengine.model.GsmInformation;
import com.mitavia.icemengine.utils.Clock;
import com.mitavia.icemengine.utils.NetworkUtil;
import com.mitavia.icemengine.utils.QDLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles detection for different network state
 * Implemented as simple state machine
 */
public class NetworkStateMeasurer {
    private static final String TAG = "NetworkStateMeasurer";

    public final static int MODE_NO_VOICE = 1;
    public final static int MODE_NO_DATA = 2;

    private boolean mActive = false;
    /**
     * Kept so stopDetecting() cancels the same PendingIntent that startDetecting() scheduled.
     */
    private PendingIntent mAlarmSender; // sender of scheduled alarm
    private DetectorManager mDetectorManager;

    /**
     * Milliseconds between interval reports; 0 or less means no alarm and a single report at
     * stop().
     */
    private long mReportInterval = 0;
    private long mStartTs = 0;
    /**
     * Wall-clock time of the last interval report; 0 means none yet, so the next slice begins at
     * mStartTs.
     */
    private long mLastTs = 0;
    private long mEndTs = 0;
    private int mType = 0;
    /**
     * Applied both in stop() and in the signal listener, so any episode or slice shorter than 5000
     * ms is dropped.
     */
    private long mMinReportDuration = 5 * 1000; // minimum duration to be considered as no service (e.g. to filter out low signal)

    private String mTypeStr = "";
    private GeoLocation mStartGeoLoc = null;
    private GsmInformation mStartGsmInformation = null;
    /**
     * Set from each generated record and used as the start point of the next interval slice; both
     * stay null until the first report.
     */
    private GeoLocation mLastGeoLoc = null;
    private GsmInformation mLastGsmInformation = null;

    private String mAction = "";
    /**
     * True only while the state came from preferences, until clearSavedStartData() resets it.
     */
    private boolean mIsResumedFromSavedData;
    private long mScreenOnTimeStart = 0; // time device has been on at start of measurement
    /**
     * Screen-on counter at the last interval report; 0 means measure from mScreenOnTimeStart
     * instead.
     */
    private long mLastScreenOnTime = 0;
    private String mStartNwSettings = "";

    /**
     * Because resumeIfNeeded() runs here, an instance whose label has a saved entry starts out
     * active and, with a positive interval, reschedules its alarm before start() is ever called.
     */
    public NetworkStateMeasurer(DetectorManager aDetectorManager, long interval, int type, String typeStr, String action) {
        this.mDetectorManager = aDetectorManager;
        this.mType = type;
        this.mTypeStr = typeStr;
        this.mReportInterval = interval;
        this.mAction = action;
        resumeIfNeeded();
    }

    /**
     * Does nothing while active, including after a resume, so a resumed episode keeps its saved
     * start time.
     */
    public synchronized void start() {
        if (!mActive) {
            mStartTs = Clock.currentTimeMillis();
            mLastTs = 0;
            mLastScreenOnTime = 0;
            QDLog.d(TAG, "startNetworkTracker(" + mTypeStr + ") time: " + mStartTs, true);
            mScreenOnTimeStart = mDetectorManager.getScreenOntime();
            mStartGeoLoc = mDetectorManager.getGeoLocation();
            mStartGsmInformation = mDetectorManager.getGsmInformation();
            mStartNwSettings = NetworkUtil.getPhoneNwSettings();

            mActive = true;
            if (mReportInterval > 0) {
                startDetecting();
            }
            // mLastTs is always 0 at this point, so a resumed episode begins its first slice at
            // the saved start time.
            saveStartConditions();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void saveStartConditions() {
        if (mDetectorManager == null || mDetectorManager.mContext == null) {
            return;
        }
        JSONObject dataMap = new JSONObject();
        try {
            dataMap.put("type", mType);
            dataMap.put("startTs", mStartTs);
            dataMap.put("lastTs", mLastTs);
            dataMap.put("screenOnTimeStart", mScreenOnTimeStart);
            dataMap.put("startGeoLoc", mStartGeoLoc != null ? mStartGeoLoc.toJSON() : null);
            dataMap.put("startGsmInformation", mStartGsmInformation != null ? mStartGsmInformation.toJSON() : null);
            dataMap.put("startNwSettings", mStartNwSettings);

            SharedPreferences.Editor sharedPref = mDetectorManager.mContext.getSharedPreferences("network", Context.MODE_PRIVATE).edit();
            sharedPref.putString(mTypeStr, dataMap.toString());
            sharedPref.commit();
            QDLog.e(TAG, "saveStartConditions as: " + dataMap.toString());
        } catch (JSONException e) {
            QDLog.e(TAG, "Failed to save data: " + e.toString());
        }
    }

    /**
     * Restores the state saved by saveStartConditions() and marks the instance active without
     * calling start(). If "type" is absent, getInt throws and the instance stays inactive,
     * although mStartTs may already hold the saved value.
     */
    private void resumeIfNeeded() {
        if (mActive || mDetectorManager == null || mDetectorManager.mContext == null) {
            return;
        }

        Context context = mDetectorManager.mContext;
        SharedPreferences sharedPref = context.getSharedPreferences("network", Context.MODE_PRIVATE);
        String json = sharedPref.getString(mTypeStr, null);
        if (json == null) {
            return;
        }
        try {
            QDLog.e(TAG, "loadStartConditions from: " + json);
            JSONObject dataMap = new JSONObject(json);
            mStartTs = dataMap.optLong("startTs", 0);
            mType = dataMap.getInt("type");
            // Falls back to the current mLastTs, which is 0 for a fresh instance.
            mLastTs = dataMap.optLong("lastTs", mLastTs);
            // The saved start screen-on time is the baseline of generateReport, as after start().
            mScreenOnTimeStart =  dataMap.optLong("screenOnTimeStart", 0);
            mStartGeoLoc = GeoLocation.fromJson(dataMap.optString("startGeoLoc", null));
            mStartGsmInformation = GsmInformation.fromJson(dataMap.optString("startGsmInformation", null));
            // Becomes null when the key is absent, and that null is later copied into every
            // report.
            mStartNwSettings = dataMap.optString("startNwSettings", null);

            mActive = true;
            mIsResumedFromSavedData = true;
            if (mReportInterval > 0) {
                startDetecting();
            }
        } catch (JSONException e) {
            QDLog.e(TAG, "Failed to load data: " + e.toString());
        }
    }

    boolean isResumedFromSavedData(){
        return mIsResumedFromSavedData;
    }

    @SuppressLint("ApplySharedPref")
    private void clearSavedStartData(){
        if (mDetectorManager == null || mDetectorManager.mContext == null) {
            return;
        }

        Context context = mDetectorManager.mContext;
        SharedPreferences sharedPref = context.getSharedPreferences("network", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(mTypeStr).commit();
        mIsResumedFromSavedData = false;
    }

    /**
     * Ends the episode. mActive is cleared before generateReport() runs, so the private overload
     * takes its final-report branch. Example: a start at 1000 ms and a stop at 4000 ms give 3000
     * ms, below the 5000 ms minimum, so no report is made.
     */
    synchronized void stop() {
        if (mActive) {
            mEndTs = Clock.currentTimeMillis();

            QDLog.d(TAG, "stopNetworkTracker(" + mTypeStr + ") time: " + mEndTs, true);
            clearSavedStartData();
            mActive = false;
            if (mReportInterval > 0) {
                stopDetecting();
            }

            long totalDuration = mEndTs - mStartTs;
            if (totalDuration < mMinReportDuration) {
                QDLog.d(TAG, "Ignoring no service report with duration: " + totalDuration + ", less than min:" + mMinReportDuration, true);
            } else {
                generateReport();

                //reset times
                mStartTs = 0;
                // In the ignored branch the times are kept, but the next start() overwrites them
                // anyway.
                mEndTs = 0;
            }
        }
    }

    /**
     * Fetches a fresh system record, fills its times, locations and screen-on time from the
     * overload, then asks for signal strength asynchronously. A null record means nothing is
     * reported and, for interval mode, mLastTs is not advanced.
     */
    synchronized void generateReport() {
        QDLog.d(TAG, "generateReport(" + mTypeStr + ")", false);
        DataRecord dataRecord = mDetectorManager.getSystemData(false);
        if (dataRecord != null) {
            dataRecord.setReportType(mType);
            generateReport(dataRecord);
            final long reportTimestamp = dataRecord.getTimeStamp();
            DetectorManager.SignalRefreshListener listener = new DetectorManager.SignalRefreshListener() {
                @Override
                public void onSignalReady(DataRecord measurement) {
                    // Restores the start timestamp captured before the request, and the duration
                    // is recomputed from the end timestamp. Example: a slice from 600000 to 660000
                    // ms gets 60000 ms, replacing the nominal interval set by the overload.
                    measurement.setTimeStamp(reportTimestamp);
                    long totalDuration = measurement.getTimeStamp2() - measurement.getTimeStamp();
                    measurement.setDuration(totalDuration);
                    QDLog.e(TAG, "generateTrackerReport(): " + measurement.toMeasurementJSON());
                    // This runs for every interval slice too, so a slice under 5000 ms is dropped
                    // even when the whole episode is long.
                    if (measurement.getDuration() < mMinReportDuration) {
                        QDLog.d(TAG, "Ignoring no service report with duration: " + totalDuration + ", less than min:" + mMinReportDuration, true);
                    } else if (mDetectorManager.isLocationAvailable(measurement)) {
                        mDetectorManager.mListener.measurementReady(measurement);
                    } else {
                        QDLog.e(TAG, "generateTrackerReport(): invalid location, skip report (" + mTypeStr + ")");
                    }
                }
            };
            mDetectorManager.getSignalStrengthAsync(dataRecord, listener);
        }
    }

    /**
     * generates measurement report (might be part of interval one) + updated timestamp
     */
    private synchronized void generateReport(DataRecord dataRecord) {
        QDLog.d(TAG, "generateReport(" + mTypeStr + ")", false);
        long startTs;
        long endTs;
        long screenOnTotal;
        long screenOnTimeNow = mDetectorManager.getScreenOntime();
        long duration;
        GeoLocation geoLoc;
        GsmInformation gsmInformation;

        if (mReportInterval > 0) {
            QDLog.d(TAG, "mLastTs:" + mLastTs + ", start:" + mStartTs, false);
            // for interval report, adjust start time
            startTs = mLastTs == 0 ? mStartTs : mLastTs;
            // Example: a counter of 120000 ms at start and 180000 ms now gives 60000 ms. This
            // branch does not clamp negative results, unlike the non-interval branch.
            screenOnTotal = mLastScreenOnTime == 0 ? screenOnTimeNow - mScreenOnTimeStart : screenOnTimeNow - mLastScreenOnTime;
            QDLog.d(TAG, "screen was on total:" + screenOnTotal + " ms", false);
            if (mActive) {
                QDLog.d(TAG, "interval report (" + mTypeStr + ")", false);
                endTs = Clock.currentTimeMillis();
                // This is the nominal interval; the async listener later replaces it with the real
                // end minus start.
                duration = mReportInterval;
            } else {
                endTs = mEndTs;
                duration = endTs - startTs;
                QDLog.d(TAG, "last report for interval (" + mTypeStr + "), duration:" + duration, false);
            }
            if (mLastGeoLoc == null && mLastGsmInformation == null) {
                geoLoc = mStartGeoLoc;
                gsmInformation = mStartGsmInformation;
            } else {
                geoLoc = mLastGeoLoc;
                gsmInformation = mLastGsmInformation;
            }
            // Read again from the clock rather than reusing endTs, so the next slice starts at
            // this later moment.
            mLastTs = Clock.currentTimeMillis();
            mLastScreenOnTime = screenOnTimeNow;
        } else {
            // Returns with the record left as fetched, and the public caller still requests signal
            // strength and forwards it.
            if (mActive) {
                QDLog.e(TAG, "reporting active but no interval (" + mTypeStr + ")");
                return;
            }
            duration = mEndTs - mStartTs;
            screenOnTotal = screenOnTimeNow - mScreenOnTimeStart;
            // Keeps the screen-on total from going below zero when the counter now reads lower
            // than at start.
            if (screenOnTotal < 0) {
                screenOnTotal = 0;
            }
            QDLog.d(TAG, "last report for non-interval (" + mTypeStr + "), duration:" + duration, false);
            startTs = mStartTs;
            endTs = mEndTs;
            geoLoc = mStartGeoLoc;
            gsmInformation = mStartGsmInformation;
        }

        dataRecord.setNwSettings(mStartNwSettings);
        dataRecord.setTimeStamp(startTs);
        dataRecord.setTimeStamp2(endTs);
        dataRecord.setDuration(duration);
        dataRecord.setReportType(mType);
        // The record's own location and GSM info, taken at report time, become the end values of
        // this report and the start values of the next slice. They are captured before the start
        // values overwrite them.
        mLastGeoLoc = dataRecord.getGeoLocation();
        mLastGsmInformation = dataRecord.getGsmInformation();

        dataRecord.setGeoLocation(geoLoc);
        dataRecord.setGsmInformation(gsmInformation);
        dataRecord.setGeoLocation2(mLastGeoLoc);
        dataRecord.setGsmInformation2(mLastGsmInformation);
        dataRecord.setScreenOntime(screenOnTotal);
    }

    /**
     * Each alarm first fires one interval after now and then repeats at that interval, measured on
     * the elapsed-realtime clock, which wakes the device. Example: with 60000 ms the first
     * delivery comes a minute after scheduling. The intent's action distinguishes measurers that
     * share request code 0.
     */
    private void startDetecting() {
        QDLog.d(TAG, "startDetecting() (" + mTypeStr + ")", false);
        if (mDetectorManager == null || mDetectorManager.mContext == null) {
            return;
        }

        Context context = mDetectorManager.mContext;
        Intent intent = new Intent(context, ICEMService.class);
        intent.setAction(mAction);
        mAlarmSender = PendingIntent.getService(context, 0, intent, 0);

        long firstTime = SystemClock.elapsedRealtime() + mReportInterval;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Schedule the alarm!
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                firstTime, mReportInterval, mAlarmSender);
        QDLog.d("ALARMTEST", "Schedule no service polling :" + mReportInterval, false);
    }

    private void stopDetecting() {
        if (mDetectorManager == null || mDetectorManager.mContext == null) {
            return;
        }
        QDLog.d(TAG, "stopDetecting() (" + mTypeStr + ")", false);
        AlarmManager am = (AlarmManager) mDetectorManager.mContext.getSystemService(Context.ALARM_SERVICE);
        // Cancels alarms whose PendingIntent matches mAlarmSender, which means the same service
        // intent and action.
        am.cancel(mAlarmSender);
    }
}
