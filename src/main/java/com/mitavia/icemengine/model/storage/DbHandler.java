/*
 * Stores and queries measurement history in a local SQLite database: connectivity periods, ping
 * results, per-app throughput samples, active-test results linked to throughput rows, and call
 * records. Callers must call open() or openReadOnly() before any other method, because every query
 * goes through the shared mDb handle those methods set, and call close() when done. A connectivity
 * period is written in two steps: startNewPeriod inserts a row with finishTime -1 and returns its
 * id, and stopPeriod later fills in finish and total time for that id. Read methods build SQL, map
 * cursor rows into NetworkTypeEvent, ThroughputEvent, PingResultData or CallLog objects, and close
 * each cursor before returning. The nested helper creates the five tables on first use and drops
 * and recreates them whenever the stored schema version differs.
 */
package com.mitavia.icemengine.model.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.model.DataRecord;
import com.mitavia.icemengine.model.NetworkTypeEvent;
import com.mitavia.icemengine.model.PingResultData;
import com.mitavia.icemengine.model.ThroughputEvent;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemengine.utils.TimeUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Not usable until open() or openReadOnly() has run, since mDb stays null before that. Most list
 * queries return null rather than an empty list when nothing matches, so callers must check for
 * null.
 */
public class DbHandler {
    private static final String TAG = "DbHandler";

    // Table names.
    private static final String TABLE_UPTIME = "uptime";
    private static final String TABLE_PING = "ping";
    private static final String TABLE_THROUGHPUT = "throughput";
    private static final String TABLE_CALL = "call";

    private static final String TABLE_ACTIVETEST = "activetest";

    // Common column names.
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_TIME = "time";

    // Connectivity table columns.
    private static final String COLUMN_START_TIME = "startTime";
    /**
     * In the uptime table a finishTime of -1 marks a period that is still running. Queries tell
     * finished rows (finishTime > 0) from running ones (finishTime < 0) by this value.
     */
    private static final String COLUMN_FINISH_TIME = "finishTime";
    /**
     * Shared by two tables: in uptime it holds finishTime minus startTime of a closed period, and
     * in activetest it holds the test's own total time. In uptime it stays NULL until stopPeriod
     * fills it.
     */
    private static final String COLUMN_TOTAL_TIME = "totalTime";
    private static final String COLUMN_NETWORK_TYPE = "networkType";
    private static final String COLUMN_NETWORK_NAME = "networkName";
    /**
     * Stored as given by the caller. Only compared for equality and taken with MAX, so only its
     * ordering matters to this class.
     */
    private static final String COLUMN_GENERATION = "generation";

    private static final String ALTER_PING_TABLE_SCHEMA_01 = "ALTER TABLE ping ADD COLUMN networkType INTEGER";
    private static final String ALTER_PING_TABLE_SCHEMA_02 = "ALTER TABLE ping ADD COLUMN networkName TEXT";

    // Ping table columns.
    private static final String COLUMN_PING_RESULT = "pingResult";

    // Throughput columns.
    private static final String COLUMN_THROUGHPUT_RESULT = "throughputResult";
    private static final String ALTER_THROUGHPUT_TABLE_SCHEMA_01 = "ALTER TABLE throughput ADD COLUMN networkType INTEGER";
    private static final String ALTER_THROUGHPUT_TABLE_SCHEMA_02 = "ALTER TABLE throughput ADD COLUMN networkName TEXT";

    // activetest columns
    private static final String COLUMN_ACTIVETEST_ID = "activetestId";
    private static final String COLUMN_ACTIVETEST_RES = "activetestRes";
    private static final String COLUMN_BUFFERING_TIME = "bufferingTime";
    private static final String COLUMN_INTERRUPTIONS = "interruptions";
    private static final String COLUMN_VIDEO_QUALITY = "videoQuality";
    private static final String COLUMN_TIME_TO_FIRST_BYTE = "timeToFirstByte";
    private static final String COLUMN_RATING = "rating";
    /**
     * Holds the id of the throughput row an active-test row belongs to. Every join between
     * throughput and activetest in this class goes through this column.
     */
    private static final String COLUMN_THROUGHPUT_ID = "throughputId";

    private static final String COLUMN_THROUGHPUT_AVG = "throughputAvg";

    // Throughput columns for App statistics.
    private static final String COLUMN_PACKAGE_NAME = "packageName";
    private static final String COLUMN_APPLICATION = "application";

    // GPS
    private static final String COLUMN_LAT = "geo_lat";
    private static final String COLUMN_LON = "geo_lon";

    // Call table columns.
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_DIRECTION = "direction";
    private static final String COLUMN_ENDREASON = "endreason";
    private static final String COLUMN_ROAMING = "roaming";

    // Database creation SQL statement for the uptime table.
    private static final String CREATE_UPTIME_TABLE_SCHEMA =
            "CREATE TABLE " + TABLE_UPTIME + " ("
                    + COLUMN_ID + " INTEGER primary key autoincrement, "
                    + COLUMN_START_TIME + " INTEGER, "
                    + COLUMN_FINISH_TIME + " INTEGER, "
                    + COLUMN_TOTAL_TIME + " INTEGER, "
                    + COLUMN_NETWORK_TYPE + " INTEGER, "
                    + COLUMN_GENERATION + " INTEGER"
                    + ")";

    // Database creation SQL statement for ping table.
    private static final String CREATE_PING_TABLE_SCHEMA = "CREATE TABLE " + TABLE_PING + " ("
            + COLUMN_ID + " INTEGER primary key autoincrement, "
            + COLUMN_TIME + " INTEGER, "
            + COLUMN_PING_RESULT + " INTEGER, "
            + COLUMN_NETWORK_TYPE + " INTEGER, "
            + COLUMN_NETWORK_NAME + " TEXT"
            + ")";

    // Database creation SQL statement for throughput table.
    private static final String CREATE_THROUGHPUT_TABLE_SCHEMA =
            "CREATE TABLE " + TABLE_THROUGHPUT + " ("
                    + COLUMN_ID + " INTEGER primary key autoincrement, "
                    + COLUMN_TIME + " INTEGER, "
                    + COLUMN_APPLICATION + " TEXT, "
                    + COLUMN_PACKAGE_NAME + " TEXT, "
                    + COLUMN_THROUGHPUT_RESULT + " REAL, "
                    + COLUMN_NETWORK_TYPE + " INTEGER, "
                    + COLUMN_NETWORK_NAME + " TEXT, "
                    + COLUMN_THROUGHPUT_AVG + " REAL,"
                    + COLUMN_LAT + " REAL,"
                    + COLUMN_LON + " REAL"
                    + ")";

    // Database creation SQL statement for activetest table.
    private static final String CREATE_ACTIVETEST_TABLE_SCHEMA =
            "CREATE TABLE " + TABLE_ACTIVETEST + " ("
                    + COLUMN_ID + " INTEGER primary key autoincrement, "
                    + COLUMN_THROUGHPUT_ID + " INTEGER, "
                    + COLUMN_ACTIVETEST_ID + " INTEGER, "
                    + COLUMN_ACTIVETEST_RES + " INTEGER, "
                    + COLUMN_BUFFERING_TIME + " INTEGER, "
                    + COLUMN_TIME_TO_FIRST_BYTE + " INTEGER, "
                    + COLUMN_TOTAL_TIME + " INTEGER, "
                    + COLUMN_INTERRUPTIONS + " INTEGER, "
                    + COLUMN_VIDEO_QUALITY + " TEXT, "
                    + COLUMN_RATING + " INT, "
                    + "FOREIGN KEY(" + COLUMN_THROUGHPUT_ID + ") REFERENCES " + TABLE_THROUGHPUT + "(" + COLUMN_ID + ")"
                    + ")";


    // Create the index to make select queries faster
    private static final String CREATE_ACTIVETEST_TABLE_INDEX =
            "CREATE INDEX activeTestIdIndex ON " + TABLE_ACTIVETEST + "(" + COLUMN_ACTIVETEST_ID + ");";


    // Database creation SQL statement for call table.
    private static final String CREATE_CALL_TABLE_SCHEMA =
            "CREATE TABLE " + TABLE_CALL + " ("
                    + COLUMN_ID + " INTEGER primary key autoincrement, "
                    + COLUMN_TIMESTAMP + " INTEGER, "
                    + COLUMN_DURATION + " INTEGER, "
                    + COLUMN_DIRECTION + " INTEGER, "
                    + COLUMN_ENDREASON + " INTEGER, "
                    + COLUMN_ROAMING + " INTEGER"
            + ")";

