/*
 * Holds the integer request codes and string constants that the activities share. The backup
 * screens pass ACTIVITY_SELECT_ACCOUNT_REQUEST_CODE and ACTIVITY_GOOGLE_PLAY_ERROR with outgoing
 * requests and match those codes and ACTIVITY_REQUEST_AUTHORIZATION in onActivityResult, so a code
 * identifies its result only while it differs from every other code the same activity checks.
 */
package com.velrinor.activities;

public class ActivityConstants {
    /**
     * Request codes run from 0 to 18 with no repeats. BackupRestoreNewActivity checks its own
     * sign-in code 0 in the same switch as ACTIVITY_REQUEST_AUTHORIZATION, which is 16, and the
     * two cases stay apart only because the numbers differ.
     */
    public static final int ACTIVITY_PREVIEW_PHOTO = 0;
    public static final int ACTIVITY_TAKE_PHOTO = 1;
    public static final int ACTIVITY_BUILD_TIMELAPSE = 2;
    public static final int ACTIVITY_SELECT_TIMELAPSE = 3;

    public static final int ACTIVITY_SHOW_TIMELAPSE = 4;
    public static final int ACTIVITY_NEW_TIMELAPSE = 5;

    public static final int ACTIVITY_SHOW_PHOTO_SERIES = 6;
    public static final int ACTIVITY_EDIT_PHOTO_SERIES = 7;

    public static final int ACTIVITY_SHOW_INFO = 8;
    public static final int ACTIVITY_SHARE_TIMELAPSE = 9;

    public static final int ACTIVITY_EDIT_PHOTO = 10;
    public static final int ACTIVITY_SELECT_PHOTO = 11;
    public static final int ACTIVITY_DOWNLOAD_PHOTO = 12;
    public static final int ACTIVITY_PLAY_VIDEO = 13;
    public static final int ACTIVITY_PHOTO_SYNC = 14;
    public static final int ACTIVITY_SELECT_ACCOUNT_REQUEST_CODE = 15;
    public static final int ACTIVITY_REQUEST_AUTHORIZATION=16;

    public static final int ACTIVITY_GOOGLE_PLAY_ERROR=17;
    public static final int ACTIVITY_PHOTO = 18;

    /**
     * The string value, not the constant name, is the actual key, so a value may differ from its
     * name, as here, but no two keys may share a value.
     */
    public static final String EXTRA_PHOTO_NUMBER = "PHOTO_FILENAME";
    public static final String EXTRA_PHOTO_SERIES_NAME = "PHOTO_SERIES_FILENAME";

    public static final String EXTRA_BUILD_TIME_LAPSE_PROGRESS = "BUILD_TIME_LAPSE_PROGRESS";
    public static final String EXTRA_BUILD_TIME_LAPSE_FINISHED = "BUILD_TIME_LAPSE_FINISHED";
    public static final String EXTRA_SHARE_VIDEO = "SHARE_VIDEO";
    public static final String EXTRA_IS_NEW = "IS_NEW_PHOTO_SERIES";

    public static final String EXTRA_PHOTO_SYNC_START_NEW_SYNC = "PHOTO_SYNC_START_NEW_SYNC";

    public static final String EXTRA_PHOTO_SYNC_PROGRESS = "PHOTO_SYNC_PROGRESS";
    public static final String EXTRA_PHOTO_SYNC_FINISHED = "PHOTO_SYNC_FINISHED";

    public static final String EXTRA_PHOTO_BUILD_NEW_PHOTO = "BUILD_NEW_PHOTO";

    public static final String EXTRA_PHOTO_TO_IMPORT = "PHOTO_TO_IMPORT";

    /**
     * Protected, so only code in this package or in subclasses can use it.
     */
    protected static final String EXTRA_DATE = "DATE";

    // (TIME_SERIES_BUILD_STATUS_NOT_BUILDING, TIME_SERIES_BUILD_STATUS_IN_PROGRESS, TIME_SERIES_BUILD_STATUS_BUILT, TIME_SERIES_BUILD_STATUS_ADDED)
    public static final String TIME_SERIES_BUILD_STATUS = "TIME_SERIES_BUILD_STATUS";
    /**
     * The value strings below are compared as they stand, so each must stay distinct for the four
     * states to be told apart.
     */
    public static final String TIME_SERIES_BUILD_STATUS_IN_PROGRESS = "IN_PROGRESS";
    public static final String TIME_SERIES_BUILD_STATUS_BUILT = "BUILT";
    public static final String TIME_SERIES_BUILD_STATUS_NOT_BUILDING = "NOT_BUILDING";
    protected static final String TIME_SERIES_BUILD_STATUS_ADDED = "ADDED";

    public static final String GOOGLE_ACCOUNT = "GOOGLE_ACCOUNT";

    public static final String CHANNEL_ID = "VELRINOR_DEFAULT_CHANNEL";
}
