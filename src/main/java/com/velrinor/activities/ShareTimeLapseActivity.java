/*
 * Opens the share flow for the series named by the PHOTO_SERIES_FILENAME extra and closes at once.
 * It shows no layout and returns RESULT_OK with the BUILT status. Without extras the series is
 * made from a null name.
 */
package com.velrinor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velrinor.model.PhotoSeries;

/**
 * Shares the built time lapse video of a series, then returns.
 */
public class ShareTimeLapseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		String _photoSeriesFilename = (extras != null ? extras.getString("PHOTO_SERIES_FILENAME") : null);
		PhotoSeries _currentPhotoSeries = new PhotoSeries(_photoSeriesFilename);

		CommonActivityMethods.launchShareVideoActivity(this, _currentPhotoSeries);

		Intent i = new Intent();
		i.putExtra(ActivityConstants.TIME_SERIES_BUILD_STATUS, ActivityConstants.TIME_SERIES_BUILD_STATUS_BUILT);
		setResult(Activity.RESULT_OK, i);
		// Finishes right after launching the share flow, without waiting for it.
		finish();
	}
}
