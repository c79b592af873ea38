// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): an authentication failure the user has been notified about.
package com.google.android.gms.auth;

public class UserRecoverableNotifiedException extends GoogleAuthException {
    public UserRecoverableNotifiedException(String message) {
        super(message);
    }
}
