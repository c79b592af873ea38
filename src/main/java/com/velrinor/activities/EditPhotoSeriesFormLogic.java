/*
 * Connects an Android form to one PhotoSeries, for both creating and editing it. The constructor
 * keeps the series and the activity. bindControls then stores the widgets and attaches listeners.
 * populateForm copies the series' settings into the widgets, and updatePhotoSeries copies them
 * back, deleting the stored video when the resolution, orientation or frame rate changes. When
 * saveOnChange is set, the change listeners go through doSaveIfRequired, which writes the form
 * into the series, saves it and sets up reminders at once; otherwise the host saves through the
 * SavePressedHandler. The reminder time lives in mHour and mMinute, which are shared by the
 * time-picker listener, the button label and updatePhotoSeries.
 */
package com.velrinor.activities;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.github.clans.fab.FloatingActionButton;
import com.velrinor.model.PhotoSeries;
import com.velrinor.model.PhotoSeriesSavingException;
import com.velrinor.model.PhotoSeriesSettings;
import com.velrinor.model.PhotoSeriesSettings.Resolution;
import com.velrinor.model.PhotoSeriesSettings.VideoFrameRates;
import com.velrinor.model.PhotoSeriesSettings.VideoResolutions;
import com.velrinor.preferences.GlobalPreferences;
import com.velrinor.util.VelrinorLog;

import java.util.Date;

/**
 * This class encapsulates common logic for create {@link PhotoSeries} and edit {@link PhotoSeries} that
 * controls editable properties of the {@link PhotoSeries}.
 */
public class EditPhotoSeriesFormLogic {

	private static final String TAG = "EditPhotoSeriesFormLogic";
	/**
	 * Id that the time button passes to Activity.showDialog; the dialog shown for it is the
	 * activity's choice, and showTimePicker builds one wired to this form.
	 */
	protected static final int TIME_DIALOG_ID = 0;
	
	/**
	 * When true, each control change saves the series immediately through doSaveIfRequired; it is
	 * false by default, so edits wait for the save button.
	 */
	private boolean saveOnChange = false;

	/**
	 * The series that the change listeners update and save; updatePhotoSeries and populateForm
	 * work on whichever series they are given instead.
	 */
	private PhotoSeries photoSeries;

	private Activity ctx;

	private CompoundButton remindMeCompoundButton;

	private Spinner reminderInterval;

	private Spinner reminderIntervalWeekday;

	private Spinner reminderIntervalMonthday;

	private Spinner selectedFPS;

	private Spinner selectedOrientation;

	private Spinner selectedResolution;

	private CompoundButton reminderLightCompoundButton;

	private EditText photoSeriesName;

	private CompoundButton useCompatibilityMode;

	private CompoundButton useFaceDetection;

	private Button pickTimeButton;

	/**
	 * Reminder hour (0 to 23), held together with mMinute for the picker, the button label and
	 * updatePhotoSeries; both start at 0 until populateForm or the picker sets them.
	 */
	protected int mHour;

	protected int mMinute;

	/**
	 * Receives save-button presses; it may be null, in which case the button does nothing.
	 */
	private SavePressedHandler saveHandler;

	/**
	 * Becomes true once a reminder time is known, either loaded by populateForm or chosen in the
	 * picker; nothing here resets it to false.
	 */
	protected boolean mTimePicked = false;

	/**
	 * Positions of the entries in the reminder interval spinner.
	 */
	private class ReminderIntervalsOptions{
		/**
		 * These values must match the order of the entries in the interval spinner, because the
		 * selection listener, updatePhotoSeries and populateForm all compare spinner positions
		 * against them.
		 */
		public static final int DAILY = 0;
		public static final int WEEKDAY = 1;
		public static final int WEEKLY = 2;
		public static final int MONTHLY = 3;
	}

