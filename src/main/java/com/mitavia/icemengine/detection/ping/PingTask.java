/*
 * Runs a ping measurement when background monitoring is enabled, forwards successful results to a
 * DataMeasurerListener, and retries runs that got no replies. start() hands the work to PingUtil,
 * which calls onPingComplete back on its own thread, so the active flag is read and set through
 * synchronized accessors. stop() only blocks further retries; a ping that is already running still
 * completes, and its result is still forwarded if it succeeds.
 */
package com.mitavia.icemengine.detection.ping;

import com.mitavia.icemengine.Configuration;
import com.mitavia.icemengine.detection.DataMeasurerListener;
import com.mitavia.icemengine.model.PingData;
import com.mitavia.icemengine.utils.QDLog;

public class PingTask implements IPingObserver {
    private static final String PING_ADDRESS = "google.com";
    public static final long PERIOD = 120000;    //Ping every 2 mins
    private static final int PING_COUNT = 5;
    private static final int PING_RETRY_COUNT = 5;
    /**
     * Static, so all PingTask instances share one retry count, and only a successful result resets
     * it.
     */
    private static int mRetryCount = 0;

    private PingUtil mPingUtil;
    private DataMeasurerListener mListener;
    private boolean mActive = false;
    private boolean mIsWifi = false;
    private boolean mStop = false;

    private static final String TAG = PingTask.class.getSimpleName();

    public PingTask(DataMeasurerListener aListener) {
        mListener = aListener;
        mPingUtil = new PingUtil(this);

        QDLog.d(TAG, "Constructed", false);
    }

    public synchronized boolean isActive() {
        return mActive;
    }

    public synchronized void setActive(boolean value) {
        mActive = value;
    }

    public void start(boolean aIsWifi) {
        if (!Configuration.getInstance().isBackgroundMonitoringEnabled()) {
            QDLog.d(TAG, "start() called, skipping as background monitoring is disabled");
            return;
        }

        mStop = false;
        mIsWifi = aIsWifi;
        setActive(true);
        QDLog.d(TAG, "Ping start called, wifi:" + mIsWifi, false);
        mPingUtil.ping(PING_ADDRESS, PING_COUNT, aIsWifi);
    }

    public void stop() {
        mStop = true;
        QDLog.d(TAG, "Stop called", false);
    }

    @Override
    public void onPingComplete(PingData aResults) {
        QDLog.d(TAG, "Ping complete with status '" + aResults.mStatus + "'", false);
        // 0: success, -4: no reply
        if (aResults.mStatus == PingData.OK) {
            mRetryCount = 0;
            // Only OK results reach the listener; I/O errors and interruptions are neither
            // forwarded nor retried.
            mListener.onPingMeasurementReady(aResults, mIsWifi);
        } else if (aResults.mStatus == PingData.TOO_MUCH_TRAFFIC) {
            // We failed, let's retry since this might just be a timeout
            if (mRetryCount < PING_RETRY_COUNT) {
                // With a limit of 5, the count goes from 0 to 5, so a run of failures gets at most
                // five restarts after the first attempt. A stop() request ends the chain earlier.
                if (mStop) {
                    QDLog.d(TAG, "Not retrying ping", false);
                    setActive(false);
                    return;
                }
                mRetryCount++;
                // Restarts through start(), which checks the monitoring setting again and clears
                // mStop.
                start(mIsWifi);
            } else {
                QDLog.d(TAG, "Ping failed even after retries", false);
            }
        }

        setActive(false);
    }
}
