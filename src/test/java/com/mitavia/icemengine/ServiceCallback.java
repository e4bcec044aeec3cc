package com.mitavia.icemengine;

import android.os.Bundle;

/** A client of the bound ICEMService that ignores what it is told; tests override what they read. */
public class ServiceCallback extends IICEMServiceCallback.Stub {
	public void authenticated(boolean success) {}
	public void databaseUpdated() {}
	public void ticketResponse(Bundle extras) {}
	public void connectionChanged(Bundle extras) {}
	public void ticketsUpdated() {}
	public void locationUpdated(Bundle extras) {}
	public void activeTestThroughputUpdated(Bundle extras) {}
	public boolean serverApiKeyUpdated(Bundle data) { return false; }
	public void callLogsUpdated() {}
	public void speedTestStatusUpdated(int status, int time) {}
}
