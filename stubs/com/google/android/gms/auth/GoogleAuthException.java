// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): an authentication failure.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
