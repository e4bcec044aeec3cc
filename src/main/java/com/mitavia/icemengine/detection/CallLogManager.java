/*
 * Stores call records and summarizes them into a Bundle through a DbHandler. Each operation
 * creates a fresh DbHandler, opens it, does its work and closes it in a finally block.
 * getCallRecords reads through whichever handler is current, so it is only meaningful between that
 * open and close. getCallLogs runs eight queries, one for each combination of direction, end
 * result and overseas flag, and writes each count and duration under its own key, followed by the
 * SIM operator code.
 */
package com.mitavia.icemengine.detection;

import android.content.Context;
import android.os.Bundle;

import com.mitavia.icemengine.model.storage.DbHandler;
import com.mitavia.icemengine.utils.QDLog;

import java.sql.SQLException;

class CallLogManager {
	private static final String TAG = CallLogManager.class.getSimpleName ();

    private final Context mContext;
	/**
	 * Not final: replaced by a new handler on every write or summary, so the one built in the
	 * constructor is never opened here.
	 */
	private DbHandler mDatabase;

    CallLogManager (Context context) {
        mContext = context;
        mDatabase = new DbHandler (context);
    }

	void writeCallLog (long date, long duration, int direction, int result, boolean isOverseas) {
		// Failures are logged, not thrown, and the handler is closed whether or not the insert
		// succeeded.
		try {
		    mDatabase = new DbHandler (mContext);
			mDatabase.open ();
			mDatabase.addCallRecord (date, duration, direction, result, isOverseas);
		} catch (SQLException e) {
			QDLog.e (TAG, "Failed to write call log: " + e);
        } finally {
			mDatabase.close ();
		}
	}

	// The database connection is left open for the caller
	DbHandler.CallLog getCallRecords (long since, int direction, int endResult, boolean isOverseas) throws SQLException {
		// Reads through whichever mDatabase is current, so the caller has to open it first, as
		// getCallLogs does; any exception is passed on as an SQLException.
		DbHandler.CallLog result = null;
		try {
		    result = mDatabase.getCallRecords (since, direction, endResult, isOverseas);
		} catch (Exception e) {
		    throw new SQLException (e);
		}
		return result;
	}

	// direction: 1 = incoming, 2 = outgoing; end result: 3 = ok, 2 = failed
	public synchronized void getCallLogs (long since, Bundle bundle, String sim) {
	    // Synchronized so two concurrent summaries do not replace mDatabase under each other.
	    // Every query runs before the first put, so a failing query leaves the bundle without any
	    // of these keys.
	    try {
	        mDatabase = new DbHandler (mContext);
            mDatabase.open ();

            DbHandler.CallLog incomingOk = getCallRecords (since, 1, 3, false);
            DbHandler.CallLog incomingOkOverseas = getCallRecords (since, 1, 3, true);
            DbHandler.CallLog outgoingOk = getCallRecords (since, 2, 3, false);
            DbHandler.CallLog outgoingOkOverseas = getCallRecords (since, 2, 3, true);
            DbHandler.CallLog incomingNotOk = getCallRecords (since, 1, 2, false);
            DbHandler.CallLog incomingNotOkOverseas = getCallRecords (since, 1, 2, true);
            DbHandler.CallLog outgoingNotOk  = getCallRecords (since, 2, 2, false);
            DbHandler.CallLog outgoingNotOkOverseas  = getCallRecords (since, 2, 2, true);

            int incomingOkTotalCount = incomingOk.totalCount + incomingOkOverseas.totalCount;
            long incomingOkTotalTime = incomingOk.totalDuration + incomingOkOverseas.totalDuration;
            int incomingFailedTotalCount = incomingNotOk.totalCount + incomingNotOkOverseas.totalCount;
            long incomingFailedTotalTime = incomingNotOk.totalDuration + incomingNotOkOverseas.totalDuration;
            int outgoingOkTotalCount = outgoingOk.totalCount + outgoingOkOverseas.totalCount;
            long outgoingOkTotalTime = outgoingOk.totalDuration + outgoingOkOverseas.totalDuration;
            int outgoingFailedTotalCount = outgoingNotOk.totalCount + outgoingNotOkOverseas.totalCount;
            long outgoingFailedTotalTime = outgoingNotOk.totalDuration + outgoingNotOkOverseas.totalDuration;

            // Each of the eight results is written separately, keeping local and roaming figures
            // apart; the roaming keys take the overseas queries.
            bundle.putInt ("INCOMING_OK_COUNT", incomingOk.totalCount);
            bundle.putLong ("NCOMING_OK_DURATION", incomingOk.totalDuration);
            bundle.putInt ("INCOMING_OK_ROAMING_COUNT", incomingOkOverseas.totalCount);
            bundle.putLong ("INCOMING_OK_ROAMING_DURATION", incomingOkOverseas.totalDuration);
            bundle.putInt ("OUTGOING_OK_COUNT", outgoingOk.totalCount);
            bundle.putLong ("OUTGOING_OK_DURATION", outgoingOk.totalDuration);
            bundle.putInt ("OUTGOING_OK_ROAMING_COUNT", outgoingOkOverseas.totalCount);
            bundle.putLong ("OUTGOING_OK_ROAMING_DURATION", outgoingOkOverseas.totalDuration);
            bundle.putInt ("FAILED_INCOMING_COUNT", incomingNotOk.totalCount);
            bundle.putLong ("FAILED_INCOMING_DURATION", incomingNotOk.totalDuration);
            bundle.putInt ("FAILED_INCOMING_ROAMING_COUNT", incomingNotOkOverseas.totalCount);
            bundle.putLong ("FAILED_INCOMING_ROAMING_DURATION", incomingNotOkOverseas.totalDuration);
            bundle.putInt ("FAILED_OUTGOING_COUNT", outgoingNotOk.totalCount);
            bundle.putLong ("FAILED_OUTGOING_DURATION", outgoingNotOk.totalDuration);
            bundle.putInt ("FAILED_OUTGOING_ROAMING_COUNT", outgoingNotOkOverseas.totalCount);
            bundle.putLong ("FAILED_OUTGOING_ROAMING_DURATION", outgoingNotOkOverseas.totalDuration);
            // A null SIM code or the value "n/a" is written as an empty string, so the key is
            // present after every successful read.
            sim = sim == null || "n/a".equals (sim) ? "" : sim;
            bundle.putString ("SIM_OPERATOR_CODE", sim);
        } catch (SQLException e) {
            QDLog.e (TAG, "Failed to read call log: " + e);
        } finally {
            mDatabase.close ();
        }
    }
}
