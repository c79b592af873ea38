// Stand-in for the com.firebase.jobdispatcher library (it needs Google Play services): conditions a job waits for (accepted, not enforced: an alarm has none).
package com.firebase.jobdispatcher;

public final class Constraint {
    public static final int ON_ANY_NETWORK = 2;
    public static final int DEVICE_CHARGING = 4;

    private Constraint() {
    }
}