	/**
	 * Creates the EditPhotoSeriesFormLogic object for the given PhotoSeries and the associated Activity ctx.
	 * @param photoSeries The PhotoSeries edited by the form.
	 * @param ctx The activity the form runs in.
	 */
	public EditPhotoSeriesFormLogic(PhotoSeries photoSeries, Activity ctx) {
		this.photoSeries = photoSeries;
		this.ctx = ctx;
	}

	/**
	 * This method is used for binding UI controls to the corresponding fields in the PhotoSeries as form elements, 
	 * with informing the logic about these controls, so that the user can modify the PhotoSeries.
	 */
	public void bindControls(EditText photoSeriesName, CompoundButton remindMeCompoundButton, 
			final Spinner reminderInterval, final LinearLayout reminderDayOptions, final Spinner reminderIntervalWeekday, 
			final Spinner reminderIntervalMonthday, CompoundButton reminderLightCompoundButton, 
			CompoundButton useFaceDetection, CompoundButton useCompatibilityMode,
			Spinner selectedFPS, Spinner selectedResolution, Spinner selectedOrientation,
			final SeekBar overlayAlpha, final TextView overlayAlphaValue,
			Button pickTimeButton, FloatingActionButton saveButton) {
		
		// The widgets are kept in fields so that updatePhotoSeries, populateForm and
		// setupReminderControls can read them later. Face detection, compatibility mode,
		// resolution, orientation, fps, overlay and save controls may be null and are then
		// skipped, while the reminder controls are used without null checks.
		this.photoSeriesName=photoSeriesName;
		this.remindMeCompoundButton=remindMeCompoundButton;
		this.reminderInterval=reminderInterval;
		this.reminderIntervalWeekday=reminderIntervalWeekday;
		this.reminderIntervalMonthday=reminderIntervalMonthday;
		this.reminderLightCompoundButton=reminderLightCompoundButton;
		
		this.useFaceDetection=useFaceDetection;
		this.useCompatibilityMode=useCompatibilityMode;
		
		this.selectedResolution=selectedResolution;
		this.selectedOrientation=selectedOrientation;
		this.selectedFPS=selectedFPS;
		this.pickTimeButton = pickTimeButton;
		
		reminderInterval.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				// Daily and weekday reminders need no day choice, so the day row is hidden; weekly
				// shows the weekday spinner and monthly shows the month-day spinner.
				if (pos==ReminderIntervalsOptions.DAILY) {
					reminderIntervalWeekday.setVisibility(View.INVISIBLE);
					reminderIntervalMonthday.setVisibility(View.GONE);
					reminderDayOptions.setVisibility(View.GONE);
				} else if (pos==ReminderIntervalsOptions.WEEKDAY) {
					reminderIntervalWeekday.setVisibility(View.INVISIBLE);
					reminderIntervalMonthday.setVisibility(View.GONE);
					reminderDayOptions.setVisibility(View.GONE);
				} else if (pos==ReminderIntervalsOptions.WEEKLY){
					reminderDayOptions.setVisibility(View.VISIBLE);
					reminderIntervalWeekday.setVisibility(View.VISIBLE);
					reminderIntervalMonthday.setVisibility(View.GONE);
				} else if (pos==ReminderIntervalsOptions.MONTHLY){
					reminderDayOptions.setVisibility(View.VISIBLE);
					reminderIntervalWeekday.setVisibility(View.GONE);
					reminderIntervalMonthday.setVisibility(View.VISIBLE);
				}
				
				// Runs after the visibility change on every selection; it only saves if
				// saveOnChange is set.
				doSaveIfRequired();
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
	
			}
	
		});
		
		remindMeCompoundButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				// Enables or disables the reminder widgets to follow the new checked state before
				// the change is saved.
				setupReminderControls();
				doSaveIfRequired();
			}
	
		});
		
		reminderLightCompoundButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				doSaveIfRequired();
			}
			
		});
		
		reminderIntervalWeekday.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				doSaveIfRequired();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		reminderIntervalMonthday.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				doSaveIfRequired();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// These optional controls only trigger a save; their values are read back in
		// updatePhotoSeries.
		if (useFaceDetection!=null){
			useFaceDetection.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					doSaveIfRequired();
				}
				
			});
		}
		if (useCompatibilityMode!=null){
			useCompatibilityMode.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					doSaveIfRequired();
				}
			});			
		}
		
		if (selectedResolution!=null){
			selectedResolution.setOnItemSelectedListener(new OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					doSaveIfRequired();
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
	
				}
			});
		}
		
		if (selectedOrientation!=null){
			selectedOrientation.setOnItemSelectedListener(new OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					doSaveIfRequired();
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
	
				}
			});
		}
		
		if (selectedFPS!=null){
			selectedFPS.setOnItemSelectedListener(new OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					doSaveIfRequired();
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
	
				}
			});
		}
		
		if (overlayAlpha!=null){
			// The seek bar works in whole percent while the setting is a fraction: a stored 0.35
			// shows as progress 35 and "35%", and the int cast truncates, so 0.357 also shows 35.
			overlayAlpha.setMax(100);
			if (overlayAlphaValue!=null){
				overlayAlphaValue.setText(((int) (photoSeries.getSettings().getOverlayAlpha()*100))+"%");
			}
			overlayAlpha.setProgress((int) (photoSeries.getSettings().getOverlayAlpha()*100));
			overlayAlpha.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The setting is written only when the drag ends, so one drag gives one save;
					// progress 35 becomes 0.35f. This is the only control whose value is written
					// here rather than in updatePhotoSeries.
					photoSeries.getSettings().setOverlayAlpha(((float) seekBar.getProgress())/100);
					doSaveIfRequired();
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only the label follows the thumb while dragging; the setting waits for
					// onStopTrackingTouch.
					if (overlayAlphaValue!=null){
						overlayAlphaValue.setText(progress+"%");
					}
				}
			});
		}

		// Brings the enabled state of the reminder widgets in line with the switch's state at bind
		// time.
		setupReminderControls();
		if (pickTimeButton!=null){
			pickTimeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ctx.showDialog(TIME_DIALOG_ID);
				}
			});
		}
		
		if (saveButton!=null){
			saveButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The handler is read at click time, so setOnSavePressedHandler may be called
					// before or after binding.
					if (EditPhotoSeriesFormLogic.this.saveHandler != null)
						EditPhotoSeriesFormLogic.this.saveHandler.onSavePressed();
				}
			});
		}
	}
	
	private void updateDisplay() {
		// Shows the time as HH:MM in 24-hour form; for example, hour 7 and minute 5 give "07:05".
		pickTimeButton.setText(
            new StringBuilder()
                    .append(pad(mHour)).append(":")
                    .append(pad(mMinute)));
	}
	
	private static String pad(int c) {
		// Left-pads with one zero below 10: 9 gives "09", and 10 gives "10".
		return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
	}

	protected void doSaveIfRequired() {
		// Writes the whole form into the series, not just the changed control, then saves and
		// invalidates the backup. A failed save is only logged, and reminders are set up again in
		// either case.
		if (saveOnChange) {
			updatePhotoSeries(photoSeries);
			try {
				photoSeries.saveSettings();
				GlobalPreferences.invalidateBackup(ctx);
			} catch (PhotoSeriesSavingException e) {
				VelrinorLog.e(TAG, e.getMessage(), e);
			}
			photoSeries.setupRequiredReminders(ctx);
		}
	}

	/**
	 * This method is used to set whether the name of the PhotoSeries is editable.
	 */
	public void setNameEditable(boolean nameEditable) {
		// Hiding the field also disables it, so it can't be edited while gone; with no bound name
		// field the call does nothing.
		if (photoSeriesName!=null){
			if (nameEditable) {
				photoSeriesName.setVisibility(TextView.VISIBLE);
				photoSeriesName.setEnabled(true);
			} else {
				photoSeriesName.setVisibility(TextView.GONE);
				photoSeriesName.setEnabled(false);
			}
		}
	}
	
	public void setOnSavePressedHandler(SavePressedHandler handler) {
		saveHandler = handler;
	}
	
	public static interface SavePressedHandler {
		public void onSavePressed();
	}
	
	protected void savePressed() {
		saveHandler.onSavePressed();
	}

	private void setupReminderControls() {
		// Each reminder widget follows the switch; the widgets stay in place and only their
		// enabled state changes.
		if (remindMeCompoundButton.isChecked()){
			reminderInterval.setEnabled(true);
			reminderIntervalWeekday.setEnabled(true);
			reminderIntervalMonthday.setEnabled(true);
			reminderLightCompoundButton.setEnabled(true);	
			pickTimeButton.setEnabled(true);
		} else {
			reminderInterval.setEnabled(false);
			reminderIntervalWeekday.setEnabled(false);
			reminderIntervalMonthday.setEnabled(false);
			reminderLightCompoundButton.setEnabled(false);
			pickTimeButton.setEnabled(false);
		}
	}

	/**
	 * This method is used to get the name of the PhotoSeries.
	 */
	public String getPhotoSeriesName() {
		// Needs a bound name field, since it is read without a null check.
		return photoSeriesName.getText().toString();
	}

	/**
	 * This method is used to update the specified PhotoSeries with the values gathered from the bound UI controls.
	 */
	public void updatePhotoSeries(PhotoSeries photoSeries) {
		if (photoSeriesName!=null){
			photoSeries.setName(photoSeriesName.getText().toString());
		}
		if (useFaceDetection!=null){
			photoSeries.getSettings().setUseFaceDetection(useFaceDetection.isChecked());
		}
		if (useCompatibilityMode!=null){
			photoSeries.getSettings().setUseCompatibilityMode(useCompatibilityMode.isChecked());
		}
		// An unchecked switch stores "never" and leaves the stored day, time and light settings as
		// they were.
		if (!remindMeCompoundButton.isChecked()){
			photoSeries.getSettings().setReminderInterval("never");
		} else {
			// Only the day kind that matches the interval is written: weekly stores the weekday
			// and monthly the month-day, both as 1-based values.
			switch (reminderInterval.getSelectedItemPosition()) {
			case ReminderIntervalsOptions.DAILY:
				photoSeries.getSettings().setReminderInterval("daily");
				break;
			case ReminderIntervalsOptions.WEEKDAY:
				photoSeries.getSettings().setReminderInterval("weekday");
				break;
			case ReminderIntervalsOptions.WEEKLY:
				photoSeries.getSettings().setReminderInterval("weekly");
				photoSeries.getSettings().setReminderWeekday(getSelectedWeekday());
				break;
			case ReminderIntervalsOptions.MONTHLY:
				photoSeries.getSettings().setReminderInterval("monthly");
				photoSeries.getSettings().setReminderMonthday(getSelectedMonthday());
				break;
			}
			
            // Only the hour and minute come from the form; the date part is a fixed value.
            Date reminderTimeData = new Date(2001,1,1,mHour,mMinute);
			photoSeries.getSettings().setReminderTime(reminderTimeData);
			
			if (reminderLightCompoundButton!=null){
				photoSeries.getSettings().setReminderLight(reminderLightCompoundButton.isChecked());
			}
		}
		if (selectedResolution!=null){
			int currentVideoWidth = photoSeries.getSettings().getVideoWidth();
			int currentVideoHeight = photoSeries.getSettings().getVideoHeight();
			
			Resolution r = VideoResolutions.allResolutions[selectedResolution.getSelectedItemPosition()];
			// A new resolution is applied, and the old video deleted, only when the selected
			// entry's width, its height, and its mp4Width compared with the larger current side
			// all differ from the current values.
			if (r.width!=currentVideoWidth &&
					r.height != currentVideoHeight && r.mp4Width != Math.max(currentVideoWidth, currentVideoHeight)){
				// The entry's width and height go straight in for a landscape series and are
				// swapped for portrait: an entry of 1280 by 720 is stored as width 720, height
				// 1280 for a portrait series.
				if (photoSeries.getSettings().isPhotoLandscape()){
					photoSeries.getSettings().setVideoWidth(r.width);
					photoSeries.getSettings().setVideoHeight(r.height);
				} else {
					photoSeries.getSettings().setVideoWidth(r.height);
					photoSeries.getSettings().setVideoHeight(r.width);
				}
				photoSeries.getSettings().setVideoResolution(r);
				photoSeries.deleteVideo();
			}
		}
		if (selectedOrientation!=null){
			String currentVideoOrientation = photoSeries.getSettings().getPhotoOrientation();

			String newVideoOrientation = PhotoSeriesSettings.ALL_ORIENTATIONS[selectedOrientation.getSelectedItemPosition()];
			// A new orientation recomputes width and height from the selected resolution, with the
			// same landscape and portrait swap, and deletes the video.
			if (!newVideoOrientation.equals(currentVideoOrientation)){
				photoSeries.getSettings().setPhotoOrientation(newVideoOrientation);
				Resolution r = VideoResolutions.allResolutions[selectedResolution.getSelectedItemPosition()];
				if (photoSeries.getSettings().isPhotoLandscape()){
					photoSeries.getSettings().setVideoWidth(r.width);
					photoSeries.getSettings().setVideoHeight(r.height);
				} else {
					photoSeries.getSettings().setVideoWidth(r.height);
					photoSeries.getSettings().setVideoHeight(r.width);
				}
				photoSeries.deleteVideo();
			}
		}
		if (selectedFPS!=null){
			int currentFPS = photoSeries.getSettings().getFps();

			int selectedFPSnumber = VideoFrameRates.allFPS[selectedFPS.getSelectedItemPosition()];
			// Changing the frame rate deletes the existing video; an unchanged rate leaves it
			// alone.
			if (currentFPS!=selectedFPSnumber){
				photoSeries.getSettings().setFps(selectedFPSnumber);
				photoSeries.deleteVideo();
			}
		}
	}

	/**
	 * This method is used to populate the bound UI controls with values from the specified PhotoSeries.
	 */
	public void populateForm(PhotoSeries photoSeries) {
		if (photoSeriesName!=null){
			photoSeriesName.setText(photoSeries.getName());
		}
		if (useFaceDetection!=null){
			useFaceDetection.setChecked(photoSeries.getSettings().useFaceDetection());
		}
		if (useCompatibilityMode!=null){
			useCompatibilityMode.setChecked(photoSeries.getSettings().useCompatibilityMode());
		}
		// Setting the switch first lets setupReminderControls enable or disable the other widgets
		// before their values are filled.
		if (photoSeries.getSettings().getReminderInterval().equals("never")){
			remindMeCompoundButton.setChecked(false);
			setupReminderControls();
		} else {
			remindMeCompoundButton.setChecked(true);
			setupReminderControls();
			reminderLightCompoundButton.setChecked(photoSeries.getSettings().useNotificationLight());
			// Hour and minute come from the next reminder time; mTimePicked marks them as known,
			// and the button label shows them.
			mHour = photoSeries.getSettings().getNextReminderTime().getHours();
			mMinute = photoSeries.getSettings().getNextReminderTime().getMinutes();
			mTimePicked = true;
			updateDisplay();
			
			if (photoSeries.getSettings().getReminderInterval().equals("daily")){
				reminderInterval.setSelection(ReminderIntervalsOptions.DAILY);
			} else if (photoSeries.getSettings().getReminderInterval().equals("weekday")){
				reminderInterval.setSelection(ReminderIntervalsOptions.WEEKDAY);
			} else if (photoSeries.getSettings().getReminderInterval().equals("weekly")){
				reminderInterval.setSelection(ReminderIntervalsOptions.WEEKLY);
				// Stored weekday and month-day are 1-based while spinner positions are 0-based: a
				// stored weekday 3 selects position 2, which getSelectedWeekday turns back into 3.
				reminderIntervalWeekday.setSelection(photoSeries.getSettings().getReminderWeekday()-1);
			} else if (photoSeries.getSettings().getReminderInterval().equals("monthly")){
				reminderInterval.setSelection(ReminderIntervalsOptions.MONTHLY);
				reminderIntervalMonthday.setSelection(photoSeries.getSettings().getReminderMonthDay()-1);
			}
		}
		if (selectedResolution!=null){
			int selectedResolutionIndex = 0;
			// The loop has no break, so the last matching entry wins; with no match, the first
			// entry (index 0) is selected.
			for (int i=0;i<VideoResolutions.allResolutions.length;i++){
				Resolution currentRes = VideoResolutions.allResolutions[i];
				if (photoSeries.getSettings().isPhotoLandscape()){
					if (photoSeries.getSettings().getVideoWidth()==currentRes.width &&
							photoSeries.getSettings().getVideoHeight()==currentRes.height
							|| photoSeries.getSettings().getVideoWidth()==currentRes.mp4Width &&
							photoSeries.getSettings().getVideoHeight()==currentRes.mp4Height){
						selectedResolutionIndex = i;
					}
				} else {
					// For a portrait series, the stored size may be either swapped or unswapped,
					// so both are accepted, along with the swapped mp4 size.
					if (photoSeries.getSettings().getVideoHeight()==currentRes.width &&
							photoSeries.getSettings().getVideoWidth()==currentRes.height
							|| photoSeries.getSettings().getVideoHeight()==currentRes.mp4Width &&
							photoSeries.getSettings().getVideoWidth()==currentRes.mp4Height
							|| photoSeries.getSettings().getVideoWidth()==currentRes.width &&
							photoSeries.getSettings().getVideoHeight()==currentRes.height){
						selectedResolutionIndex = i;
					}
				}
			}
			selectedResolution.setSelection(selectedResolutionIndex);
		}
		if (selectedOrientation!=null){
			int selectedOrientationIndex = 0;
			// Same search as for resolution: the last matching orientation wins, and index 0 is
			// the default.
			for (int i=0;i<PhotoSeriesSettings.ALL_ORIENTATIONS.length;i++){
				String currentOrientation = PhotoSeriesSettings.ALL_ORIENTATIONS[i];
				if (currentOrientation.equals(photoSeries.getSettings().getPhotoOrientation())){
					selectedOrientationIndex = i;
				}
			}
			selectedOrientation.setSelection(selectedOrientationIndex);
		}
		if (selectedFPS!=null){
			int selectedFPSIndex = 0;
			for (int i=0;i<VideoFrameRates.allFPS.length;i++){
				int currentFPS = VideoFrameRates.allFPS[i];
				if (photoSeries.getSettings().getFps()==currentFPS){
					selectedFPSIndex = i;
				}
			}
			selectedFPS.setSelection(selectedFPSIndex);
		}
	}

	private int getSelectedMonthday() {
		// Converts the 0-based position to the 1-based day that populateForm reverses: position 0
		// gives 1.
		return reminderIntervalMonthday.getSelectedItemPosition()+1;
	}

	private int getSelectedWeekday() {
		return reminderIntervalWeekday.getSelectedItemPosition()+1;
	}

	/**
	 * Enable this after populateForm. The setChecked calls there fire the change listeners, and
	 * with saving on they would write a half-filled form into the series.
	 */
	public void setSaveOnChange(boolean saveOnChange) {
		this.saveOnChange = saveOnChange;
	}
	
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            // Stores the chosen time, refreshes the button label and saves if saveOnChange is set.
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            	mTimePicked = true;
                mHour = hourOfDay;
                mMinute = minute;
                updateDisplay();
                doSaveIfRequired();
            }
        };

	public TimePickerDialog showTimePicker() {
        // Opens at the current mHour and mMinute; false selects 12-hour display in the picker.
        return new TimePickerDialog(ctx,
                mTimeSetListener, mHour, mMinute, false);		
	}

	public boolean isDateSelected() {
		return mTimePicked;
	}
}
