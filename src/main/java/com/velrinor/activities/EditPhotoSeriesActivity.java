/*
 * Shows the settings of an existing series, with EditPhotoSeriesFormLogic owning the form's
 * behaviour. onCreate fills the three choice spinners and hands every control to the form logic.
 * It then loads the series' values into the form, locks the name, and only then switches on saving
 * after each change. The time picker dialog is built by the form logic through the legacy
 * onCreateDialog id mechanism.
 */
package com.velrinor.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrinor.R;
import com.velrinor.model.PhotoSeries;
import com.velrinor.model.PhotoSeriesSettings;
import com.velrinor.model.PhotoSeriesSettings.VideoFrameRates;
import com.velrinor.model.PhotoSeriesSettings.VideoResolutions;

/**
 * The settings of an existing series; each change is saved at once.
 */
public class EditPhotoSeriesActivity extends AppCompatActivity {
	/** Tag for logging **/
	@SuppressWarnings("unused")
	private static final String TAG = "EditPhotoSeriesActivity";

	private EditPhotoSeriesFormLogic editPhotoSeriesFormLogic;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_photo_series);

		PhotoSeries photoSeries = new PhotoSeries(getIntent().getStringExtra(ActivityConstants.EXTRA_PHOTO_SERIES_NAME));
		editPhotoSeriesFormLogic = new EditPhotoSeriesFormLogic(photoSeries, this);
		setTitle(photoSeries.getName() + " settings");

		// The spinners' choices, in the order the form logic reads their positions
		Integer[] fps = new Integer[VideoFrameRates.allFPS.length];
		for (int i = 0; i < fps.length; i++) fps[i] = VideoFrameRates.allFPS[i];
		String[] resolutions = new String[VideoResolutions.allResolutions.length];
		// A resolution is shown by its name.
		for (int i = 0; i < resolutions.length; i++) resolutions[i] = VideoResolutions.allResolutions[i].name;
		Spinner selectedFPS = spinner(R.id.edit_photo_series_fps, fps);
		Spinner selectedResolution = spinner(R.id.edit_photo_series_resolution, resolutions);
		Spinner selectedOrientation = spinner(R.id.edit_photo_series_orientation, PhotoSeriesSettings.ALL_ORIENTATIONS);

		// The controls are passed positionally, so their order must match bindControls'
		// parameters.
		editPhotoSeriesFormLogic.bindControls((EditText) findViewById(R.id.edit_photo_series_name_edit_text),
				(CompoundButton) findViewById(R.id.edit_photo_series_remind_me_checkbox),
				(Spinner) findViewById(R.id.edit_photo_series_reminder_interval),
				(LinearLayout) findViewById(R.id.edit_photo_series_reminder_day_options_layout),
				(Spinner) findViewById(R.id.edit_photo_series_reminder_interval_weekday),
				(Spinner) findViewById(R.id.edit_photo_series_reminder_interval_monthday),
				(CompoundButton) findViewById(R.id.edit_photo_series_reminder_notification_light),
				(CompoundButton) findViewById(R.id.edit_photo_series_face_detection_checkbox),
				(CompoundButton) findViewById(R.id.edit_photo_series_compatibility_mode_checkbox),
				selectedFPS,
				selectedResolution,
				selectedOrientation,
				(SeekBar) findViewById(R.id.edit_photo_series_overlay_alpha),
				(TextView) findViewById(R.id.edit_photo_series_overlay_alpha_value),
				(Button) findViewById(R.id.edit_photo_series_reminder_pick_time_button),
				null);

		// Fills the form before save-on-change is enabled, so the controls already hold the stored
		// values when saving starts.
		editPhotoSeriesFormLogic.populateForm(photoSeries);
		editPhotoSeriesFormLogic.setNameEditable(false);
		editPhotoSeriesFormLogic.setSaveOnChange(true);
	}

	/**
	 * Binds a spinner to a plain adapter that shows each choice's toString.
	 */
	private Spinner spinner(int id, Object[] choices) {
		Spinner spinner = (Spinner) findViewById(id);
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, choices);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		return spinner;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Only the form logic's time dialog id is handled; any other id returns null.
		switch (id) {
		case EditPhotoSeriesFormLogic.TIME_DIALOG_ID: dialog = editPhotoSeriesFormLogic.showTimePicker(); break;
		}

		return dialog;
	}
}
