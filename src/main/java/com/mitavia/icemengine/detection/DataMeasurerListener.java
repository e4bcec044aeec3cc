/*
 * Receives finished measurements: downlink and uplink bit rates, flagged for Wi-Fi and for
 * active-test reports, and ping results flagged for Wi-Fi.
 */
package com.mitavia.icemengine.detection;

import com.mitavia.icemengine.model.BitRateData;
import com.mitavia.icemengine.model.PingData;

public interface DataMeasurerListener {
	void onDataTransferMeasurementReady (BitRateData downlinkData, BitRateData uplinkData, boolean isWifi, boolean isActiveTestReport);
	void onPingMeasurementReady (PingData pingData, boolean isWifi);
}
