/*
 * Schedules the photo series alarms off the UI thread, using the first Context passed to execute.
 */
package com.velrinor.videoencoding;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Debug;

import com.velrinor.activities.CommonActivityMethods;
import com.velrinor.model.PhotoSeries;

public class ScheduleAlarmsTask extends AsyncTask<Context, Integer, Long> {
	
	@Override
	protected Long doInBackground(Context... params) {
		if (CommonActivityMethods.DEVELOPER_MODE) Debug.waitForDebugger();
		// execute must be given at least one Context, or params[0] throws
		// ArrayIndexOutOfBoundsException.
		PhotoSeries.scheduleAlarms(params[0]);
		return Long.valueOf(1);
	}

}
