package com.velrinor.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.velrinor.R;
import com.velrinor.model.PhotoSeries;
import com.velrinor.model.PhotoSeriesSavingException;

import java.io.File;

/**
 * Form for creating a photo series. Saving writes the settings file and sets up reminders, then
 * opens the photo activity; a failure at any step leaves the form open.
 */
public class NewPhotoSeriesActivity extends AppCompatActivity {
	/** Tag for logging **/
	@SuppressWarnings("unused")
	private static final String TAG = "NewPhotoSeriesActivity";
	
	// These are the objects on which this activity works
	PhotoSeries photoSeries;
	
	// These are the visual components found in new_photo_series_layout.xml
	private EditText photoSeriesName;
	private CompoundButton remindMeCompoundButton;
	private Spinner reminderInterval;
    private LinearLayout reminderDayOptions;
    private Spinner reminderIntervalWeekday;
    private Spinner reminderIntervalMonthday;
    private CompoundButton reminderLightCheckbox;
	private Button picktimeButton;

	// Buttons
	private FloatingActionButton saveButton;
	private Button cancelButton;
	
	private EditPhotoSeriesFormLogic editPhotoSeriesFormLogic;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set up the basic view stuff
		setContentView(R.layout.new_photo_series_layout);
		
		// The form logic holds this same instance, so updatePhotoSeries writes the form values
		// into the object that saveNewPhotoSeries later persists.
		photoSeries = new PhotoSeries();
		editPhotoSeriesFormLogic = new EditPhotoSeriesFormLogic(photoSeries, this);
		setTitle("New Velrinor");

        // Bind the UI controls to the correct values.
        photoSeriesName = (EditText) findViewById(R.id.new_photo_series_name_edit_text);
        remindMeCompoundButton = (CompoundButton) findViewById(R.id.new_photo_series_remind_me_checkbox);
        reminderInterval = (Spinner) findViewById(R.id.new_photo_series_reminder_interval);
        reminderDayOptions = (LinearLayout) findViewById(R.id.new_photo_series_reminder_day_options_layout);
        reminderIntervalWeekday = (Spinner) findViewById(R.id.new_photo_series_reminder_interval_weekday);
        reminderIntervalMonthday = (Spinner) findViewById(R.id.new_photo_series_reminder_interval_monthday);
        reminderLightCheckbox = (CompoundButton) findViewById(R.id.new_photo_series_reminder_notification_light);
        picktimeButton = (Button) findViewById(R.id.new_photo_series_reminder_pick_time_button);

		// Buttons
		saveButton = (FloatingActionButton) findViewById(R.id.new_photo_series_save_button);

        editPhotoSeriesFormLogic.bindControls(photoSeriesName,
                remindMeCompoundButton,
                reminderInterval,
                reminderDayOptions,
                reminderIntervalWeekday,
                reminderIntervalMonthday,
                reminderLightCheckbox,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                picktimeButton,
                saveButton);

		// Populate the form.
		editPhotoSeriesFormLogic.populateForm(photoSeries);
		// Save presses reach this activity through the form logic, which owns the save button
		// passed to bindControls above.
		editPhotoSeriesFormLogic.setOnSavePressedHandler(new EditPhotoSeriesFormLogic.SavePressedHandler() {
			@Override
			public void onSavePressed() {
				saveNewPhotoSeries();
			}
		});

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		 switch(id) {
		 // Only the time picker dialog is handled; any other id returns null, so no dialog is
		 // shown.
		 case EditPhotoSeriesFormLogic.TIME_DIALOG_ID: dialog = editPhotoSeriesFormLogic.showTimePicker(); break;
		 }

		 return dialog;
	}

	/**
	 * Save the form content to the correct place and apply the settings, setup the alarms, and display the next activity
	 */
	private void saveNewPhotoSeries() {
		// Use the common code to update the object from the form.
		editPhotoSeriesFormLogic.updatePhotoSeries(photoSeries);

		// Ensure that a date has been selected if reminders are on, and that the user has selected a name.
		if (!photoSeries.getSettings().isReminderNever() && !editPhotoSeriesFormLogic.isDateSelected()) {
			Toast.makeText(this, "Please specify a date", Toast.LENGTH_LONG).show();
		} else if (photoSeries.getName().length() == 0) {
			Toast.makeText(this, "Please give a name", Toast.LENGTH_LONG).show();
		} else {
			// Ensure that the name isn't already in use.
			File photoDir = new File(photoSeries.getAbsolutePath());

			// The series directory comes from the series itself, so an existing directory means
			// the name is taken. In that case nothing is written.
			if (photoDir.exists()) {
				Toast.makeText(this, "Name in use already", Toast.LENGTH_LONG).show();
			} else {
				// If writing the settings file throws, no reminders are set and the photo activity
				// is not launched; the user stays on the form to retry.
				try {
					// Save a copy of the settings to the relevant directory.
					photoSeries.createPhotoSeriesSettingsFile();
					
					// Set up the reminders the series needs.
					photoSeries.setupRequiredReminders(this);
					
					CommonActivityMethods.launchPhotoActivity(this, photoSeries, true);
				} catch (PhotoSeriesSavingException e) {
					Log.e("NewPhotoSeriesActivity", e.getMessage(), e);
					Toast.makeText(this, "Could not save! - " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Bundle extras = getIntent().getExtras();
		super.onActivityResult(requestCode, resultCode, intent);

		// Only RESULT_OK from a child activity closes this form, and the child's intent is passed
		// up. Any other result keeps the form open.
		switch (resultCode) {
		case RESULT_OK:
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
