/*
 * Starts ICEMService after the device finishes booting, but only when the stored configuration
 * enables background monitoring and the settings show both auto-startup on and the disclaimer
 * accepted. The service intent carries an action marking it as started from this receiver.
 */
package com.mitavia.icemengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mitavia.icemengine.utils.QDLog;

public class StartAtBootReceiver extends BroadcastReceiver {
	private static final String TAG = "StartAtBootReceiver";

	@Override
	public void onReceive(Context ctx, Intent intent) {
	    Configuration cfg = Configuration.getInstance().ensureLoaded(ctx);
		boolean backgroundMonitoring = cfg.isBackgroundMonitoringEnabled();

		QDLog.d(TAG, "SimReceiver SIM_STATE_CHANGED, background monitoring: " + backgroundMonitoring);

		if (backgroundMonitoring) {
            if (ICEMSettings.getAutoStartup(ctx) && ICEMSettings.isDisclaimerAccepted(ctx)) {
                String action = intent.getAction();
                final String ACTION_STARTED_FROM_RECEIVER = "com.mitavia.icemmobile.android.DetectorService.Action_started_from_receiver";
                // Any other broadcast action that reaches this receiver does nothing, even when
                // every condition above holds.
                if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                    Intent startServiceIntent = new Intent(ctx, ICEMService.class);
                    startServiceIntent.setAction(ACTION_STARTED_FROM_RECEIVER);
                    ctx.startService(startServiceIntent);
                }
            }
		}
	}

}
