/*
 * Stores app-wide settings for backup sync, the remote folder, the Drive root URL and the last
 * launched app version in one private SharedPreferences file named by GLOBAL_PREFS. Each public
 * getter or setter pairs a key constant with its default and goes through a private overload for
 * that value type. Each overload opens the same file. Every write goes through commit, so the
 * value is on disk before the setter returns. Dates are kept as epoch milliseconds with 0 meaning
 * no date, so a null written in comes back out as null.
 */
package com.velrinor.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.api.services.drive.Drive;

import java.util.Date;

/**
 * Holds only static members, and every method takes a Context so it can reach the preferences
 * file.
 */
public class GlobalPreferences {

	/**
	 * Name of the preferences file that every accessor below opens; changing it leaves values
	 * stored under the old name unread.
	 */
	public static final String GLOBAL_PREFS = "com.velrinor";
	
	// Backup Sync Related
	
	public static final String GLOBAL_PREF_SYNC_ENABLED_KEY = "Sync enabled";
	public static final boolean GLOBAL_PREF_SYNC_ENABLED_DEFAULT_VALUE = false;

	public static final String GLOBAL_PREF_SYNC_OVER_MOBILE_KEY = "Sync over mobile data";
	public static final boolean GLOBAL_PREF_SYNC_OVER_MOBILE_DEFAULT_VALUE = false;

	public static final String GLOBAL_PREF_SYNC_OVER_WIFI_KEY="Sync only on WiFi";
	public static final boolean GLOBAL_PREF_SYNC_OVER_WIFI_DEFAULT_VALUE = true;

	public static final String GLOBAL_PREF_LAST_SUCCESSFUL_BACKUP_KEY = "Last Successful Backup";
	public static final int GLOBAL_PREF_LAST_SUCCESSFUL_BACKUP_DEFAULT_VALUE = 0; //0 = Never
	
	public static final String GLOBAL_PREF_FULLY_BACKED_UP_KEY = "Fully backup up";
	public static final boolean GLOBAL_PREF_FULLY_BACKED_UP_DEFAULT_VALUE = false;
	
	public static final String GLOBAL_PREF_RESTORE_REQUESTED_KEY = "Restore requested";
	public static final boolean GLOBAL_PREF_RESTORE_REQUESTED_DEFAULT_VALUE = false;
	
	public static final String GLOBAL_PREF_REMOTE_FOLDER_PREF_KEY = "Remote Folder Name";
	public static final String GLOBAL_PREF_REMOTE_FOLDER_DEFAULT_VALUE = "VelriNor";

	public static final String GLOBAL_PREF_DRIVE_ROOT_URL_KEY = "Drive root URL";
	/**
	 * The default comes from the Drive client library, so getDriveRootUrl returns the library's
	 * root until setDriveRootUrl stores another.
	 */
	public static final String GLOBAL_PREF_DRIVE_ROOT_URL_DEFAULT_VALUE = Drive.DEFAULT_ROOT_URL;

	public static final String GLOBAL_PREF_LAST_APP_VERSION_KEY = "Last App version";
	public static final int GLOBAL_PREF_LAST_APP_VERSION_DEFAULT_VALUE = 0;
	
	
	/**
	 * Reached only through getSyncAccount and setSyncAccount and has no default constant, so
	 * getSyncAccount returns null until an account is stored.
	 */
	private static final String GLOBAL_PREF_SYNC_ACCOUNT = "Sync Account";


	/**
	 * Clears only the fully-backed-up flag and leaves the last-successful-backup date as it was.
	 */
	public static void invalidateBackup(Context cxt){
		setGlobalPref(cxt, GLOBAL_PREF_FULLY_BACKED_UP_KEY, false);
	}

