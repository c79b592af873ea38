/*
 * Checks reminder scheduling under Robolectric with mounted storage: series made through
 * makeSeries or the new-series form, the reminders job, a boot broadcast and the launcher screen
 * each set alarms, and a fired alarm posts a notification that opens the camera. Alarms are read
 * from ShadowAlarmManager and told apart by the service class their pending intent starts, through
 * servicesOf and alarmsOf. assertDueAt accepts a trigger time from the due moment up to 3 seconds
 * after it. at builds due moments from a day, an hour and a minute, so the expected times are
 * computed by the test and not taken from the code under test.
 */
package com.velrinor.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.text.format.DateFormat;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.velrinor.R;
import com.velrinor.activities.ActivityConstants;
import com.velrinor.activities.NewPhotoSeriesActivity;
import com.velrinor.activities.NewTakePhotoActivity;
import com.velrinor.activities.SelectTimeLapseActivity;
import com.velrinor.model.PhotoSeries;
import com.velrinor.photosync.SyncJobService;
import com.velrinor.preferences.GlobalPreferences;
import com.velrinor.util.Util;
import com.velrinor.widgets.TimePreferenceDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	private Application app;
	/**
	 * The shadow of the app's AlarmManager, read for every alarm check.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** A series made as the new series form makes it: its settings file, then its reminders. */
	private void makeSeries(String name, String interval, int weekday, int monthday, int hour, int minute) throws Exception {
		PhotoSeries series = new PhotoSeries(name);
		series.getSettings().setReminderInterval(interval);
		series.getSettings().setReminderWeekday(weekday);
		series.getSettings().setReminderMonthday(monthday);
		// Only the hour and minute matter here; the tests compute due times from those alone.
		series.getSettings().setReminderTime(new Date(2001, 1, 1, hour, minute));
		series.createPhotoSeriesSettingsFile();
		series.setupRequiredReminders(app);
	}

	/** The alarm is due at the reminder time, within the seconds of the dispatcher's window; never before it
	 * (the fired alarm would then find the same reminder still ahead and set it again and again). */
	private static void assertDueAt(Calendar due, ScheduledAlarm alarm) {
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// Milliseconds after due: for due 9:30:00.000, 9:30:01.500 gives 1500 and passes, 9:29:59
		// gives -1000 and fails.
		long late = alarm.triggerAtTime - due.getTimeInMillis();
		assertTrue("alarm at " + alarm.triggerAtTime + " for " + due.getTimeInMillis(), late >= 0 && late < 3000);
	}

	private static Calendar at(Calendar day, int hour, int minute) {
		// Cloned so the caller's calendar stays unchanged; seconds and milliseconds are zeroed so
		// due times fall on whole minutes.
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static List<String> servicesOf(List<ScheduledAlarm> scheduled) {
		List<String> services = new ArrayList<String>();
		// The class name of the component each alarm's saved intent targets.
		for (ScheduledAlarm a : scheduled) services.add(shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
		return services;
	}

	@Test
	public void dailyReminderMadeThroughTheFormFiresOnceWithANotificationThatOpensTheCamera() throws Exception {
		// Today's reminder time passed a minute ago: the next one is tomorrow at that time
		Calendar due = Calendar.getInstance();
		due.add(Calendar.MINUTE, -1);
		due = at(due, due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE));
		due.add(Calendar.DAY_OF_YEAR, 1);

		// The app starts (scheduling the reminders job); a daily series named with a space is saved from the form
		SelectTimeLapseActivity launcher = Robolectric.buildActivity(SelectTimeLapseActivity.class).setup().get();
		List<ScheduledAlarm> atStart = alarms.getScheduledAlarms();
		// The reminders job's intent is kept from the launch alarms; if none was scheduled,
		// indexOf gives -1 and get throws.
		Intent remindersJob = shadowOf(atStart.get(servicesOf(atStart).indexOf(ReminderJobService.class.getName())).operation).getSavedIntent();
		shadowOf(launcher).clickMenuItem(R.id.select_time_lapse_menu_new);
		// The form is built from the intent the menu item started.
		NewPhotoSeriesActivity form = Robolectric.buildActivity(NewPhotoSeriesActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		((EditText) form.findViewById(R.id.new_photo_series_name_edit_text)).setText("Morning walk");
		((CompoundButton) form.findViewById(R.id.new_photo_series_remind_me_checkbox)).setChecked(true);
		form.findViewById(R.id.new_photo_series_reminder_pick_time_button).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE));
		// button1 is the dialog's positive button, which confirms the chosen time.
		time.findViewById(android.R.id.button1).performClick();
		form.findViewById(R.id.new_photo_series_save_button).performClick();

		// The reminders job sets the same alarm again: one alarm for the series
		Robolectric.buildService(ReminderJobService.class, remindersJob).create().startCommand(0, 1);
		List<ScheduledAlarm> reminders = alarmsOf(AlarmTriggerService.class);
		assertEquals(1, reminders.size());
		assertDueAt(due, reminders.get(0));
		// Firing is simulated by starting the service with the alarm's own intent.
		Robolectric.buildService(AlarmTriggerService.class, shadowOf(reminders.get(0).operation).getSavedIntent()).create().startCommand(0, 1);

		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals(ActivityConstants.CHANNEL_ID, n.getChannelId());
		// The name was typed with a space; the title and extra expect it with an underscore.
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith(" - Morning_walk"));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NewTakePhotoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Morning_walk", open.getStringExtra(ActivityConstants.EXTRA_PHOTO_SERIES_NAME));
		reminders = alarmsOf(AlarmTriggerService.class);
		assertEquals(1, reminders.size());
		// After firing, the alarm must still be set for the same due time rather than moved.
		assertDueAt(due, reminders.get(0));
	}

	private List<ScheduledAlarm> alarmsOf(Class<?> service) {
		List<ScheduledAlarm> of = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) of.add(a);
		}
		return of;
	}

	@Test
	public void weeklyAndMonthlyRemindersFallOnTheChosenDays() throws Exception {
		Calendar now = Calendar.getInstance();
		// DAY_OF_WEEK runs 1 to 7 from Sunday, and this adds two days with wraparound: 1 gives 3,
		// 6 gives 1, 7 gives 2.
		int inTwoDays = (now.get(Calendar.DAY_OF_WEEK) + 1) % 7 + 1;
		makeSeries("Weekly", "weekly", inTwoDays, 1, 9, 30);
		Calendar due = at(now, 9, 30);
		due.add(Calendar.DAY_OF_YEAR, 2);
		// getNextScheduledAlarm removes the alarm it returns, so the weekly alarm is off the list
		// before the monthly series is made.
		assertDueAt(due, alarms.getNextScheduledAlarm());

		makeSeries("Monthly", "monthly", Calendar.MONDAY, 28, 18, 5);
		due = at(now, 18, 5);
		due.set(Calendar.DAY_OF_MONTH, 28);
		// If the 28th at 18:05 has already passed this month, the next one is in the following
		// month.
		if (due.before(now)) due.add(Calendar.MONTH, 1);
		assertDueAt(due, alarms.getNextScheduledAlarm());
	}

	/**
	 * An empty preference screen to host the preference under test.
	 */
	public static class Settings extends PreferenceActivity {}

	@Test
	public void aReminderTimePreferenceShowsTheDefaultTimeItIsDeclaredWith() {
		PreferenceActivity prefs = Robolectric.buildActivity(Settings.class).setup().get();
		TimePreferenceDialog time = new TimePreferenceDialog(prefs, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.key, "reminder_time").addAttribute(android.R.attr.defaultValue, "3600000").build());
		prefs.getPreferenceManager().createPreferenceScreen(prefs).addPreference(time);
		// The summary must show that default formatted as a time, before any value is stored.
		assertEquals(DateFormat.getTimeFormat(prefs).format(new Date(3600000)), time.getSummary());
	}

	@Test
	public void afterABootOnlyTheSeriesWithAReminderGetsItsAlarmAgain() throws Exception {
		makeSeries("No reminder", "never", Calendar.MONDAY, 1, 9, 0);
		// A series with interval "never" sets no alarm at all.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		makeSeries("Weekly", "weekly", Calendar.SUNDAY, 1, 7, 45);
		ScheduledAlarm beforeBoot = alarms.getNextScheduledAlarm(); // a reboot loses the alarms

		// The boot broadcast must start BootSchedulerService and take a wake lock, held until the
		// service's work ends.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BootSchedulerService.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		Robolectric.buildService(BootSchedulerService.class, started).create().startCommand(0, 1);
		// Every looper is idled so work the service posts elsewhere also runs.
		for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();

		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		// One alarm, for the weekly series only, at its time before the boot within 3000 ms.
		assertEquals(beforeBoot.triggerAtTime, scheduled.get(0).triggerAtTime, 3000);
		assertFalse(lock.isHeld());
	}

	@Test
	public void theAppsStartMakesTheChannelAndSchedulesTheRemindersAndBackupJobs() throws Exception {
		// Sync is enabled first so the launch also schedules the backup job.
		GlobalPreferences.setSyncEnabled(app, true);
		Robolectric.buildActivity(SelectTimeLapseActivity.class).setup();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(nm.getNotificationChannel(ActivityConstants.CHANNEL_ID));
		// The launch records the current app version as the last launched one.
		assertEquals(Util.getCurrentAppVersion(app), GlobalPreferences.getLastLaunchedAppVersion(app));
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		List<String> services = servicesOf(scheduled);
		assertTrue(services.contains(SyncJobService.class.getName()));

		// The reminders job sets the alarms of every series
		makeSeries("Daily", "daily", Calendar.MONDAY, 1, 8, 0);
		alarms.getNextScheduledAlarm();
		// Uses the job intent captured at launch, from the alarm list read before the series
		// existed.
		Intent reminders = shadowOf(scheduled.get(services.indexOf(ReminderJobService.class.getName())).operation).getSavedIntent();
		Robolectric.buildService(ReminderJobService.class, reminders).create().startCommand(0, 1);
		// Running the reminders job must leave an AlarmTriggerService alarm for the daily series.
		assertTrue(servicesOf(alarms.getScheduledAlarms()).contains(AlarmTriggerService.class.getName()));
	}
}
