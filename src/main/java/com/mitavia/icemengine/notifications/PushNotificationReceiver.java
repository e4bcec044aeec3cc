package com.mitavia.icemengine.notifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.mitavia.icemengine.ICEMService;
import com.mitavia.icemengine.utils.QDLog;

/**
 * Receives GCM push messages and hands them to ICEMService, holding a wake lock until
 * PushNotificationHandler calls completeWakefulIntent. The service tells the push apart by the
 * ACTION_RECEIVED_PUSHNOTIFICATION extra; the GCM extras come along unchanged.
 */
public class PushNotificationReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "PushNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        QDLog.d(TAG, "onReceive(), " + intent.getAction(), false);

        Intent service = new Intent(context, ICEMService.class);
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        service.putExtra(ICEMService.ACTION_RECEIVED_PUSHNOTIFICATION, true);
        startWakefulService(context, service);
    }
}
