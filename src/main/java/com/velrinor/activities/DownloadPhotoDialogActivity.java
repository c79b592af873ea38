/*
 * A dialog-style screen confirms importing one image, given as the intent's data Uri, into the
 * photo series named by the PHOTO_SERIES_FILENAME extra, and picks the date it is filed under. It
 * shows a downsampled preview and seeds the date from the photo's taken date or the current time.
 * The date is moved forward a minute at a time until the series folder has no file with that name.
 * Import returns the Uri and the date in milliseconds under DATE with RESULT_OK, and cancel
 * returns RESULT_CANCELED with no data.
 */
package com.velrinor.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;

import com.velrinor.R;
import com.velrinor.model.Photo;
import com.velrinor.model.PhotoSeries;
import com.velrinor.util.VelrinorLog;
import com.velrinor.util.Util;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DownloadPhotoDialogActivity extends Activity {

	private static final String TAG = "DownloadPhotoDialogActivity";
	private Uri mImageUri;
	private Date mDate;
	private PhotoSeries _currentPhotoSeries;
	private ImageView previewImage;
	private Button importButton, datePickerButton;
	private Button cancelButton;
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private final int DATE_DIALOG_ID = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_photo_quickaction_layout);
		mImageUri = getIntent().getData();
		Bundle extras = getIntent().getExtras();
		String _photoSeriesFilename = null;
		if (extras != null) {
			_photoSeriesFilename = extras
					.getString("PHOTO_SERIES_FILENAME");
		}
		_currentPhotoSeries = new PhotoSeries(_photoSeriesFilename);

		previewImage = (ImageView)findViewById(R.id.download_photo_quickaction_image_preview);
		if (mImageUri != null) {
			// The preview is decoded with requiredWidth 200, so the sample size keeps halving the
			// width only while the result stays at least 200 wide.
			previewImage.setImageBitmap(CommonActivityMethods.decodeUri(this,mImageUri,200,null));
		}
		//register callbacks
		datePickerButton = (Button)findViewById(R.id.download_photo_date_picker_button);
		datePickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
		Date dateTaken = Util.getDatePhotoTaken(this, mImageUri);
		if (dateTaken != null) {
			mDate = dateTaken;
		} else {

			mDate = new Date();
		}


		boolean newfilenameFound = false;
		// Filenames derive from the date through Photo.dateToFilename, and mDate itself moves one
		// minute per clash. Example: if files exist for 10:00 and 10:01, 10:02 is used.
		while (!newfilenameFound) {
			String newFilename = _currentPhotoSeries.getAbsolutePath() + "/"
					+ Photo.dateToFilename(mDate);
			File existingFile = new File(newFilename);
			if (existingFile.exists()) {
				mDate.setMinutes(mDate.getMinutes() + 1);
			} else {
				newfilenameFound = true;
			}
		}

		// The button text is set only when a taken date was found; otherwise it keeps its layout
		// text while mDate holds the current time.
		if (dateTaken != null)  {
			updateDateButton();
		}

		importButton = (Button)findViewById(R.id.download_photo_import_button);
		importButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setData(mImageUri);
				// DATE is epoch milliseconds after any minute adjustment.
				i.putExtra("DATE", mDate.getTime());
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});

		cancelButton = (Button)findViewById(R.id.download_photo_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case DATE_DIALOG_ID:

			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			dialog = new DatePickerDialog(this, mDateSetListener, year, month,
					day);
			break;
		default:
			VelrinorLog.e(TAG, "Invalid dialog id");
			dialog = null;
		}

		return dialog;
	}

	final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int yearSelected,
				int monthOfYear, int dayOfMonth) {

			// The time of day survives a date change, but seconds reset to zero. Date's year
			// argument counts from 1900, so 2020 is passed as 120.
			int dateHours = mDate.getHours();
			int dateMinutes = mDate.getMinutes();
			mDate = new Date(yearSelected - 1900, monthOfYear, dayOfMonth);
			mDate.setHours(dateHours);
			mDate.setMinutes(dateMinutes);
			// Same collision step as in onCreate, so the picked date cannot name an existing file.
			while (new File(_currentPhotoSeries.getAbsolutePath(), Photo.dateToFilename(mDate)).exists()) {
				mDate.setMinutes(mDate.getMinutes() + 1);
			}
			updateDateButton();
		}
	};

	/**
	 * Uses the device's locale date format, which shows the date only, not the adjusted time.
	 */
	protected void updateDateButton() {

		DateFormat dateFormat = android.text.format.DateFormat
				.getDateFormat(this);

		datePickerButton.setText(dateFormat.format(mDate));
	}
}
