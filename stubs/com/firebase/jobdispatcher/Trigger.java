// Stand-in for the com.firebase.jobdispatcher library (it needs Google Play services): when a job may run: a window of seconds from now.
package com.firebase.jobdispatcher;

public final class Trigger {
    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    /** Run between windowStart and windowEnd seconds from now (taken as given, not checked). */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }
}
