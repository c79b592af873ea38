// Stand-in for the com.firebase.jobdispatcher library (it needs Google Play services): schedules jobs through its driver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    private static final int SCHEDULE_RESULT_BAD_JOB = 4; // no service class or no tag

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Returns SCHEDULE_RESULT_SUCCESS once the job is scheduled. */
    public int schedule(Job job) {
        if (job.service == null || job.tag == null) {
            return SCHEDULE_RESULT_BAD_JOB;
        }
        driver.schedule(job);
        return SCHEDULE_RESULT_SUCCESS;
    }

    /** Like schedule, but throws IllegalStateException when the job can't be scheduled. */
    public void mustSchedule(Job job) {
        int result = schedule(job);
        if (result != SCHEDULE_RESULT_SUCCESS) {
            // The library throws its own ScheduleFailedException here; this stub throws
            // IllegalStateException instead.
            throw new IllegalStateException("Job could not be scheduled, result " + result);
        }
    }
}
