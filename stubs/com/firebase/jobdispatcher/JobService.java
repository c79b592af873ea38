// Stand-in for the com.firebase.jobdispatcher library (it needs Google Play services): the service a job runs in. Started by the driver's alarm,
// onStartCommand makes JobParameters (tag, extras) from the intent and calls onStartJob; if that
// returns false the job is finished at once, else when jobFinished is called (from any thread).
// The service stops itself when no job is running; onDestroy calls onStopJob for any still running.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class JobService extends Service {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL_RETRY = 1;
    public static final int RESULT_FAIL_NORETRY = 2;

    private final List<JobParameters> running = new ArrayList<JobParameters>();

    /** Returns true if the job goes on in the background (then call jobFinished when done). */
    public abstract boolean onStartJob(JobParameters job);

    /** Called if the job is stopped while running; returns whether it should be retried. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = intent != null ? intent.getStringExtra(GooglePlayDriver.EXTRA_TAG) : null;
        if (tag == null) {
            if (running.isEmpty()) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getBundleExtra(GooglePlayDriver.EXTRA_EXTRAS);
        JobParameters job = new JobParameters(tag, extras != null ? extras : new Bundle());
        running.add(job);
        if (!onStartJob(job)) {
            finish(job, false);
        }
        return START_NOT_STICKY;
    }

    /** Marks the job done. Retries are not made: needsReschedule is only logged. */
    public final void jobFinished(final JobParameters job, final boolean needsReschedule) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            finish(job, needsReschedule);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    finish(job, needsReschedule);
                }
            });
        }
    }

    private void finish(JobParameters job, boolean needsReschedule) {
        if (needsReschedule) {
            Log.i("JobService", "Job " + job.getTag() + " asked to be retried; this stand-in does not retry");
        }
        if (running.remove(job) && running.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        for (JobParameters job : new ArrayList<JobParameters>(running)) {
            // The return value is ignored here, while the library reschedules a stopped job when
            // onStopJob returns true.
            onStopJob(job);
        }
        running.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null in this stub, which is started by an alarm; the library's JobService is bound by
        // Google Play services instead.
        return null;
    }
}
