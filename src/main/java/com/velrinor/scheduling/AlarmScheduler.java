/*
 * Schedules a one-off Firebase JobDispatcher job that runs AlarmTriggerService at a photo series'
 * next reminder time. The job tag is the series' folder name, which AlarmTriggerService reads back
 * to rebuild the series. Because the job replaces any current job with the same tag, each series
 * has one pending alarm.
 */
package com.velrinor.scheduling;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.velrinor.model.PhotoSeries;
import com.velrinor.util.VelrinorLog;

import java.util.Date;

public class AlarmScheduler {
    private Context ctx;
    private static final String TAG = "AlarmScheduler";

    public AlarmScheduler(final Context ctx){
        this.ctx = ctx;
    }

    public void setNextAlarm(final PhotoSeries photoSeries){
        Date now = new Date();
        Date reminderTime = photoSeries.getSettings().getNextReminderTime();

        //  Get time until reminder in seconds, truncating anything later than seconds
        int secondsTillAlarm = (int) ((reminderTime.getTime() - now.getTime()) / 1000);

        GooglePlayDriver driver = new GooglePlayDriver(ctx);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);

        Job myJob = dispatcher.newJobBuilder()
                .setService(AlarmTriggerService.class)
                .setTag(photoSeries.getFolderName())
                .setReplaceCurrent(true)
                .setTrigger(Trigger.executionWindow(secondsTillAlarm + 1, secondsTillAlarm + 2))
                .build();
        VelrinorLog.i(TAG, "Setting up alarm for " + photoSeries.getName() + " at " + reminderTime.toString());
        // The result is only logged, so a failed schedule leaves this series without a pending
        // alarm.
        int res = dispatcher.schedule(myJob);

        if (res == FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS){
            VelrinorLog.d(TAG, "Alarm job scheduled");
        }
        else{
            VelrinorLog.d(TAG, "Alarm job failed, result " + res);
        }
    }
}
