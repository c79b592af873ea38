/*
 * On any received broadcast, takes WakefulIntentService's static wake lock first and then starts
 * BootSchedulerService, so the lock is held before the service start is requested.
 */
package com.velrinor.scheduling;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
	private static final String TAG = "BootReceiver";

	NotificationManager mNM;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		WakefulIntentService.acquireStaticLock(context);
        Intent bootIntent = new Intent(context, BootSchedulerService.class);
        Log.i(TAG, "Starting BootSchedulerService");
        context.startService(bootIntent);
	}
	
		
}
