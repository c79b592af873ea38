// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): an asynchronous operation (the project only names the type).
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
}
