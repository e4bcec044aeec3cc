package com.mitavia.icemengine;

import com.mitavia.icemengine.utils.QDLog;

/**
 * Application component of the SDK. Subclasses may override {@link #onCreate()} and
 * {@link #onLowMemory()} for custom logic.
 */
public class ICEMApplication {

    private static final String TAG = "ICEMApplication";

    /**
     * Initialisation logic of the component. Should be overridden in the class for custom logic
     */
    public void onCreate() {
    }

    /**
     * Called on low memory condition on the device; logs the event.
     */
    public void onLowMemory() {
        // Logs only. Subclasses that override this should call super to keep the log entry.
        QDLog.d(TAG, "onLowMemory() is called", true);
    }
}
