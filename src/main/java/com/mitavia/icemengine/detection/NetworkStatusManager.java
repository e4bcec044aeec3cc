/*
 * Keeps a database record of how long the device stays on each mobile network type, with at most
 * one open period at a time, and turns it into per-generation time shares. networkOnline() closes
 * any open period, removes incomplete rows and starts a new row when the type changes.
 * closeOpenPeriod() stamps the end time on the open row. connectivityResultsSince() combines the
 * total connected time and each generation's time into percentages and seconds. Every database
 * access opens the DbHandler, makes one call and closes it. On SQLException the stack trace is
 * printed and queries return -1 or NO_VALUE.
 */
package com.mitavia.icemengine.detection;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.mitavia.icemengine.model.ConnectivityResult;
import com.mitavia.icemengine.model.storage.DbHandler;
import com.mitavia.icemengine.utils.QDLog;

import java.sql.SQLException;

/**
 * Tracks status of network connections for generation(2G, 3G, 4G...) stats
 */
public class NetworkStatusManager {
    /**
     * Returned for unmapped network types, and when a generation query fails.
     */
    public static final int NO_VALUE = -1;
    private DbHandler mDb;
    /**
     * Row id returned by startNewPeriod(), or -1 when no period is open. Checks use > 0, so an id
     * of 0 counts as no open period.
     */
    private long periodOpen;
    /**
     * Network type of the open period, or -1; it is compared in networkOnline() to skip repeated
     * calls.
     */
    private int mCurrentNetwork;
    private static final String TAG = "NetworkStatusManager";


    public NetworkStatusManager(Context context){
        mDb = new DbHandler(context);
        periodOpen = -1;
        mCurrentNetwork = -1;
    }

    /**
     * Start a new period to be checked for connectivity
     */
    public void networkOnline(int networkType) {
        QDLog.d(TAG, "networkOnline(" + networkType + ")", false);
        if (mCurrentNetwork != networkType) {
            if (periodOpen > 0){
                //close open period
                closeOpenPeriod();
            }
            //remove any incomplete rows
            removeIncompleteRows();

            try {
                mDb.open();
                periodOpen = mDb.startNewPeriod(System.currentTimeMillis(), networkType, getGenerationForNetworkType(networkType));
                mCurrentNetwork = networkType;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                mDb.close();
            }
        }

    }

    private void removeIncompleteRows() {
        try {
            mDb.open();
            int removed = mDb.removeIncompleteConnectivityRows();
            QDLog.d(TAG, "removed " + removed + " incomplete rows", false);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            mDb.close();
        }
    }

    /**
     * State is reset only after stopPeriod() succeeds. On SQLException the database is not closed,
     * and periodOpen stays set, so a later call tries again.
     */
    public void closeOpenPeriod() {
        QDLog.d(TAG, "closeOpenPeriod", false);
        if (periodOpen > 0){
            //once network is off, complete the period
            try {
                mDb.open();
                int finished = mDb.stopPeriod(System.currentTimeMillis(), periodOpen);
                QDLog.d(TAG, "Finished rows: " + finished, false);
                mDb.close();
                // reset values
                periodOpen = -1;
                mCurrentNetwork = -1;
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns -1 when the query throws.
     */
    private long getTotalConnectionTimeSince(long lastTimeMillis, long currentTimeMillis) {
        long totalConnectionTimeSince = -1;
        try {
            mDb.open();
            totalConnectionTimeSince = mDb.getTotalConnectionTimeSince(lastTimeMillis, currentTimeMillis);
            mDb.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return totalConnectionTimeSince;
    }

    /**
     * Walks generations from the best one seen down to 0. Each share is that generation's time
     * divided by the total, rounded to a whole percent, together with whole seconds. Example: a
     * total of 600000 ms with 450000 ms on generation 4 gives 75% and 450 s. If the best
     * generation is NO_VALUE, the loop adds no rows.
     */
    public ConnectivityResult connectivityResultsSince(long startTS) {
        //use best network to extract all values since start
        ConnectivityResult results = new ConnectivityResult(getBestGenerationConnected());
        long currentTime = System.currentTimeMillis();
        results.totalTime = getTotalConnectionTimeSince(startTS, currentTime);
        //check from best values
        for (int i = results.bestGeneration; i >= 0; i--) {
            long time = getTotalConnectionTimeForGenerationSince(i, startTS, currentTime);
            double value = (double) time / results.totalTime;
            int percentage = (int) Math.round(value * 100);
            long seconds = time / 1000;
            results.addRowForGeneration(i, percentage, seconds);
        }
        return results;
    }

    private int getBestGenerationConnected() {
        int bestConnected = NO_VALUE;
        try {
            mDb.open();
            bestConnected = mDb.getBestGenerationConnected();
            mDb.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bestConnected;
    }

    public int getLastGenerationConnected() {
        int lastConnected = NO_VALUE;
        try {
            mDb.open();
            lastConnected = mDb.getLastGenerationConnected();
            mDb.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lastConnected;
    }

    private long getTotalConnectionTimeForGenerationSince(int generation, long lastTime, long currentTime) {
        long totalConnectionTime = -1;
        try {
            mDb.open();
            totalConnectionTime = mDb.getTotalConnectionTimeForGenerationSince(generation, lastTime, currentTime);
            mDb.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return totalConnectionTime;
    }

    /**
     * Groups Android network types by generation. LTE is 4, the listed HSPA, UMTS, CDMA and EVDO
     * family is 3, GPRS and EDGE are 2, unknown is 0, and type value 30 is 1. Any other type gives
     * NO_VALUE.
     */
    private int getGenerationForNetworkType(int networkType){
        int generation;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                generation = 0;
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                generation = 2;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                generation = 3;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                generation = 4;
                break;
            case 30:
                generation = 1;
                break;
            default:
                generation = NO_VALUE;
                break;
        }
        return generation;
    }

    /**
     * return proper name for a given network type
     */
    public static String getNameForNetworkType(int ntype) {
        String name = "";
        switch (ntype) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                name = "Unknown";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                name = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                name = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                name = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                name = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                name = "EVDO 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                name = "EVDO A";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                name = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                name = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                name = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                name = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                name = "IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                name = "EVDO B";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                name = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                name = "EHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                name = "HSPAP";
                break;
            default:
                name = "";
                break;
        }
        return name;
    }
}