	/**
	 * SharedPreferences throws ClassCastException when a key already holds a value of another
	 * type, so each key must always be written through the overload for one type.
	 */
	private static String getGlobalPref(Context cxt, String key, String defaultValue){
		SharedPreferences prefs = cxt.getSharedPreferences(GLOBAL_PREFS, Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}
	
	private static void setGlobalPref(Context cxt, String key, String value){
		SharedPreferences settings = cxt.getSharedPreferences(GLOBAL_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit blocks the calling thread until the change is written to disk, so a read straight
		// after a set sees the new value.
		editor.commit();
	}
	
	private static int getGlobalPref(Context cxt, String key, int defaultValue){
		SharedPreferences prefs = cxt.getSharedPreferences(GLOBAL_PREFS, Context.MODE_PRIVATE);
		return prefs.getInt(key, defaultValue);
	}
	
	private static void setGlobalPref(Context cxt, String key, int value){
		SharedPreferences settings = cxt.getSharedPreferences(GLOBAL_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	private static boolean getGlobalPref(Context cxt, String key, boolean defaultValue){
		SharedPreferences prefs = cxt.getSharedPreferences(GLOBAL_PREFS, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defaultValue);
	}
	
	private static void setGlobalPref(Context cxt, String key, boolean value){
		SharedPreferences settings = cxt.getSharedPreferences(GLOBAL_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * A null default becomes Date(0), so a missing key reads as 0 and yields null, while a stored
	 * 1500000000000 comes back as a Date for that instant.
	 */
	private static Date getGlobalPrefDate(Context cxt, String key, Date defaultValue){
		SharedPreferences prefs = cxt.getSharedPreferences(GLOBAL_PREFS, Context.MODE_PRIVATE);
		if (defaultValue==null) defaultValue = new Date(0L);
		long defaultTimeMillis = defaultValue.getTime();
		long timeMillis = prefs.getLong(key, defaultTimeMillis);
		
		Date retValue = null;
		// Any stored 0, whether written for a null Date or read as the default, maps back to null.
		if (timeMillis!=0L) retValue = new Date(timeMillis);
		
		return retValue;
	}
	
	/**
	 * Writes null as 0, the value getGlobalPrefDate turns back into null, so a null date survives
	 * a round trip.
	 */
	private static void setGlobalPref(Context cxt, String key, Date value){
		long timeMillis = 0L;
		if (value!=null) timeMillis = value.getTime();
		SharedPreferences settings = cxt.getSharedPreferences(GLOBAL_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, timeMillis);
		editor.commit();
	}
	
	public static boolean isRestoreRequested(Context cxt){
		return getGlobalPref(cxt, GLOBAL_PREF_RESTORE_REQUESTED_KEY, GLOBAL_PREF_RESTORE_REQUESTED_DEFAULT_VALUE);
	}
	
	public static boolean isFullyBackedUp(Context mContext) {
		return getGlobalPref(mContext, GLOBAL_PREF_FULLY_BACKED_UP_KEY, GLOBAL_PREF_FULLY_BACKED_UP_DEFAULT_VALUE);
	}

	public static void setRestoreRequested(Context mContext, boolean restoreRequested ){
		setGlobalPref(mContext, GLOBAL_PREF_RESTORE_REQUESTED_KEY, restoreRequested);
	}
	
	public static void setFullyBackedUp(Context mContext) {
		setGlobalPref(mContext, GLOBAL_PREF_FULLY_BACKED_UP_KEY, true);
	}
	
	public static void setLastSuccessfulBackup(Context mContext, Date date){
		 setGlobalPref(mContext, GLOBAL_PREF_LAST_SUCCESSFUL_BACKUP_KEY, date);
	}

	public static void setSyncOverWifi(Context cxt, boolean isChecked) {
		setGlobalPref(cxt, GLOBAL_PREF_SYNC_OVER_WIFI_KEY, isChecked);
	}
	
	/**
	 * Returns null when no backup has been recorded, because the null default is read back as 0.
	 */
	public static Date getLastSuccessfulBackup(Context cxt){
		return getGlobalPrefDate(cxt, GLOBAL_PREF_LAST_SUCCESSFUL_BACKUP_KEY, null);
	}
	
	public static boolean isSyncEnabled(Context cxt) {
		return getGlobalPref(cxt, GLOBAL_PREF_SYNC_ENABLED_KEY, GLOBAL_PREF_SYNC_ENABLED_DEFAULT_VALUE);
	}
	
	public static void setSyncEnabled(Context cxt, boolean isChecked){
		setGlobalPref(cxt, GLOBAL_PREF_SYNC_ENABLED_KEY, isChecked);
	}
	
	public static boolean isSyncOverWifi(Context cxt) {
		return getGlobalPref(cxt, GLOBAL_PREF_SYNC_OVER_WIFI_KEY,GLOBAL_PREF_SYNC_OVER_WIFI_DEFAULT_VALUE);
	}
	
	public static String getRemoteVelriNorFolder(Context mContext) {
		return getGlobalPref(mContext, GLOBAL_PREF_REMOTE_FOLDER_PREF_KEY, GLOBAL_PREF_REMOTE_FOLDER_DEFAULT_VALUE);
		
		
	}

	
	public static String getSyncAccount(Context mContext){
		return getGlobalPref(mContext, GLOBAL_PREF_SYNC_ACCOUNT, null);
	}
	
	public static void setSyncAccount(Context mContext, String account){
		setGlobalPref(mContext, GLOBAL_PREF_SYNC_ACCOUNT, account);
	}

	public static String getDriveRootUrl(Context cxt) {
		return getGlobalPref(cxt, GLOBAL_PREF_DRIVE_ROOT_URL_KEY, GLOBAL_PREF_DRIVE_ROOT_URL_DEFAULT_VALUE);
	}

	public static void setDriveRootUrl(Context cxt, String rootUrl) {
		setGlobalPref(cxt, GLOBAL_PREF_DRIVE_ROOT_URL_KEY, rootUrl);
	}

	/**
	 * Returns 0 on a first launch or after app data is cleared, since nothing is stored until
	 * setLastLaunchedAppVersion runs.
	 */
	public static int getLastLaunchedAppVersion(Context cxt) {
		return getGlobalPref(cxt, GLOBAL_PREF_LAST_APP_VERSION_KEY, GLOBAL_PREF_LAST_APP_VERSION_DEFAULT_VALUE);
	}

	public static void setLastLaunchedAppVersion(Context cxt, int appVersion) {
		setGlobalPref(cxt, GLOBAL_PREF_LAST_APP_VERSION_KEY, appVersion);
	}
	
	
	
}
