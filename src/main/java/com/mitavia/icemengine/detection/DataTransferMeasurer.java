/*
 * Measures download and upload throughput from the device's TrafficStats counters and reports each
 * result to a DataMeasurerListener as BitRateData. As a Runnable, run() repeatedly calls
 * measureThroughput to gather timed samples while traffic flows, filters them by byte count and
 * TCP error counters, credits the transfer to the app whose per-uid counters grew most, and passes
 * the figures to generateReport. A separate active test, begun by startActiveTest, polls only this
 * app's own receive counter on a worker thread and sends per-sample and summary reports until
 * stopActiveTest, a ten-minute limit or a run of idle polls ends it. A thread started in the
 * constructor lists installed apps into mAllApps and then marks the measurer ready; run() returns
 * at once until that has happened. scheduleNewMeasurement arms a one-shot AlarmManager alarm that
 * sends the constructor's action back to ICEMService.
 */
package com.mitavia.icemengine.detection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.model.BitRateData;
import com.mitavia.icemengine.model.HandoverState;
import com.mitavia.icemengine.utils.QDLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instance state is shared by the thread running run(), the app-listing thread, the active-test
 * worker and the Handler's looper thread, so the flags they exchange are read and written through
 * synchronized accessors.
 */
public class DataTransferMeasurer implements Runnable {
    /**
     * Replaces the top app's name in GetTopApp whenever the device's WiFi hotspot reports itself
     * enabled.
     */
    private static final String wifiap_app_label = "WiFi AP";
    /**
     * Static, so every instance logs under whichever tag the constructor or setWifi of any
     * instance set last.
     */
    private static String TAG = "DataTransferMeasurer";
    /**
     * Base tag for this instance, built once in the constructor from the class name and mId.
     */
    private String orig_TAG = "DataTransferMeasurer";
    /**
     * Network part of the tag, set by setWifi to the WiFi or mobile label.
     */
    private String nw_TAG = "";
    private String test_TAG = "";
    /**
     * Uid whose receive bytes StoreMediaCounters accumulates and GetTopApp adds to apps whose
     * label is in mAppsUsingMedia.
     */
    private static final int mMedia_uid = 1013;
    private static final int KILOBYTE = 1024;
    /**
     * Least total download bytes a passive measurement needs in run() to be reported, unless the
     * TCP counters show errors or retransmissions.
     */
    private static final int DEFAULT_MIN_BYTES = 100000;
    /**
     * Serves as both the recording limit and the start-wait limit; with 1000 ms samples it allows
     * 60 recorded samples.
     */
    private static final int DEFAULT_MAX_MEASUREMENT_DURATION = 60000;
    /**
     * Two minutes after the first WiFi report of a run() call, mDelayedWiFiMeasurementEnd clears
     * mCanContinue and the loop ends.
     */
    private static final long WIFI_MEASUREMENTS_STOP_DELAY = 120000;
    private static final long BROWSER_TEST_POLLING_STAT_MAX_TIME = 10000;
    /**
     * Bytes per poll that count as traffic in the active-test worker, and the passive minimum used
     * while an active test is being monitored.
     */
    private static final int ACTIVE_TEST_MIN_BYTES = 10000;
    private static final int ACTIVE_TEST_MAX_MEASUREMENT_DURATION = 6000;
    private static final int ACTIVE_BROWSER_TEST_DURATION = 3000;
    /**
     * Bytes per poll that count as traffic when the active test is the browser test.
     */
    private static final int ACTIVE_TEST_BROWSER_MIN_BYTES = 500;
    /**
     * Static, so a pending alarm from any instance makes scheduleNewMeasurement do nothing on
     * every instance until removeSchedule clears it.
     */
    private static boolean mScheduled = false;
    /**
     * Static instance counter; each constructor takes the current value as mId and then increments
     * it.
     */
    private static int msCount = 0;
    private boolean mActive = false;
    private int mSampleCount = 10;
    /**
     * Divided by mSampleDuration in measureThroughput to give the most samples one measurement may
     * record.
     */
    private int mMaxMeasurementDuration = DEFAULT_MAX_MEASUREMENT_DURATION;
    private int mSkipFirstCount = 0;
    /**
     * Milliseconds of idle sampling measureThroughput tolerates before it gives up on a transfer
     * starting.
     */
    private int mMaxStartWaitTime = DEFAULT_MAX_MEASUREMENT_DURATION;
    /**
     * Samples that must survive the packet filter in run() for a measurement to go on to
     * reporting.
     */
    private int mMinSampleCount = 1;
    /**
     * Ceiling checkBytes applies to a sample's bytes scaled to one second; a larger jump stops the
     * measurement.
     */
    private final int mMaxBytesPerSecond = 100000000;
    /**
     * Together with mMinPacketCount this means the first sample holding at least one downlink
     * packet with a positive average size starts recording.
     */
    private int mMinAvgPacketSize = 0;
    /**
     * Also the per-sample filter in run(): samples with fewer downlink packets than this are
     * removed before reporting.
     */
    private int mMinPacketCount = 1;
    /**
     * Nominal sleep between counter reads; setNetworkType sets it to 1000 ms in every case.
     */
    private int mSampleDuration = 1000;
    /**
     * Consecutive zero-byte download samples that mark the end of a transfer in measureThroughput.
     */
    private int mEndSampleCount = 3;
    private DataMeasurerListener mListener = null;
    private String mTypeStr = "";
    private DetectorManager mDetectorManager = null;
    private int mId = 0;
    private Handler mHandler = null;
    /**
     * Samples faster than this fraction of the peak speed feed the max figure in generateReport;
     * 0.75 of 400 kB/s admits only samples above 300 kB/s.
     */
    private float mPeakThreshold = 0.75f;
    private long mLastMeasurement = 0;  // Elapsed realtime in milliseconds of the last measurement
    /**
     * Seconds between measurements while the screen is off, and the delay of the alarm set by
     * scheduleNewMeasurement.
     */
    public int mMeasurementInterval = 300;
    private int mApplicationInterval = 0;
    /**
     * Seconds between measurements while the screen is on, used instead of mMeasurementInterval in
     * isTimeForNewMeasurement.
     */
    private int mActiveScreenMeasurementInterval = 5;
    private float mAppDetectionLimit = 0.05f;
    /**
     * Intent action placed on the alarm intent so ICEMService can tell which measurer scheduled
     * it.
     */
    private String mAction = "";
    private PendingIntent mAlarmSender = null;
    /**
     * TCP counter snapshot taken before each measureThroughput pass; GetTcpMetrics subtracts it
     * from a fresh read.
     */
    private TcpMetrics mStartTcpCounters;
    private boolean mSaveDebug = true;
    private int mLastResult = 0;
    /**
     * Every iteration over this list is wrapped in synchronized (mAllApps), which a synchronized
     * list needs because its iterator is not locked by the wrapper.
     */
    private final List<AppInfo> mAllApps = Collections.synchronizedList(new ArrayList<AppInfo>());
    /**
     * Last receive counter read for the media uid; zero means no baseline yet, so the next
     * StoreMediaCounters only records one.
     */
    private long mLastMediaBytes = 0L;
    /**
     * Media bytes moved since the last ResetAllAppCounters, summed from positive deltas only.
     */
    private long mTotalMediaBytes = 0L;
    /**
     * Holds app labels, not package names; GetTopApp compares them with AppInfo.name.
     */
    private ArrayList<String> mAppsUsingMedia = new ArrayList<String>();
    /**
     * Package names checked by isBlacklisted when an AppInfo is created; a blacklisted top app
     * makes run() drop that measurement.
     */
    private ArrayList<String> mAppBlacklist = new ArrayList<String>();
    /**
     * Package-to-byte pairs filled in the constructor and searched by package name in
     * getByteLimit.
     */
    private ArrayList<AppByteLimit> mAppByteLimits = new ArrayList<AppByteLimit>();
    /**
     * Name of the app credited in the latest report; setWifi clears it when the network kind
     * changes.
     */
    private String mLastMeasuredApp = "";
    /**
     * run() stops its loop on the next pass once this is false.
     */
    private boolean mScreenState = true;
    private boolean mIsWiFi = false;
    /**
     * Set only after the listing thread has filled mAllApps; run() measures nothing before then.
     */
    private boolean mReady = false;
    /**
     * Cleared by the delayed WiFi end, and set again on entering run() or switching to mobile; the
     * run loop ends when it is false.
     */
    private boolean mCanContinue;
    /**
     * True from startActiveTest until stopActiveTest; while set, run() uses the lower active-test
     * byte minimum and never schedules the delayed WiFi end.
     */
    private boolean mIsActiveTestMonitor;
    /**
     * Set by startActiveTest when it launches a worker and cleared by that worker as it exits, so
     * at most one worker polls at a time.
     */
    private volatile boolean mActiveTestThreadRunning=false;
    /**
     * Despite its name, holds the byte sum of all reported active-test samples; the summary
     * divides it by mActiveTestDuration.
     */
    private long mActiveTestAvgSum=0;
    /**
     * Sum in milliseconds of the durations of all reported active-test samples; zero means the
     * summary has nothing to average.
     */
    private int mActiveTestDuration=0;
    /**
     * Starts above any real speed so the first sample always replaces it.
     */
    private float mActiveTestMin = Integer.MAX_VALUE;
    private float mActiveTestMax = Integer.MIN_VALUE;
    /**
     * Result of the latest GetUidFileCounter call, shared across apps; getAppBytes reads it right
     * after that call to decide on a fallback.
     */
    private boolean mValidFileCounters = false;
    /**
     * Per-poll speeds in kB/s from the running active test; cleared when a worker starts and
     * sorted in place by calculateSpeedTestMax.
     */
    List<Float> mActiveTestResults = new ArrayList<Float>();
    /**
     * Id of the test being run, or -1 when none; isActiveTestOver treats -1 as the signal to stop.
     */
    private int mActiveTestId=-1;

