/*
 * Rotates each Photo passed to execute by the angle given at construction, on a background thread.
 * It then tells the waiting activity on the UI thread that the work is done.
 */
package com.velrinor.videoencoding;

import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;

import com.velrinor.activities.CommonActivityMethods;
import com.velrinor.model.Photo;
import com.velrinor.model.PhotoSeriesSavingException;
import com.velrinor.util.VelrinorLog;

public class RotateImageTask extends AsyncTask<Photo, Integer, Long> {
	private String TAG = "RotateImageTask";
	private WaitingActivityInterface waitingActivity;
	private int angle;
	public RotateImageTask(WaitingActivityInterface waitingActivity, int angle) {
		// In developer mode this blocks the constructing thread until a debugger attaches.
		if (CommonActivityMethods.DEVELOPER_MODE) Debug.waitForDebugger();
		this.waitingActivity = waitingActivity;
		this.angle = angle;
	}

	@Override
	protected Long doInBackground(Photo... params) {
		Log.i(TAG, "Rotation starting");
		for (Photo p : params) {
			try {
				// A failure on one photo is logged and reported as progress -1, then the loop goes
				// on to the next photo.
				p.rotate(angle);
			} catch (PhotoSeriesSavingException e) {
				VelrinorLog.e(TAG, e.getMessage(), e);
				publishProgress(-1);
			}
		}
		Log.i(TAG, "Rotation completed");
		// Returns 1 whether or not any rotation failed.
		return Long.valueOf(1);
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
	    super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		// Runs on the UI thread after doInBackground, so the activity is told of completion even
		// when some photos failed.
		waitingActivity.backgroundTaskCompleted();
	}

}
