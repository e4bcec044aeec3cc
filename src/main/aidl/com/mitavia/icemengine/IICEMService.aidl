package com.mitavia.icemengine;

import android.os.Bundle;
import com.mitavia.icemengine.IICEMServiceCallback;
import com.mitavia.icemengine.model.ConnectivityResult;
import com.mitavia.icemengine.model.ICEMServiceInfo;
import com.mitavia.icemengine.model.PingResultData;
import com.mitavia.icemengine.model.SdkConfiguration;
import com.mitavia.icemengine.model.ThroughputEvent;
import com.mitavia.icemengine.model.TicketInfo;
import com.mitavia.icemengine.network.response.LocationServiceQuality;
import com.mitavia.icemengine.network.response.ServiceQualityHistory;

/** The engine's interface for the app that binds ICEMService. */
interface IICEMService {
    ServiceQualityHistory getServiceQuality();
    void refreshTicketList(boolean canUseCache);
    ICEMServiceInfo getServiceInfo();
    SdkConfiguration getSdkConfiguration();
    LocationServiceQuality getServiceQualityForCurrentLocation();
    List<TicketInfo> getTickets();
    List<ThroughputEvent> getAppsSince(boolean topApps, int maxResultSize, long since);
    PingResultData getPingResultSince(boolean best, long since);
    float getApplicationThroughputAverage(String appName, long since);
    int getLastGenerationConnected();
    ConnectivityResult getConnectivityResultsSince(long since);
    TicketInfo getTicket(int ticket);
    void sendTicket(in TicketInfo ticket);
    boolean isConnectedToWiFi();
    boolean isDataDisabled();
    void registerCallback(IICEMServiceCallback cb);
    void unregisterCallback(IICEMServiceCallback cb);
    void getCachedLocations();
    void activeTestStarted(int testId);
    void activeTestUpdated(in Bundle updateinfo);
    void activeTestEnded(int id, int reason, in Bundle result);
    String getServerApiKey();
    void setServerApiKey(String serverApiKey);
    void setActiveMonitoringState(boolean state);
    void setLogsEnabled(boolean enable);
    void getCallLogs(long since, out Bundle result);
}
