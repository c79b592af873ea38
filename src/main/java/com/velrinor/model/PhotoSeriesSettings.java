/*
 * Holds the per-series capture, video, overlay, reminder and flash settings, and reads and writes
 * them as an indented JSON file. loadFromFile builds an instance through the full constructor, or
 * through the defaults constructor when the file is absent. saveToFile writes it back through
 * toJSON, which uses the same key names and the shared HH:mm formatter. The video size getters
 * combine the stored width and height with the chosen Resolution and the compatibility flag, and
 * videoSettingsDifferFrom compares those getter results between two instances. getNextReminderTime
 * turns the reminder interval, day and time into the next calendar occurrence after the current
 * moment.
 */
package com.velrinor.model;

import android.hardware.Camera;

import com.velrinor.activities.CommonActivityMethods;
import com.velrinor.camera.FlashMode;
import com.velrinor.util.VelrinorLog;
import com.velrinor.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSeriesSettings
{

    private static final String TAG = "PhotoSeriesSettings";
    /**
     * This is the Android front-facing constant, stored as a camera number string by the defaults
     * constructor.
     */
    public static final int defaultCameraNumber = Camera.CameraInfo.CAMERA_FACING_FRONT;
    public static final int DEFAULT_APP_VERSION = 20;

    /**
     * Key names of the settings JSON; loadFromFile and toJSON must agree on them, and renaming one
     * makes existing files fall back to defaults or fail to load.
     */
    private class JSONTags
    {
        public static final String USE_FACE_DETECTION = "use_face_detection";
        public static final String ORIENTATION = "orientation";
        public static final String LAST_PHOTO_ADDED_TO_VIDEO = "last_photo_added_to_video";
        public static final String PHOTO_WIDTH = "photo_width";
        public static final String PHOTO_HEIGHT = "photo_height";
        public static final String VIDEO_WIDTH = "video_width";
        public static final String VIDEO_HEIGHT = "video_height";
        public static final String VIDEO_RESOLUTION = "video_resolution";
        public static final String FRAMES_PER_SECOND = "frames_per_second";
        public static final String FACING = "facing";
        public static final String CAMERA_NUMBER = "camera_number";
        public static final String FLASH_MODE = "flash_mode";
        public static final String OVERLAY_TO_USE = "overlay";
        public static final String OVERLAY_ALPHA = "overlay_alpha";
        public static final String REMINDER_INTERVAL = "reminder_interval";
        public static final String REMINDER_WEEKDAY = "reminder_weekday";
        public static final String REMINDER_MONTHDAY = "reminder_monthday";
        public static final String REMINDER_LIGHT = "reminder_light";
        public static final String APP_VERSION = "app_version";
		public static final String COMPATIBILITY_MODE = "compatibility_mode";
		public static final String FACE_RECOGNITION_PROMPT="face_recognition_prompt";
        public static final String REMINDER_TIME = "reminder_time";

    }

    /**
     * Integer codes stored under the face_recognition_prompt key; a file without that key loads as
     * NOT_RUN.
     */
    public static class FacePromptStates
    {
        public static final int NOT_RUN = 0;
        public static final int SHOULD_PROMPT = 1;
        public static final int SHOULDNT_PROMPT = 2;
        public static final int HAVE_PROMPTED = 3;
    }
    public static class VideoResolutions
    {
        public static final Resolution LOW = new Resolution("low", 352, 288, 864, 480);
        public static final Resolution MEDIUM = new Resolution("medium", 704, 576, 1280, 720);
        public static final Resolution HIGH = new Resolution("high", 1408, 1152, 1920, 1080);
        public static final Resolution Default = MEDIUM;
        public static final Resolution[] allResolutions = new Resolution[]{LOW, MEDIUM, HIGH};
        /**
         * Looks a preset up by its stored name. A null or unknown name yields MEDIUM rather than
         * null, so callers always get a usable preset.
         */
        public static final Resolution getByName(String name)
        {
            if (name != null)
                for (Resolution r : allResolutions)
                {
                    if (r.name.equals(name))
                    {
                        return r;
                    }
                }
            return MEDIUM;
        }

        /**
         * Matches stored pixel sizes against the presets' landscape width and height, swapping
         * first so portrait sizes match too. For example 288x352 is swapped to 352x288 and returns
         * LOW; a size matching no preset returns MEDIUM.
         */
        public static Resolution getByWidthHeight(int videoWidth, int videoHeight)
        {
            if (videoWidth < videoHeight)
            {
                int temp = videoWidth;
                videoWidth = videoHeight;
                videoHeight = temp;
            }
            for (Resolution r : allResolutions)
            {
                if (r.width == videoWidth && r.height == videoHeight)
                {
                    return r;
                }
            }
            return MEDIUM;
        }
    }

    public static class VideoFrameRates
    {
        public static final int FPS_1 = 1;
        public static final int FPS_2 = 2;
        public static final int FPS_5 = 5;
        public static final int FPS_10 = 10;
        public static final int FPS_15 = 15;
        public static final int FPS_20 = 20;
        public static final int FPS_25 = 25;
        public static final int[] allFPS = new int[]{FPS_1, FPS_2, FPS_5, FPS_10, FPS_15, FPS_20, FPS_25};
    }

    /**
     * A preset with two landscape size pairs: width and height are returned by the video getters
     * in compatibility mode, and mp4Width and mp4Height are returned otherwise.
     */
    public static class Resolution
    {
        public String name;
        public int width;
        public int height;
        public int mp4Width;
        public int mp4Height;

        public Resolution(String name, int width, int height, int mp4Width, int mp4Height)
        {
            this.name = name;
            this.width = width;
            this.height = height;
            this.mp4Width = mp4Width;
            this.mp4Height = mp4Height;

        }
    }

    private static final int DEFAULT_FRAME_RATE = 5;
    private static final float DEFAULT_ALPHA_VALUE = 0.7f;

    public static final String LANDSCAPE = "landscape";
    public static final String PORTRAIT = "portrait";
    public static final String OVERLAY_OUTLINE = "outline";
    public static final String OVERLAY_PREVIOUS_FRAME = "previous_frame";
    public final static String REMINDER_MONTHLY = "monthly";
    public final static String REMINDER_WEEKDAY = "weekday";
    public final static String REMINDER_DAILY = "daily";
    public final static String REMINDER_WEEKLY = "weekly";
    public final static String REMINDER_NEVER = "never";
    public static String[] ALL_ORIENTATIONS = new String[]{LANDSCAPE, PORTRAIT};

    private final static String defaultReminderInterval = REMINDER_NEVER;
    /**
     * Only hour and minute matter here, because the value is only ever formatted with the HH:mm
     * formatter, giving the default reminder time of 09:00.
     */
    private final static Date defaultReminderTime = new Date(2000, 1, 1, 9, 0, 0);
    private final static String defaultOverlay = OVERLAY_PREVIOUS_FRAME;

    public static String getSettingsFolderName()
    {
        return "settings";
    }

    private boolean useFaceDetection = false;
    private String photoOrientation = LANDSCAPE;
    /**
     * Kept as a string because the JSON stores it that way; getCameraNumber parses it on each
     * call.
     */
    private String cameraNumber;
    /**
     * Set to -1 by the defaults constructor and 0 when the key is missing from a file;
     * populateFromPhoto fills in real values.
     */
    private int photoWidth;
    private int photoHeight;
    private int videoWidth;
    private int videoHeight;
    private int fps;
    private boolean reminderLight;
    private int reminderWeekday;
    private int reminderMonthday;
    private String reminderInterval;
    /**
     * Null after the defaults constructor; getNextReminderTime and toJSON read it whenever the
     * interval is not never, so setReminderTime must come before such an interval is used.
     */
    private Date reminderTime;
    private int appVersion;
    /**
     * May be null only through setVideoResolution(null); the video getters then return the raw
     * stored width and height.
     */
    private Resolution videoResolution;

    private float overlayAlpha = DEFAULT_ALPHA_VALUE;

    private FlashMode flashMode;
    private String overlayToUse;
    private String lastPhotoAddedToVideo;
	private boolean compatibilityMode;
	private int faceRecognitionPromptState;

    public FlashMode getFlashMode()
    {
        return flashMode;
    }

    public void setFlashMode(FlashMode flashMode)
    {
        this.flashMode = flashMode;
    }

    public int getPhotoWidth()
    {
        return photoWidth;
    }

    public void setPhotoWidth(int photoWidth)
    {
        this.photoWidth = photoWidth;
    }

    public int getPhotoHeight()
    {
        return photoHeight;
    }

    public void setPhotoHeight(int photoHeight)
    {
        this.photoHeight = photoHeight;
    }

    /**
     * Example with MEDIUM: in compatibility mode (or when the new pipeline is off) this returns
     * 704 regardless of orientation. Otherwise, stored sizes 704x576 give mp4Width 1280 and stored
     * 576x704 give mp4Height 720, so a portrait series gets the mp4 pair swapped.
     */
    public int getVideoWidth()
    {
        if (videoResolution != null)
        {
        	if (useCompatibilityModeOrNewVideoPipelineNotSupported())
        	{
        		return videoResolution.width;
        	}
        	else
        	{
	            if (videoWidth > videoHeight)
	            {
	            	return videoResolution.mp4Width;
	            }
	            else
	            {
	                return videoResolution.mp4Height;
	            }
            }
        }
        else
        {
            return videoWidth;
        }
    }

    public int getFaceRecognitionPromptState()
    {
        return faceRecognitionPromptState;
    }

    public void setFaceRecognitionPromptState(int faceRecognitionPromptState)
    {
        this.faceRecognitionPromptState = faceRecognitionPromptState;
    }

    public int getFps()
    {
        return fps;
    }

    public void setFps(int fps)
    {
        this.fps = fps;
    }

    public void setVideoWidth(int videoWidth)
    {
        this.videoWidth = videoWidth;
    }

    /**
     * Mirrors getVideoWidth: with MEDIUM and the new pipeline, stored 704x576 gives 720 and stored
     * 576x704 gives 1280, so width and height swap together.
     */
    public int getVideoHeight()
    {
        if (videoResolution != null)
        {
        	if (useCompatibilityModeOrNewVideoPipelineNotSupported())
        	{
        		return videoResolution.height;
        	}
        	else
        	{
	            if (videoWidth > videoHeight)
	            {
	            	return videoResolution.mp4Height;
	            }
	            else
	            {
	                return videoResolution.mp4Width;
	            }
            }
        }
        else
        {
            return videoHeight;
        }
    }

    public void setVideoHeight(int videoHeight)
    {
        this.videoHeight = videoHeight;
    }

    /**
     * A null or non-numeric string makes parseInt throw NumberFormatException, so both cases
     * report camera 0.
     */
    public int getCameraNumber()
    {
        try
        {
            return Integer.parseInt(cameraNumber);
        } catch (NumberFormatException e) // Fall back to camera 0 if the value can't be parsed
        {
            return 0;
        }
    }

    public void setCameraNumber(int cameraNumber)
    {
        this.cameraNumber = Integer.toString(cameraNumber);
    }

    public boolean useFaceDetection()
    {
        return useFaceDetection;
    }

    public boolean useCompatibilityMode()
    {
		return compatibilityMode;
	}
    
    /**
     * True when the user chose compatibility mode or the shared activity check reports the new
     * video pipeline as disabled; the video getters use this to choose between the plain and the
     * mp4 dimensions.
     */
    public boolean useCompatibilityModeOrNewVideoPipelineNotSupported()
    {
		return compatibilityMode || !CommonActivityMethods.isNewVideoPipelineEnabled();
	}

    public void setUseFaceDetection(boolean useFaceDetection)
    {
        this.useFaceDetection = useFaceDetection;
    }

    public String getPhotoOrientation()
    {
        return photoOrientation;
    }

    public void setPhotoOrientation(String photoOrientation)
    {
        this.photoOrientation = photoOrientation;
    }

    public PhotoSeriesSettings(PhotoSeries parent, String orientation,
                               boolean useFaceDetection, int photoWidth, int photoHeight,
                               int videoWidth, int videoHeight, Resolution resolution,
                               int fps, String cameraNumber,
                               String overlayToUse, float alpha,
                               String reminderInterval, int reminderWeekday,
                               int reminderMonthday, Date reminderTime, boolean reminderLight,
                               int appVersion, String lastPhotoAddedToVideo, boolean compatibilityMode, 
                               int faceRecognitionPromptState, FlashMode flashMode)
    {
        this.useFaceDetection = useFaceDetection;
        this.photoOrientation = orientation;
        this.photoWidth = photoWidth;
        this.photoHeight = photoHeight;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoResolution = resolution;
        this.cameraNumber = cameraNumber;

        this.overlayToUse = overlayToUse;
        this.overlayAlpha = alpha;
        this.reminderInterval = reminderInterval;
        this.reminderWeekday = reminderWeekday;
        this.reminderMonthday = reminderMonthday;
        this.reminderTime = reminderTime;
        this.fps = fps;
        this.reminderLight = reminderLight;
        this.appVersion = appVersion;
        this.lastPhotoAddedToVideo = lastPhotoAddedToVideo;
        this.compatibilityMode = compatibilityMode;
        this.faceRecognitionPromptState = faceRecognitionPromptState;
        this.flashMode = flashMode;
    }

    /**
     * Defaults for a new series with no settings file. The second cameraNumber assignment replaces
     * "0" with the front-facing constant, whereas a loaded file missing the key gets "0".
     * reminderTime, reminderWeekday and reminderMonthday keep their Java defaults (null and 0).
     */
    public PhotoSeriesSettings(PhotoSeries parent)
    {
        this.photoOrientation = LANDSCAPE;
        this.useFaceDetection = false;
        this.cameraNumber = "0";

        this.photoWidth = -1;
        this.photoHeight = -1;
        this.videoWidth = VideoResolutions.Default.width;
        this.videoHeight = VideoResolutions.Default.height;
        this.videoResolution = VideoResolutions.Default;
        this.reminderInterval = defaultReminderInterval;
        this.cameraNumber = Integer.toString(defaultCameraNumber);
        this.fps = DEFAULT_FRAME_RATE;
        this.overlayToUse = defaultOverlay;
        this.overlayAlpha = DEFAULT_ALPHA_VALUE;
        this.appVersion = DEFAULT_APP_VERSION;
        this.compatibilityMode = false;
        this.faceRecognitionPromptState=FacePromptStates.NOT_RUN;
        this.flashMode = FlashMode.AUTO;
    }

    public static PhotoSeriesSettings loadFromFile(PhotoSeries parent, String path)
            throws PhotoSeriesLoadingException
    {
        File f = new File(path);
        PhotoSeriesSettings settings;
        // A missing file is not an error: the series starts from defaults, and nothing is written
        // until saveToFile is called.
        if (!f.exists())
        {
            // File does not exist
            settings = new PhotoSeriesSettings(parent);

        }
        else
        {
            String data = Util.readFileIntoString(f);
            JSONObject jsonObj;
            try
            {
                jsonObj = new JSONObject(data);
            } catch (JSONException e)
            {
                throw new PhotoSeriesLoadingException(e.getMessage());
            } catch (NullPointerException e)
            {
                throw new PhotoSeriesLoadingException(e.getMessage());
            }
            try
            {
                // optString yields an empty string for a missing key, so older files without a
                // resolution name fall through to the width and height match below.
                String videoResolutionString=jsonObj.optString(JSONTags.VIDEO_RESOLUTION);
                int videoWidth=jsonObj.optInt(JSONTags.VIDEO_WIDTH, VideoResolutions.Default.width);
                int videoHeight=jsonObj.optInt(JSONTags.VIDEO_HEIGHT,VideoResolutions.Default.height);
                Resolution r;
                if (videoResolutionString!=null&&videoResolutionString.length()>0)
                {
                    r=VideoResolutions.getByName(videoResolutionString);
                }else
                {
                    r=VideoResolutions.getByWidthHeight(videoWidth,videoHeight);
                }
                // Only orientation and use_face_detection are required: getString and getBoolean
                // throw JSONException when they are absent, which becomes a loading exception.
                // Every other key falls back to a default. The reminder time default is the
                // formatted 09:00, parsed back through the same formatter, and the flash mode is
                // stored as its camera2 integer and mapped back to a FlashMode.
                settings = new PhotoSeriesSettings(parent,
                        jsonObj.getString(JSONTags.ORIENTATION),
                        jsonObj.getBoolean(JSONTags.USE_FACE_DETECTION),
                        jsonObj.optInt(JSONTags.PHOTO_WIDTH, 0),
                        jsonObj.optInt(JSONTags.PHOTO_HEIGHT, 0),
                        videoWidth,
                        videoHeight,
                        r,
                        jsonObj.optInt(JSONTags.FRAMES_PER_SECOND,
                                DEFAULT_FRAME_RATE),
                        jsonObj.optString(JSONTags.CAMERA_NUMBER, "0"),
                        jsonObj.optString(JSONTags.OVERLAY_TO_USE, defaultOverlay),
                        (float) jsonObj.optDouble(JSONTags.OVERLAY_ALPHA,
                                DEFAULT_ALPHA_VALUE),
                        jsonObj.optString(JSONTags.REMINDER_INTERVAL,
                                defaultReminderInterval),
                        jsonObj.optInt(JSONTags.REMINDER_WEEKDAY, Calendar.MONDAY),
                        jsonObj.optInt(JSONTags.REMINDER_MONTHDAY, 1),
                        formatter.parse(jsonObj.optString(JSONTags.REMINDER_TIME,
                                formatter.format(defaultReminderTime))),
                        jsonObj.optBoolean(JSONTags.REMINDER_LIGHT, false),
                        jsonObj.optInt(JSONTags.APP_VERSION, DEFAULT_APP_VERSION),
                        jsonObj.optString(JSONTags.LAST_PHOTO_ADDED_TO_VIDEO),
                        jsonObj.optBoolean(JSONTags.COMPATIBILITY_MODE, false),
						jsonObj.optInt(JSONTags.FACE_RECOGNITION_PROMPT, FacePromptStates.NOT_RUN),
						FlashMode.lookupCameraTwoMode(jsonObj.optInt(JSONTags.FLASH_MODE, FlashMode.AUTO.getCameraTwoMode())));
            } catch (JSONException e)
            {
                throw new PhotoSeriesLoadingException(e.getMessage());
            } catch (ParseException e)
            {
                throw new PhotoSeriesLoadingException(e.getMessage());
            }
        }
        return settings;
    }

    /**
     * Shared by loadFromFile and toJSON; HH:mm keeps only hours and minutes, so the date part of
     * reminderTime is lost on every save and load.
     */
    static DateFormat formatter = new SimpleDateFormat("HH:mm");

    /**
     * Opens the file first, so an unwritable path fails before any JSON is built. The existing
     * file is truncated at that point, which means a later JSON error leaves it empty. Data is
     * written with two-space indentation through a writer using the platform default charset.
     */
    public void saveToFile(String path) throws PhotoSeriesSavingException
    {
        File f = new File(path);
        OutputStream output;
        try
        {
            output = new FileOutputStream(f);
        } catch (FileNotFoundException e)
        {
            VelrinorLog.e("File saving error", e.getMessage(), e);
            throw new PhotoSeriesSavingException(e.getMessage());
        }
        OutputStreamWriter writer = new OutputStreamWriter(output);
        String data;
        try
        {
            data = toJSON().toString(2);
        } catch (JSONException e)
        {
            VelrinorLog.e("File saving error", e.getMessage(), e);
            throw new PhotoSeriesSavingException(e.getMessage());
        }
        try (writer)
        {
            writer.write(data);
            writer.flush();
            writer.close();
            output.close();
        } catch (IOException e)
        {

            VelrinorLog.e("Exception", e.getMessage(), e);
            throw new PhotoSeriesSavingException(e.getMessage());
        }
    }

    /**
     * flashMode and reminderInterval must be non-null here, because their methods are called
     * directly. A missing resolution is written as the default name, so the saved file always
     * carries a resolution key.
     */
    private JSONObject toJSON() throws PhotoSeriesSavingException
    {
        JSONObject entityJSON = new JSONObject();
        try
        {
            entityJSON.put(JSONTags.ORIENTATION, photoOrientation);
            entityJSON.put(JSONTags.USE_FACE_DETECTION, useFaceDetection);
            entityJSON.put(JSONTags.PHOTO_WIDTH, photoWidth);
            entityJSON.put(JSONTags.PHOTO_HEIGHT, photoHeight);
            entityJSON.put(JSONTags.VIDEO_WIDTH, videoWidth);
            entityJSON.put(JSONTags.VIDEO_HEIGHT, videoHeight);
            entityJSON.put(JSONTags.FRAMES_PER_SECOND, fps);
            entityJSON.put(JSONTags.CAMERA_NUMBER, cameraNumber);
            entityJSON.put(JSONTags.OVERLAY_TO_USE, overlayToUse);
            entityJSON.put(JSONTags.OVERLAY_ALPHA, overlayAlpha);
            entityJSON.put(JSONTags.APP_VERSION, appVersion);
            entityJSON.put(JSONTags.LAST_PHOTO_ADDED_TO_VIDEO,
                    lastPhotoAddedToVideo);
            entityJSON.put(JSONTags.COMPATIBILITY_MODE,compatibilityMode);
            entityJSON.put(JSONTags.FACE_RECOGNITION_PROMPT, faceRecognitionPromptState);
            entityJSON.put(JSONTags.FLASH_MODE, flashMode.getCameraTwoMode());
            if (videoResolution!=null)
            {
                entityJSON.put(JSONTags.VIDEO_RESOLUTION, videoResolution.name);
            }else
            {
                entityJSON.put(JSONTags.VIDEO_RESOLUTION, VideoResolutions.Default.name);
            }

            entityJSON.put(JSONTags.REMINDER_INTERVAL, reminderInterval);
            // Reminder details are written only for an active interval: weekday only for weekly,
            // month day only for monthly, while time and light are written for every interval
            // other than never. On reload, absent keys fall back to Monday, day 1, 09:00 and no
            // light.
            if (!reminderInterval.equals(REMINDER_NEVER))
            {
                if (reminderInterval.equals(REMINDER_WEEKLY))
                {
                    entityJSON.put(JSONTags.REMINDER_WEEKDAY, reminderWeekday);
                }
                else if (reminderInterval.equals(REMINDER_MONTHLY))
                {
                    entityJSON.put(JSONTags.REMINDER_MONTHDAY, reminderMonthday);
                }
                entityJSON.put(JSONTags.REMINDER_TIME,
                        formatter.format(reminderTime));
                entityJSON.put(JSONTags.REMINDER_LIGHT, reminderLight);

            }

        } catch (JSONException e)
        {
            VelrinorLog.e("File saving error", e.getMessage(), e);
            throw new PhotoSeriesSavingException(e.getMessage());
        }
        return entityJSON;

    }

    /**
     * photo must be non-null; its width and height replace the stored photo size.
     */
    public void populateFromPhoto(Photo photo)
    {

        this.photoWidth = photo.getWidth();
        this.photoHeight = photo.getHeight();

    }

    /**
     * Accepts only the five interval constants, compared by string equality, and throws
     * IllegalArgumentException for anything else. A null interval throws NullPointerException from
     * the first equals call.
     */
    public void setReminderInterval(String interval)
    {

        if (!(interval.equals(REMINDER_NEVER) || interval.equals(REMINDER_DAILY) || interval
                .equals(REMINDER_WEEKDAY)) && !(interval.equals(REMINDER_WEEKLY)) && !interval.equals(REMINDER_MONTHLY))
        {
            throw new IllegalArgumentException(
                    "Interval must be one of NEVER, DAILY, WEEKDAY,WEEKLY or MONTHLY, was" + interval);
        }
        reminderInterval = interval;

    }

    public void setReminderTime(Date time)
    {
        reminderTime = time;
    }

    public void setReminderWeekday(int selectedWeekday)
    {
        reminderWeekday = selectedWeekday;
    }

    public void setReminderMonthday(int selectedMonthday)
    {
        reminderMonthday = selectedMonthday;
    }

    public String getReminderInterval()
    {
        return reminderInterval;

    }

	public int getReminderMonthDay() {
		return reminderMonthday;
	}

    /**
     * Returns null for never, including any interval value matching none of the four branches.
     * Each branch builds today's date at the reminder hour and minute with seconds cleared, then
     * moves forward if that moment is not after now; milliseconds stay at their current value.
     */
    public Date getNextReminderTime()
    {
        Date dateToReturn;

        Calendar dateNow = Calendar.getInstance();
        if (isReminderDaily())
        {
            Calendar nextReminder = Calendar.getInstance();
            nextReminder.set(Calendar.HOUR_OF_DAY, reminderTime.getHours());
            nextReminder.set(Calendar.MINUTE, reminderTime.getMinutes());
            nextReminder.set(Calendar.SECOND, 0);

            // Example: at 10:00 with a 09:00 reminder, today's 09:00 is not after now, so tomorrow
            // 09:00 is returned.
            if (nextReminder.after(dateNow))
            {
                dateToReturn = nextReminder.getTime();
            }
            else

            {

                nextReminder.add(Calendar.DAY_OF_YEAR, 1);

                dateToReturn = nextReminder.getTime();
            }

        }
        else if (isReminderWeekday())
        {
            Calendar nextReminder = Calendar.getInstance();
            nextReminder.set(Calendar.HOUR_OF_DAY, reminderTime.getHours());
            nextReminder.set(Calendar.MINUTE, reminderTime.getMinutes());
            nextReminder.set(Calendar.SECOND, 0);
            // Skip forward over the weekend
            while (nextReminder.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                    || nextReminder.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            {
                nextReminder.add(Calendar.DAY_OF_YEAR, 1);
            }

            // If this reminder is still ahead of the current time, return it
            if (nextReminder.after(dateNow))
            {
                return nextReminder.getTime();
            }
            else
            {
                // Example: on Friday at 18:00 with a 09:00 reminder, Friday 09:00 has passed. One
                // day forward is Saturday, and the loop then skips to Monday 09:00.
                nextReminder.add(Calendar.DAY_OF_YEAR, 1);
                while (nextReminder.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                        || nextReminder.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                {
                    nextReminder.add(Calendar.DAY_OF_YEAR, 1);
                }

                return nextReminder.getTime();

            }
        }
        else if (isReminderWeekly())
        {
            // Return this week's date if it is not already past, otherwise
            // return next week's date
            Calendar nextReminder = Calendar.getInstance();
            // Set to the date of reminder this week
            nextReminder.set(Calendar.DAY_OF_WEEK, getReminderWeekday());
            // Setting DAY_OF_WEEK picks that day within the calendar's current week, which can lie
            // before today; the check below then moves it a week ahead.
            nextReminder.set(Calendar.HOUR_OF_DAY, reminderTime.getHours());
            nextReminder.set(Calendar.MINUTE, reminderTime.getMinutes());
            nextReminder.set(Calendar.SECOND, 0);
            if (nextReminder.after(dateNow))
            {
                // Nothing yet passed - it's this week!
                dateToReturn = nextReminder.getTime();
            }
            else
            {
                // This calendar date has passed - so return the date for the
                // reminder next week

                nextReminder.add(Calendar.WEEK_OF_YEAR, 1);

                dateToReturn = nextReminder.getTime();
            }

        }
        else if (isReminderMonthly())
        {
            Calendar nextReminder = Calendar.getInstance();
            // Set to the day of reminder this month
            nextReminder.set(Calendar.DAY_OF_MONTH, getReminderMonthDay());
            nextReminder.set(Calendar.HOUR_OF_DAY, reminderTime.getHours());
            nextReminder.set(Calendar.MINUTE, reminderTime.getMinutes());
            nextReminder.set(Calendar.SECOND, 0);

            if (nextReminder.after(dateNow))
            {
                // Nothing yet passed - it's this month!
                dateToReturn = nextReminder.getTime();
            }
            else
            {
                // Example: on the 20th with month day 5, the 5th of this month has passed, so the
                // 5th of next month is returned.
                nextReminder.add(Calendar.MONTH, 1);
                dateToReturn = nextReminder.getTime();
            }

        }
        else // Reminder never set
        {
            dateToReturn = null;
        }

        return dateToReturn;
    }

    /**
     * Like the other interval checks except isReminderNever, this throws NullPointerException when
     * no interval has been set.
     */
    private boolean isReminderWeekday()
    {
        return (getReminderInterval().equals(REMINDER_WEEKDAY));
    }

    public int getReminderWeekday()
    {

        return reminderWeekday;

    }

    public boolean isReminderDaily()
    {
        return (getReminderInterval().equals(REMINDER_DAILY));
    }

    public boolean isReminderWeekly()
    {
        return getReminderInterval().equals(REMINDER_WEEKLY);
    }

    public boolean isReminderMonthly()
    {
        return getReminderInterval().equals(REMINDER_MONTHLY);
    }

    /**
     * The only interval check that treats a null interval as never instead of throwing.
     */
    public boolean isReminderNever()
    {
        return (getReminderInterval() == null || getReminderInterval().equals(
                PhotoSeriesSettings.REMINDER_NEVER));
    }


    /**
     * Return true if some aspect of the new settings require rebuilding the video
     */
    public boolean videoSettingsDifferFrom(PhotoSeriesSettings oldSettings)
    {
        // Compares getter results, not raw fields, so toggling compatibility mode alone changes
        // the answer when it switches the reported dimensions. Overlay, camera, flash and reminder
        // settings are not part of the comparison.
        boolean haveAnyAspectsChanged = (useFaceDetection() != oldSettings
                .useFaceDetection())
                || (getVideoWidth() != oldSettings.getVideoWidth())
                || (getFps() != oldSettings.getFps())
                || (getVideoHeight() != oldSettings.getVideoHeight())
                || (isPhotoLandscape() != oldSettings.isPhotoLandscape()
				);

        return haveAnyAspectsChanged;
    }

    public boolean isPhotoLandscape()
    {
        return getPhotoOrientation().equals(
                PhotoSeriesSettings.LANDSCAPE);

    }

    public boolean isPhotoPortrait()
    {

        return getPhotoOrientation().equals(
                PhotoSeriesSettings.PORTRAIT);
    }

    public boolean isOverlayIsPreviousFrame()
    {
        // Throws NullPointerException if overlayToUse was set to null.
        return overlayToUse.equals(PhotoSeriesSettings.OVERLAY_PREVIOUS_FRAME);

    }

    public void setOverlayToUse(String overlay)
    {
        this.overlayToUse = overlay;
    }

    public void setReminderLight(boolean reminderLight)
    {
        this.reminderLight = reminderLight;
    }

    public boolean useNotificationLight()
    {
        return reminderLight;
    }

    public float getOverlayAlpha()
    {
        return overlayAlpha;
    }

    /**
     * Clamps into 0..1: for example 1.5 stores 1 and -0.2 stores 0. NaN fails both comparisons and
     * stores 1.
     */
    public void setOverlayAlpha(float alpha)
    {
        if (alpha <= 1f)
        {
            if (alpha >= 0f)
            {
                this.overlayAlpha = alpha;
            }
            else
            {
                this.overlayAlpha = 0f;
            }
        }
        else
        {
            this.overlayAlpha = 1f;
        }
    }

    public int getAppVersion()
    {
        return appVersion;
    }

    public void setAppVersion(int version)
    {
        this.appVersion = version;
    }

    public String getLastPhotoAddedToVideo()
    {
        return lastPhotoAddedToVideo;
    }

    public void setLastPhotoAddedToVideo(String lastPhotoAddedToVideo)
    {
        this.lastPhotoAddedToVideo = lastPhotoAddedToVideo;
    }

	public void setUseCompatibilityMode(boolean checked) {
		this.compatibilityMode = checked;
	}

	public void setVideoResolution(Resolution r) {
		this.videoResolution=r;
	}

}
