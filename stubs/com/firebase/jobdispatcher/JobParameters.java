// Stand-in for the com.firebase.jobdispatcher library (it needs Google Play services): what a running job is told: its tag and extras.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * An interface in the library; a class in this stub.
 */
public final class JobParameters {
    private final String tag;
    private final Bundle extras;

    public JobParameters(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
