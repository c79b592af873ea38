package com.velrinor.photosync;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.SimpleJobService;
import com.firebase.jobdispatcher.Trigger;
import com.velrinor.preferences.GlobalPreferences;
import com.velrinor.util.VelrinorLog;
import com.velrinor.util.Util;

/**
 * Runs PhotoSyncer from Firebase JobDispatcher jobs. SimpleJobService calls onRunJob off the main
 * thread, so the blocking Drive calls can run there.
 */
public class SyncJobService extends SimpleJobService {

    public static final String TAG = SyncJobService.class.getName();

    // schedules a recurring sync job

    public static void scheduleSync(Context cxt) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(cxt));

        Bundle myExtrasBundle = new Bundle();


        // The window of 3540 to 3600 seconds gives roughly one run per hour, only while charging
        // and online. The fixed tag makes rescheduling replace the existing job instead of adding
        // another.
        Job myJob = dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(SyncJobService.class)
                // uniquely identifies the job
                .setTag(SyncJobService.TAG)
                // recurring job
                .setRecurring(true)
                .setLifetime(Lifetime.FOREVER)
                // execution window in seconds
                .setTrigger(Trigger.executionWindow(3540, 3600))
                // replace an existing job with the same tag
                .setReplaceCurrent(true)
                .setConstraints(
                        // only run when the device is charging
                        Constraint.DEVICE_CHARGING,
                        // only run when network is up
                        Constraint.ON_ANY_NETWORK
                )
                // retry with exponential backoff
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setExtras(myExtrasBundle)
                .build();

        // mustSchedule throws if the job cannot be scheduled, unlike schedule, which returns a
        // result code.
        dispatcher.mustSchedule(myJob);

    }

    public static void syncNow(Context cxt) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(cxt));

        Bundle myExtrasBundle = new Bundle();


        // The "_force" tag keeps this one-off job from replacing the recurring one. It has no
        // charging or network constraints.
        Job myJob = dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(SyncJobService.class)
                // uniquely identifies the job
                .setTag(SyncJobService.TAG + "_force")
                // one-off job
                .setRecurring(false)
                // don't persist past a device reboot
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                // start within next minute
                .setTrigger(Trigger.executionWindow(1, 60))
                // replace an existing job with the same tag
                .setReplaceCurrent(true)
                // retry with exponential backoff
                .setRetryStrategy(com.firebase.jobdispatcher.RetryStrategy.DEFAULT_EXPONENTIAL)
                .setExtras(myExtrasBundle)
                .build();

        dispatcher.mustSchedule(myJob);

    }


    @Override
    public int onRunJob(JobParameters job) {

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && GlobalPreferences.isSyncEnabled(this) ) {
            // The job constraint only requires some network, so the Wi-Fi-only preference is
            // enforced here.
            if (Util.isOnWifi(this) || ! GlobalPreferences.isSyncOverWifi(this)) {

                String velriNorFolder = GlobalPreferences.getRemoteVelriNorFolder(this);
                VelrinorLog.i(TAG, "Starting sync");
                PhotoSyncer syncer = new PhotoSyncer(this, velriNorFolder);
                syncer.performSync();

            }
        }
        // The job always reports success, even when it is skipped or the sync fails, so the retry
        // strategy never applies. A failed sync leaves the flags unchanged, so the next scheduled
        // run tries again.
        return RESULT_SUCCESS;
    }


}
