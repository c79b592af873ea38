// Stand-in for the com.firebase.jobdispatcher library (it needs Google Play services): the
// driver. It sets an AlarmManager alarm (RTC_WAKEUP, wall clock) for the start of the job's window
// whose PendingIntent.getService starts the job's service with its tag and extras. The intent's
// data URI (and request code) come from the tag, so each tag has one alarm: scheduling a tag again
// replaces it, and other tags are untouched. A recurring job repeats every max(start, end) seconds
// of its window (at least 1).
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class GooglePlayDriver {
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.EXTRAS";
    private static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    void schedule(Job job) {
        Intent intent = intentFor(job.tag, job.service.getName())
                .putExtra(EXTRA_TAG, job.tag)
                .putExtra(EXTRA_EXTRAS, job.extras);
        PendingIntent operation = PendingIntent.getService(context, job.tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long at = System.currentTimeMillis() + Math.max(0, job.trigger.windowStart) * 1000L;
        if (job.recurring) {
            long period = Math.max(1, Math.max(job.trigger.windowStart, job.trigger.windowEnd)) * 1000L;
            alarmManager().setRepeating(AlarmManager.RTC_WAKEUP, at, period, operation);
        } else {
            // One-off jobs fire at the window start, while the library may run them anywhere up to
            // the window end.
            alarmManager().set(AlarmManager.RTC_WAKEUP, at, operation);
        }
    }

    private Intent intentFor(String tag, String serviceClassName) {
        return new Intent(ACTION_EXECUTE, Uri.fromParts("firebase-job", tag, null))
                .setClassName(context, serviceClassName);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
