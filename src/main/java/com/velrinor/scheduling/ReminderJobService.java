/*
 * Keeps a recurring job tagged Reminders that calls PhotoSeries.scheduleAlarms each time it runs,
 * which sets the series alarms up again. scheduleReminders registers the job, and calling it again
 * replaces the existing job instead of adding a second one.
 */
package com.velrinor.scheduling;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.velrinor.R;
import com.velrinor.model.PhotoSeries;
import com.velrinor.util.VelrinorLog;

import java.util.Date;

public class ReminderJobService extends JobService {

    private static final String TAG = ReminderJobService.class.getName();

    private NotificationManager mNM;
    private PhotoSeries _currentPhotoSeries;
    private int NOTIFICATION = R.string.reminder_received_notification_id;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        VelrinorLog.i(TAG, "Running scheduled job to set alarms");
        PhotoSeries.scheduleAlarms(this);

        // False marks the work as finished inside this call.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

    static public void scheduleReminders(Context ctx){
        /* Create a new dispatcher using the Google Play driver. */
        GooglePlayDriver driver = new GooglePlayDriver(ctx);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);


        Bundle myExtrasBundle = new Bundle();
        Date now = new Date();

        // The window runs from 1 to 43,200 seconds (60 * 60 * 12, or twelve hours), so the
        // dispatcher may run the job anywhere in that range. Lifetime.FOREVER keeps the job across
        // reboots, and a failed run is retried with exponential backoff.
        Job myJob = dispatcher.newJobBuilder()
                .setService(ReminderJobService.class) // the JobService that will be called
                .setTag("Reminders")        // uniquely identifies the job
                .setRecurring(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(1,60 * 60 * 12)) // run between 1 second and 12 hours from now
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL) // retry with exponential backoff
                .build();
        // mustSchedule throws on failure instead of returning a result code, so the caller sees
        // the failure.
        dispatcher.mustSchedule(myJob);
    }
}
