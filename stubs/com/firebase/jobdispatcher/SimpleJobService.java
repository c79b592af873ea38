// Stand-in for the com.firebase.jobdispatcher library (it needs Google Play services): a JobService whose onRunJob runs on its own thread; its result
// (RESULT_SUCCESS, RESULT_FAIL_RETRY, RESULT_FAIL_NORETRY) goes to jobFinished. An exception thrown
// by onRunJob counts as RESULT_FAIL_RETRY.
package com.firebase.jobdispatcher;

import android.util.Log;

public abstract class SimpleJobService extends JobService {

    public abstract int onRunJob(JobParameters job);

    @Override
    public boolean onStartJob(final JobParameters job) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = RESULT_FAIL_RETRY;
                try {
                    result = onRunJob(job);
                } catch (RuntimeException e) {
                    Log.e("SimpleJobService", "Job " + job.getTag() + " failed", e);
                } finally {
                    jobFinished(job, result == RESULT_FAIL_RETRY);
                }
            }
        }, "SimpleJobService " + job.getTag()).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
