// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): an OAuth scope.
package com.google.android.gms.common.api;

public final class Scope {
    /**
     * The uri is dropped here; the library's Scope keeps it for getScopeUri.
     */
    public Scope(String uri) {
    }
}