    // SQL statement for uptime table deletion.
    private static final String DROP_UPTIME_TABLE_SCHEMA = "DROP TABLE IF EXISTS uptime";

    // SQL statement for ping table deletion.
    private static final String DROP_PING_TABLE_SCHEMA = "DROP TABLE IF EXISTS ping";

    // SQL statement for throughput table deletion.
    private static final String DROP_THROUGHPUT_TABLE_SCHEMA = "DROP TABLE IF EXISTS throughput";

    // SQL statement for call table deletion.
    private static final String DROP_CALL_TABLE_SCHEMA = "DROP TABLE IF EXISTS call";

    // SQL statement for activetest table deletion.
    private static final String DROP_ACTIVETEST_TABLE_SCHEMA = "DROP TABLE IF EXISTS activetest";

    /**
     * Context handed to the database helper each time a connection is opened.
     */
    private Context mContext;

    /**
     * The single connection every query and insert uses. It is null until open() or openReadOnly()
     * runs, and replaced on every later call to either.
     */
    private SQLiteDatabase mDb;

    /**
     * A fresh helper is built on each open, so close() must run before a second open to release
     * the earlier connection.
     */
    private ICEMDataBaseHelper mDbHelper;

    /**
     * Only stores the context and touches no database, so construction is cheap and open() must
     * follow before use.
     */
    public DbHandler(Context context) {
        mContext = context;
    }

    /**
     * getWritableDatabase may run the helper's onCreate or onUpgrade first, so the first open
     * after install or after a version change creates the tables or drops and recreates them.
     */
    public void open() throws SQLException {
        mDbHelper = new ICEMDataBaseHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
    }

    /**
     * Opens the connection through getReadableDatabase. The helper's create or upgrade step can
     * still run here, exactly as in open().
     */
    public void openReadOnly() throws SQLException {
        mDbHelper = new ICEMDataBaseHelper(mContext);
        mDb = mDbHelper.getReadableDatabase();
    }

