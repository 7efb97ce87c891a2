/*
 * Handles push messages from Google Cloud Messaging on a background worker thread and turns each
 * one into either a system notification or an in-app broadcast. onHandleIntent reads the message
 * type and the extras. If a client is loaded in Settings, it asks MainActivity to refresh orders.
 * It then calls sendNotification or sendDataToActivity. A client-in-place message goes to the
 * running activity as a broadcast only when Settings reports the app open; every other handled
 * message becomes a notification that opens MainActivity. Every path ends by passing the intent to
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package ru.quarorel.carwasheradministration.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import ru.quarorel.carwasheradministration.MainActivity;
import ru.quarorel.carwasheradministration.R;
import ru.quarorel.carwasheradministration.settings.Settings;

public class GcmIntentService extends IntentService {

	private NotificationManager mNotificationManager;
	private final boolean DEBUG = true;
	private final String TAG = GcmIntentService.class.getSimpleName();
	public static final int NOTIFICATION_MESSAGE_ID = 1;
	public static final int NOTIFICATION_SYMPATHY_ID = 2;

	/**
	 * Values compared against the "type" extra; CLIENT_IN_PLACE is the only one this class checks
	 * when choosing a route.
	 */
	public static final String NEW_ORDER = "new_order";
	public static final String CLIENT_IN_PLACE = "client_in_place";
	/**
	 * Broadcast action used by sendDataToActivity; a receiver must register for this exact string
	 * to get client-in-place messages.
	 */
	public static final String NOTIFICATION = "ru.quarorel.carwasheradministration.services.receiver";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		if (DEBUG)
			Log.i(TAG, "onHandleIntent");
		// An empty bundle skips all handling, and a type matching none of the three branches below
		// produces nothing; both cases still reach completeWakefulIntent at the end.
		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			if (DEBUG)
				Log.i(TAG, "Received: " + extras.toString());
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification(
						"Send error: " + extras.toString(),
						extras.getString("type"));
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification(
						"Deleted messages on server: "
								+ extras.toString(),
						extras.getString("type"));
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				String message = extras.getString("alert");
				if (Settings.getClient() != null) MainActivity.updateOrders();

				// The null check guards the equals call; a message without a type falls through to
				// a normal notification.
				if (extras.getString("type") != null) {
					if (extras.getString("type").equals(CLIENT_IN_PLACE)
							&& Settings.getAppOpen(getApplicationContext())) {
						sendDataToActivity(message);
						// Called here because the early return skips the call at the end of the
						// method.
						GcmBroadcastReceiver.completeWakefulIntent(intent);
						return;
					}
				}
				sendNotification(
						message, extras.getString("type"));
			}
		}
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String msg, String type) {

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("extra", msg);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Every notification uses request code 0, so FLAG_CANCEL_CURRENT replaces the earlier
		// PendingIntent and the activity receives the newest type and text rather than stale
		// extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		Uri alarmSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// The vibrate array follows the platform's pattern of alternating off and on durations in
		// milliseconds.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.icon_manager144).setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg).setAutoCancel(true).setSound(alarmSound)
				.setVibrate(
						new long[] { 0, 100, 200, 300, 0, 100, 200, 300,  })
				.setContentIntent(contentIntent);
		// The id is always the same, so a new message replaces the notification already shown
		// instead of adding another.
		mNotificationManager.notify(NOTIFICATION_SYMPATHY_ID, mBuilder.build());
	}

	public static void cancelNotification(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// cancelAll removes every notification this app posted, not only the one posted with
		// NOTIFICATION_SYMPATHY_ID.
		mNotificationManager.cancelAll();
	}

	private void sendDataToActivity(String message) {
		// Uses the same "extra" key as the notification intent, so the message text sits under one
		// key on both delivery paths.
		Intent intent = new Intent(NOTIFICATION);
		intent.putExtra("extra", message);
		sendBroadcast(intent);
	}

}
