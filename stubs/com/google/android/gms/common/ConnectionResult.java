// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): Play services status codes.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