    /**
     * Closes the connection and then the helper, skipping either one that was never set, so
     * calling it before any open() does nothing.
     */
    public void close() {
        if (mDb != null) {
            mDb.close();
        }
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Start new period for current network type.
     * If period for current network type is already present, the time of previous
     * examined network remains as before and only the new period is added.
     *
     * @return row ID of inserted period, or -1 on error.
     */
    public long startNewPeriod(long startTime, int networkType, int generation) {
        // Inserts a running period. The returned row id is what the caller must pass to stopPeriod
        // later to close this same row.
        ContentValues content = new ContentValues();
        // Net start time.
        content.put(COLUMN_START_TIME, startTime);
        // Net finish time.
        content.put(COLUMN_FINISH_TIME, -1L);
        // Current network type.
        content.put(COLUMN_NETWORK_TYPE, networkType);
        content.put(COLUMN_GENERATION, generation);

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
        return mDb.insert(TABLE_UPTIME, null, content);
    }


    /**
     * Closes the period with the given id by writing its finish time and duration. Returns the
     * number of rows updated (1 on success), or -1 if the row is missing or its start time is not
     * positive.
     */
    public int stopPeriod(long stopTime, long periodId) {
        int result = -1;

        String selection = COLUMN_ID + "=?";
        // The id is bound as a text argument. SQLite's type affinity still matches it against the
        // INTEGER id column.
        String[] selectionArgs = {"" + periodId};

        String[] columns = {COLUMN_START_TIME};
        Cursor cursor = mDb.query(TABLE_UPTIME, columns, selection, selectionArgs, null, null, null);
        // A start time of 0 stands for "not found": a missing row, or a row stored with start 0,
        // both leave startTime at 0 and skip the update.
        long startTime = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                startTime = cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIME));
            }
            cursor.close();
        }

        if (startTime > 0) {
            // Duration is plain subtraction. For example, start 1000 and stop 4000 give finishTime
            // 4000 and totalTime 3000. A stop time earlier than the start would store a negative
            // duration.
            long duration = stopTime - startTime;
            ContentValues values = new ContentValues();
            values.put(COLUMN_FINISH_TIME, stopTime);
            values.put(COLUMN_TOTAL_TIME, duration);

            result = mDb.update(TABLE_UPTIME, values, selection, selectionArgs);
        }

        return result;
    }

    /**
     * Returns 0 and does not touch the database.
     */
    public int closeRecentConnectivityRows() {
    return 0;
}

    /**
     * Deletes every uptime row whose finishTime is below 0, meaning periods started with
     * startNewPeriod and never closed with stopPeriod. The return value is the number of rows
     * deleted.
     */
    public int removeIncompleteConnectivityRows() {
        String whereClause = COLUMN_FINISH_TIME + " <?";
        String[] whereArgs = {"0"};
        return mDb.delete(TABLE_UPTIME, whereClause, whereArgs);
    }

    /**
     * Returns only finished periods (finishTime > 0), in the order SQLite returns them. The result
     * is null, not an empty list, when there are none.
     */
    public ArrayList<NetworkTypeEvent> getAllEvents() {
        ArrayList<NetworkTypeEvent> allConnectedEvents = null;
        String sqlQuery = "SELECT * FROM " + TABLE_UPTIME + " WHERE " + COLUMN_FINISH_TIME + " >?";
        String[] selectionArgs = {"0"};

        Cursor cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The list is only created once a first row exists, which is why the empty case
                // yields null.
                allConnectedEvents = new ArrayList<NetworkTypeEvent>(cursor.getCount());
                do {
                    NetworkTypeEvent connectivityEvent = new NetworkTypeEvent();
                    connectivityEvent.startTime = cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIME));
                    connectivityEvent.finishTime = cursor.getLong(cursor.getColumnIndex(COLUMN_FINISH_TIME));
                    connectivityEvent.networkType = cursor.getInt(cursor.getColumnIndex(COLUMN_NETWORK_TYPE));
                    connectivityEvent.duration = cursor.getLong(cursor.getColumnIndex(COLUMN_TOTAL_TIME));
                    connectivityEvent.generation = cursor.getInt(cursor.getColumnIndex(COLUMN_GENERATION));
                    allConnectedEvents.add(connectivityEvent);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return allConnectedEvents;
    }

    /**
     * Same row mapping as getAllEvents, limited to the five finished periods with the latest start
     * times, newest first. Returns null when none exist.
     */
    public ArrayList<NetworkTypeEvent> getLast5Events() {
        ArrayList<NetworkTypeEvent> allConnectedEvents = null;
        String sqlQuery = "SELECT * FROM " + TABLE_UPTIME + " WHERE " + COLUMN_FINISH_TIME + " >? ORDER BY " + COLUMN_START_TIME + " DESC" + " LIMIT 5";
        String[] selectionArgs = {"0"};

        Cursor cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                allConnectedEvents = new ArrayList<NetworkTypeEvent>(cursor.getCount());
                do {
                    NetworkTypeEvent connectivityEvent = new NetworkTypeEvent();
                    connectivityEvent.startTime = cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIME));
                    connectivityEvent.finishTime = cursor.getLong(cursor.getColumnIndex(COLUMN_FINISH_TIME));
                    connectivityEvent.networkType = cursor.getInt(cursor.getColumnIndex(COLUMN_NETWORK_TYPE));
                    connectivityEvent.duration = cursor.getLong(cursor.getColumnIndex(COLUMN_TOTAL_TIME));
                    connectivityEvent.generation = cursor.getInt(cursor.getColumnIndex(COLUMN_GENERATION));
                    allConnectedEvents.add(connectivityEvent);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return allConnectedEvents;
    }

    /**
     * Sums totalTime over every uptime row. Running periods still hold NULL there, and SQL SUM
     * skips NULLs, so only closed periods add to the total.
     */
    public long getTotalConnectionTime() {
        long totalConnectionTime = -1;
        String sqlQuery = "SELECT SUM(" + COLUMN_TOTAL_TIME + ") AS " + COLUMN_TOTAL_TIME
                + " FROM " + TABLE_UPTIME;
        Cursor cursor = mDb.rawQuery(sqlQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // An aggregate without GROUP BY always returns one row, so this read runs whenever
                // the query runs. The -1 default only survives if the cursor itself is null.
                totalConnectionTime = cursor.getLong(cursor.getColumnIndex(COLUMN_TOTAL_TIME));
            }
            cursor.close();
        }
        return totalConnectionTime;
    }

    /**
     * Writes every uptime row, open or closed, to the debug log between START and END markers. It
     * has no other effect.
     */
    public void printConnectionTable() {
        Log.d("CONNECTION_TIME", "**START**");
        long startTime = 0;
        long finishTime = 0;
        long totalTime = 0;
        int generation = 0;
        String sqlQuery = "SELECT * FROM " + TABLE_UPTIME;
        Cursor cursor = mDb.rawQuery(sqlQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    startTime = cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIME));
                    finishTime = cursor.getLong(cursor.getColumnIndex(COLUMN_FINISH_TIME));
                    totalTime = cursor.getLong(cursor.getColumnIndex(COLUMN_TOTAL_TIME));
                    generation = cursor.getInt(cursor.getColumnIndex(COLUMN_GENERATION));

                    // Open rows print their finishTime of -1 through the time formatter and a
                    // totalTime of 0 or whatever the cursor gives for NULL.
                    Log.d("CONNECTION_TIME", "startTime: " + TimeUtil.simpleTimeFromMilliseconds(startTime) + " finishTime: " + TimeUtil.simpleTimeFromMilliseconds(finishTime) + " totalTime: " + totalTime + " generation: " + generation);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Log.d("CONNECTION_TIME", "**END**");
    }

    /**
     * Adds up connected time inside the window from since to until in three parts: a period that
     * began before since and ended after it, closed periods that began after since, and the most
     * recent still-running period clipped to the window. Example: since=100, until=500, rows
     * (50..150), (200..300, total 100) and (400, running) give 50 + 100 + (500-400) = 250.
     */
    public long getTotalConnectionTimeSince(long since, long until) {

        long totalConnectionTimeSince = 0;

        //edge case 1
        //if event started in the past and finished between since and until
        String sqlQuery = "SELECT " + COLUMN_FINISH_TIME + " FROM " + TABLE_UPTIME
                + " WHERE " + COLUMN_START_TIME + " <?" + " AND " + COLUMN_FINISH_TIME + " >?";
        // Both placeholders take since: the period must start before since and finish after it. A
        // running row has finishTime -1 and so cannot match here.
        String[] selectionArgs = {"" + since, "" + since};
        Cursor cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long eventFinishWithinRange = cursor.getLong(cursor.getColumnIndex(COLUMN_FINISH_TIME));
                // Only the part after since counts. In the example, 150 - 100 = 50. Only the first
                // row the cursor returns is read.
                totalConnectionTimeSince += (eventFinishWithinRange - since);
            }
            cursor.close();
        }

        //normal case
        sqlQuery = "SELECT SUM(" + COLUMN_TOTAL_TIME + ") AS " + COLUMN_TOTAL_TIME
                + " FROM " + TABLE_UPTIME
                + " WHERE " + COLUMN_START_TIME + " >?" + " AND " + COLUMN_FINISH_TIME + " >?";
        // The second argument 0 restricts the sum to closed periods. Rows starting exactly at
        // since match neither this query (start > since) nor the first one (start < since).
        selectionArgs = new String[]{"" + since, "0"};
        cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                totalConnectionTimeSince += cursor.getLong(cursor.getColumnIndex(COLUMN_TOTAL_TIME));
            }
            cursor.close();
        }

        //edge case 2 - last event
        sqlQuery = "SELECT " + COLUMN_START_TIME + " FROM " + TABLE_UPTIME
                + " WHERE " + COLUMN_FINISH_TIME + " <?"
                + " ORDER BY " + COLUMN_ID + " DESC" + " LIMIT 1";
        // The 0 argument with "<" selects running periods (finishTime -1). The highest id is taken
        // as the latest one.
        selectionArgs = new String[]{"0"};
        cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        long startOfLastUnfinishedEvent = 0;
        long startOfUnfinishedEventWithinRange = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                //clip the start of the running event to the range
                startOfLastUnfinishedEvent = cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIME));
                // Clips the start to the window: a period running since 40 with since=100 counts
                // from 100, while one starting at 400 counts from 400.
                if (startOfLastUnfinishedEvent < since) {
                    startOfUnfinishedEventWithinRange = since;
                } else {
                    startOfUnfinishedEventWithinRange = startOfLastUnfinishedEvent;
                }
                // The running period counts up to until. Example: until=500 and a clipped start of
                // 400 add 100.
                totalConnectionTimeSince += (until - startOfUnfinishedEventWithinRange);
            }
            cursor.close();
        }

        return totalConnectionTimeSince;
    }

    /**
     * Highest generation value over all uptime rows, open or closed. On an empty table MAX is
     * NULL, and the single result row is still read.
     */
    public int getBestGenerationConnected() {
        int bestGenerationConnected = -1;
        String sqlQuery = "SELECT MAX(" + COLUMN_GENERATION + ") AS " + "max"
                + " FROM " + TABLE_UPTIME;
        Cursor cursor = mDb.rawQuery(sqlQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                bestGenerationConnected = cursor.getInt(cursor.getColumnIndex("max"));
            }
            cursor.close();
        }
        return bestGenerationConnected;
    }

    /**
     * Generation of the period with the latest start time, whether or not that period has
     * finished. Stays -1 when the table is empty.
     */
    public int getLastGenerationConnected() {
        int generationConnected = -1;
        String sqlQuery = "SELECT " + COLUMN_GENERATION
                + " FROM " + TABLE_UPTIME + " ORDER BY " + COLUMN_START_TIME + " DESC LIMIT 1";
        Cursor cursor = mDb.rawQuery(sqlQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                generationConnected = cursor.getInt(cursor.getColumnIndex(COLUMN_GENERATION));
            }
            cursor.close();
        }
        return generationConnected;
    }

    /**
     * Same summing as getTotalConnectionTime, restricted to one generation, so running periods of
     * that generation add nothing.
     */
    public long getTotalConnectionTimeForGeneration(int generation) {
        long totalConnectionTime = -1;
        String sqlQuery = "SELECT SUM(" + COLUMN_TOTAL_TIME + ") AS " + COLUMN_TOTAL_TIME
                + " FROM " + TABLE_UPTIME
                + " WHERE " + COLUMN_GENERATION + "=?";
        String[] selectionArgs = {"" + generation};
        Cursor cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                totalConnectionTime = cursor.getLong(cursor.getColumnIndex(COLUMN_TOTAL_TIME));
            }
            cursor.close();
        }
        return totalConnectionTime;
    }

    /**
     * Same three-part window calculation as getTotalConnectionTimeSince, with every query also
     * filtered on the given generation. The running-period part only looks at the latest open row
     * of that generation.
     */
    public long getTotalConnectionTimeForGenerationSince(int generation, long since, long until) {
        long totalConnectionTimeSince = 0;

        //edge case 1
        //if event started in the past and finished between since and until
        String sqlQuery = "SELECT " + COLUMN_FINISH_TIME + " FROM " + TABLE_UPTIME
                + " WHERE " + COLUMN_START_TIME + " <?"
                + " AND " + COLUMN_FINISH_TIME + " >?"
                + " AND " + COLUMN_GENERATION + " =?";
        // Arguments follow the placeholder order: start before since, finish after since, then the
        // generation.
        String[] selectionArgs = {"" + since, "" + since, "" + generation};
        Cursor cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long eventFinishWithinRange = cursor.getLong(cursor.getColumnIndex(COLUMN_FINISH_TIME));
                totalConnectionTimeSince += (eventFinishWithinRange - since);
            }
            cursor.close();
        }

        //normal case
        sqlQuery = "SELECT SUM(" + COLUMN_TOTAL_TIME + ") AS " + COLUMN_TOTAL_TIME
                + " FROM " + TABLE_UPTIME
                + " WHERE " + COLUMN_START_TIME + " >?"
                + " AND " + COLUMN_FINISH_TIME + " >?"
                + " AND " + COLUMN_GENERATION + " =?";
        selectionArgs = new String[]{"" + since, "0", "" + generation};
        cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                totalConnectionTimeSince += cursor.getLong(cursor.getColumnIndex(COLUMN_TOTAL_TIME));
            }
            cursor.close();
        }

        //edge case 2 - last event
        sqlQuery = "SELECT " + COLUMN_START_TIME + " FROM " + TABLE_UPTIME
                + " WHERE " + COLUMN_FINISH_TIME + " <?"
                + " AND " + COLUMN_GENERATION + " =?"
                + " ORDER BY " + COLUMN_ID + " DESC" + " LIMIT 1";
        // Selects the newest open row of this generation only. An open row of another generation
        // is ignored, so that time is not counted here.
        selectionArgs = new String[]{"0", "" + generation};
        cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        long startOfLastUnfinishedEvent = 0;
        long startOfUnfinishedEventWithinRange = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                //clip the start of the running event to the range
                startOfLastUnfinishedEvent = cursor.getLong(cursor.getColumnIndex(COLUMN_START_TIME));
                if (startOfLastUnfinishedEvent < since) {
                    startOfUnfinishedEventWithinRange = since;
                } else {
                    startOfUnfinishedEventWithinRange = startOfLastUnfinishedEvent;
                }
                totalConnectionTimeSince += (until - startOfUnfinishedEventWithinRange);
            }
            cursor.close();
        }
        // Debug output only. The sum returned below is not affected.
        QDLog.d("CONNECTION_TIME", "generation Last one total: " + totalConnectionTimeSince, false);

        return totalConnectionTimeSince;
    }

    /**
     * Insert new ping result into the DB.
     *
     * @return returns the row ID of the inserted ping, or -1 on error.
     */
    public long insertPingResult(long time, int pingResult, int networkType, String networkName) {
        // ping, networkType and networkName are stored as given. Callers filter later by the time
        // column, so the units of time must match the since values passed to the ping readers.
        ContentValues content = new ContentValues();
        content.put(COLUMN_TIME, time);
        content.put(COLUMN_PING_RESULT, pingResult);
        content.put(COLUMN_NETWORK_TYPE, networkType);
        content.put(COLUMN_NETWORK_NAME, networkName);

        return mDb.insert(TABLE_PING, null, content);
    }

    /**
     * The returned row id is what insertActiveTest expects as throughputId when a throughput
     * sample belongs to an active test.
     */
    public long insertNewThroughput(long time, float throughputResult, String application, String packageName,
                                    int networkType, String networkName, float throughputAvgResult, Double geo_lat,
                                    Double geo_lon) {
        ContentValues content = new ContentValues();
        content.put(COLUMN_TIME, time);
        content.put(COLUMN_THROUGHPUT_RESULT, throughputResult);
        content.put(COLUMN_APPLICATION, application);
        content.put(COLUMN_PACKAGE_NAME, packageName);
        content.put(COLUMN_NETWORK_TYPE, networkType);
        content.put(COLUMN_NETWORK_NAME, networkName);
        content.put(COLUMN_THROUGHPUT_AVG, throughputAvgResult);
        // A null latitude or longitude is left out of the insert, so the column stays NULL.
        // getAppMeasurements and getActiveTestMeasurements check for this before reading.
        if (geo_lat != null) {
            content.put(COLUMN_LAT, geo_lat);
        }
        if (geo_lon != null) {
            content.put(COLUMN_LON, geo_lon);
        }
        return mDb.insert(TABLE_THROUGHPUT, null, content);
    }

    /**
     * Links one active-test result to a throughput row through throughputId. Rows linked this way
     * are left out of getTopApps, and their activetestId drives how getActiveTestMeasurements
     * rates them.
     */
    public long insertActiveTest(long throughputId, int testId, int testRes, int bufferingTime,
                                 int timeToFirstByte, int totalTime, int interruptions, String videoQuality, int rating) {
        ContentValues content = new ContentValues();
        content.put(COLUMN_THROUGHPUT_ID, throughputId);
        content.put(COLUMN_ACTIVETEST_ID, testId);
        content.put(COLUMN_ACTIVETEST_RES, testRes);
        content.put(COLUMN_BUFFERING_TIME, bufferingTime);
        content.put(COLUMN_TIME_TO_FIRST_BYTE, timeToFirstByte);
        content.put(COLUMN_TOTAL_TIME, totalTime);
        content.put(COLUMN_INTERRUPTIONS, interruptions);
        content.put(COLUMN_VIDEO_QUALITY, videoQuality);
        content.put(COLUMN_RATING, rating);

        return mDb.insert(TABLE_ACTIVETEST, null, content);
    }


    /**
     * Maps every throughput row, active-test rows included, with the same sample read into
     * resultMax. Returns null when the table is empty.
     */
    public ArrayList<ThroughputEvent> getAllThroughputEvents() {
        ArrayList<ThroughputEvent> allThroughputEvents = null;
        String sqlQuery = "SELECT * FROM " + TABLE_THROUGHPUT;

        Cursor cursor = mDb.rawQuery(sqlQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                allThroughputEvents = new ArrayList<ThroughputEvent>(cursor.getCount());
                do {
                    ThroughputEvent throughputEvent = new ThroughputEvent();
                    throughputEvent.application = cursor.getString(cursor.getColumnIndex(COLUMN_APPLICATION));
                    // Each row is one sample, so the count is fixed at 1 here, unlike getTopApps
                    // where it comes from COUNT.
                    throughputEvent.measurements = 1;
                    throughputEvent.time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
                    throughputEvent.resultMax = cursor.getFloat(cursor.getColumnIndex(COLUMN_THROUGHPUT_RESULT));
                    throughputEvent.packageName = cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_NAME));
                    allThroughputEvents.add(throughputEvent);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return allThroughputEvents;
    }


    /**
     * Get the applications with the most measurements, leaving out the ignored package
     * and measurements that belong to active tests.
     *
     * @param  limit number of apps returned.
     * @return up to "limit" apps ordered by number of measurements.
     */
    public ArrayList<ThroughputEvent> getTopApps(int limit, long since, String ignore) {
        ArrayList<ThroughputEvent> topApps = null;

        String sqlQuery;
        String[] selectionArgs;
        // A positive since adds a time filter. Zero or a negative value selects all time.
        if (since > 0) {
            sqlQuery = "SELECT " + COLUMN_APPLICATION + "," + COLUMN_ID + ","
                    + COLUMN_PACKAGE_NAME
                    + ", COUNT(" + COLUMN_PACKAGE_NAME + ") AS measurements FROM " + TABLE_THROUGHPUT
                    + " WHERE NOT (" + COLUMN_PACKAGE_NAME + " =?)"
                    + " AND " + COLUMN_TIME + " >?"
                    + " AND " + COLUMN_ID + " NOT IN "
                    + "(SELECT " + COLUMN_THROUGHPUT_ID + " FROM " + TABLE_ACTIVETEST + ")"
                    + " GROUP BY " + COLUMN_PACKAGE_NAME
                    + " ORDER BY measurements DESC LIMIT " + limit;
            // String concatenation turns a null ignore into the text "null", which then only
            // excludes a package literally named that.
            selectionArgs = new String[]{"" + ignore, "" + since};
        } else {
            sqlQuery = "SELECT " + COLUMN_APPLICATION + "," + COLUMN_ID + ","
                    + COLUMN_PACKAGE_NAME
                    + ", COUNT(" + COLUMN_PACKAGE_NAME + ") AS measurements FROM " + TABLE_THROUGHPUT
                    + " WHERE NOT (" + COLUMN_PACKAGE_NAME + " =?)"
                    + " AND " + COLUMN_ID + " NOT IN "
                    + "(SELECT " + COLUMN_THROUGHPUT_ID + " FROM " + TABLE_ACTIVETEST + ")"
                    + " GROUP BY " + COLUMN_PACKAGE_NAME
                    + " ORDER BY measurements DESC LIMIT " + limit;
            selectionArgs = new String[]{"" + ignore};
        }

        Cursor cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                topApps = new ArrayList<ThroughputEvent>(cursor.getCount());
                do {
                    ThroughputEvent throughputEvent = new ThroughputEvent();
                    throughputEvent.application = cursor.getString(cursor.getColumnIndex(COLUMN_APPLICATION));
                    throughputEvent.measurements = cursor.getInt(cursor.getColumnIndex("measurements"));
                    throughputEvent.packageName = cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_NAME));
                    // Runs one more query per returned app to fill minSpeed and maxSpeed. That
                    // query does not exclude active-test rows and uses time >= since, so its range
                    // can differ from the ranking above.
                    setMeasurementMinMaxValues(throughputEvent.packageName, since, throughputEvent);
                    QDLog.d(TAG, "read: " + throughputEvent.toString() + ", ignore: " + ignore, false);
                    topApps.add(throughputEvent);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return topApps;
    }

    /**
     * Get the throughputEvent last used applications with last measured speed.
     * Number of last apps passed trough the method.
     *
     * @return up to "limit" recently used apps.
     */
    public ArrayList<ThroughputEvent> getLastApps(int limit, long since) {
        // Returns up to limit apps seen after since, with one row per application name. Returns
        // null when nothing matches.
        ArrayList<ThroughputEvent> lastApps = null;

        // GROUP BY application leaves packageName, throughputResult and id as bare columns. Which
        // row of the group supplies them, and so what ORDER BY id sees, is not fixed by this
        // query.
        String sqlQuery = "SELECT " + COLUMN_APPLICATION
                + ", " + COLUMN_PACKAGE_NAME + ", " + COLUMN_THROUGHPUT_RESULT
                + " FROM " + TABLE_THROUGHPUT
                + " WHERE " + COLUMN_TIME + " >?"
                + " GROUP BY " + COLUMN_APPLICATION
                + " ORDER BY " + COLUMN_ID + " DESC LIMIT " + limit;

        // since is always applied here, so a value of 0 admits every row with a positive time.
        String[] selectionArgs = new String[]{"" + since};
        Cursor cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                lastApps = new ArrayList<ThroughputEvent>(cursor.getCount());
                do {
                    ThroughputEvent throughputEvent = new ThroughputEvent();
                    throughputEvent.application = cursor.getString(cursor.getColumnIndex(COLUMN_APPLICATION));
                    throughputEvent.measurements = 1;
                    throughputEvent.packageName = cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_NAME));
                    throughputEvent.resultMax = cursor.getFloat(cursor.getColumnIndex(COLUMN_THROUGHPUT_RESULT));

                    // Fills min and max for the app's package over the same since. Since since > 0
                    // is checked there, a 0 here covers all time.
                    setMeasurementMinMaxValues(throughputEvent.packageName, since, throughputEvent);
                    lastApps.add(throughputEvent);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return lastApps;
    }

    /**
     * Get lowest measured and highest measures values for the passed application
     *
     * @param packageName values
     * @param since       timestamp
     * @param event       ThroughputEvent
     */
    private void setMeasurementMinMaxValues(String packageName, long since, ThroughputEvent event) {
        // A null package or event skips the lookup and leaves the event's min and max unchanged.
        if (packageName != null && event != null) {
            String sqlQuery;
            String[] selectionArgs;
            // The time filter uses >= here, while getTopApps uses >. Samples at exactly since
            // therefore count toward min and max but not toward the ranking.
            if (since > 0) {
                sqlQuery = "SELECT MAX(" +
                        COLUMN_THROUGHPUT_RESULT + ") AS maxSpeed, " +
                        "MIN(" + COLUMN_THROUGHPUT_RESULT + ") AS minSpeed " +
                        "FROM " + TABLE_THROUGHPUT
                        + " WHERE " + COLUMN_TIME + " >=?"
                        + " AND " + COLUMN_PACKAGE_NAME + " =?";
                selectionArgs = new String[]{"" + since, packageName};
            } else {
                sqlQuery = "SELECT MAX(" +
                        COLUMN_THROUGHPUT_RESULT + ") AS maxSpeed, " +
                        "MIN(" + COLUMN_THROUGHPUT_RESULT + ") AS minSpeed " +
                        "FROM " + TABLE_THROUGHPUT
                        + " WHERE " + COLUMN_PACKAGE_NAME + " =?";
                selectionArgs = new String[]{packageName};
            }
            Cursor cursor = mDb.rawQuery(sqlQuery, selectionArgs);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // MAX and MIN of no rows are NULL. The single aggregate row is still read, so
                    // the event receives whatever the cursor gives for NULL.
                    float maxSpeed = cursor.getFloat(cursor.getColumnIndex("maxSpeed"));
                    float minSpeed = cursor.getFloat(cursor.getColumnIndex("minSpeed"));
                    event.maxSpeed = maxSpeed;
                    event.minSpeed = minSpeed;
                }
                cursor.close();
            }
        }
    }

    /**
     * Highest throughput over all rows. SQLite takes a bare column in a MAX query from the row
     * that holds the maximum, so time is when that top speed was measured.
     */
    public ThroughputEvent getMaxSpeedMeasured() {
        ThroughputEvent result = new ThroughputEvent();
        String sqlQuery = "SELECT MAX(" + COLUMN_THROUGHPUT_RESULT
                + ") AS maxSpeed, " + COLUMN_TIME
                + " FROM " + TABLE_THROUGHPUT;
        Cursor cursor = mDb.rawQuery(sqlQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result.resultMax = cursor.getFloat(cursor.getColumnIndex("maxSpeed"));
                result.time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Highest throughput at or after since. The bare time, network type and network name come from
     * the row that holds the maximum.
     */
    public ThroughputEvent getMaxSpeedMeasuredSince(long since) {
        ThroughputEvent result = new ThroughputEvent();
        String sqlQuery = "SELECT MAX(" + COLUMN_THROUGHPUT_RESULT
                + ") AS maxSpeed, " + COLUMN_TIME
                + ", " + COLUMN_NETWORK_TYPE
                + ", " + COLUMN_NETWORK_NAME
                + " FROM " + TABLE_THROUGHPUT
                + " WHERE " + COLUMN_TIME + " >=?";
        String[] selectionArgs = {"" + since};
        Cursor cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result.resultMax = cursor.getFloat(cursor.getColumnIndex("maxSpeed"));
                result.time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
                result.networkType = cursor.getInt(cursor.getColumnIndex(COLUMN_NETWORK_TYPE));
                result.networkName = cursor.getString(cursor.getColumnIndex(COLUMN_NETWORK_NAME));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Picks the newest row by insertion id, not by the time column, among rows at or after since.
     * The result is an empty ThroughputEvent when none match.
     */
    public ThroughputEvent getLastSpeedMeasuredSince(long since) {
        ThroughputEvent result = new ThroughputEvent();
        String sqlQuery = "SELECT " + COLUMN_THROUGHPUT_RESULT
                + ", " + COLUMN_TIME
                + ", " + COLUMN_NETWORK_TYPE
                + ", " + COLUMN_NETWORK_NAME
                + " FROM " + TABLE_THROUGHPUT
                + " WHERE " + COLUMN_TIME + " >=?"
                + " ORDER BY " + COLUMN_ID + " DESC" + " LIMIT 1";
        String[] selectionArgs = {"" + since};
        Cursor cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The single sample goes into resultMax, the same field the max-speed readers
                // fill, so callers read both kinds of result the same way.
                result.resultMax = cursor.getFloat(cursor.getColumnIndex(COLUMN_THROUGHPUT_RESULT));
                result.time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
                result.networkType = cursor.getInt(cursor.getColumnIndex(COLUMN_NETWORK_TYPE));
                result.networkName = cursor.getString(cursor.getColumnIndex(COLUMN_NETWORK_NAME));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Lowest ping over all rows, with time taken from the row holding that minimum. An aggregate
     * always returns a row, so the result is null only if the cursor is null.
     */
    public PingResultData getBestPing() {
        PingResultData result = null;
        String sqlQuery = "SELECT MIN(" + COLUMN_PING_RESULT + ") AS bestPing, " + COLUMN_TIME + " FROM " + TABLE_PING;
        Cursor cursor = mDb.rawQuery(sqlQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // On an empty ping table a PingResultData is still built, holding whatever the
                // cursor gives for the NULL minimum.
                result = new PingResultData();
                result.result = cursor.getInt(cursor.getColumnIndex("bestPing"));
                result.time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Same as getBestPing, limited to rows with time at or after since.
     */
    public PingResultData getBestPingSince(long since) {
        PingResultData result = null;
        String sqlQuery = "SELECT MIN(" + COLUMN_PING_RESULT + ") AS bestPing, " + COLUMN_TIME + " FROM " + TABLE_PING +
                " WHERE " + COLUMN_TIME + " >=?";
        String[] selectionArgs = {"" + since};
        Cursor cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new PingResultData();
                result.result = cursor.getInt(cursor.getColumnIndex("bestPing"));
                result.time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Highest ping over all rows. The bare time column comes from the row holding that maximum.
     */
    public PingResultData getWorstPing() {
        PingResultData result = null;
        String sqlQuery = "SELECT MAX(" + COLUMN_PING_RESULT + ") AS worstPing, " + COLUMN_TIME + " FROM " + TABLE_PING;
        Cursor cursor = mDb.rawQuery(sqlQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new PingResultData();
                result.result = cursor.getInt(cursor.getColumnIndex("worstPing"));
                result.time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Same as getWorstPing, limited to rows with time at or after since.
     */
    public PingResultData getWorstPingSince(long since) {
        PingResultData result = null;
        String sqlQuery = "SELECT MAX(" + COLUMN_PING_RESULT + ") AS worstPing, " + COLUMN_TIME + " FROM " + TABLE_PING +
                " WHERE " + COLUMN_TIME + " >=?";
        String[] selectionArgs = {"" + since};
        Cursor cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new PingResultData();
                result.result = cursor.getInt(cursor.getColumnIndex("worstPing"));
                result.time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns every ping value as text in the order SQLite returns the rows, logging each one.
     * Returns null when the table is empty.
     */
    public ArrayList<String> allPingResults() {
        ArrayList<String> allPings = null;
        String sqlQuery = "SELECT " + COLUMN_PING_RESULT +
                " FROM " + TABLE_PING;

        Cursor cursor = mDb.rawQuery(sqlQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                allPings = new ArrayList<String>(cursor.getCount());
                do {
                    String resultMax = "" + cursor.getInt(cursor.getColumnIndex(COLUMN_PING_RESULT));
                    Log.d("PingResults", "resultMax: " + resultMax);
                    allPings.add(resultMax);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return allPings;
    }

    /**
     * Get average throughput result for application name and for the passed time interval.
     */
    public float getAppThroughputAvgWithNameSince(String appName, long since) {
        // -1 is returned only if the cursor is null. With no matching rows AVG is NULL, and that
        // single row is still read.
        float result = -1;
        String sqlQuery;
        String[] selectionArgs;
        // A positive since adds a strict time filter (>), and anything else averages every sample
        // recorded for the application name.
        if (since > 0) {
            sqlQuery = "SELECT AVG(" + COLUMN_THROUGHPUT_RESULT
                    + ") AS avg"
                    + " FROM " + TABLE_THROUGHPUT
                    + " WHERE " + COLUMN_APPLICATION + " =?"
                    + " AND " + COLUMN_TIME + " >?";

            selectionArgs = new String[]{appName, "" + since};
        } else {
            sqlQuery = "SELECT AVG(" + COLUMN_THROUGHPUT_RESULT
                    + ") AS avg"
                    + " FROM " + TABLE_THROUGHPUT
                    + " WHERE " + COLUMN_APPLICATION + " =?";
            selectionArgs = new String[]{appName};
        }
        Cursor cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getFloat(cursor.getColumnIndex("avg"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Converts the millisecond timestamp to whole seconds before storing it. For example, 5500 ms
     * is stored as 5, and getCallRecords compares against since / 1000 in the same way.
     */
    public void addCallRecord(long timeStamp, long duration, int direction, int endReason, boolean isRoaming) {
        ContentValues content = new ContentValues();
        content.put(COLUMN_TIMESTAMP, timeStamp / 1000);
        content.put(COLUMN_DURATION, duration);
        content.put(COLUMN_DIRECTION, direction);
        content.put(COLUMN_ENDREASON, endReason);
        // The roaming flag goes in as a boolean value, and getCallRecords matches it against the
        // text "1" or "0".
        content.put(COLUMN_ROAMING, isRoaming);
        mDb.insert(TABLE_CALL, null, content);
    }

    /**
     * Gives every throughput row whose application is "Android OS" the fixed package name
     * "androidos", so getTopApps, which groups by package, treats those rows as one app.
     */
    public void updateUnknownApps() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PACKAGE_NAME, "androidos");
        String whereClause = COLUMN_APPLICATION + "=?";
        String[] whereArgs = {"Android OS"};
        int updateCount = mDb.update(TABLE_THROUGHPUT, values, whereClause, whereArgs);
        QDLog.d(TAG, "Updated " + updateCount + " unknown apps");
    }

    /**
     * Immutable summary returned by getCallRecords: the filter that was asked for, plus the number
     * of matching calls and their summed duration.
     */
    public class CallLog {
        public final long since;
        public final int direction;
        public final int endReason;
        public final boolean isRoaming;
        public final int totalCount;
        public final int totalDuration;

        public CallLog(long since, int direction, int endReason, boolean isRoaming, int totalCount, int totalDuration) {
            this.since = since;
            this.direction = direction;
            this.endReason = endReason;
            this.isRoaming = isRoaming;
            this.totalCount = totalCount;
            this.totalDuration = totalDuration;
        }
    }

    /**
     * Counts calls and sums their durations for one direction and roaming state, from since
     * onward. A null cursor still yields a CallLog with zero count and duration.
     */
    public CallLog getCallRecords(long since, int direction, int endReason, boolean isRoaming) {
        // End reason 3 is matched exactly, any other end reason matches all calls not ending with 3.
        String selection;
        // Picks the operator only. The compared value is always DataRecord.CALL_END_NORMAL, so any
        // endReason other than that constant gives the same query.
        if (endReason == DataRecord.CALL_END_NORMAL) {
            selection = " AND endreason=?";
        } else {
            selection = " AND endreason!=?";
        }
        String sqlQuery = "SELECT COUNT(*) AS totalcount, SUM(" + COLUMN_DURATION + ") as totalduration FROM "
                + TABLE_CALL + " WHERE " + COLUMN_DIRECTION + "=?" + selection + " AND timestamp>=? AND " + COLUMN_ROAMING + "=?";

        String boolValue = isRoaming ? "1" : "0";

        String[] selectionArgs = new String[4];
        selectionArgs[0] = String.valueOf(direction);
        // The second argument is always CALL_END_NORMAL, whichever operator was chosen above.
        selectionArgs[1] = String.valueOf(DataRecord.CALL_END_NORMAL);
        // since is in milliseconds and is converted to seconds to match the stored timestamps. For
        // example, 5500 becomes 5, so calls stored with timestamp 5 or later match.
        selectionArgs[2] = String.valueOf(since / 1000);
        selectionArgs[3] = boolValue;

        CallLog result = null;
        Cursor cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int totalCount = cursor.getInt(cursor.getColumnIndex("totalcount"));
                // COUNT(*) always returns a row. With no matching calls SUM is NULL, and the
                // duration becomes whatever the cursor gives for NULL.
                int totalDuration = cursor.getInt(cursor.getColumnIndex("totalduration"));
                result = new CallLog(since, direction, endReason, isRoaming, totalCount, totalDuration);
            }
            cursor.close();
        }
        // Only a null cursor or an empty result reaches here, and the zero CallLog keeps the
        // method from ever returning null.
        if (result == null) {
            result = new CallLog(since, direction, endReason, isRoaming, 0, 0);
        }
        return result;
    }

    /**
     * Runs two queries over throughput rows joined to speed-test rows of activetest: first a
     * count, then the maximum throughput. networkName does not appear in either query.
     */
    public float getReferenceSpeedTestResult(int networkType, String networkName) {
        //if there are 5 or more speed tests (active test id 3) for the given network type
        //the best one is returned, otherwise -1.
        //Network type 30 is counted on its own, all lower network types together.

        String sqlQuery;
        String[] selectionArgs;

        // Type 30 is matched exactly through a bound argument. Any other requested type uses the
        // second branch, which pools every row with a network type below 30.
        if(networkType == 30){
            sqlQuery = "SELECT count(*) as cnt FROM " + TABLE_THROUGHPUT + " as tp JOIN " + TABLE_ACTIVETEST + " as at on tp"+
                        "."+ COLUMN_ID + "=at."+ COLUMN_THROUGHPUT_ID + " WHERE at."+ COLUMN_ACTIVETEST_ID + " = "+
                    ICEMService.ACTIVE_TEST_SPEED + " AND "+COLUMN_NETWORK_TYPE + "=?";

            selectionArgs = new String[]{String.valueOf(networkType)};
        }
        else{
            sqlQuery = "SELECT count(*) as cnt FROM " + TABLE_THROUGHPUT + " as tp JOIN " + TABLE_ACTIVETEST + " as at on tp"+
            "."+ COLUMN_ID + "=at."+ COLUMN_THROUGHPUT_ID + " WHERE at."+ COLUMN_ACTIVETEST_ID + " = "+
                    ICEMService.ACTIVE_TEST_SPEED + " AND "+COLUMN_NETWORK_TYPE + "< "+ 30 +" ";

            // No placeholders are used in this branch, so an empty argument array is passed.
            selectionArgs = new String[]{};
        }


        float ref_speed = -1;
        int test_count = 0;
        Cursor cursor = mDb.rawQuery(sqlQuery, selectionArgs);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                test_count = cursor.getInt(cursor.getColumnIndex("cnt"));
            }
            cursor.close();
        }

        // Below five speed tests in the chosen group, -1 is returned and the second query never
        // runs. For example, four tests give -1, and five give their best throughput.
        if(test_count < 5)
            return ref_speed;


        // Same grouping as the count query, so the maximum is taken over exactly the rows that
        // were counted.
        if(networkType == 30){
            sqlQuery = "SELECT max(" + COLUMN_THROUGHPUT_RESULT + ") as value " +
                    "FROM " + TABLE_THROUGHPUT + " as tp JOIN " + TABLE_ACTIVETEST + " as at on tp"+
                    "."+ COLUMN_ID + "=at."+ COLUMN_THROUGHPUT_ID + " WHERE at."+ COLUMN_ACTIVETEST_ID + " = "+
                    ICEMService.ACTIVE_TEST_SPEED + " AND "+COLUMN_NETWORK_TYPE + "=?;";

            selectionArgs = new String[]{String.valueOf(networkType)};
        }
        else{
            sqlQuery = "SELECT max(" + COLUMN_THROUGHPUT_RESULT + ") as value " +
                    "FROM " + TABLE_THROUGHPUT + " as tp JOIN " + TABLE_ACTIVETEST + " as at on tp"+
                    "."+ COLUMN_ID + "=at."+ COLUMN_THROUGHPUT_ID + " WHERE at."+ COLUMN_ACTIVETEST_ID + " = "+
                    ICEMService.ACTIVE_TEST_SPEED + " AND "+COLUMN_NETWORK_TYPE + "< "+ 30 +";";


            selectionArgs = new String[]{};
        }

        cursor = mDb.rawQuery(sqlQuery, selectionArgs);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ref_speed = cursor.getFloat(cursor.getColumnIndex("value"));
            }
            cursor.close();
        }


        return ref_speed;
    }

    /**
     * Builds reference maxima from the latest limit throughput rows of any kind: key 30 holds the
     * highest value among type 30 rows, and key 100 holds the highest among all other types. For
     * example, with limit 10, a type 30 maximum of 80.0 and an other-type maximum of 40.0 give
     * {30=80.0, 100=40.0}.
     */
    private HashMap<Integer, Float> getReferenceValues(int limit){
        HashMap<Integer, Float> maxValues = new HashMap<Integer, Float>();
        // Network type 30 keeps its own group, every other type is grouped under 100.
        String sqlQuery = "select case when networkType="+30 + " then "+ 30 + " else 100 end as nwtype, "+
                "max("+COLUMN_THROUGHPUT_RESULT + ") as max "+ "from ("+
                "SELECT * FROM "+TABLE_THROUGHPUT+" order by "+COLUMN_TIME+" desc limit " + limit + ") group by 1;";
        // A group with no rows in the window gets no key at all, which getActiveTestMeasurements
        // treats as a missing reference.
        String[] params = new String[]{};


        Cursor cursor = mDb.rawQuery(sqlQuery, params);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int nwType = cursor.getInt(cursor.getColumnIndex("nwtype"));
                    float max = cursor.getFloat(cursor.getColumnIndex("max"));

                    maxValues.put(nwType, max);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return maxValues;

    }

    /**
     * Returns up to limit of the newest throughput rows, oldest first, each joined to its
     * active-test row. A speed-test row is rated against the reference maxima, and any other row
     * keeps its stored rating. Returns null when no rows match.
     */
    public ArrayList<ThroughputEvent> getActiveTestMeasurements(List<Integer> testIds, int limit) {
        HashMap<Integer, Float> maxValues = null;
        ArrayList<ThroughputEvent> measurements = null;
        // The ids become bind arguments in list order, matching the placeholders built below one
        // for one.
        String[] testIdStrings = new String[testIds.size()];
        for (int i = 0; i < testIds.size(); i++) {
            testIdStrings[i] = testIds.get(i).toString();
        }
        String idWhere = "";
        int size = testIds.size();
        // An empty id list adds no WHERE clause and never calls makePlaceholders. The bind array
        // is then empty, and throughput rows with or without an active test all take part.
        if (size > 0) {
            idWhere = "WHERE " + COLUMN_ACTIVETEST_ID + " in (" + makePlaceholders(size) + ")";
        }

        // Active test id 3 is the speed test, which is rated against reference values.
        boolean speedTest = false;
        // The reference query only runs when the speed-test id is among the requested ids.
        // Otherwise maxValues stays null.
        for(Integer testId : testIds){
            if(testId == ICEMService.ACTIVE_TEST_SPEED) {
                speedTest = true;
            }
        }

        if(speedTest){
            // Uses the same limit, so the reference maxima come from the latest limit throughput
            // rows, not only from the rows returned here.
            maxValues = getReferenceValues(limit);
        }

        // The inner query takes the newest limit joined rows by time, and the outer query re-sorts
        // them oldest first. The LEFT JOIN keeps throughput rows that have no active-test row.
        String sqlQuery = "SELECT * FROM (SELECT * FROM " + TABLE_THROUGHPUT
                + " as tp LEFT JOIN " + TABLE_ACTIVETEST + " as at ON tp." + COLUMN_ID + "=at." + COLUMN_THROUGHPUT_ID + " "
                + idWhere
                + " ORDER BY " + COLUMN_TIME + " DESC LIMIT " + limit + ") ORDER BY " + COLUMN_TIME + " ASC";

        // Bound in order against the placeholders of the IN list. An empty list matches a query
        // that has no placeholders.
        Cursor cursor = mDb.rawQuery(sqlQuery, testIdStrings);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                measurements = new ArrayList<ThroughputEvent>(cursor.getCount());
                do {
                    ThroughputEvent throughputEvent = new ThroughputEvent();
                    throughputEvent.application = cursor.getString(cursor.getColumnIndex(COLUMN_APPLICATION));
                    throughputEvent.measurements = 1;
                    throughputEvent.packageName = cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_NAME));
                    throughputEvent.resultMax = cursor.getFloat(cursor.getColumnIndex(COLUMN_THROUGHPUT_RESULT));
                    throughputEvent.resultAvg = cursor.getFloat(cursor.getColumnIndex(COLUMN_THROUGHPUT_AVG));
                    // Latitude and longitude are left unset when the column is NULL, as it is for
                    // samples stored without a position.
                    if (!cursor.isNull(cursor.getColumnIndex(COLUMN_LAT))) {
                        throughputEvent.lat = cursor.getDouble(cursor.getColumnIndex(COLUMN_LAT));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex(COLUMN_LON))) {
                        throughputEvent.lon = cursor.getDouble(cursor.getColumnIndex(COLUMN_LON));
                    }
                    throughputEvent.time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
                    throughputEvent.activeTestType = cursor.getInt(cursor.getColumnIndex(COLUMN_ACTIVETEST_ID));
                    throughputEvent.networkType = cursor.getInt(cursor.getColumnIndex(COLUMN_NETWORK_TYPE));
                    throughputEvent.networkName = cursor.getString(cursor.getColumnIndex(COLUMN_NETWORK_NAME));
                    throughputEvent.bufferingTime = cursor.getInt(cursor.getColumnIndex(COLUMN_BUFFERING_TIME));
                    throughputEvent.totalTime = cursor.getInt(cursor.getColumnIndex(COLUMN_TOTAL_TIME));
                    throughputEvent.timeToFirstByte = cursor.getInt(cursor.getColumnIndex(COLUMN_TIME_TO_FIRST_BYTE));
                    throughputEvent.interruptions = cursor.getInt(cursor.getColumnIndex(COLUMN_INTERRUPTIONS));
                    throughputEvent.videoQuality = cursor.getString(cursor.getColumnIndex(COLUMN_VIDEO_QUALITY));

                    // A speed-test row's rating is computed fresh from the reference maxima, not
                    // read from the stored rating column.
                    if(throughputEvent.activeTestType == ICEMService.ACTIVE_TEST_SPEED){
                        if(maxValues == null){
                            QDLog.d(TAG, "no max values for speed test!");
                            // In a do-while loop, continue jumps to the moveToNext() condition, so
                            // this row is dropped from the result rather than added without a
                            // rating.
                            continue;
                        }
                        Float refSpeedValue = Float.valueOf(0);

                        // Matches the grouping in getReferenceValues: type 30 uses its own key,
                        // and every other type uses the pooled key 100.
                        if(throughputEvent.networkType == 30) {
                            refSpeedValue = maxValues.get(throughputEvent.networkType);
                        }
                        else{
                            refSpeedValue = maxValues.get(100);
                        }
                        if(refSpeedValue == null) {
                            QDLog.d(TAG, "no reference value found for network type:" + throughputEvent.networkType);
                            // Drops the row when its group had no sample in the reference window,
                            // for example a type 30 result when none of the latest limit rows were
                            // type 30.
                            continue;
                        }
                        // The rating comes from ThroughputEvent.getEventRating with the reference
                        // maximum of the row's network group.
                        throughputEvent.rating = throughputEvent.getEventRating(refSpeedValue);

                        QDLog.d(TAG, "event rating:" + throughputEvent.rating + ", with ref value:"+refSpeedValue);
                    }
                    else {
                        // For rows other than speed tests, the rating stored with the active-test
                        // row is used as is.
                        throughputEvent.rating = cursor.getInt(cursor.getColumnIndex(COLUMN_RATING));
                    }

                    measurements.add(throughputEvent);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return measurements;
    }

    /**
     * Builds the comma-separated "?" list for an SQL IN clause. For example, len 3 gives "?,?,?".
     * Any len below 1 throws a RuntimeException.
     */
    String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            // Capacity len * 2 - 1 is exactly the output length: len question marks and len - 1
            // commas, so 3 gives 5 characters.
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * since is a boxed Long that is unboxed in the comparison below, so passing null throws a
     * NullPointerException.
     */
    public ArrayList<ThroughputEvent> getAppMeasurements(String packageName, Long since, int limit) {
        ArrayList<ThroughputEvent> measurements;
        String sqlQuery;
        String[] selectionArgs;
        // With a positive since, the inner query sorts ascending and so keeps the earliest limit
        // samples after since. For example, with times 10, 20, 30, 40, 50, since=15 and limit=3,
        // the result is 20, 30, 40.
        if (since > 0) {
            sqlQuery = "SELECT * FROM (SELECT * FROM " + TABLE_THROUGHPUT
                    + " WHERE (" + COLUMN_PACKAGE_NAME + " =?)"
                    + " AND " + COLUMN_TIME + " >?"
                    + " ORDER BY " + COLUMN_TIME + " LIMIT " + limit + ") ORDER BY " + COLUMN_TIME + " ASC";
            selectionArgs = new String[]{"" + packageName, "" + since};
        } else {
            // Without since, the inner query sorts descending and keeps the newest limit samples,
            // then the outer query puts them back in ascending order. With the same times and
            // limit=3, the result is 30, 40, 50.
            sqlQuery = "SELECT * FROM (SELECT * FROM " + TABLE_THROUGHPUT
                    + " WHERE (" + COLUMN_PACKAGE_NAME + " =?)"
                    + " ORDER BY " + COLUMN_TIME + " DESC LIMIT " + limit + ") ORDER BY " + COLUMN_TIME + " ASC";
            selectionArgs = new String[]{"" + packageName};
        }
        measurements = getAppMeasurements(sqlQuery, selectionArgs);
        return measurements;
    }

    /**
     * Same query shapes as getAppMeasurements, but filtered on the application name instead of the
     * package. The two branches again keep the earliest or the newest limit rows, and since must
     * not be null.
     */
    public ArrayList<ThroughputEvent> getAppMeasurementsByName(String appName, Long since, int limit) {
        ArrayList<ThroughputEvent> measurements;
        String sqlQuery;
        String[] selectionArgs;
        if (since > 0) {
            sqlQuery = "SELECT * FROM (SELECT * FROM " + TABLE_THROUGHPUT
                    + " WHERE (" + COLUMN_APPLICATION + " =?)"
                    + " AND " + COLUMN_TIME + " >?"
                    + " ORDER BY " + COLUMN_TIME + " LIMIT " + limit + ") ORDER BY " + COLUMN_TIME + " ASC";
            selectionArgs = new String[]{"" + appName, "" + since};
        } else {
            sqlQuery = "SELECT * FROM (SELECT * FROM " + TABLE_THROUGHPUT
                    + " WHERE (" + COLUMN_APPLICATION + " =?)"
                    + " ORDER BY " + COLUMN_TIME + " DESC LIMIT " + limit + ") ORDER BY " + COLUMN_TIME + " ASC";
            selectionArgs = new String[]{"" + appName};
        }
        measurements = getAppMeasurements(sqlQuery, selectionArgs);
        return measurements;
    }

    /**
     * Shared row mapper for the two public getAppMeasurements variants. It runs any query that
     * selects throughput columns and returns null when no row matches.
     */
    private ArrayList<ThroughputEvent> getAppMeasurements(String sqlQuery, String[] selectionArgs) {
        ArrayList<ThroughputEvent> measurements = null;
        Cursor cursor = mDb.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                measurements = new ArrayList<ThroughputEvent>(cursor.getCount());
                do {
                    ThroughputEvent throughputEvent = new ThroughputEvent();
                    throughputEvent.application = cursor.getString(cursor.getColumnIndex(COLUMN_APPLICATION));
                    throughputEvent.measurements = 1;
                    throughputEvent.packageName = cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_NAME));
                    throughputEvent.resultMax = cursor.getFloat(cursor.getColumnIndex(COLUMN_THROUGHPUT_RESULT));
                    if (!cursor.isNull(cursor.getColumnIndex(COLUMN_LAT))) {
                        throughputEvent.lat = cursor.getDouble(cursor.getColumnIndex(COLUMN_LAT));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex(COLUMN_LON))) {
                        throughputEvent.lon = cursor.getDouble(cursor.getColumnIndex(COLUMN_LON));
                    }
                    throughputEvent.time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
                    throughputEvent.networkType = cursor.getInt(cursor.getColumnIndex(COLUMN_NETWORK_TYPE));
                    throughputEvent.networkName = cursor.getString(cursor.getColumnIndex(COLUMN_NETWORK_NAME));
                    measurements.add(throughputEvent);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return measurements;
    }

    /**
     * An inner class, so its create and drop methods read the SQL constants of the outer class
     * directly.
     */
    private class ICEMDataBaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "iCemDb.db";

        /**
         * SQLiteOpenHelper compares this with the version stored in the database file, and any
         * difference runs onUpgrade on the next open.
         */
        private static final int DATABASE_VERSION = 6;

        public ICEMDataBaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        /**
         * Drops every table and recreates it, whatever the old and new versions are, so all stored
         * measurements are lost on each version change.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping first is required, because the CREATE TABLE statements have no IF NOT
            // EXISTS and would fail on tables that are still there.
            dropTables(db);
            createTables(db);
        }

        /**
         * Creates activetest after throughput because its foreign key refers to throughput. Its
         * index is created last because it needs the table to exist.
         */
        private void createTables(SQLiteDatabase db) {
            // Create connectivity table.
            db.execSQL(CREATE_UPTIME_TABLE_SCHEMA);
            // Create ping table.
            db.execSQL(CREATE_PING_TABLE_SCHEMA);
            // Create throughput table.
            db.execSQL(CREATE_THROUGHPUT_TABLE_SCHEMA);
            // Create call table.
            db.execSQL(CREATE_CALL_TABLE_SCHEMA);
            // Create activetest table.
            db.execSQL(CREATE_ACTIVETEST_TABLE_SCHEMA);
            // Create index for activetest table.
            db.execSQL(CREATE_ACTIVETEST_TABLE_INDEX);
        }

        /**
         * Each DROP uses IF EXISTS, so the upgrade also works when a table is already missing.
         * Dropping a table also removes the activetest index.
         */
        private void dropTables(SQLiteDatabase db) {
            // Drop connectivity table.
            db.execSQL(DROP_UPTIME_TABLE_SCHEMA);
            // Drop ping table.
            db.execSQL(DROP_PING_TABLE_SCHEMA);
            // Drop throughput table.
            db.execSQL(DROP_THROUGHPUT_TABLE_SCHEMA);
            // Drop call table.
            db.execSQL(DROP_CALL_TABLE_SCHEMA);
            // Drop activetest table.
            db.execSQL(DROP_ACTIVETEST_TABLE_SCHEMA);
        }
    }

}
