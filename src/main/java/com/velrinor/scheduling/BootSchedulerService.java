package com.velrinor.scheduling;

import android.content.Intent;
import android.util.Log;

import com.velrinor.model.PhotoSeries;

/**
 * Started by {@link BootReceiver} after a reboot: sets the reminders of every photo series again.
 */
public class BootSchedulerService extends WakefulIntentService {

	private static final String TAG = "BootSchedulerService";

	public BootSchedulerService() {
		super("BootSchedulerService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		Log.i(TAG, "Setting the reminders of all photo series");
		// Reminders set with the alarm manager do not survive a reboot, so they are all set again
		// here.
		PhotoSeries.scheduleAlarms(this);
	}
}
