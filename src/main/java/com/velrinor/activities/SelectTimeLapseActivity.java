/*
 * The start screen, listing every photo series. onCreate does the app-wide setup: it creates the
 * notification channel, schedules the reminder job and, if enabled, the sync job. On the first
 * launch of each new app version it also runs the account check. onResume loads all series on a
 * background task, which hands the list to photosLoaded. photosLoaded builds rows of name and last
 * thumbnail. A tap opens the series, and the menu opens new series, backup and info.
 */
package com.velrinor.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrinor.R;
import com.velrinor.model.PhotoSeries;
import com.velrinor.models.viewmodel.LoadPhotoSeriesAsyncTask;
import com.velrinor.models.viewmodel.LoadPhotoTaskOwnerInterface;
import com.velrinor.photosync.SyncJobService;
import com.velrinor.preferences.GlobalPreferences;
import com.velrinor.scheduling.ReminderJobService;
import com.velrinor.util.Util;
import com.velrinor.views.ImageThreadLoader;

import java.util.ArrayList;

/**
 * The app's start: lists every photo series with its last thumbnail.
 */
public class SelectTimeLapseActivity extends AppCompatActivity implements LoadPhotoTaskOwnerInterface {
	/** Tag for logging **/
	@SuppressWarnings("unused")
	private static final String TAG = "SelectTimeLapseActivity";

	private ListView photoSeriesList;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_time_lapse);

		// The channel every notification of the app is posted on, the reminder and backup jobs, and once per new app version the account check
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					ActivityConstants.CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// Scheduled on every creation of this screen.
		ReminderJobService.scheduleReminders(this);
		if (GlobalPreferences.isSyncEnabled(this)) SyncJobService.scheduleSync(this);
		int appVersion = Util.getCurrentAppVersion(this);
		// The stored version is updated after the check, so the check runs once per app version.
		if (GlobalPreferences.getLastLaunchedAppVersion(this) != appVersion) {
			CommonActivityMethods.checkPlatformUpgradeAccountIssue(this);
			GlobalPreferences.setLastLaunchedAppVersion(this, appVersion);
		}

		photoSeriesList = (ListView) findViewById(R.id.select_time_lapse_list);
		photoSeriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CommonActivityMethods.LaunchShowPhotoSeriesActivity(SelectTimeLapseActivity.this,
						(PhotoSeries) parent.getItemAtPosition(position));
			}
		});
	}

	/** The list is loaded each time the user comes back to it. */
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up series that were created, changed or deleted on other
		// screens.
		new LoadPhotoSeriesAsyncTask(this) {
			@Override
			public Object process(Object arg) {
				ArrayList<PhotoSeries> allPhotoSeries = PhotoSeries.LoadAllPhotoSeries();
				for (PhotoSeries series : allPhotoSeries) {
					// Makes the last thumbnail now, off the main thread
					if (!series.hasNoPhotos()) series.getLastThumbnailAbsolutePath();
				}
				// This list is what photosLoaded receives as its argument.
				return allPhotoSeries;
			}
		}.execute(PhotoSeries.getPhotoADayFolder());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void photosLoaded(Object folders) {
		photoSeriesList.setAdapter(new ArrayAdapter<PhotoSeries>(this, R.layout.select_time_lapse_row,
				(ArrayList<PhotoSeries>) folders) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused; only a new row is inflated.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.select_time_lapse_row, parent, false);
				}
				PhotoSeries series = getItem(position);
				((TextView) convertView.findViewById(R.id.select_time_lapse_row_name)).setText(series.getName());
				ImageView thumbnail = (ImageView) convertView.findViewById(R.id.select_time_lapse_row_thumbnail);
				if (series.hasNoPhotos()) {
					thumbnail.setImageResource(R.drawable.preview_placeholder);
				} else {
					// Decoded here during binding, at a 128x128 target size, from the thumbnail
					// made during loading.
					thumbnail.setImageBitmap(ImageThreadLoader.decodeSampledBitmapFromFile(
							series.getLastThumbnailAbsolutePath(), 128, 128));
				}
				return convertView;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.select_time_lapse, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.select_time_lapse_menu_new:
			startActivityForResult(new Intent(this, NewPhotoSeriesActivity.class), ActivityConstants.ACTIVITY_NEW_TIMELAPSE);
			return true;
		case R.id.select_time_lapse_menu_backup:
			startActivityForResult(new Intent(this, BackupRestoreActivity.class), ActivityConstants.ACTIVITY_PHOTO_SYNC);
			return true;
		case R.id.select_time_lapse_menu_info:
			CommonActivityMethods.LaunchShowInfoActivity(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
