// Stand-in for Google Play services' GoogleCloudMessaging (GCM; not served, and Play services is
// an app on the phone). register() hands out a fresh registration id; getMessageType() reads the
// message type from the intent the way GCM delivers it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging sInstance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) sInstance = new GoogleCloudMessaging();
        return sInstance;
    }

    /** A new registration id on every call. */
    public String register(String... senderIds) throws IOException {
        return UUID.randomUUID().toString();
    }

    /** The intent's "message_type" extra; a plain message carries none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
