/*
 * Shows the series' temporary photo, the one just taken, decoded at screen width. Keep moves it
 * into the series, marks the backup stale and updates the video. It then returns RESULT_OK with
 * the ADDED build status. Retake deletes the temporary photo and returns RESULT_CANCELED. If
 * saving returns false or throws, a toast asks for a retake and the screen closes without setting
 * a result.
 */
package com.velrinor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.velrinor.R;
import com.velrinor.model.PhotoSeries;
import com.velrinor.model.PhotoSeriesSavingException;
import com.velrinor.preferences.GlobalPreferences;
import com.velrinor.util.VelrinorLog;

/**
 * Shows the photo just taken (the series' temporary photo): Keep adds it to the series, Retake throws it away.
 */
public class PreviewTakenPhotoActivity extends Activity {
	private static final String TAG = "PreviewTakenPhotoActivity";

	private PhotoSeries photoSeries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_taken_photo);

		photoSeries = new PhotoSeries(getIntent().getStringExtra(ActivityConstants.EXTRA_PHOTO_SERIES_NAME));

		ImageView photoView = (ImageView) findViewById(R.id.preview_taken_photo_image);
		photoView.setImageBitmap(CommonActivityMethods.decodeFile(photoSeries.getTemporaryPhoto().getFile(),
				CommonActivityMethods.GetScreenWidth(this)));

		Button keepButton = (Button) findViewById(R.id.preview_taken_photo_keep_button);
		keepButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keepPhoto();
			}
		});

		Button retakeButton = (Button) findViewById(R.id.preview_taken_photo_retake_button);
		retakeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoSeries.deleteTemporaryPhoto();
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void keepPhoto() {
		try {
			if (photoSeries.saveTempPhotoInSeries()) {
				// The series has a new photo, so any earlier backup no longer matches it.
				GlobalPreferences.invalidateBackup(this);
				// The compatibility pipeline appends the new photo to the video built so far; the default one rebuilds
				if (photoSeries.getSettings().useCompatibilityModeOrNewVideoPipelineNotSupported()) photoSeries.renameVideoToPrevious();
				else photoSeries.deleteVideo();
				Intent result = new Intent();
				result.putExtra(ActivityConstants.TIME_SERIES_BUILD_STATUS, ActivityConstants.TIME_SERIES_BUILD_STATUS_ADDED);
				setResult(RESULT_OK, result);
				finish();
				return;
			}
		} catch (PhotoSeriesSavingException e) {
			VelrinorLog.e(TAG, e);
		}
		// Reached both when saveTempPhotoInSeries returns false and when it throws.
		Toast.makeText(this, "Could not save the photo, please take it again", Toast.LENGTH_LONG).show();
		finish();
	}
}
