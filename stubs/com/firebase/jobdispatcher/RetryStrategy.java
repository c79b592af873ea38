// Stand-in for the com.firebase.jobdispatcher library (it needs Google Play services): how a failed job is retried (accepted; this stand-in makes no retries).
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