    /**
     * One sampling interval's counter deltas in both directions, with speeds derived at
     * construction; mAccepted is set by generateReport for each sample it uses.
     */
    public class DataSample {
        long mBytesDL = 0;
        int mPacketsDL = 0;
        long mBytesUL = 0;
        int mPacketsUL = 0;
        int mDuration = 0;
        boolean mAccepted = false;
        float mSpeedDL = 0;
        float mSpeedUL = 0;

        DataSample(long bytesDL, int packetsDL, long bytesUL, int packetsUL, int duration) {
            mBytesDL = bytesDL;
            mPacketsDL = packetsDL;
            mBytesUL = bytesUL;
            mPacketsUL = packetsUL;
            mDuration = duration;
            // Speeds are in kB/s over the measured duration: 150,000 bytes in 1000 ms gives 150000
            // / 1 / 1024 = 146.48 kB/s.
            mSpeedDL = (mBytesDL / (mDuration / 1000f)) / 1024f;
            mSpeedUL = (mBytesUL / (mDuration / 1000f)) / 1024f;
        }

        String getStr() {
            return "DL bytes: " + mBytesDL + ", DL packets: " + mPacketsDL + ", dur: " + mDuration + ", DL kBps: " + mSpeedDL + ", UL bytes" + mBytesUL + ", UL kBps:" + mSpeedUL;
        }
    }

    /**
     * Pairs a package name with a byte count; getByteLimit returns the first pair whose package
     * matches.
     */
    public class AppByteLimit {
        AppByteLimit(String pkg, long bytes) {
            packageName = pkg;
            byteLimit = bytes;
        }
        public String packageName;
        public long byteLimit = 0;
    }

    /**
     * Per-app counter state: last_bytes is the previous counter reading and bytes_transferred the
     * delta taken at the latest StoreAllAppCounters that saw growth.
     */
    public class AppInfo {
        AppInfo(String aName, int aUid, String aPackageName, String englishName, boolean blacklisted) {
            name = aName;
            uid = aUid;
            package_name = aPackageName;
            this.englishName = englishName;
            this.blacklisted = blacklisted;
        }
        public String name;
        public String englishName;
        public int uid = -1;
        public String package_name;
        public long last_bytes = 0;
        public long last_packets = 0;
        public long last_time = 0;
        public long bytes_transferred = 0;
        public long packets_transferred = 0;
        public boolean blacklisted;
        /**
         * Set by updateUidFileList when /proc/uid_stat has an entry for this uid, which makes
         * getAppBytes try the tcp_rcv file first.
         */
        public boolean uid_file = false;

        /**
         * Average speed over the given milliseconds: 2,048,000 bytes in 4000 ms gives 512,000 /
         * 1024 = 500 kB/s.
         */
        float getSpeed_kBps(int duration) {
            float kBps = (bytes_transferred / (duration / 1000f)) / 1024f;
            return kBps;
        }
    }

    /**
     * Holds either raw cumulative TCP counters from GetTcpCounters or the differences between two
     * reads built by GetTcpMetrics.
     */
    public class TcpMetrics {
        TcpMetrics(long out, long retrans, long inSegs, long inErrs) {
            mOutSegments = out;
            mRetransSegments = retrans;
            mInSegments = inSegs;
            mInErrs = inErrs;
        }
        long mOutSegments = 0;
        long mRetransSegments = 0;
        long mInSegments = 0;
        long mInErrs = 0;

        /**
         * Retransmitted segments over sent segments: 5 of 200 gives 0.025, above the 0.02 that
         * makes run() report a small transfer; GetTcpMetrics only builds delta objects with
         * mOutSegments above zero.
         */
        float getRetransmissionRate() {
            return (float)mRetransSegments / mOutSegments;
        }

        /**
         * Errored received segments over received segments; run() reports a small transfer when
         * this is above zero.
         */
        float getRxErrorRate() {
            return (float)mInErrs / mInSegments;
        }
    }

    /**
     * An add goes to AddNewApp only while the manager and its context exist; in every other case,
     * including an add while the context is missing, the entry is removed instead.
     */
    public void packageChanged(int uid, String packageName, boolean packageAdded) {
        if (uid != -1 && packageName != null) {
            if (packageAdded && mDetectorManager != null && mDetectorManager.mContext != null) {
                AddNewApp(mDetectorManager.mContext, uid, packageName);
            } else {
                RemoveApp(uid, packageName);
            }
        }
    }

    public boolean isActiveTest() {
        return mIsActiveTestMonitor;
    }


    public synchronized boolean isActiveTestRunning() {
        return mActiveTestThreadRunning;
    }

    /**
     * Only clears the test id; the worker notices on its next poll through isActiveTestOver,
     * writes the summary and exits by itself.
     */
    public synchronized void stopActiveTest(int reason) {
        mIsActiveTestMonitor = false;
        QDLog.d(TAG, "stopActiveTest: running test:" + mActiveTestId + ", reason:" + reason, false);
        mActiveTestId = -1;
    }

    /**
     * Returns true once the test id is -1 or more than ten minutes have passed since startTime,
     * the worker's own start time.
     */
    public synchronized boolean isActiveTestOver(long startTime) {
        boolean stop = false;

        if (mActiveTestId != -1) {
            long curTime = SystemClock.elapsedRealtime();
            long duration = curTime - startTime;

            if (duration > 10 * 60 * 1000) {
                QDLog.d("ACTIVETEST", "isActiveTestOver, time limit reached", false);
                stop = true;
            }
        } else {
            stop = true;
        }

        return stop;
    }

    /**
     * Picks the worker's poll period from the network generation, with type 30 counted as the
     * fourth generation; only the browser and speed tests poll faster, at 500 ms on the third and
     * 100 ms on the fourth generation, and everything else polls every 1000 ms.
     */
    private int getActiveTestPollingInterval(int activeTestId, int networkType) {
        int ms = 1000;
        int gen = 0;

        // network type 30 is handled as WiFi
        if (networkType == 30) {
            gen = 4;
        } else {
            gen = HandoverState.getGeneration(networkType);
        }

        switch (gen) {
            case 2:
                ms = 1000;
                break;
            case 3:
                if (activeTestId == ICEMService.ACTIVE_TEST_BROWSER || activeTestId == ICEMService.ACTIVE_TEST_SPEED) {
                    ms = 500;
                } else {
                    ms = 1000;
                }
                break;
            case 4:
                if (activeTestId == ICEMService.ACTIVE_TEST_BROWSER || activeTestId == ICEMService.ACTIVE_TEST_SPEED) {
                    ms = 100;
                } else {
                    ms = 1000;
                }
                break;
            default:
                ms = 1000;
                break;
        }
        return ms;
    }

