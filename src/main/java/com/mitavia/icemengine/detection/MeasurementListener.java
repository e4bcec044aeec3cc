/*
 * Callback interface for measurement output: regular and active-test data records, handovers and
 * service events each arrive through their own method.
 */
package com.mitavia.icemengine.detection;

import com.mitavia.icemengine.model.DataRecord;
import com.mitavia.icemengine.model.Handover;
import com.mitavia.icemengine.model.ServiceEvent;

public interface MeasurementListener {
	void measurementReady (DataRecord dataRecord);
	void activeTestSampleReady (DataRecord dataRecord);
	void handoverReady (Handover handover);
	void serviceEventReady (ServiceEvent serviceEvent);
}
