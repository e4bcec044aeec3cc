/*
 * Starts ICEMService with the receiver action when a broadcast arrives, but only if the loaded
 * configuration enables background monitoring and the stored settings both allow auto startup and
 * record the disclaimer as accepted.
 */
package com.mitavia.icemengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mitavia.icemengine.utils.QDLog;

public class SimReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        boolean monitoringEnbaled = Configuration.getInstance().ensureLoaded(context).isBackgroundMonitoringEnabled();
        QDLog.d("SimReceiver", "SimReceiver SIM_STATE_CHANGED, background monitoring: " + monitoringEnbaled);
        if (monitoringEnbaled) {
            // Both settings must be true; if either is false, the broadcast is only logged.
            if (ICEMSettings.getAutoStartup(context) && ICEMSettings.isDisclaimerAccepted(context)) {
                Intent service = new Intent(context, ICEMService.class);
                service.setAction("com.mitavia.icemmobile.android.DetectorService.Action_started_from_receiver");
                context.startService(service);
            }
        }
    }
}
