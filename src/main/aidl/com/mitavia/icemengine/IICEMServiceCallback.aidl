package com.mitavia.icemengine;

import android.os.Bundle;

/** What ICEMService tells the clients that registered with IICEMService.registerCallback. */
interface IICEMServiceCallback {
    void authenticated(boolean success);
    void databaseUpdated();
    void ticketResponse(in Bundle extras);
    void connectionChanged(in Bundle extras);
    void ticketsUpdated();
    void locationUpdated(in Bundle extras);
    void activeTestThroughputUpdated(in Bundle extras);
    boolean serverApiKeyUpdated(in Bundle data);
    void callLogsUpdated();
    void speedTestStatusUpdated(int status, int time);
}
