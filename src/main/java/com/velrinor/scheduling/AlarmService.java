/*
 * Handles a reminder alarm delivered as an Intent to a WakefulIntentService. It rebuilds the photo
 * series named by the PHOTO_SERIES_FILENAME extra, has the series set up its following reminders,
 * and then posts a notification that opens NewTakePhotoActivity. Any exception in that chain is
 * caught and shown as a short toast, and no notification is posted in that case.
 */
package com.velrinor.scheduling;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.velrinor.R;
import com.velrinor.activities.NewTakePhotoActivity;
import com.velrinor.model.PhotoSeries;

public class AlarmService extends WakefulIntentService {
	
	private static final String TAG = "AlarmService";
	/**
	 * A string resource id used as the notification id, so each new reminder notification replaces
	 * the previous one instead of stacking.
	 */
	private int NOTIFICATION = R.string.reminder_received_notification_id;
	private Intent notifyIntent;
	
	NotificationManager mNM;
	private PhotoSeries _currentPhotoSeries;

	public AlarmService() {
		super("AlarmService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		Log.i(TAG, "Doing alarm work");
		Context context = getApplicationContext();
		
		try {
			mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String data = intent.getExtras().getString("PHOTO_SERIES_FILENAME");
			_currentPhotoSeries = new PhotoSeries(data);
			// Runs before the notification is built, so the next reminder is already set up if
			// building or posting the notification then throws.
			_currentPhotoSeries.setupRequiredReminders(context);
			
			this.showNotification(context, context.getText(R.string.reminder_received_notification_text) + " - " + _currentPhotoSeries.getName());
		} catch (Exception e) {
			Toast.makeText(context, "There was an error somewhere, but we still received an alarm", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/** Show a notification while this service is running. */

	private void showNotification(Context context, CharSequence text) {
		if (_currentPhotoSeries != null) {
			notifyIntent = new Intent(context, NewTakePhotoActivity.class);
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// This extra travels in a PendingIntent with request code 0 and FLAG_UPDATE_CURRENT,
			// so each new notification overwrites the extras of the one before.
			notifyIntent.putExtra("PHOTO_SERIES_FILENAME",_currentPhotoSeries.getName());

			// The PendingIntent to launch our activity if the user selects this notification
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);


			NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.notification_icon)
					.setAutoCancel(true)
                    .setContentTitle(text)
                    .setContentIntent(contentIntent)
                    .setChannelId("VELRINOR_DEFAULT_CHANNEL");

            if (_currentPhotoSeries.getSettings().useNotificationLight()){
				notifBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
				// The colour is ARGB, and the light is on for 300 ms and off for 1000 ms.
				notifBuilder.setLights(0xffffffff, 300, 1000);
			}
			Notification notification = notifBuilder.build();

			// Send the notification.
			mNM.notify(NOTIFICATION, notification);
		}
	}

}
