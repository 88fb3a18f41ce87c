/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived copies the
 * fields of the data map into a PushNotification and serializes it to JSON with Gson.
 * showNotification posts a notification whose tap intent carries that JSON under "push", and
 * receipt is logged through PushNotificationHelper afterwards. onNewToken saves refreshed tokens.
 * Messages with an empty data map are ignored, and any parsing error is caught, so no notification
 * is shown and nothing is logged.
 */
package com.cyvotor.android.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cyvotor.android.api.model.NotificationBean;
import com.cyvotor.android.api.model.PushCampaignType;
import com.cyvotor.android.api.model.PushNotification;
import com.cyvotor.android.helper.MyPreferences;
import com.cyvotor.android.library.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{

	private static final String TAG = "MyFirebaseMsgService";

	/**
	 * Called when message is received.
	 *
	 * @param message Remote message which has been received.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message)
	{


		Log.d(TAG, "From: " + message.getFrom());

		// Only data payloads are handled; a message that has only a notification payload does
		// nothing here.
		if (message.getData().size() > 0)
		{
			try
			{

				Log.d(TAG, "Message data payload: " + message.getData());
				Log.d(TAG, "Notification data payload: " + message.getNotification());

				PushNotification pushNotification = new PushNotification();
				pushNotification.setTitle(message.getData().get("title"));
				pushNotification.setBody(message.getData().get("body"));
				// Integer.valueOf throws when campaignId is missing or not numeric.
				// PushCampaignType.valueOf throws unless campaignType exactly matches a constant
				// name, so "promo" fails when the constant is spelled PROMO. Either failure skips
				// the notification through the catch below.
				pushNotification.setCampaignId(Integer.valueOf(message.getData().get("campaignId")));
				pushNotification.setCampaignType(PushCampaignType.valueOf(message.getData().get("campaignType")));

				// Optional keys are copied only when present, so missing ones keep
				// PushNotification's default values.
				if(message.getData().get("twillioToken") != null)
				pushNotification.setTwillioToken(message.getData().get("twillioToken"));

				if(message.getData().get("twillioRoom") != null)
				pushNotification.setTwillioRoom(message.getData().get("twillioRoom"));


				if(message.getData().get("communityId") != null)
				pushNotification.setCommunityId(message.getData().get("communityId"));

				if(message.getData().get("contentId") != null)
				pushNotification.setContentId(message.getData().get("contentId"));


				// notificationData is a JSON string nested inside the data map; malformed JSON
				// throws from Gson and ends up in the catch below.
				if(message.getData().get("notificationData") != null)
				{
					String data = message.getData().get("notificationData");
					Gson gson = new GsonBuilder().create();
					pushNotification.setNotificationData(gson.fromJson(data, NotificationBean.class));
				}

				Gson gson = new GsonBuilder().create();
				String json = gson.toJson(pushNotification);
				// The notification is posted before the receipt is logged, so an exception in
				// showNotification also skips the log.
				showNotification(pushNotification, json);
				PushNotificationHelper.Companion.logPushNotificationReceived(pushNotification);
			}
			catch (Exception e)
			{
				e.printStackTrace();

			}

		}
	}

	@Override
	public void onNewToken(String token)
	{
		// DeleteTokenService later overwrites this saved value with an empty string.
		MyPreferences.Companion.savePushToken(token);
	}

	private void showNotification(PushNotification pushNotification, String json)
	{
		// The same random value is both the notification ID and the PendingIntent request code.
		// Each push therefore gets its own entry and its own PendingIntent, unless the random
		// value happens to repeat.
		int notificationId = new Random().nextInt();
		Intent intent = PushNotificationHelper.Companion.getNotificationIntent(this, pushNotification);
		intent.putExtra("push", json);
		PendingIntent pIntent;
		// Android 12 (S) and later require an explicit mutability flag on a PendingIntent;
		// FLAG_IMMUTABLE keeps the "push" extra fixed once created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
		} else {
			pIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
		}


		String channelId = getString(R.string.default_notification_channel_id);
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		int iconRes = R.drawable.think_passenger_launch;
		// Multi-tenant builds use the icon resource saved in preferences instead of the default
		// launcher drawable.
		if(MyPreferences.Companion.isMultiTenant())
		{
			iconRes = MyPreferences.Companion.getAppIconRes();
		}

		Bitmap icon = null;
		// When the icon is launch_icon, small_launch_icon becomes the small status-bar icon and
		// the full launch_icon is decoded as the large icon. Any other resource serves as both.
		if(iconRes == R.drawable.launch_icon) {
			iconRes = R.drawable.small_launch_icon;
			icon = BitmapFactory.decodeResource(getResources(),
					R.drawable.launch_icon);

		}
		else
		{
			icon = BitmapFactory.decodeResource(getResources(),
					iconRes);
		}

		// A null title or body falls back to fixed text, and the channel is set through
		// setChannelId because the builder is created without one.
		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this)
						.setSmallIcon(iconRes)
						.setLargeIcon(icon)
						.setContentTitle(pushNotification.getTitle() != null? pushNotification.getTitle(): "Notification")
						.setContentText(pushNotification.getBody() != null? pushNotification.getBody(): "You received a new notification")
						.setAutoCancel(true)
						.setSound(defaultSoundUri)
						.setChannelId(channelId)
						.setContentIntent(pIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Since android Oreo notification channel is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Runs on every notification; creating a channel whose ID already exists leaves the
			// user's settings for that channel in place.
			NotificationChannel channel = new NotificationChannel(channelId,
					"Channel human readable title",
					NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}

		notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
	}

}
