// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): an authentication failure the user can fix through an activity.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The activity to start for the user to fix the problem. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
