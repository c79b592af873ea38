/*
 * Runs when the job set by AlarmScheduler fires. The job tag, which holds the series' folder name,
 * is used to rebuild the PhotoSeries, and the series then sets up its next reminders. A
 * notification is then posted that opens NewTakePhotoActivity. The work runs inside onStartJob on
 * the main thread, and any exception is caught and reported with a toast instead of a
 * notification.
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

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.velrinor.R;
import com.velrinor.activities.NewTakePhotoActivity;
import com.velrinor.model.PhotoSeries;

public class AlarmTriggerService extends JobService {

    private static final String TAG = AlarmTriggerService.class.getName();

    private NotificationManager mNM;
    private PhotoSeries mCurrentPhotoSeries;
    /**
     * Same resource id that AlarmService uses, so notifications from the two services replace one
     * another.
     */
    private int NOTIFICATION = R.string.reminder_received_notification_id;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "Doing alarm work");
        Context context = getApplicationContext();

        try {
            mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String data = jobParameters.getTag();
            mCurrentPhotoSeries = new PhotoSeries(data);
            // Set up before notifying, so a failure while building the notification does not stop
            // the next reminder from being arranged.
            mCurrentPhotoSeries.setupRequiredReminders(context);

            this.showNotification(context, context.getText(R.string.reminder_received_notification_text) + " - " + mCurrentPhotoSeries.getName());
        } catch (Exception e) {
            Toast.makeText(context, "There was an error somewhere, but we still received an alarm", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // False tells the dispatcher the work finished inside this call, so jobFinished is not
        // needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // False asks the dispatcher not to retry the job if it is stopped early.
        return false;
    }

    /**
     * Show a notification for the given photo series and context
     */

    private void showNotification(Context context, CharSequence text) {
        if (mCurrentPhotoSeries != null) {
            Intent notifyIntent = new Intent(context, NewTakePhotoActivity.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means every reminder notification shares one
            // PendingIntent, whose extras are overwritten by the latest series name.
            notifyIntent.putExtra("PHOTO_SERIES_FILENAME", mCurrentPhotoSeries.getName());

            // The PendingIntent to launch our activity if the user selects this notification
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setAutoCancel(true)
                    .setContentTitle(text)
                    .setContentIntent(contentIntent)
                    .setChannelId("VELRINOR_DEFAULT_CHANNEL");

            if (mCurrentPhotoSeries.getSettings().useNotificationLight()){
                notifBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                // The colour is ARGB, with the light on for 300 ms and off for 1000 ms.
                notifBuilder.setLights(0xffffffff, 300, 1000);
            }
            Notification notification = notifBuilder.build();

            // Send the notification.
            mNM.notify(NOTIFICATION, notification);
        }
    }

}
