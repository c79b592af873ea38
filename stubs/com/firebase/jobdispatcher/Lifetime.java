// Stand-in for the com.firebase.jobdispatcher library (it needs Google Play services): how long a scheduled job lasts (accepted; the alarm set for it does not outlive a reboot).
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int UNTIL_NEXT_BOOT = 1;
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
