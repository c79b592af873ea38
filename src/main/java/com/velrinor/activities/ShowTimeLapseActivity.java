/*
 * Plays the series' built time lapse video, with media controls, as soon as the screen opens. The
 * RESULT_OK with BUILT status is set up front, so the caller gets it whenever the user leaves. The
 * series comes from the PHOTO_SERIES_FILENAME extra, or a null name when there are no extras.
 */
package com.velrinor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.velrinor.R;
import com.velrinor.model.PhotoSeries;

/**
 * Plays the built time lapse video of a series.
 */
public class ShowTimeLapseActivity extends AppCompatActivity {

	private PhotoSeries _currentPhotoSeries;
	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_time_lapse);

		Bundle extras = getIntent().getExtras();
		String _photoSeriesFilename = (extras != null ? extras.getString("PHOTO_SERIES_FILENAME") : null);
		_currentPhotoSeries = new PhotoSeries(_photoSeriesFilename);
		setTitle(_currentPhotoSeries.getName());

		videoView = (VideoView)findViewById(R.id.show_time_lapse_video);
		videoView.setMediaController(new MediaController(this));
		// The video is read from the path the series reports for its built video.
		videoView.setVideoPath(_currentPhotoSeries.getVideoAbsolutePath());
		videoView.start();

		Intent i = new Intent();
		i.putExtra(ActivityConstants.TIME_SERIES_BUILD_STATUS, ActivityConstants.TIME_SERIES_BUILD_STATUS_BUILT);
		// The screen does not finish itself; this result is delivered when the user leaves.
		setResult(Activity.RESULT_OK, i);
	}
}
