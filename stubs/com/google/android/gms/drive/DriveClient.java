// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): the Drive client (the project only names the type).
package com.google.android.gms.drive;

public abstract class DriveClient {
}
