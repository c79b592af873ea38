// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): the contents of a Drive file (the project only names the type).
package com.google.android.gms.drive;

public interface DriveContents {
}