    /**
     * Resets the shared min, max and sums, and starts a worker only if none is running; an already
     * running worker keeps the test id and network type it started with while its reports add into
     * the freshly reset sums.
     */
    public synchronized void startActiveTest(int activeTestId, int networkType) {
        QDLog.d(TAG, "startActiveTest, nwtype:" + networkType);

        if (mDetectorManager != null && mDetectorManager.mContext != null) {
            // The test reads this app's own uid counter, so it measures only traffic moved by this
            // process.
            final int appUid = mDetectorManager.mContext.getApplicationInfo().uid;

            mIsActiveTestMonitor = true;
            mActiveTestId = activeTestId;
            mActiveTestAvgSum=0;
            mActiveTestDuration=0;
            mActiveTestMax=Integer.MIN_VALUE;
            mActiveTestMin=Integer.MAX_VALUE;

            if (mActiveTestThreadRunning) {
                QDLog.d("ACTIVETEST", "thread already running", false);
            } else {

                mActiveTestThreadRunning=true;

                // Worker loop: sleep, read the uid receive counter, check for the end, then skip
                // polls below the byte threshold and report each qualifying poll after the first.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long startTcpBytes = 0;
                        boolean stop = false;
                        long lastBytes = 0;
                        long lastBytesTime = 0;
                        long startTime = 0;
                        int pollingInterval = 1000;
                        int sleepTimeMs;
                        long totalBytes = 0;
                        boolean recordingStarted=false;
                        int zeroCounter = 0;
                        int zeroLimit=100;
                        int activeTestBytes = ACTIVE_TEST_MIN_BYTES;
                        // Captured once, so the reports and polling period keep this id even if
                        // mActiveTestId later changes.
                        int testId = mActiveTestId;
                        mActiveTestResults.clear();

                        // Baseline for the first difference; traffic before this point is never
                        // counted.
                        startTcpBytes = TrafficStats.getUidRxBytes(appUid);
                        lastBytes = startTcpBytes;

                        lastBytesTime = SystemClock.elapsedRealtime();
                        startTime = lastBytesTime;
                        // Until recording starts the loop sleeps sleepTimeMs, which the speed test
                        // raises below; afterwards it sleeps this polling interval.
                        pollingInterval = getActiveTestPollingInterval(testId, networkType);
                        sleepTimeMs = pollingInterval;

                        if (mActiveTestId == ICEMService.ACTIVE_TEST_YOUTUBE) {
                            activeTestBytes = ACTIVE_TEST_MIN_BYTES;
                            zeroLimit=100;
                        }

                        // longer wait until the transfer has started
                        if (mActiveTestId == ICEMService.ACTIVE_TEST_SPEED) {
                            sleepTimeMs = 2000;
                        }

                        // Browser traffic is smaller, so a poll counts as traffic from 500 bytes
                        // instead of 10,000.
                        if (mActiveTestId == ICEMService.ACTIVE_TEST_BROWSER) {
                            activeTestBytes = ACTIVE_TEST_BROWSER_MIN_BYTES;
                        }

                        while (!stop) {
                            if (recordingStarted) {
                                sleepTimeMs = pollingInterval;
                            }

                            try {
                                // An interrupt is swallowed and the loop carries on; only the stop
                                // checks below end the thread.
                                Thread.sleep(sleepTimeMs);
                            } catch (InterruptedException e) {
                            }

                            long curBytes = TrafficStats.getUidRxBytes(appUid);
                            long diffBytes = curBytes - lastBytes;

                            totalBytes += diffBytes;
                            lastBytes = curBytes;

                            long curTime = SystemClock.elapsedRealtime();

                            // The speed uses the actual elapsed time between reads, not the
                            // nominal sleep, so late wakeups do not inflate it.
                            long duration = curTime - lastBytesTime;
                            lastBytesTime = curTime;

                            QDLog.d("ACTIVETEST", "active test bytes:" + diffBytes, false);

                            // Checked on every poll, before the byte test, so a stop request is
                            // honoured even while traffic is still flowing.
                            stop = isActiveTestOver(startTime);

                            // The summary is sent before the running flag is cleared, so a new
                            // startActiveTest cannot launch a second worker before this report is
                            // out.
                            if (stop) {
                                generateActiveTestReport(0, 0, BitRateData.ACTIVETEST_SUMMARY, testId, networkType);
                                QDLog.d("ACTIVETEST", "Stopping active test", false);
                                mActiveTestThreadRunning=false;
                                break;
                            }


                            // Quiet polls count toward the stop only after recording has begun;
                            // 100 in a row ends the test, about 10 s at a 100 ms interval or 100 s
                            // at 1000 ms.
                            if (diffBytes < activeTestBytes) {
                                if (recordingStarted) {
                                    zeroCounter++;

                                    if (zeroCounter >= zeroLimit) {
                                        generateActiveTestReport(0, 0, BitRateData.ACTIVETEST_SUMMARY, testId, networkType);
                                        QDLog.d("ACTIVETEST", "Data stopped - Stopping active test, total bytes:" + totalBytes + ", limit:" + zeroLimit + ", counter:+" + zeroCounter, false);
                                        mActiveTestThreadRunning=false;
                                        break;
                                    }
                                }
                            } else {
                                zeroCounter = 0;

                                // The first poll over the threshold only starts recording and is
                                // not reported, because it may include bytes from before the
                                // transfer began.
                                if (!recordingStarted) {
                                    recordingStarted = true;
                                    QDLog.d("ACTIVETEST", "active test started", false);
                                } else {
                                    // For example 250,000 bytes in 100 ms gives 250000 / 0.1 /
                                    // 1024 = 2441.4 kB/s.
                                    float avg_speed_kB = (diffBytes / (duration / 1000f)) / 1024f;
                                    mActiveTestResults.add(avg_speed_kB);

                                    if (QDLog.isLogEnabled()) {
                                        float avg_Mb = (8 * avg_speed_kB) / 1024f;
                                        QDLog.d("ACTIVETEST", "active test bytes OK:" + diffBytes + ", speed Mbps:" + avg_Mb, false);
                                    }

                                    generateActiveTestReport(diffBytes, duration, BitRateData.ACTIVETEST_SAMPLE, testId, networkType);
                                }
                            }
                        }
                        }
                }).

