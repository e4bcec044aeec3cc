package com.mitavia.icemmobile.ui;

import com.mitavia.icemengine.model.ThroughputEvent;

import java.util.List;

/**
 *
 * Interface to provide callback for the database query of measurements.
 *
 */
public interface DatabaseMeasurementListener {

    /**
     *
     * Called when events returned.
     * @param events retrieved events
     */
    void onEventsReady(List<ThroughputEvent> events);

}
