// Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm), written from
// the app's callers. Google's push service is not rebuilt: register() gives a registration id made
// from the app's package and the sender ids, and getMessageType() reads the message type that a
// received push intent carries ("message_type"), a plain message when it carries none. Pushes reach
// the app as GCM's RECEIVE broadcast to its PushNotificationReceiver.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("no sender id");
        }
        return mContext.getPackageName() + ":" + TextUtils.join(",", senderIds);
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