                start();
            }
        }
    }

    /**
     * Sorts the results from fastest to slowest and averages the slice from the 10% to the 30%
     * position, leaving out the fastest tenth; with 20 results it averages indices 2 to 5, with 4
     * results only the fastest one, and with 3 or fewer the slice is empty and it returns -1.
     */
    private float calculateSpeedTestMax() {
        float max = 0;
        int count = 0;

        Collections.sort(mActiveTestResults);
        Collections.reverse(mActiveTestResults);

        int startIndex = (int)(0.1*mActiveTestResults.size());
        int endIndex = (int)(0.3*mActiveTestResults.size());

        for (int i=startIndex;i<endIndex;i++) {
            float f = mActiveTestResults.get(i);
            max += f;
            count++;
        }

        if (count == 0) {
            return -1;
        }
        max = max/count;
        return max;
    }

    /**
     * A sample report carries that poll's speed and adds to the running sums; a summary report
     * averages those sums, and when no sample was reported it skips the statistics and sends only
     * the status and subtype this method sets. Both go to the listener flagged as an active test.
     */
    private void generateActiveTestReport(long diffBytes, long duration, int eventType, int activeTestId, int networkType) {
        final BitRateData bitRate = new BitRateData();
        bitRate.status = BitRateData.DOWNLOAD;
        bitRate.activeTestSubType = eventType;

        if (eventType == BitRateData.ACTIVETEST_SAMPLE) {
            // Same formula as the worker's: 250,000 bytes over 100 ms is 2441.4 kB/s.
            float avg_speed_kB = ((float)diffBytes / ((float)duration / 1000f)) / 1024f;
            mActiveTestAvgSum += diffBytes;
            mActiveTestDuration += duration;

            QDLog.d("ACTIVETEST", "duration sum:" + mActiveTestDuration, false);

            // Each sample is compared with both, so the first one sets the maximum and the minimum.
            if (avg_speed_kB > mActiveTestMax) {
                mActiveTestMax = avg_speed_kB;
            }
            if (avg_speed_kB < mActiveTestMin) {
                mActiveTestMin = avg_speed_kB;
            }

            // A sample's min and max are its own speed; for the speed test the max is replaced by
            // the trimmed top average when one exists.
            bitRate.min = avg_speed_kB;
            bitRate.max = avg_speed_kB;

            if (activeTestId == ICEMService.ACTIVE_TEST_SPEED) {
                float value = calculateSpeedTestMax();

                if (value != -1) {
                    bitRate.max = value;
                }
            }

            bitRate.avg = avg_speed_kB;
            bitRate.duration = duration;

            bitRate.totalKBytes = (int) (diffBytes / KILOBYTE);
            bitRate.appAvg = avg_speed_kB;
        } else if (mActiveTestDuration > 0) {
            float avg_speed_kB = (mActiveTestAvgSum / ((float) mActiveTestDuration / 1000f)) / 1024f;
            bitRate.min = mActiveTestMin;
            bitRate.max = mActiveTestMax;

            if (activeTestId == ICEMService.ACTIVE_TEST_SPEED) {
                float value = calculateSpeedTestMax();
                QDLog.d("TEST", "calculateSpeedTestMax:" + value, false);

                if (value != -1) {
                    bitRate.max = value;
                }
            }


            bitRate.avg = avg_speed_kB;
            bitRate.duration = mActiveTestDuration;

            bitRate.totalKBytes = (int) (mActiveTestAvgSum / KILOBYTE);
            bitRate.appAvg = avg_speed_kB;

            QDLog.d("ACTIVETEST", "active test summary duration:" + bitRate.duration + ", total bytes:" + bitRate.totalKBytes, false);
            QDLog.d("ACTIVETEST", "active test summary measurement, avg:" + bitRate.avg + ", max:" + bitRate.max, false);
        }


        mLastResult = bitRate.status;

        if (mDetectorManager != null && mDetectorManager.mContext != null && mListener != null) {

            ApplicationInfo applicationInfo = mDetectorManager.mContext.getApplicationInfo();

            // This name and the package below are used only when getApplicationInfo returns null.
            String appName = "StratOSS Mobile";

            // The app's label, as the user sees it.
            if (applicationInfo != null) {
                appName = applicationInfo.loadLabel(mDetectorManager.mContext.getPackageManager()).toString();
            }

            String packageName = "com.accantosystems.icemmobile";

            if (applicationInfo != null) {
                packageName = applicationInfo.packageName;
            }

            bitRate.appName = appName;
            bitRate.appEnglishName = appName;
            bitRate.appPackageName = packageName;
            mLastMeasuredApp = appName;


            boolean bWifi;

            // Network type 30 is reported as WiFi, matching getActiveTestPollingInterval.
            if (networkType == 30) {
                bWifi = true;
            } else {
                bWifi = false;
            }

            // Uplink is null because the active test reads only receive bytes; the last argument
            // true marks the result as an active-test report.
            mListener.onDataTransferMeasurementReady(bitRate, null, bWifi, true);
        } else {
            QDLog.d(TAG, "generateActiveTestReport(), shutting down - ignore");
        }
    }

    /**
     * Builds the per-instance tag, creates the Handler that later runs the delayed WiFi end, fills
     * the app byte limits, and starts the thread that lists apps and then requests measurements.
     */
    public DataTransferMeasurer(DataMeasurerListener aListener, DetectorManager aDetectorManager, String action) {
        QDLog.d(TAG, "DataTransferMeasurer()");
        mId = msCount++;
        // mTypeStr is still empty here, so the tag for instance 0 reads "DataTransferMeasurer -
        // -0".
        orig_TAG  = orig_TAG + " - " + mTypeStr + "-" + mId;
        TAG = orig_TAG; //default
        // A Handler built with no arguments binds to the calling thread's Looper, so the
        // constructor must run on a thread that has one, and delayed runnables run on that thread.
        mHandler = new Handler();
        mAppByteLimits.add(new AppByteLimit("org.zwanoo.android.speedtest", 100000L));
        mAppByteLimits.add(new AppByteLimit("fi.op.android.webbank", 100L));
        mAppByteLimits.add(new AppByteLimit("fi.op.android.opmobiili", 100L));
        mAppByteLimits.add(new AppByteLimit("fi.nordea.mobilebank", 100L));
        mAppByteLimits.add(new AppByteLimit("fi.sampopankki.android.tribank", 100L));
        mAppByteLimits.add(new AppByteLimit("fi.spankki", 100L));
        mAppByteLimits.add(new AppByteLimit("com.skype.raider", 100L));
        mListener = aListener;
        mActive = true;
        mAction = action;
        mDetectorManager = aDetectorManager;

        // Listing installed apps can be slow, so it runs off the calling thread; measurements are
        // started only if stop() was not called while it ran.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ListApps(mDetectorManager.mContext);
                setReady();

                if (mActive) {
                    QDLog.d(TAG, "App listing done, notify ready");
                    mDetectorManager.startDataMeasurements();
                }
            }
        }).start();
        // Labels as GetTopApp compares them with AppInfo.name; these apps also receive the media
        // uid's bytes.
        mAppsUsingMedia.add("YouTube");
        mAppsUsingMedia.add("YLE Areena");
        mAppsUsingMedia.add("Ruutu");
    }

    public synchronized void setReady() {
        mReady = true;
    }

    public synchronized boolean isReady() {
        return mReady;
    }

    /**
     * Only clears the flag, which the listing thread checks before requesting measurements; run()
     * sets it again through start().
     */
    public synchronized void stop() {
        QDLog.d(TAG, "-------stop()", false);
        mActive = false;
    }

    public synchronized void start() {
        mActive = true;
        QDLog.d(TAG, "start");
    }

    /**
     * A change of network kind clears the last measured app; switching to mobile also cancels a
     * pending delayed WiFi end and allows the run loop to continue.
     */
    public void setWifi(boolean value) {
        QDLog.d(TAG, "setWifi:" + value, false);
        if (value != mIsWiFi) {
            mLastMeasuredApp = "";
        }

        mIsWiFi = value;
        if (mIsWiFi) {
            nw_TAG = "WiFI";
        } else {
            nw_TAG = "Mobile";
            mHandler.removeCallbacks(mDelayedWiFiMeasurementEnd);
            mCanContinue = true;
        }
        TAG = orig_TAG + " - " + nw_TAG + " - " + test_TAG;
    }

    public synchronized boolean getWifi() {
        return mIsWiFi;
    }

    /**
     * Every network type sets a 1000 ms sample; only type 30 is treated as WiFi, and any other
     * type switches the measurer to mobile counters.
     */
    public synchronized void setNetworkType(int networkType) {
        boolean wifi = false;

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                mSampleDuration = 1000;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                mSampleDuration = 1000;
                break;
            case 30:
                mSampleDuration = 1000;
                wifi = true;
                break;
            default:
                mSampleDuration = 1000;
                wifi = false;
                break;
        }
        setWifi(wifi);
        QDLog.d(TAG, "Network type:" + networkType + ", sample size set to:" + mSampleDuration, false);
    }

    public synchronized int getSampleDuration() {
        return mSampleDuration;
    }

    public synchronized boolean isActive() {
        return mActive;
    }

    public synchronized void updateLastMeasurement() {
        mLastMeasurement = GetMillis();
    }

    public synchronized void setScreenState(boolean state) {
        mScreenState = state;
        mHandler.removeCallbacks(mDelayedWiFiMeasurementEnd);
    }

    public synchronized boolean getScreenState() {
        return mScreenState;
    }

    public synchronized void setCanContinue(boolean canContinue) {
        mCanContinue = canContinue;
    }

    public synchronized boolean canContinue() {
        return mCanContinue;
    }

    /**
     * Whole seconds since the last report, truncated: 4999 ms gives 4. While mLastMeasurement is
     * still 0 this is the time since boot, so the first check is due.
     */
    private long TimeSinceLastMeasurement() {
        long now = GetMillis();
        long diff = (now - mLastMeasurement) / 1000L;
        return diff;
    }

    private long GetMillis() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Due when the seconds since the last report reach the limit, 5 s with the screen on or
     * mMeasurementInterval with it off; at exactly 5 s it is already due.
     */
    public synchronized boolean isTimeForNewMeasurement() {
        boolean due = false;

        long diff = TimeSinceLastMeasurement();
        long interval = mMeasurementInterval;
        if (mScreenState) {
            interval = mActiveScreenMeasurementInterval;
        }

        QDLog.d(TAG, "last measurement done " + diff + " seconds ago (limit:" + interval + ")", false);

        if (diff >= interval) {
            due = true;
        }
        return due;
    }

    /**
     * Arms one wakeup alarm mMeasurementInterval seconds ahead on the elapsed-realtime clock, 300
     * s giving 300,000 ms; the static mScheduled flag keeps a second call from arming another
     * before removeSchedule.
     */
    public synchronized void scheduleNewMeasurement() {
        if (!mScheduled && mDetectorManager != null && mDetectorManager.mContext != null) {
            long intervalMillis = mMeasurementInterval * 1000;
            QDLog.d(TAG, "scheduleNewMeasurement: " + mMeasurementInterval + " secs", mSaveDebug);

            Context context = mDetectorManager.mContext;
            Intent alarmIntent = new Intent(context, ICEMService.class);
            alarmIntent.setAction(mAction);
            // Request code 0 and no flags, so an intent equal to an earlier one yields the same
            // PendingIntent, which removeSchedule can then cancel.
            mAlarmSender = PendingIntent.getService(context, 0, alarmIntent, 0);

            long firstTime = GetMillis();
            firstTime += intervalMillis;
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, mAlarmSender);
            mScheduled = true;
        }
    }

    /**
     * Cancels through the PendingIntent this instance stored and clears the shared flag so
     * scheduleNewMeasurement can arm again.
     */
    public synchronized void removeSchedule() {
        if (mScheduled && mDetectorManager != null && mDetectorManager.mContext != null) {
            mScheduled = false;
            AlarmManager am = (AlarmManager)mDetectorManager.mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(mAlarmSender);
        }
    }

    public synchronized boolean isScheduled() {
        return mScheduled;
    }

    /**
     * On WiFi the device-wide total counters are read, which cover every interface; on mobile only
     * the mobile-network counters are read.
     */
    private long getBytes(boolean isWiFi, boolean isDL) {
        long bytes = 0;
        if (isWiFi) {
            if (isDL) {
                bytes = TrafficStats.getTotalRxBytes();
            } else {
                bytes = TrafficStats.getTotalTxBytes();
            }
        } else {
            if (isDL) {
                bytes = TrafficStats.getMobileRxBytes();
            } else {
                bytes = TrafficStats.getMobileTxBytes();
            }
        }
        return bytes;
    }

    /**
     * Chooses packet counters by the same rule as getBytes, so byte and packet deltas come from
     * the same interfaces.
     */
    private long getPackets(boolean isWiFi, boolean isDL) {
        long packets = 0;
        if (isWiFi) {
            if (isDL) {
                packets = TrafficStats.getTotalRxPackets();
            } else {
                packets = TrafficStats.getTotalTxPackets();
            }
        } else {
            if (isDL) {
                packets = TrafficStats.getMobileRxPackets();
            } else {
                packets = TrafficStats.getMobileTxPackets();
            }
        }
        return packets;
    }

    /**
     * Rejects a zero reading on either side and any jump above 100,000,000 bytes per second; with
     * 1000 ms samples the factor is 1, so one sample may move at most that many bytes.
     */
    private boolean checkBytes(long prevBytes, long curBytes, int sampleSize) {
        boolean ok = true;
        if (prevBytes == 0 | curBytes == 0) {
            ok = false;
        }
        long diff = curBytes - prevBytes;
        if ((diff * (1000 / sampleSize)) > mMaxBytesPerSecond) {
            ok = false;
        }

        if (!ok) {
            QDLog.d(TAG, "Stopping measurement, prevBytes:" + prevBytes + ", curBytes:" + curBytes + ", sampleSize:" + sampleSize, false);
        }

        return ok;
    }

    /**
     * Fills results with samples from the first real downlink activity until three zero-byte
     * samples in a row, the sample limit, or the start wait runs out. Returns false only when
     * interrupted or when TrafficStats is unsupported, which ends run(); every other exit returns
     * true with whatever samples were gathered.
     */
    private boolean measureThroughput(ArrayList<DataSample> results) {
        QDLog.d(TAG, "measureThroughput", false);
        boolean bContinue = true;
        int usedSampleDuration = getSampleDuration();
        boolean isWiFi = getWifi();
        // With the defaults, 60000 / 1000 gives 60 samples; idle samples before the start do not
        // count toward it.
        int total_samples = mMaxMeasurementDuration / mSampleDuration;
        QDLog.d(TAG, "start measurement, sample duration:" + usedSampleDuration + ", max measurement duration:" + mMaxMeasurementDuration, false);

        int end_counter = 0;
        int waited_for_start = 0;
        results.clear();

        // The reset clears every app baseline, so this first StoreAllAppCounters only records
        // fresh baselines and the one in run() then yields each app's bytes over the measurement.
        ResetAllAppCounters();
        StoreAllAppCounters();
        // Likewise records the media baseline that run()'s later call subtracts from.
        StoreMediaCounters();

        long startBytesDL = getBytes(isWiFi, true);
        long startPacketsDL = getPackets(isWiFi, true);
        long prevBytesDL = startBytesDL;
        long prevPacketsDL = startPacketsDL;

        long startBytesUL = getBytes(isWiFi, false);
        long startPacketsUL = getPackets(isWiFi, false);

        long prevBytesUL = startBytesUL;
        long prevPacketsUL = startPacketsUL;

        // Any unsupported counter means the device cannot be measured, so the method returns false
        // without sampling.
        if (startBytesDL != TrafficStats.UNSUPPORTED &&
                startPacketsDL != TrafficStats.UNSUPPORTED &&
                startBytesUL != TrafficStats.UNSUPPORTED &&
                startPacketsUL != TrafficStats.UNSUPPORTED) {
            long startTime = GetMillis();
            long prevTime = startTime;

            boolean transferStarted = false;
            boolean firstWait = true;
            int i = 0;
            while (i < total_samples) {
                if (Thread.currentThread().isInterrupted()) {
                    QDLog.d(TAG, "interrupted -> stopping...", false);
                    bContinue = false;
                    return bContinue;
                }

                try {
                    Thread.sleep(usedSampleDuration);
                } catch (InterruptedException e) {
                    QDLog.d(TAG, "DataTransferMeasurer interrupted", mSaveDebug);
                    bContinue = false;
                    return bContinue;
                }

                long now = GetMillis();
                // Actual elapsed time since the last read, which becomes the sample's duration and
                // may exceed the nominal sleep.
                long sampleDuration = (now - prevTime);
                prevTime = now;
                long bytesDL = getBytes(isWiFi, true);
                long packetsDL = getPackets(isWiFi, true);
                long bytesUL = getBytes(isWiFi, false);
                long packetsUL = getPackets(isWiFi, false);

                // A counter that reads zero or jumps implausibly ends this measurement with the
                // samples so far, but keeps run() looping.
                if (!checkBytes(prevBytesDL, bytesDL, usedSampleDuration)) {
                    bContinue = true;
                    return bContinue;
                } else if (!checkBytes(prevBytesUL, bytesUL, usedSampleDuration)) {
                    bContinue = true;
                    return bContinue;
                }

                long sampleBytesDL = bytesDL - prevBytesDL;
                long sampleBytesUL = bytesUL - prevBytesUL;

                prevBytesDL = bytesDL;
                prevBytesUL = bytesUL;

                int calc_packetsDL = (int) (packetsDL - prevPacketsDL);
                int calc_packetsUL = (int) (packetsUL - prevPacketsUL);

                prevPacketsDL = packetsDL;
                prevPacketsUL = packetsUL;

                // Checked before the current sample is classified, so the measurement ends on the
                // pass after the waiting time first exceeds the limit.
                if (waited_for_start > mMaxStartWaitTime) {
                    bContinue = true;
                    return bContinue;
                }

                if (transferStarted || calc_packetsDL != 0) {
                    int avgPacketSize = 0;

                    if (calc_packetsDL > 0) {
                        // Integer average, for example 15,000 bytes over 10 packets gives 1500.
                        avgPacketSize = (int) sampleBytesDL / calc_packetsDL;
                    }

                    // The first sample with downlink packets starts the recording only if its
                    // average packet size exceeds mMinAvgPacketSize and it has at least
                    // mMinPacketCount packets. Otherwise it is counted as waiting time and
                    // dropped.
                    if (!transferStarted) {
                        if (avgPacketSize > mMinAvgPacketSize && calc_packetsDL >= mMinPacketCount) {
                            QDLog.d(TAG, "----------->transfer started", false);
                            results.clear();
                            transferStarted = true;
                        } else {
                            if (firstWait) {
                                firstWait = false;
                            }
                            waited_for_start += usedSampleDuration;
                            // The waiting sample is neither recorded nor counted toward
                            // total_samples.
                            continue;
                        }
                    }

                    // Only consecutive zero-byte samples count; one sample with data resets the
                    // count.
                    if (sampleBytesDL == 0) {
                        end_counter++;
                    } else if (end_counter > 0) {
                        end_counter = 0;
                    }

                    // The first two zero-byte samples are still recorded and the third ends the
                    // loop, so trailing idle samples reach run(), where the packet filter usually
                    // drops them.
                    if (end_counter >= mEndSampleCount) {
                        QDLog.d(TAG, "----------->detected end", mSaveDebug);
                        break;
                    } else {
                        results.add(new DataSample(sampleBytesDL, calc_packetsDL,
                                sampleBytesUL, calc_packetsUL, (int) sampleDuration));
                    }
                    // Only recorded samples advance the counter toward total_samples.
                    i++;
                } else {
                    // Idle sample before any downlink packet; at 1000 ms per sample, about a
                    // minute of these ends the measurement.
                    waited_for_start += usedSampleDuration;
                }
            }
            bContinue = true;
        } else {
            QDLog.d(TAG, "TrafficStats not supported:" + startBytesDL + "/" + startPacketsDL + "/" + startBytesUL + "/" + startPacketsUL, mSaveDebug);
            bContinue = false;
        }
        return bContinue;
    }

    /**
     * Posted once per run() call after the first WiFi report; clearing mCanContinue ends the loop
     * at the start of its next pass, so a measurement in progress still completes.
     */
    private Runnable mDelayedWiFiMeasurementEnd = new Runnable() {
        @Override
        public void run() {
            QDLog.d(TAG, "DELAYED WIFI MEASUREMENT ENDING", false);
            setCanContinue(false);
        }
    };

    /**
     * Loops measurement after measurement until the screen goes off, continuation is withdrawn,
     * the thread is interrupted, an active test starts, or measureThroughput returns false; a
     * measurement that fails a filter loops straight into the next one.
     */
    @Override
    public void run() {
        QDLog.d(TAG, "run(), isReady: " + isReady());
        boolean bContinue = true;
        start();

        if (isReady()) {
            // Drops any delayed end left from an earlier run and allows this run to continue.
            mHandler.removeCallbacks(mDelayedWiFiMeasurementEnd);
            mCanContinue = true;
            boolean delayedEndScheduled = false;
            ArrayList<DataSample> results = new ArrayList<DataSample>();

            // Declared outside the loop, so it sums sample durations from every pass of this run()
            // call, not only the current one; GetTopApp and generateReport both receive this
            // total.
            int sum_unfiltered_duration = 0;
            int measurementCount = 0;

            while (bContinue) {
                if (!getScreenState() || !canContinue()) {
                    QDLog.d(TAG, "Cannot continue anymore, screen on: " + getScreenState(), mSaveDebug);
                    mHandler.removeCallbacks(mDelayedWiFiMeasurementEnd);
                    return;
                }

                if (Thread.currentThread().isInterrupted()) {
                    QDLog.d(TAG, "interrupted -> Data not active, exit", false);
                    return;
                }

                QDLog.d(TAG, "not interrupted -> continue", false);

                // TCP baseline taken just before sampling, so GetTcpMetrics later covers this
                // measurement's traffic.
                mStartTcpCounters = GetTcpCounters(true);

                bContinue = measureThroughput(results);

                // An active test owns the measurement while it runs, so the passive result is
                // discarded and the loop exits.
                if (isActiveTestRunning()) {
                    QDLog.d(TAG, "Active test running, exit", mSaveDebug);
                    return;
                }

                // Float.MIN_VALUE is the smallest positive float, so with no samples both peaks
                // stay at that tiny value.
                float max_speedDL = Float.MIN_VALUE;
                float max_speedUL = Float.MIN_VALUE;
                long sum_bytesDL = 0;
                long sum_bytesUL = 0;

                // Peaks and byte sums are taken before the packet filter below, so a sample it
                // removes can still set the peak.
                for (DataSample sample : results) {
                    if (sample.mSpeedDL > max_speedDL) {
                        max_speedDL = sample.mSpeedDL;
                    }
                    if (sample.mSpeedUL > max_speedUL) {
                        max_speedUL = sample.mSpeedUL;
                    }
                    sum_unfiltered_duration += sample.mDuration;
                    sum_bytesDL += sample.mBytesDL;
                    sum_bytesUL += sample.mBytesUL;
                }
                // With mMinPacketCount at 1 this removes samples that carried no downlink packets,
                // such as the trailing idle ones.
                if (mMinPacketCount > 0) {
                    Iterator<DataSample> it = results.iterator();
                    DataSample sample;
                    while (it.hasNext()) {
                        sample = it.next();
                        if (sample.mPacketsDL < mMinPacketCount) {
                            it.remove();
                        }
                    }
                }

                // Too few usable samples sends the loop straight into a fresh measurement.
                if (results.size() < mMinSampleCount) {
                    QDLog.d(TAG, "Too few samples: " + results.size(), false);
                    continue;
                }

                // During an active test the threshold drops to 500 bytes for id 2, or 10000
                // otherwise.
                long minBytes=DEFAULT_MIN_BYTES;

                if (mIsActiveTestMonitor) {
                    if (mActiveTestId == ICEMService.ACTIVE_TEST_BROWSER) {
                        minBytes = ACTIVE_TEST_BROWSER_MIN_BYTES;
                    } else {
                        minBytes = ACTIVE_TEST_MIN_BYTES;
                    }
                }

                // Segment deltas over this measurement, or null when the counters could not be
                // read or show no segments sent.
                TcpMetrics metrics = GetTcpMetrics();


                // A small transfer is still reported when more than 1000 ms of samples exist and
                // the TCP deltas show any receive error or a retransmission rate above 2%, for
                // example 3 of 100 sent segments.
                if (sum_bytesDL < minBytes) {
                    boolean bReport = false;
                    if (metrics != null && sum_unfiltered_duration > 1000) {
                        if (metrics.getRxErrorRate() > 0 || metrics.getRetransmissionRate() > 0.02) {
                            bReport = true;

                            QDLog.d(TAG, "->Report due to TCP metrics ->RESULT: Retransmission rate: " +
                                            metrics.getRetransmissionRate() + ", retrans:" + metrics.mRetransSegments +
                                            ", out:" + metrics.mOutSegments,
                                    false);

                            QDLog.d(TAG, "->Report due to TCP metrics ->RESULT: RX error rate: " +
                                            metrics.getRxErrorRate() + ", errors:" + metrics.mInErrs +
                                            ", in:" + metrics.mInSegments,
                                    false);
                        }
                    }

                    if (!bReport) {
                        QDLog.d(TAG, "Ignore measurement with less than " + minBytes + " bytes:" + sum_bytesDL, false);
                        continue;
                    }
                }

                // Subtracts the baselines stored at the start of measureThroughput, giving each
                // app's and the media uid's bytes over this measurement.
                StoreAllAppCounters();
                StoreMediaCounters();

                // Credits the measurement to the app with the most bytes, after media bytes and
                // the hotspot and empty-name fallbacks are applied.
                AppInfo top_app = GetTopApp(sum_bytesDL, sum_unfiltered_duration);

                if (top_app.blacklisted) {
                    QDLog.d(TAG, "Ignore measurement with blacklisted application: " + top_app.package_name, false);
                    continue;
                }

                generateReport(results, top_app, sum_unfiltered_duration, max_speedDL, max_speedUL, metrics);
                // on WiFi, stop the measurements after a delay
                if (mIsWiFi && !mIsActiveTestMonitor && !delayedEndScheduled) {
                    // Guarded so the delayed end is posted once per run() call, timed from the
                    // first report.
                    delayedEndScheduled = true;
                    mHandler.postDelayed(mDelayedWiFiMeasurementEnd, WIFI_MEASUREMENTS_STOP_DELAY);
                    QDLog.d(TAG, "DELAYED WIFI MEASUREMENT SCHEDULED", false);
                }
                measurementCount++;
            }
            QDLog.d(TAG, "Exited thread", false);
        } else {
            QDLog.d(TAG, "--> Exit thread, not ready");
        }
    }

    /**
     * Derives the minimum from the slowest sample, the peak from samples above mPeakThreshold
     * times the given peak, and the average from all samples, in each direction, then sends both
     * to the listener. For a 400 kB/s peak, samples at 320 and 400 kB/s feed the peak figure and
     * one at 100 kB/s does not.
     */
    private void generateReport(ArrayList<DataSample> results, AppInfo top_app, int sum_unfiltered_duration, float max_speedDL, float max_speedUL, TcpMetrics metrics) {
        QDLog.d(TAG, "generateReport", mSaveDebug);
        long sum_max_bytesDL = 0;
        long sum_max_durationDL = 0;
        long sum_max_bytesUL = 0;
        long sum_max_durationUL = 0;
        long min_bytesDL = 0;
        long min_durationDL = 0;
        long min_bytesUL = 0;
        long min_durationUL = 0;
        // Starts above any real speed so the first sample always becomes the minimum.
        float min_speedDL = Long.MAX_VALUE;
        float min_speedUL = Long.MAX_VALUE;
        long sum_bytesDL = 0;
        long sum_bytesUL = 0;
        long sum_packetsDL = 0;
        long sum_packetsUL = 0;
        long sum_duration = 0;
        long acceptable_count = 0;

        for (DataSample sample : results) {
            QDLog.d(TAG, "ok:" + sample.getStr(), mSaveDebug);
            sample.mAccepted = true;

            if (sample.mSpeedDL < min_speedDL) {
                min_speedDL = sample.mSpeedDL;
                min_bytesDL = sample.mBytesDL;
                min_durationDL = sample.mDuration;
            }

            if (sample.mSpeedUL < min_speedUL) {
                min_speedUL = sample.mSpeedUL;
                min_bytesUL = sample.mBytesUL;
                min_durationUL = sample.mDuration;
            }

            if (sample.mSpeedDL > (mPeakThreshold * max_speedDL)) {
                sum_max_bytesDL += sample.mBytesDL;
                sum_max_durationDL += sample.mDuration;
            }

            if (sample.mSpeedUL > (mPeakThreshold * max_speedUL)) {
                sum_max_bytesUL += sample.mBytesUL;
                sum_max_durationUL += sample.mDuration;
            }

            sum_bytesDL += sample.mBytesDL;
            sum_bytesUL += sample.mBytesUL;
            sum_packetsDL += sample.mPacketsDL;
            sum_packetsUL += sample.mPacketsUL;
            sum_duration += sample.mDuration;
            acceptable_count++;
        }
        // A direction that moved no bytes stays null and reaches the listener as null.
        BitRateData bitRateDL = null, bitRateUL = null;

        if (sum_bytesDL > 0) {
            bitRateDL = CalculateBitRateData(sum_bytesDL, sum_packetsDL, sum_duration, min_bytesDL, min_durationDL, sum_max_bytesDL, sum_max_durationDL, top_app, BitRateData.DOWNLOAD);

            // TCP segment counts are attached only to the download result.
            if (metrics != null) {
                bitRateDL.outSegs = metrics.mOutSegments;
                bitRateDL.retrSegs = metrics.mRetransSegments;

                bitRateDL.inSegs = metrics.mInSegments;
                bitRateDL.inErrs = metrics.mInErrs;

                QDLog.d(TAG, "->RESULT: Retransmission rate: " +
                                metrics.getRetransmissionRate() + ", retrans:" + metrics.mRetransSegments +
                                ", out:" + metrics.mOutSegments,
                        false);

                QDLog.d(TAG, "->RESULT: RX error rate: " +
                                metrics.getRxErrorRate() + ", errors:" + metrics.mInErrs +
                                ", in:" + metrics.mInSegments,
                        false);
            }
        }

        if (sum_bytesUL > 0) {
            bitRateUL = CalculateBitRateData(sum_bytesUL, sum_packetsUL, sum_duration, min_bytesUL, min_durationUL, sum_max_bytesUL, sum_max_durationUL, top_app, BitRateData.UPLOAD);
        }

        // Restarts the interval that isTimeForNewMeasurement checks.
        updateLastMeasurement();

        if (mListener != null) {
            mListener.onDataTransferMeasurementReady(bitRateDL, bitRateUL, mIsWiFi, false);
        }
    }

    /**
     * Average over all samples, minimum from the slowest sample and maximum from the peak sums,
     * each in kB/s; for example 819,200 peak bytes over 2000 ms gives 400 kB/s. A minimum above
     * the maximum is reported as 0.
     */
    private BitRateData CalculateBitRateData(long totalBytes,
                                             long totalPackets,
                                             long totalDuration,
                                             long minBytes,
                                             long minDuration,
                                             long maxBytes,
                                             long maxDuration,
                                             AppInfo top_app, int Direction) {
        float duration = totalDuration / 1000f;
        float avg_speed_kB = (totalBytes / duration) / 1024f;
        BitRateData bitRate = new BitRateData();
        bitRate.avg = avg_speed_kB;
        bitRate.min = (minBytes / (minDuration / 1000f)) / 1024f;
        bitRate.max = (maxBytes / (maxDuration / 1000f)) / 1024f;
        if (bitRate.min > bitRate.max) {
            bitRate.min = 0;
        }
        bitRate.duration = totalDuration;
        bitRate.status = Direction;
        // Divided as a long, then narrowed: 3,000,000 bytes gives 2929 kB.
        bitRate.totalKBytes = (int) (totalBytes / KILOBYTE);
        // Copies the label, English label and package of the app GetTopApp picked into the result.
        bitRate.appName = top_app.name;
        bitRate.appEnglishName = top_app.englishName;
        bitRate.appPackageName = top_app.package_name;
        mLastMeasuredApp = top_app.name;
        bitRate.appAvg = avg_speed_kB;


        if (QDLog.isLogEnabled()) {
            float avg_Mb = (8 * bitRate.avg) / 1024f;
            float max_Mb = (8 * bitRate.max) / 1024f;
            QDLog.d(TAG, "->RESULT:" + Direction + " - AVG value: " + bitRate.avg + " kBs / " + avg_Mb + " Mbs, bytes: " + totalBytes + " duration sum:" + totalDuration, false);
            QDLog.d(TAG, "->RESULT:" + Direction + " - MAX value: " + bitRate.max + " kBs / " + max_Mb + " Mbs, bytes: " + maxBytes + " max duration sum:" + maxDuration, false);
            QDLog.d(TAG, "->APP: name: " + bitRate.appName, false);
        }
        mLastResult = bitRate.status;

        return bitRate;
    }

    /**
     * Keeps only apps with a uid from 10000 to 19999. The English label is looked up only when the
     * default locale is not English, and stays null otherwise. A failed label load skips the app.
     */
    public void ListApps(Context context) {
        // A null context lists nothing, leaving mAllApps empty; run() then credits every
        // measurement to the fallback app.
        if (context != null) {
            final PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            QDLog.d(TAG, "start app listing", false);
            int iTotal = 0;
            int iAdded = 0;
            boolean isEnglish = false;
            Locale currLoc = Locale.getDefault();
            // Only the language code is compared, so any English locale skips the separate English
            // lookup.
            if ((currLoc != null) && "en".equals(currLoc.getLanguage())) {
                isEnglish = true;
            }

            for (ApplicationInfo packageInfo : packages) {
                int UID = packageInfo.uid;
                String package_name = packageInfo.packageName;
                iTotal++;

                // The try covers the label load, so a package whose label cannot be loaded is
                // logged and left out of mAllApps.
                try {
                    String name = packageInfo.loadLabel(pm).toString();

                    if (UID >= Process.FIRST_APPLICATION_UID && UID <= Process.LAST_APPLICATION_UID) {
                        final String englishName = isEnglish ? null : getEnglishLabelForApplication(pm, packageInfo);

                        // The explicit lock keeps the add and the added count together while other
                        // threads iterate the list.
                        synchronized (mAllApps) {
                            mAllApps.add(new AppInfo(name, UID, package_name, englishName, isBlacklisted(package_name)));
                            iAdded++;
                        }
                    } else {
                        QDLog.d("DataTransferMeasurer", "Skipping app:" + name + "(" + package_name + "), uid:" + UID, false);
                    }
                } catch (Exception e) {
                    QDLog.e(TAG, "  Label not found for process:" + packageInfo.processName);
                }
            }
            QDLog.d(TAG, "apps listed, total:" + iTotal + ", added:" + iAdded, false);
        }
    }

    /**
     * Exact package-name match against mAppBlacklist; the result is stored on the AppInfo when it
     * is created.
     */
    private boolean isBlacklisted(String package_name) {
        return mAppBlacklist.contains(package_name);
    }

    /**
     * Linear search for the first entry whose package matches; returns null when none does.
     */
    private AppByteLimit getByteLimit(String package_name) {
        for (AppByteLimit value : mAppByteLimits) {
            if (value != null) {
                if (value.packageName.equals(package_name)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Loads the app's resources, switches their configuration to English and reads the label
     * resource again. Returns null for a null argument, an empty label, or any failure such as a
     * missing package or a missing label resource.
     */
    public static String getEnglishLabelForApplication(PackageManager packageManager, ApplicationInfo appInfo) {
        String englishLabel = null;

        if (packageManager != null && appInfo != null) {
            try {
                Configuration englishConfig = new Configuration();

                englishConfig.locale = new Locale("en");

                Resources appResources = packageManager.getResourcesForApplication(appInfo.packageName);
                appResources.updateConfiguration(englishConfig, null);
                englishLabel = appResources.getString(appInfo.labelRes);

                if (englishLabel == null || englishLabel.length() <= 0) {
                    englishLabel = null;
                }
            } catch (Exception e) {
                QDLog.e(TAG, "Failed to get english label : " + e);
            }
        }
        return englishLabel;
    }

    /**
     * Looks up the hotspot query by name among WifiManager's declared methods and calls it; any
     * failure to find or call it counts as disabled.
     */
    private boolean isWifiApEnabled() {
        boolean ap_enabled = false;

        if (mDetectorManager != null && mDetectorManager.mContext != null) {
            WifiManager wifiMan = (WifiManager) mDetectorManager.mContext.getSystemService(
                    Context.WIFI_SERVICE);

            if (wifiMan != null) {
                final Method[] wmMethod = WifiManager.class.getDeclaredMethods();
                Method methodWifi = null;

                // isWifiApEnabled is not public API, look it up by reflection
                for (Method method : wmMethod) {
                    if (method.getName().equals("isWifiApEnabled")) {
                        methodWifi = method;
                        break;
                    }
                }

                if (methodWifi != null) {
                    try {
                        // The call takes no arguments and its Boolean result is unboxed into
                        // ap_enabled.
                        ap_enabled = (Boolean) methodWifi.invoke(wifiMan);
                    } catch (Exception e) {
                        QDLog.e(TAG, e.toString());
                        return false;
                    }
                } else {
                    QDLog.e(TAG, "isWifiApEnabled not available");
                    return false;
                }
            } else {
                QDLog.e(TAG, "wifi manager not available");
            }
        } else {
            QDLog.d(TAG, "isWifiApEnabled(), DetectorManager is closing");
        }
        return ap_enabled;
    }

    /**
     * An unknown package still gets an entry, with an empty label and a null English label.
     * Entries are appended without a duplicate check, so a repeated add leaves two entries for the
     * same uid and package.
     */
    public void AddNewApp(Context context, int uid, String pkg) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(pkg, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }

        final String name = ai != null ? pm.getApplicationLabel(ai).toString() : "";
        final String englishName = getEnglishLabelForApplication(pm, ai);
        QDLog.d(TAG, "add new app:" + name + "(" + pkg + "), uid:" + uid, false);

        synchronized (mAllApps) {
            mAllApps.add(new AppInfo(name, uid, pkg, englishName, isBlacklisted(pkg)));
        }
    }

    /**
     * Removes only the first entry whose package and uid both match; any further duplicate stays
     * in the list.
     */
    public void RemoveApp(int uid, String pkg) {
        if (mAllApps != null && pkg != null && uid != -1) {
            synchronized (mAllApps) {
                Iterator<AppInfo> iterator = mAllApps.iterator();

                while (iterator.hasNext()) {
                    AppInfo value = iterator.next();
                    if (value != null) {
                        if (value.package_name != null && value.package_name.equals(pkg) && value.uid == uid) {
                            QDLog.d(TAG, "Removing app: " + value.package_name, false);
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Uses the tcp_rcv file counter when the uid has a file. Otherwise, or if that read did not
     * set mValidFileCounters, it uses the uid's TrafficStats receive counter.
     */
    private long getAppBytes(AppInfo app) {
        long bytes = 0;

        // The file counter is read as an int and widened to long.
        if (app.uid_file) {
            bytes = GetUidFileCounter(app.uid);
        }

        if (!app.uid_file || !mValidFileCounters) {
            bytes = GetUidBytes(app.uid, true);
        }

        return bytes;
    }

    /**
     * Zero while no baseline exists, so the first read after a reset only records one; otherwise
     * the growth since the baseline, 12,000 after 5,000 giving 7,000, with a drop clamped to zero.
     */
    private long getAppByteDiff(AppInfo app, long bytes) {
        long diff = 0;
        if (app.last_bytes > 0) {
            diff = bytes - app.last_bytes;
        }

        if (diff < 0) {
            diff = 0;
        }
        return diff;
    }

    /**
     * Zeroing last_bytes makes the next StoreAllAppCounters record baselines rather than deltas;
     * the media totals are cleared the same way.
     */
    private void ResetAllAppCounters() {
        synchronized (mAllApps) {
            for (AppInfo app : mAllApps) {
                app.last_bytes = 0;
                app.bytes_transferred = 0;
                app.last_packets = 0;
                app.packets_transferred = 0;
            }
        }
        mLastMediaBytes = 0;
        mTotalMediaBytes = 0;
    }

    /**
     * Per-uid receive or transmit counter from TrafficStats, summed over all interfaces.
     */
    private long GetUidBytes(int uid, boolean bDownload) {
        long bytes = 0;

        if (bDownload) {
            bytes = TrafficStats.getUidRxBytes(uid);
        } else {
            bytes = TrafficStats.getUidTxBytes(uid);
        }
        return bytes;
    }

    /**
     * The first call after a reset only stores the baseline; later calls add each positive growth,
     * so 40,000 then 55,000 adds 15,000 to the total.
     */
    private void StoreMediaCounters() {
        long bytes = GetUidBytes(mMedia_uid, true);
        if (mLastMediaBytes > 0) {
            long diff = bytes - mLastMediaBytes;
            if (diff > 0) {
                mTotalMediaBytes += diff;
                QDLog.d(TAG, "StoreMediaCounters, total" + mTotalMediaBytes + " bytes", mSaveDebug);
            }
        }
        mLastMediaBytes = bytes;
    }

    private long GetMediaBytes() {
        return mTotalMediaBytes;
    }

    /**
     * Each app's bytes_transferred becomes its growth since the stored baseline, which then moves
     * forward; a zero counter read leaves both untouched, and no growth leaves the previous delta
     * in place.
     */
    private void StoreAllAppCounters() {
        long bytes = 0;
        long diff = 0;
        int iTotal = 0;

        // Runs first so getAppBytes knows which apps have a tcp_rcv file to read.
        updateUidFileList();

        QDLog.d(TAG, "StoreAllAppCounters()", false);

        synchronized (mAllApps) {
            for (AppInfo app : mAllApps) {
                bytes = getAppBytes(app);

                if (bytes > 0) {
                    diff = getAppByteDiff(app, bytes);

                    if (diff > 0) {
                        app.bytes_transferred = diff;
                        QDLog.d(TAG, "App " + app.name + " (" + app.uid + "): " + diff + " bytes", mSaveDebug);
                    }
                    app.last_bytes = bytes;
                }
                iTotal++;
            }
        }
        QDLog.d(TAG, "StoreAllAppCounters() end, total:" + iTotal, false);
    }

    /**
     * Picks the app with the largest bytes_transferred, the first in list order on a tie, and
     * copies its fields into a new AppInfo whose uid stays 0. Apps in mAppsUsingMedia get the
     * media bytes added to their stored count first; an enabled hotspot overrides the pick, and an
     * empty result falls back to the OS label.
     */
    private AppInfo GetTopApp(long total_bytes, int total_duration) {
        long media_bytes = GetMediaBytes();
        long max_bytes = 0;
        boolean noAppMovement = true;
        long app_byte_limit = (long) (total_bytes * mAppDetectionLimit);
        AppInfo top_app = new AppInfo("", 0, "", null, false);
        boolean bWifiAp = isWifiApEnabled();

        if (media_bytes > 0) {
            QDLog.d(TAG, "media bytes moved:" + media_bytes, false);
        }

        synchronized (mAllApps) {
            for (AppInfo app : mAllApps) {
                if (app.bytes_transferred > 0) {
                    noAppMovement = false;

                    QDLog.d(TAG, "App " + app.name + " (" + app.uid + ") moved bytes DL:" + app.bytes_transferred + ", total bytes:" + total_bytes + ", byte limit:" + app_byte_limit, false);

                    if (mAppsUsingMedia.contains(app.name)) {
                        app.bytes_transferred += media_bytes;
                        QDLog.d(TAG, "- Added " + media_bytes + " media bytes, total:" + app.bytes_transferred + ", speed:" + app.getSpeed_kBps(total_duration), false);
                    }

                    if (app.bytes_transferred > max_bytes) {
                        max_bytes = app.bytes_transferred;

                        top_app.name = app.name;
                        top_app.bytes_transferred = app.bytes_transferred;
                        top_app.package_name = app.package_name;
                        top_app.englishName = app.englishName;
                        top_app.blacklisted = app.blacklisted;
                    }
                }
            }
        }

        if (noAppMovement) {
            QDLog.d(TAG, "no app moved data", false);
        }
        if (bWifiAp) {
            top_app.name = wifiap_app_label;
            top_app.package_name = "wifiap";
        }

        if (top_app.name == null || "".equals(top_app.name)) {
            top_app.name = "Android OS";
            top_app.package_name = "androidos";
        }

        return top_app;
    }

    /**
     * Returns 0 for text that is not an int, including values beyond int range.
     */
    private int tryParseInteger (String value) {
        int int_val = 0;
        try {
            int_val = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        return int_val;
    }

    /**
     * Differences between the snapshot taken before the measurement and a fresh read; null when
     * either read failed, no segments were sent, or the retransmission count went down.
     */
    private TcpMetrics GetTcpMetrics() {
        TcpMetrics start = mStartTcpCounters;
        TcpMetrics current = GetTcpCounters(false);

        if (current != null && start != null) {
            long diffOut = current.mOutSegments - start.mOutSegments;
            long diffRetr = current.mRetransSegments - start.mRetransSegments;
            long diffIn = current.mInSegments - start.mInSegments;
            long diffErr = current.mInErrs - start.mInErrs;

            if (diffOut > 0 && diffRetr >= 0) {
                return new TcpMetrics(diffOut, diffRetr, diffIn, diffErr);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Runs cat on /proc/net/snmp, reads its whole output, waits for the process to end, and parses
     * the first line of TCP figures.
     */
    private TcpMetrics GetTcpCounters(boolean start) {

        java.lang.Process tcpProcess = null;
        try {
            tcpProcess = Runtime.getRuntime().exec("cat /proc/net/snmp");
            BufferedReader reader = new BufferedReader(new InputStreamReader(tcpProcess.getInputStream()));

            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            int read;
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();

            tcpProcess.waitFor();

            // Matches the TCP value line, "Tcp:" followed by 14 numbers, where the fourth number
            // may be negative; the header line of field names does not match.
            Pattern p = Pattern.compile("Tcp: \\d+ \\d+ \\d+ -?\\d+ \\d+ \\d+ \\d+ \\d+ \\d+ \\d+ \\d+ \\d+ \\d+ \\d+");
            Matcher m = p.matcher(output);
            while (m.find()) {
                // After splitting on spaces, index 0 is "Tcp:", so indices 10 to 13 hold InSegs,
                // OutSegs, RetransSegs and InErrs in the kernel's field order.
                String[] tcp_info = m.group(0).split(" ");

                if (tcp_info != null) {
                    if (tcp_info.length >= 14) {
                        int inSegs = tryParseInteger(tcp_info[10]);
                        int outSegs = tryParseInteger(tcp_info[11]);
                        int retransSegs = tryParseInteger(tcp_info[12]);
                        int inErrs = tryParseInteger(tcp_info[13]);

                        return new TcpMetrics(outSegs, retransSegs, inSegs, inErrs);
                    }
                }
            }
        } catch (IOException e) {
            QDLog.d(TAG, "GetTcpCounters() IOException", false);
        } catch (InterruptedException e) {
            QDLog.d(TAG, "GetTcpCounters() InterruptedException", false);
        } finally {
            // Also closes the process's streams, the one read above included.
            if (tcpProcess != null) {
                tcpProcess.destroy();
            }
        }
        // Reached when no TCP value line matches or the read fails.
        return null;
    }

    /**
     * Returns the first line of the uid's tcp_rcv file that parses as an int and sets
     * mValidFileCounters only then; lines that do not parse are skipped, and a missing or
     * unreadable file returns 0 with the flag left false.
     */
    int GetUidFileCounter(int uid) {
        int counter = 0;
        mValidFileCounters = false;

        File uidFileDir = new File("/proc/uid_stat/" + String.valueOf(uid));
        File uidActualFile = new File(uidFileDir, "tcp_rcv");

        try (BufferedReader br = new BufferedReader(new FileReader(uidActualFile))) {
            for (String line; (line = br.readLine()) != null; ) {
                try {
                    counter = Integer.parseInt(line);
                    mValidFileCounters = true;
                    return counter;
                } catch (NumberFormatException e) {
                    QDLog.d(TAG, "NumberFormatException:" + uid, false);
                }
            }
        } catch (IOException e) {
            QDLog.d(TAG, "IOException:" + uid, false);
            counter = 0;
        }

        return counter;
    }

    /**
     * Clears every uid_file flag, then sets it on each app whose uid matches an entry name under
     * /proc/uid_stat; if the directory cannot be listed all flags stay false and getAppBytes uses
     * TrafficStats.
     */
    void updateUidFileList() {
        synchronized (mAllApps) {
            Iterator<AppInfo> iterator = mAllApps.iterator();
            while (iterator.hasNext()) {
                AppInfo value = iterator.next();
                value.uid_file = false; //reset
            }
        }

        File dir = new File("/proc/uid_stat/");

        String[] children = dir.list();
        ArrayList<Integer> uidList = new ArrayList<Integer>();

        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                int uid = Integer.parseInt(children[i]);
                String strUid = String.valueOf(uid);

                synchronized (mAllApps) {
                    for (AppInfo app : mAllApps) {
                        if (app != null) {
                            if (app.uid == uid) {
                                app.uid_file = true;
                            }
                        }
                    }
                }
            }
        }
    }
}
