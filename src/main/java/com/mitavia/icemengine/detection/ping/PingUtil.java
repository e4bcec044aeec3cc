/*
 * Runs the system ping command on a new thread for each call and turns its text output into a
 * PingData for the observer. Packet loss, total time and the min/avg/max/deviation summary are
 * each picked out with their own regular expression. The observer is called from that worker
 * thread whether the command succeeded or failed.
 */
package com.mitavia.icemengine.detection.ping;

import com.mitavia.icemengine.model.PingData;
import com.mitavia.icemengine.utils.QDLog;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtil {
    private static final String TIME_PATTERN = "time ([0-9]{0,7})ms";
    private static final String PACKET_LOSS_PATTERN = "([0-9]{1,3})%";
    private static final String MIN_AVG_MAX_SDEV_PATTERN = "([0-9]{0,5}.[0-9]{0,3})/([0-9]{0,5}.[0-9]{0,3})/([0-9]{0,5}.[0-9]{0,3})/([0-9]{0,5}.[0-9]{0,3}) ms";

    private ProcessExecutor mProcessExecutor;
    private IPingObserver mObserver;

    public PingUtil(IPingObserver aObserver) {
        mObserver = aObserver;
        mProcessExecutor = new ProcessExecutor();
    }

    /**
     * Lets a different ProcessExecutor produce the command output for later ping calls.
     */
    public void setProcessExecutor(ProcessExecutor processExecutor) {
        this.mProcessExecutor = processExecutor;
    }

    /**
     * aIsWifi does not affect the run; e.g. ping(addr, 5, true) runs the command with -c 5 -s 56.
     */
    public void ping(String aAddress, final int aCount, boolean aIsWifi) {
        // Default packet size, regardless of the network type
        int packetSize= 56;
        ping(aAddress, aCount, packetSize);
    }

    public void ping(String aAddress, final int aCount, int pingPacketSize) {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PingData results = new PingData();
                results.mAddress = aAddress;
                results.mCount = aCount;
                results.mSize = pingPacketSize;
                // For example, count 5, size 56 and address host give "ping -c 5 -s 56 host".
                String command = "ping -c " + aCount+ " -s "+ pingPacketSize+" " + aAddress;
                try {
                    StringBuffer output = mProcessExecutor.execCommand(command);
                    Pattern p = Pattern.compile(PACKET_LOSS_PATTERN);
                    Matcher m = p.matcher(output);
                    // Each loop keeps its last match, so when the output holds several matching
                    // pieces the final one wins.
                    while (m.find()) {
                        results.mPacketLoss = Integer.parseInt(m.group(1));
                    }
                    p = Pattern.compile(TIME_PATTERN);
                    m = p.matcher(output);
                    while (m.find()) {
                        results.mTime = Integer.parseInt(m.group(1));
                    }
                    p = Pattern.compile(MIN_AVG_MAX_SDEV_PATTERN);
                    m = p.matcher(output);
                    // The groups follow the summary order, e.g. 10.1/20.5/30.9/4.2 ms sets mMin
                    // 10.1, mAverage 20.5, mMax 30.9 and mMeanDeviation 4.2.
                    while (m.find()) {
                        results.mMin = Double.parseDouble(m.group(1));
                        results.mAverage = Double.parseDouble(m.group(2));
                        results.mMax = Double.parseDouble(m.group(3));
                        results.mMeanDeviation = Double.parseDouble(m.group(4));
                    }

                    // Status 0 means that replies came back; with full loss (also when no loss
                    // line was printed, as the loss defaults to 100) the status is -4. Fields that
                    // no pattern matched keep their PingData defaults.
                    results.mStatus = results.mPacketLoss < 100 ? PingData.OK : PingData.TOO_MUCH_TRAFFIC;
                    QDLog.d("PingUtil", results.toString(), false);
                } catch (IOException e) {
                    // On an I/O error or an interruption the parsing is skipped, but the observer
                    // is still notified with the error status.
                    results.mStatus = PingData.IO_ERROR;
                } catch (InterruptedException e) {
                    results.mStatus = PingData.INTERRUPTED;
                }
                // This runs on the worker thread, not on the thread that called ping.
                mObserver.onPingComplete(results);
            }
        });
        mThread.start();
    }
}
