/*
 * Lets the user drag a photo inside a frame of the same shape and then stores the resulting
 * transformation. onCreate loads the photo named by the intent's series name and photo number and
 * copies its matrix. It sizes the view to the screen width at the photo's aspect ratio and decodes
 * a bitmap at that width. Each drag translates the copied matrix in photo pixels, and showMatrix
 * redraws it in screen space. Save writes the matrix into the photo and persists it; on failure
 * the screen stays open with a toast so the user can try again.
 */
package com.velrinor.activities;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velrinor.R;
import com.velrinor.model.Photo;
import com.velrinor.model.PhotoSeries;
import com.velrinor.model.PhotoSeriesSavingException;
import com.velrinor.util.VelrinorLog;

/**
 * Lets the user drag a photo within its frame; Save stores the photo's transformation matrix.
 */
public class EditPhotoActivity extends AppCompatActivity {
	private static final String TAG = "EditPhotoActivity";

	private Photo photo;
	private Matrix matrix;
	private ImageView photoView;
	private Bitmap bitmap;
	private int photoWidth, photoHeight;
	private int viewWidth, viewHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_photo);

		PhotoSeries photoSeries = new PhotoSeries(getIntent().getStringExtra(ActivityConstants.EXTRA_PHOTO_SERIES_NAME));
		photo = photoSeries.getPhoto(getIntent().getIntExtra(ActivityConstants.EXTRA_PHOTO_NUMBER, 0));
		setTitle("Edit photo");

		// A copy, so dragging leaves the photo's own matrix untouched until Save.
		matrix = new Matrix(photo.getTransformationMatrix());
		photoWidth = photo.getWidth();
		photoHeight = photo.getHeight();
		// The view has the photo's shape, as wide as the screen
		viewWidth = CommonActivityMethods.GetScreenWidth(this);
		// Multiplying before dividing keeps integer precision: a 1080 px screen and a 4000x3000
		// photo give 1080 * 3000 / 4000 = 810.
		viewHeight = viewWidth * photoHeight / photoWidth;
		// The decoded bitmap may not match the view's size exactly, which is why showMatrix passes
		// the bitmap's own width and height.
		bitmap = CommonActivityMethods.decodeFile(photo.getFile(), viewWidth);

		photoView = (ImageView) findViewById(R.id.edit_photo_image);
		photoView.setLayoutParams(new LinearLayout.LayoutParams(viewWidth, viewHeight));
		photoView.setImageBitmap(bitmap);
		showMatrix();

		photoView.setOnTouchListener(new View.OnTouchListener() {
			private float lastX, lastY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The starting point, so the first MOVE measures its delta from where the
					// finger went down.
					lastX = event.getX();
					lastY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					// Screen pixels to photo pixels
					float scale = (float) photoWidth / viewWidth;
					// The screen delta is scaled into photo pixels: with a 4000 px photo in a 1080
					// px view the scale is about 3.7, so a 10 px drag moves the photo by about 37
					// px. postTranslate applies after the existing transform.
					matrix.postTranslate((event.getX() - lastX) * scale, (event.getY() - lastY) * scale);
					lastX = event.getX();
					lastY = event.getY();
					showMatrix();
					break;
				}
				// Consuming ACTION_DOWN is what keeps the following MOVE events coming to this
				// listener.
				return true;
			}
		});

		((Button) findViewById(R.id.edit_photo_save_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before saveSettings, which persists the photo's current state.
				photo.setMatrix(matrix);
				try {
					photo.saveSettings();
					setResult(RESULT_OK);
					finish();
				} catch (PhotoSeriesSavingException e) {
					// The matrix stays set on the in-memory photo, so pressing Save again retries
					// with the same position.
					VelrinorLog.e(TAG, e.getMessage(), e);
					Toast.makeText(EditPhotoActivity.this, "Could not save! - " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void showMatrix() {
		// Converts the photo-space matrix for the actual bitmap and view sizes before applying it
		// to the ImageView.
		CommonActivityMethods.setImageMatrix(photoView, bitmap, Photo.getTransformationMatrixFittedToScreenSpace(photoWidth, photoHeight,
				bitmap.getWidth(), bitmap.getHeight(), viewWidth, viewHeight, matrix), viewWidth, viewHeight);
	}
}
