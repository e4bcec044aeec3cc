/*
 * Stores and reads measurement records through one DbHandler that each method except the
 * constructor opens before its work and closes in a finally block, so callers never manage the
 * connection themselves. addNewThroughput splits one DataRecord into a ping row, a throughput row
 * and, when an active test is running, an active test row tied to that throughput row's id. The
 * read methods return the handler's result unchanged. If the query throws an SQLException, they
 * return null, or -1 for the float results, and the exception is only printed or logged.
 */
package com.mitavia.icemengine.detection;

import android.content.Context;

import com.mitavia.icemengine.model.BitRateData;
import com.mitavia.icemengine.model.DataRecord;
import com.mitavia.icemengine.model.GeoLocation;
import com.mitavia.icemengine.model.GsmInformation;
import com.mitavia.icemengine.model.PingData;
import com.mitavia.icemengine.model.PingResultData;
import com.mitavia.icemengine.model.ThroughputEvent;
import com.mitavia.icemengine.model.WifiLocation;
import com.mitavia.icemengine.model.storage.DbHandler;
import com.mitavia.icemengine.utils.QDLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ThroughputDataManager {

    /**
     * Marks a DataRecord without an active test; it is compared with getActiveTestId() before any
     * active test row is written.
     */
    private static final int NO_VALUE = -1;

    /**
     * Created once and reused; each method opens it at the start and closes it in finally, so it
     * is closed between calls.
     */
    private DbHandler mDb;
    private Context mContext;

    private static final String TAG = "ThroughputDataManager";

    public ThroughputDataManager(Context aContext) {
        mContext = aContext;
        mDb = new DbHandler(aContext);
    }

    /**
     * The ping average and the download rate are stored independently, so one record may add a
     * ping row, a throughput row, both or neither. An SQLException stops the remaining inserts, so
     * a failed ping insert means no throughput row is written, and the handler is still closed.
     */
    public void addNewThroughput(DataRecord aDataRecord) {

        PingData pingData = aDataRecord.getPingData();
        BitRateData downThroughput = aDataRecord.getDownloadRateData();

        try {
            mDb.open();

            WifiLocation wifiLoc = aDataRecord.getWifiLocation();
            // These defaults are kept when the record has neither Wi-Fi nor GSM info. Wi-Fi takes
            // precedence, so a record carrying both is stored under the SSID and not the operator
            // name.
            int networkType = 0;
            String networkName = "";
            if (wifiLoc != null) {
                networkName = wifiLoc.getSSID();
                // Wi-Fi rows are stored with network type 30 instead of a type reported by GSM.
                networkType = 30;
            } else {
                GsmInformation gsm= aDataRecord.getGsmInformation();
                if (gsm!=null) {
                    networkName=gsm.getOperatorName();
                    networkType= gsm.getNetworkType();
                }
            }

            if (pingData != null) {
                // The cast truncates toward zero, so an average of 23.9 is stored as 23, and any
                // average below 1 becomes 0 and is skipped by the check below, as are non-positive
                // averages.
                int ping = (int) pingData.getAverage();
                QDLog.d(TAG, "ping int value: " + ping );

                if (ping > 0) {
                    mDb.insertPingResult(aDataRecord.getTimeStamp(), ping, networkType, networkName);
                }
            }

            // Only report downloads whose peak rate reaches the minimum threshold
            if (downThroughput != null && downThroughput.max >= 13.0F)   {
                String appName = downThroughput.appName;
                String pkgName = downThroughput.appPackageName;
                QDLog.d(TAG, "App: " + appName + " with Result: " + downThroughput.max, false);

                //Get geo-tags
                Double geo_lat=null;
                Double geo_lon=null;
                // Latitude and longitude stay null when the record has no location, and are passed
                // to the insert as null.
                GeoLocation geo = aDataRecord.getGeoLocation();
                if (geo!=null) {
                    geo_lat= geo.getmLatitude();
                    geo_lon= geo.getmLongitude();
                }


                //Insert the fixed info as new Throughput Event
                long throughputId = mDb.insertNewThroughput(aDataRecord.getTimeStamp(), downThroughput.max, appName, pkgName, networkType, networkName, downThroughput.avg, geo_lat, geo_lon);

                //Do we have an Active Test in progress?
                int activeTestId = aDataRecord.getActiveTestId(); //will be -1 if there's no active test
                // The id returned by insertNewThroughput links the active test row to its
                // throughput row, so this block must run after that insert. It sits inside the
                // threshold check, so an active test whose download peak is below 13.0 is not
                // stored.
                if (activeTestId != NO_VALUE) {
                    int activeTestRes = aDataRecord.getActiveTestResult();
                    // Buffering time, time to first byte, interruptions and total time are cast to
                    // int, which drops any fractional part before storage.
                    int buffTime = (int) aDataRecord.getBufferingTime();
                    int firstByte = (int) aDataRecord.getTimeToFirstByte();
                    int actInterruptions = (int) aDataRecord.getInterruptions();
                    int totalTime= (int) aDataRecord.getTotalTime();
                    String videoQuality= aDataRecord.getVideoQuality();
                    int rating= aDataRecord.getRating();

                    QDLog.d(TAG, "Active test: " + activeTestId + " with Result: " + activeTestRes + ", total time:"+totalTime+", rating:"+rating );

                    //Insert the dynamic info to link with the Throughput Event
                    mDb.insertActiveTest(throughputId, activeTestId, activeTestRes, buffTime, firstByte, totalTime, actInterruptions, videoQuality, rating);
                }

            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Runs after success, after a caught SQLException and when any other exception
            // propagates, so the handler is never left open by this method.
            mDb.close();
        }
    }

    /**
     * Returns the handler's throughput event list, or null if opening or querying throws an
     * SQLException.
     */
    public ArrayList<ThroughputEvent> getAllThroughputEvents() {

        ArrayList<ThroughputEvent> entry = null;

        try {

            mDb.open();
            entry = mDb.getAllThroughputEvents();

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            mDb.close();
        }

        return entry;
    }

    /**
     * Uses the same handler query as getTopAppsSince, with a since value of 0L and an empty
     * exclusion string; returns null on SQLException.
     */
    public ArrayList<ThroughputEvent> getTopApps(int quantity){
        ArrayList<ThroughputEvent> entry = null;

        try {

            mDb.open();
            entry = mDb.getTopApps(quantity, 0l, "");

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            mDb.close();
        }

        return entry;
    }

    /**
     * Unlike the other methods, this catches every Exception and logs it instead of printing a
     * stack trace, so a failure from open or from the update is only logged.
     */
    public void updateUnknownApps() {
        try {

            mDb.open();
            mDb.updateUnknownApps();

        } catch (Exception e) {
            QDLog.e(TAG, "Failed to update unknown apps: " + e.toString());
        } finally {
            mDb.close();
        }
    }

    /**
     * Passes quantity, epoch and exclusion string unchanged to the same getTopApps query that
     * getTopApps(int) uses.
     */
    public ArrayList<ThroughputEvent> getTopAppsSince(int quantity, long currentEpoch, String topAppExclusion){
        ArrayList<ThroughputEvent> entry = null;

        try {

            mDb.open();
            entry = mDb.getTopApps(quantity, currentEpoch, topAppExclusion);

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            mDb.close();
        }

        return entry;
    }


    /**
     * Passes count and since to the handler's getLastApps query; returns null on SQLException.
     */
    public ArrayList<ThroughputEvent> getLastAppsSince(int count, long since){
        ArrayList<ThroughputEvent> results= null;

        try {
            mDb.open();
            results= mDb.getLastApps(count, since);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            mDb.close();
        }

        return results;
    }

    /**
     * Returns the handler's maximum-speed event, or null on SQLException.
     */
    public ThroughputEvent getMaxSpeedMeasured(){
        ThroughputEvent throughput = null;

        try {

            mDb.open();
            throughput = mDb.getMaxSpeedMeasured();

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            mDb.close();
        }

        return throughput;
    }
    /**
     * Same as getMaxSpeedMeasured, but passes the epoch to the handler's since-filtered query.
     */
    public ThroughputEvent getMaxSpeedMeasuredSince(long epoch){
        ThroughputEvent throughput = null;

        try {

            mDb.open();
            throughput = mDb.getMaxSpeedMeasuredSince(epoch);

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            mDb.close();
        }

        return throughput;
    }
    /**
     * Returns the handler's latest speed event since the epoch, or null on SQLException.
     */
    public ThroughputEvent getLastSpeedMeasuredSince(long epoch){
        ThroughputEvent throughput = null;

        try {

            mDb.open();
            throughput = mDb.getLastSpeedMeasuredSince(epoch);

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            mDb.close();
        }

        return throughput;
    }

    /**
     * Returns the best ping the handler reports, or null on SQLException.
     */
    public PingResultData getBestPingResult() {
        PingResultData result = null;

        try {
            mDb.open();
            result = mDb.getBestPing();
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        }
        finally {
            mDb.close();
        }

        return result;
    }
    /**
     * Same as getBestPingResult, but the epoch narrows the handler's query.
     */
    public PingResultData getBestPingResultSince(long epoch) {
        PingResultData result = null;

        try {
            mDb.open();
            result = mDb.getBestPingSince(epoch);
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        }
        finally {
            mDb.close();
        }

        return result;
    }
    /**
     * Returns the handler's ping results as strings, or null on SQLException.
     */
    public ArrayList<String> allPingResults() {
        ArrayList<String> results = null;

        try {
            mDb.open();
            results = mDb.allPingResults();
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        }
        finally {
            mDb.close();
        }

        return results;
    }

    /**
     * Returns the worst ping the handler reports, or null on SQLException; the Since variant below
     * passes an epoch.
     */
    public PingResultData getWorstPingResult(){
        PingResultData result = null;

        try {
            mDb.open();
            result = mDb.getWorstPing();
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        }
        finally {
            mDb.close();
        }

        return result;
    }
    public PingResultData getWorstPingResultSince(long epoch){
        PingResultData result = null;

        try {
            mDb.open();
            result = mDb.getWorstPingSince(epoch);
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        }
        finally {
            mDb.close();
        }

        return result;
    }

    /**
     * Equivalent to getAppThroughputAvgWithNameSince with since set to 0L. -1 comes back only when
     * the query throws; otherwise the handler's value is returned as is.
     */
    public float getAppThroughputAvgWithName(String pkgName){
        float result = -1;

        try {
            mDb.open();
            result = mDb.getAppThroughputAvgWithNameSince(pkgName, 0L);
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        } finally {
            mDb.close();
        }

        return result;
    }

    /**
     * Starts at -1 so that a failed query returns -1; a successful one returns the handler's
     * average for this package since the given time.
     */
    public float getAppThroughputAvgWithNameSince(String pkgName, long since){
        float result = -1;

        try {
            mDb.open();
            result = mDb.getAppThroughputAvgWithNameSince(pkgName, since);
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        } finally {
            mDb.close();
        }

        return result;
    }

    /**
     * -1 signals a failed query; any other value comes from the handler for this type and name,
     * e.g. type 30 with an SSID, matching Wi-Fi rows written by addNewThroughput.
     */
    public float getReferenceSpeedTestResult(int networkType, String networkName) {

        float result = -1;


        try {
            mDb.open();
            result = mDb.getReferenceSpeedTestResult(networkType, networkName);
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        } finally {
            mDb.close();
        }

        return result;
    }

    /**
     * Passes the list of test ids and the limit to the handler; returns null on SQLException.
     */
    public ArrayList<ThroughputEvent> getActiveTestMeasurements(List<Integer> testIds, int limit){

        ArrayList<ThroughputEvent> results= null;

        try {
            mDb.open();
            results= mDb.getActiveTestMeasurements(testIds, limit);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            mDb.close();
        }

        return results;
    }

    /**
     * Filters by package name. A failure is logged through QDLog rather than printed, and null is
     * returned.
     */
    public ArrayList<ThroughputEvent> getAppMeasurements(String pkgName, Long since, int limit) {
        ArrayList<ThroughputEvent> results= null;

        try {
            mDb.open();
            results= mDb.getAppMeasurements(pkgName, since, limit);
        } catch (SQLException sqlE) {
            QDLog.e(TAG, "getAppMeasurements() failed: " + sqlE.toString());

        } finally {
            mDb.close();
        }

        return results;
    }

    /**
     * Same as getAppMeasurements but filters by app name; it also logs failures and returns null.
     */
    public ArrayList<ThroughputEvent> getAppMeasurementsByName(String appName, Long since, int limit) {
        ArrayList<ThroughputEvent> results= null;

        try {
            mDb.open();
            results= mDb.getAppMeasurementsByName(appName, since, limit);
        } catch (SQLException sqlE) {
            QDLog.e(TAG, "getAppMeasurementsByName() failed: " + sqlE.toString());

        } finally {
            mDb.close();
        }

        return results;
    }

}
