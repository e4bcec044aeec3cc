/*
 * Registers the device for GCM push messages and turns incoming ticket-update pushes into a system
 * notification. register reports through the optional listener: it first tries a registration id
 * cached in a named SharedPreferences file, and otherwise asks GCM and caches the result.
 * handlePushNotificationIntent reads the pushed extras and passes ticket updates to
 * createTicketNotification. That method, like createNotification, builds an intent that relaunches
 * the app with a data bundle and posts it under one fixed notification id. The
 * GoogleCloudMessaging instance and the NotificationManager are created lazily and kept in fields.
 */
package com.mitavia.icemengine.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.mitavia.icemengine.R;
import com.mitavia.icemengine.model.TicketInfo;
import com.mitavia.icemengine.utils.ICEMUtil;
import com.mitavia.icemengine.utils.QDLog;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class PushNotificationHandler {

    private static final String TAG = PushNotificationHandler.class.getName();

    private final Context mContext;
    /**
     * Created on the first register call that misses the cache, and reused afterwards.
     */
    private GoogleCloudMessaging gcm;

    /**
     * notification listener for receiving GCM registration complete
     * and failure events
     */
    private final INotificationListener mNotificationListener;

    /**
     * sender id for GCM. This is the Google project id
     */
    private static final String SENDER = "YOUR_GCM_SENDER_ID";

    /**
     * Used both as the notify id and as the PendingIntent request code, so each new notification
     * replaces the one shown before.
     */
    private static final int NOTIFICATION_ID = 16;
    private NotificationManager mNotificationManager;

    public PushNotificationHandler(final Context context, INotificationListener notificationListener) {
        mContext = context;
        mNotificationListener = notificationListener;
    }

    /** Key for shared preferences for storing the GCM registration id */
    public static final String PREF_KEY_GCM_ID = "gcm_reg";

    /**
     * Registers the device to push notifications
     * @param servicePrefs name of the service shared preferences
     */
    public void register(final String servicePrefs) {
        QDLog.d(TAG, "Register device", false);
        // Without Play services no cache lookup is attempted, and the listener, if any, gets the
        // not-available reason.
        if(!ICEMUtil.isPlayServicesAvailable(mContext)) {
            QDLog.e(TAG, "Google Play services is not available, cannot register to GCM");
            if(mNotificationListener != null) {
                mNotificationListener.onRegistrationFailed(INotificationListener.REASON_GOOGLE_PLAY_SERVICES_NOT_AVAILABLE);
            }
        } else {
            /* Check if regid found from cache */
            String regid = getSavedRegistrationId(servicePrefs);
            // A null prefs name also yields null here, which sends the call on to a network
            // registration.
            if(regid != null) {
                QDLog.d(TAG, "Found registration id from cache", false);
                if(mNotificationListener != null) {
                    mNotificationListener.onRegistrationComplete(regid, true);
                }
            } else {
                try {
                    if(gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    // This can throw IOException, which is logged and reported to the listener as
                    // REASON_OTHER.
                    regid = gcm.register(SENDER);

                    QDLog.d(TAG, "Device registered", false);
                    // Stored under PREF_KEY_GCM_ID before the null check below; once a non-null id
                    // is stored here, later register calls take the cached branch with fromCache
                    // true.
                    saveRegistrationId(servicePrefs, regid);

                    // A null id or a missing listener falls to the else branch, which reports
                    // failure only when a listener exists.
                    if(regid != null && mNotificationListener != null) {
                        mNotificationListener.onRegistrationComplete(regid, false);
                    } else {
                        if(mNotificationListener != null) {
                            mNotificationListener.onRegistrationFailed(INotificationListener.REASON_OTHER);
                        }
                    }
                } catch (IOException ex) {
                    QDLog.e(TAG, "Failed to get registration id: " + ex);
                    if(mNotificationListener != null) {
                        mNotificationListener.onRegistrationFailed(INotificationListener.REASON_OTHER);
                    }
                }
            }
        }
    }

    /**
     * Get registration id from the cache.
     * @param servicePrefs preferences for the service
     * @return gcm registration id if found.
     */
    public final String getSavedRegistrationId(final String servicePrefs) {
        if(servicePrefs != null) {
            SharedPreferences prefs = mContext.getSharedPreferences(servicePrefs, Context.MODE_PRIVATE);
            return prefs.getString(PREF_KEY_GCM_ID, null);
        } else {
            return null;
        }
    }

    /**
     * Save registration id to the cache.
     * @param regid the registration id to be saved
     */
    private void saveRegistrationId(final String servicePrefs, final String regid) {
        SharedPreferences prefs = mContext.getSharedPreferences(servicePrefs, Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_KEY_GCM_ID, regid).commit();
    }

    public void handlePushNotificationIntent(Intent intent) {

        Bundle extras = null;

        if(intent != null) {
            extras = intent.getExtras();
        }

        // Covers both a null intent and an intent without extras.
        if(extras == null) {
            QDLog.e(TAG, "handlePushNotificationIntent called without extras. Intent: " + intent);
            return;
        }

        try {
            // A local instance, separate from the gcm field that register uses.
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
            if(gcm != null) {
                String messageType = gcm.getMessageType(intent);
                if(extras.isEmpty() == false) {
                    /* Log content of the payload */
                    QDLog.d(TAG, "received messagetype '" + messageType + "' with extras: " + extras.toString(), false);

                    // Only plain message pushes are handled; other message types, and any type
                    // value other than the two ticket types, are logged and ignored.
                    if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                        String type = extras.getString("type", null);
                        if("ticket_message_updated".equals(type) || "ticket_status_updated".equals(type)) {
                            String ticketId = extras.getString("ticket_id", null);
                            String value = extras.getString("value", null);
                            createTicketNotification(type, ticketId, value);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            QDLog.e(TAG, "Handling push notification failed: " + ex);
        } finally {
            // Placed in finally so it runs whether handling succeeds or throws, including
            // exceptions from createTicketNotification.
            PushNotificationReceiver.completeWakefulIntent(intent);
        }
    }

    public void createNotification(final String title, final String text, Bundle data, String activityInfo) {
        Intent launchIntent = getLaunchIntent();
        // The bundle is attached under the key given by activityInfo; if either one is null, the
        // launch intent carries no extra.
        if(data != null && activityInfo != null) {
            launchIntent.putExtra(activityInfo, data);
        }


        if(title != null && text != null) {
            // Nothing is posted unless both title and text are set, and text serves as both the
            // ticker and the content text.
            Notification notification = buildNotification(launchIntent, title, text, text);
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    public void createTicketNotification(final String type, final String ticketId, final String value) {

        // A null id stops here. A non-numeric id makes Integer.valueOf below throw
        // NumberFormatException, which handlePushNotificationIntent catches and logs.
        if(ticketId == null) {
            QDLog.e(TAG, "Invalid ticket notification parameters. ticketId is null. type: " + type + " value: " + value);
            return;
        }

        Intent launchIntent = getLaunchIntent();
        Bundle data = new Bundle();
        data.putInt("ticket_id", Integer.valueOf(ticketId));
        launchIntent.putExtra("ticket_update", data);

        String title = mContext.getString(R.string.notification_ticket_updated_title);
        String message = null;
        String ticker = null;

        // Comment updates format value into the commented string; any other type, including status
        // updates, treats value as a numeric status.
        if("ticket_message_updated".equals(type)) {
            message = mContext.getString(R.string.notification_ticket_commented, value);
            ticker = message;
        } else {
            if(value != null) {
                try {
                    final int status = Integer.parseInt(value);
                    final int statusResourceId = TicketInfo.getStatusResourceId(status);
                    // A negative resource id leaves message and ticker null, so no notification is
                    // posted; a null or non-numeric value has the same result.
                    if(statusResourceId >= 0) {
                        message = mContext.getString(R.string.notification_ticket_status_updated_ticker, mContext.getString(statusResourceId));
                        ticker = mContext.getString(R.string.notification_ticket_status_updated_ticker, mContext.getString(statusResourceId));
                    }
                } catch (NumberFormatException ex) {
                    QDLog.e(TAG, "Failed to read status of a ticket: " + ex);
                }
            }
        }
        if(ticker != null && message != null) {
            Notification notification = buildNotification(launchIntent, title, ticker, message);
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification(Intent launchIntent, final String title, final String ticker, final String message) {

        // The manager is fetched here on first use, which is why both notification methods call
        // notify only after building.
        if(mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.service_icon)
                        .setContentTitle(title)
                        .setTicker(ticker)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                        .setContentText(message);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a tap opens the latest data rather than the first.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, NOTIFICATION_ID, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        return mBuilder.build();
    }

    private Intent getLaunchIntent()
    {
        Intent launchIntent = new Intent();
        PackageManager pkgManager = mContext.getPackageManager();
        if(pkgManager != null) {
            String packageName = mContext.getApplicationInfo().packageName;
            try {
                // Falls back to the empty Intent when the package has no launch activity or the
                // lookup throws.
                Intent intent = pkgManager.getLaunchIntentForPackage(packageName);
                if(intent != null) {
                    launchIntent = intent;
                }
            } catch(Exception e) {
                QDLog.e(TAG, "Failed to get launch intent");
            }
        }
        // setFlags overwrites any flags from the launch intent. CLEAR_TOP with SINGLE_TOP brings
        // an existing instance of the activity forward and delivers the intent to it instead of
        // stacking a new copy.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return launchIntent;
    }
}
