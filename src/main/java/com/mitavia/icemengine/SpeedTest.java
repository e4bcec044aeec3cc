/*
 * Times one HTTP download from the configured speed-test address on a worker thread and reports it
 * to a DownloadListener as complete, failed or timed out, with milliseconds elapsed since the
 * download began. startDownload clears any pending time-limit runnable, resets the cancel flag and
 * starts a thread that schedules the 15-second limit before downloading. When the limit fires, it
 * sets the cancel flag and reports a timeout. The read loop checks that flag between reads and
 * exits without a second report. mCancelled is static, so every instance shares it.
 */
package com.mitavia.icemengine;

import android.os.Handler;
import android.os.SystemClock;

import com.mitavia.icemengine.utils.QDLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class SpeedTest {
    private static final String TAG = SpeedTest.class.getSimpleName();
    private static final int mTestStopLimitValue = 15000;
    private long mDownloadStartTime;
    private final DownloadListener mListener;
    /**
     * Bound to the looper of the thread that constructs SpeedTest, so the time-limit runnable runs
     * on that thread, not on the download thread.
     */
    private final Handler mHandler = new Handler();
    private static boolean mCancelled;
    // Cancels the download and reports a timeout once the time limit is reached
    private Runnable mTestStopLimit = new Runnable() {
        public void run() {
            QDLog.d(SpeedTest.TAG, "Stopping test at time limit", false);
            SpeedTest.this.stopDownload();
            SpeedTest.this.mListener.onDownloadStatusChanged(DownloadListener.STATUS_DOWNLOAD_TIMEOUT, SystemClock.elapsedRealtime() - SpeedTest.this.mDownloadStartTime);
        }
    };

    interface DownloadListener {
        public static final int STATUS_DOWNLOAD_COMPLETE = 2;
        public static final int STATUS_DOWNLOAD_FAILED = 1;
        public static final int STATUS_DOWNLOAD_TIMEOUT = 3;

        void onDownloadStatusChanged(int status, long elapsedTime);
    }

    SpeedTest(DownloadListener listener) {
        this.mListener = listener;
    }

    synchronized void startDownload() {
        this.mHandler.removeCallbacks(this.mTestStopLimit);
        mCancelled = false;
        new Thread(new Runnable() {
            public void run() {
                SpeedTest.this.mHandler.postDelayed(SpeedTest.this.mTestStopLimit, mTestStopLimitValue);
                SpeedTest.this.downloadFile();
            }
        }).start();
    }

    synchronized void stopDownload() {
        mCancelled = true;
    }

    private void downloadFile() {
        String address = Configuration.getInstance().getSpeedTestAddress();
        QDLog.d(TAG, "download starting from " + address + "", false);
        HttpURLConnection connection = null;
        InputStream input = null;
        // Set before connecting, so every reported elapsed time includes connection setup. The
        // limit itself is posted just before this, on the worker thread.
        this.mDownloadStartTime = SystemClock.elapsedRealtime();
        try {
            URL url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            // The cancel flag is seen only between reads, so these end a connect or read that a
            // stalled server blocks.
            connection.setConnectTimeout(mTestStopLimitValue);
            connection.setReadTimeout(mTestStopLimitValue);
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                QDLog.d(TAG, "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage(), false);
                this.mListener.onDownloadStatusChanged(DownloadListener.STATUS_DOWNLOAD_FAILED, SystemClock.elapsedRealtime() - this.mDownloadStartTime);
                return;
            }
            int fileLength = connection.getContentLength();
            input = connection.getInputStream();
            byte[] data = new byte[1048576];
            long total = 0;
            long percentComplete = 0;
            while (true) {
                int count = input.read(data);
                // End of stream with no cancel means success. If the flag is already set, the next
                // branch closes the stream silently, because the timeout has already been
                // reported.
                if (count == -1 && !isCancelled()) {
                    QDLog.d(TAG, "downloaded total " + total + " bytes", false);
                    this.mListener.onDownloadStatusChanged(DownloadListener.STATUS_DOWNLOAD_COMPLETE, SystemClock.elapsedRealtime() - this.mDownloadStartTime);
                    return;
                } else if (isCancelled()) {
                    QDLog.d(TAG, "Cancelling test");
                    input.close();
                    return;
                } else {
                    total += count;
                    if (fileLength > 0) {
                        // Integer percent, for example 1048576 bytes of 2000000 gives 104857600 /
                        // 2000000 = 52. When the length is unknown, getContentLength returns -1
                        // and progress is skipped.
                        long pct = (100 * total) / fileLength;
                        if (pct != percentComplete) {
                            QDLog.d(TAG, "Download progress: " + pct + " %");
                        }
                        percentComplete = pct;
                    }
                }
            }
        } catch (Exception e) {
            QDLog.d(TAG, "exception: " + e.toString(), false);
            // A failure caused by cancellation is not reported, so a timeout is never followed by
            // a failed status.
            if (!isCancelled()) {
                this.mListener.onDownloadStatusChanged(DownloadListener.STATUS_DOWNLOAD_FAILED, SystemClock.elapsedRealtime() - this.mDownloadStartTime);
            }
        } finally {
            // Runs on every exit, including the non-200 return, so a finished or failed download
            // does not later report a timeout.
            this.mHandler.removeCallbacks(this.mTestStopLimit);
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private synchronized boolean isCancelled() {
        return mCancelled;
    }
}
