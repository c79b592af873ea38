/*
 * Manages one photo series stored as a folder of JPEG files on external storage, holding its
 * settings, thumbnails, temporary capture and rendered video. The photo list and settings are
 * loaded lazily from disk on first access and cached, and the absolute path is cached until the
 * name changes. A new capture goes through addTempJPG or addTempJPG-style storage, saveTempPhoto
 * (rotation plus settings write) and saveTempPhotoInSeries, which persists it and reloads the
 * list. Changes that alter the photo set or video settings delete the rendered video so it is
 * rebuilt.
 */
package com.velrinor.model;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;

import com.velrinor.activities.CommonActivityMethods;
import com.velrinor.models.viewmodel.IPhotoRow;
import com.velrinor.models.viewmodel.PhotoMonthRow;
import com.velrinor.models.viewmodel.PhotoRow;
import com.velrinor.scheduling.AlarmScheduler;
import com.velrinor.util.VelrinorLog;
import com.velrinor.util.Util;
import com.velrinor.videoencoding.WaitingActivityInterface;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PhotoSeries {

	private static final String TAG = "PhotoSeries";
	/**
	 * Loaded on demand by getSettings; null until then.
	 */
	private PhotoSeriesSettings settings = null;
	File cacheDir = null;

	/**
	 * Cached result of getAbsolutePath; setName resets it to null so it is rebuilt from the new
	 * name.
	 */
	private String mAbsPath = null;
	
	private List<Photo> _photos;
	private Photo temporaryPhoto;
	private String _name;

	/**
	 * Set by setTempFileInverted and read by saveTempPhoto to choose the rotation angle.
	 */
	private boolean mTempFileInverted;


	public PhotoSeries()
	{
		inititialise();
	}	

	
	public PhotoSeries(String name) {
		inititialise();
		this._name = name;
	}

	/**
	 * Created once per instance through Context.getDir, keyed by the series name.
	 */
	public File getCacheDir(Context context) {
		if(cacheDir == null) {
			cacheDir = context.getDir(getName(), Context.MODE_PRIVATE);
		}
		return cacheDir;
	}



	/**
	 * Returns the cached last_thumbnail.jpg path, first copying the newest photo's thumbnail there
	 * if the file is missing; returns null when there is no photo or no thumbnail to copy.
	 */
	public String getLastThumbnailAbsolutePath() {
		String thumbnailPath = null;
		File lastThumbnailFile = new File(getAbsolutePath() + "/" + ThumbnailPhoto.getThumbnailFolderName() + "/last_thumbnail.jpg");
		if(!lastThumbnailFile.exists()) {
			Photo recentPhoto = getMostRecentPhoto();
			if(recentPhoto == null) {
				VelrinorLog.e(TAG, "Could not find most recent photo", Thread.currentThread().getStackTrace());
				return thumbnailPath;
			}
			ThumbnailPhoto thumbnail = recentPhoto.getThumbnail();
			if(thumbnail == null) { 
				VelrinorLog.e(TAG, "Could not find thumbnail");
				return thumbnailPath;
			}
			Util.copyFile(thumbnail.getFile(), lastThumbnailFile);
		}
		thumbnailPath = lastThumbnailFile.getAbsolutePath();
		return thumbnailPath;
	}

	/**
	 * Reads settings.json once; a load failure is swallowed and replaced by fresh settings, seeded
	 * from the newest photo when one exists, so the result is never null.
	 */
	public PhotoSeriesSettings getSettings() {
		if(settings == null) {
			try {
				settings = PhotoSeriesSettings.loadFromFile(this, getAbsoluteSettingsFilePath());
			} catch (PhotoSeriesLoadingException e) {}
			if(settings == null) {
				settings = new PhotoSeriesSettings(this);
				if(getPhotos().size() > 0)	settings.populateFromPhoto(getMostRecentPhoto());
			}
		}
		return settings;
	}


	/**
	 * Rebuilds the list from disk each call, replacing any earlier list; a missing folder or
	 * unreadable listing leaves it empty.
	 */
	private void loadPhotos() {
		_photos = new ArrayList<Photo>();
		if(photoSeriesDirectoryExists()) {
			File[] files = getPhotoSeriesDirectory().listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					// Keeps .jpg files but drops temp.jpg and any *.temp.jpg so in-progress
					// captures never appear as series photos.
					return (!Util.doesntEndWith(pathname.getName(), ".jpg")) 
							&& !pathname.getName().equals(getTempPhotoFilename()) 
							&& !pathname.getName().endsWith(".temp.jpg");
				}});
			if(files != null) {
				Arrays.sort(files, new PhotoSeriesFilenameComparator());
				for(int i = 0; i < files.length; i++) {
					// Writes straight into the list being built; each photo's index is its
					// position after sorting.
					addJPGwithoutLazy(files[i].getName());
				}
			}
		}
	}

	public List<Photo> getPhotos() {
		if (_photos == null) loadPhotos();
		return _photos;
	}

	/**
	 * Returns a new list, so reversing it leaves the cached order untouched.
	 */
	public List<Photo> getPhotosReversed() {
		ArrayList<Photo> reversedList = new ArrayList<Photo>(getPhotos());
		Collections.reverse(reversedList);
		return reversedList;
	}


	public File getPhotoSeriesDirectory() {
		return new File(getAbsolutePath());
	}

	boolean photoSeriesDirectoryExists() {
		File dir = new File(getAbsolutePath());
		return dir.exists() && dir.isDirectory();
	}


	/**
	 * The list is sorted by filename number, so the last element is the newest photo; null when
	 * empty.
	 */
	public Photo getMostRecentPhoto() {
		return (getPhotos().size() == 0) ? null : getPhotos().get( getPhotos().size() -1);
	}





	private void addJPG(String filename) {
		getPhotos().add(new Photo(this, filename, getPhotos().size()));
	}

	private void addJPGwithoutLazy(String filename) {
		_photos.add(new Photo(this, filename, _photos.size()));
	}

	private void inititialise() {
		_name = "";
	}


	public void addJPG(byte[] data) {
		getPhotos().add(new Photo(this, data));
	}

	/**
	 * Throws IndexOutOfBoundsException when the series has no photos, because index size-1 is then
	 * -1.
	 */
	public void saveLatestPhoto() throws PhotoSeriesSavingException {
		save();
		getPhotos().get(getPhotos().size() - 1).save();
	}

	/**
	 * Every character that is not a letter, digit or parenthesis becomes an underscore, e.g. "My
	 * Series!" gives "My_Series_".
	 */
	public String getFolderName() {
		String filename = _name;
		String valid_chars = "[^(abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789)]";
		return filename.replaceAll(valid_chars, "_");
	}

	public String getAbsolutePath() {
		if (mAbsPath == null) {
			mAbsPath = Environment.getExternalStorageDirectory() + "/" + getPhotoADayFolder() + "/" + getFolderName();
		}
		return mAbsPath;
	}

	public static String getPhotoADayFolder() {
		return "Velrinor";
	}

	public int numberOfPhotos() {
		return getPhotos().size();
	}

	public String getName() {
		return _name;
	}

	/**
	 * Builds one series per subfolder of the app folder, named by the folder, in comparator order;
	 * plain files are ignored.
	 */
	public static ArrayList<PhotoSeries> LoadAllPhotoSeries() {
		ArrayList<PhotoSeries> allPhotoSeries = new ArrayList<PhotoSeries>();
		File dir = new File(Environment.getExternalStorageDirectory() + "/" + PhotoSeries.getPhotoADayFolder());
		File files[] = dir.listFiles();
		if(files != null) {
			Arrays.sort(files, new PhotoSeriesFilenameComparator());
			for(File f : files){
				if(f.isDirectory()) {
					allPhotoSeries.add(new PhotoSeries(f.getName()));
				}
			}
		}
		return allPhotoSeries;
	}

	/**
	 * Settings pick the container: .mp4 for the newer pipeline, .3gp otherwise.
	 */
	public String getVideoAbsolutePath() {
		return !getSettings().useCompatibilityModeOrNewVideoPipelineNotSupported() ?
				getPhotoSeriesDirectory().getAbsolutePath() + "/" + getFolderName() + ".mp4" :
					getPhotoSeriesDirectory().getAbsolutePath() + "/" + getFolderName() + ".3gp";
	}


	public String getPreviousVideoAbsolutePath() {
		return getPhotoSeriesDirectory().getAbsolutePath() + "/" + getFolderName() + "_previous.3gp";
	}



	public Photo getPhoto(int i) {
		return getPhotos().get(i);
	}


	/**
	 * Reloads temp.jpg from disk only if no temporary photo is held; returns null when none
	 * exists.
	 */
	public Photo getTemporaryPhoto() {
		if(temporaryPhoto == null) {
			File tempFile = new File(getAbsolutePath() + "/" + getTempPhotoFilename());
			if(tempFile.exists()) {
				temporaryPhoto = new Photo(this, getTempPhotoFilename());
			}
		}
		return temporaryPhoto;
	}


	public static String getTempPhotoFilename() {
		return getTempPhotoName() + ".jpg";
	}

	private static String getTempPhotoName() {
		return "temp";
	}


	public void addTempJPG(byte[] data) {
		temporaryPhoto = new Photo(this, getTempPhotoFilename(), data);
	}


	/**
	 * Rotation angles by orientation and inversion: landscape upright 0, landscape inverted 180,
	 * portrait upright 270 for the front camera or 90 otherwise, portrait inverted the reverse.
	 * Rotation runs in the background and reports to waitingActivity; the settings are saved
	 * afterwards without waiting for it.
	 */
	public void saveTempPhoto(WaitingActivityInterface waitingActivity, String orientationOfThisPhoto) throws PhotoSeriesSavingException {
		temporaryPhoto.save();
		getSettings();
		if(this.settings == null) {
			waitingActivity.backgroundTaskCompleted();
		} else if(orientationOfThisPhoto.equals("landscape") && !isTempPhotoInverted()) {
			// No rotation needed
			waitingActivity.backgroundTaskCompleted();
		} else if(orientationOfThisPhoto.equals("portrait") && !isTempPhotoInverted()) {
			if(getSettings().getCameraNumber() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				temporaryPhoto.rotateInBackground(270, waitingActivity);
			} else {
				temporaryPhoto.rotateInBackground(90, waitingActivity);
			}
		} else if(orientationOfThisPhoto.equals("landscape") && isTempPhotoInverted()) {
			temporaryPhoto.rotateInBackground(180, waitingActivity);
		} else if(orientationOfThisPhoto.equals("portrait") && isTempPhotoInverted()) {
			if(getSettings().getCameraNumber() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				temporaryPhoto.rotateInBackground(90, waitingActivity);
			} else {
				temporaryPhoto.rotateInBackground(270, waitingActivity);
			}
		}

		save();
	}

	private boolean isTempPhotoInverted() {
		return mTempFileInverted;
	}

	private void save() throws PhotoSeriesSavingException {
		saveSettings();
	}

	/**
	 * Width below height counts as portrait and swaps the default video width and height; a square
	 * photo counts as landscape, e.g. 1080x1920 gives a portrait video.
	 */
	private void saveSettingsBasedOnTempFile() throws PhotoSeriesSavingException {
		getSettings().setPhotoWidth(getTemporaryPhoto().getWidth());
		getSettings().setPhotoHeight(getTemporaryPhoto().getHeight());
		boolean isLandscape = (getSettings().getPhotoWidth() < getSettings().getPhotoHeight()) ? false : true;
		if(isLandscape) {
			getSettings().setVideoWidth(PhotoSeriesSettings.VideoResolutions.Default.width);
			getSettings().setVideoHeight(PhotoSeriesSettings.VideoResolutions.Default.height);
		} else {
			getSettings().setVideoWidth(PhotoSeriesSettings.VideoResolutions.Default.height);
			getSettings().setVideoHeight(PhotoSeriesSettings.VideoResolutions.Default.width);
		}
		getSettings().saveToFile(getAbsoluteSettingsFilePath());
	}


	/**
	 * With no settings file, creates the folder, settings folder and file. Otherwise compares
	 * against the stored copy and deletes the video when its settings changed or the stored file
	 * cannot be read, then overwrites it.
	 */
	public void saveSettings() throws PhotoSeriesSavingException {
		File f = new File(getAbsoluteSettingsFilePath());
		if(!f.exists()) {
			createPhotoSeriesSettingsFile();
		} else {
			try {
				PhotoSeriesSettings oldSettings = PhotoSeriesSettings.loadFromFile(this, getAbsoluteSettingsFilePath());
				if(getSettings().videoSettingsDifferFrom(oldSettings)) {
					deletePhotoSeriesVideo();
				}
			} catch (PhotoSeriesLoadingException e) {
				VelrinorLog.e(TAG, "Old settings file is invalid, deleting old video just in case");
				deletePhotoSeriesVideo();
			}
			getSettings().saveToFile(getAbsoluteSettingsFilePath());
		}
	}	


	public void setupRequiredReminders(Context ctx) {
		if(!getSettings().isReminderNever()) {
			AlarmScheduler alarmScheduler = new AlarmScheduler(ctx);
			alarmScheduler.setNextAlarm(this);
		}
	}


	private void deletePhotoSeriesVideo() {
		deleteVideo();
	}


	public void deleteTemporaryPhoto() {
		File f = new File(getAbsolutePath() + "/" + getTempPhotoFilename());
		if(f.exists())	f.delete();
	}


	public ThumbnailPhoto getThumbnail() {
		Photo recentPhoto = getMostRecentPhoto();
		return recentPhoto != null ? recentPhoto.getThumbnail() : null;
	}
	

	/**
	 * Walks photos newest first, emitting a month header followed by rows of at most rowSize
	 * photos. A new header starts when a photo's month or year is earlier than the current
	 * group's. Example with rowSize 2 and photos Mar, Mar, Mar, Feb: header March, row of 2, row
	 * of 1, header February, row of 1.
	 */
	public ArrayList<IPhotoRow> getPhotosGroupedByMonthInRows(int rowSize) {
		ArrayList<IPhotoRow> photoMonths = new ArrayList<IPhotoRow>();
		Date _currentGroupDate = null;
		PhotoRow _currentRow = null;

		int numberOfPhotosCurrentlyInRow = 0;

		SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMMM yyyy");

		int currentGroupDateMonth = 0;
		int currentGroupDateYear = 0;

		for( Photo p : getPhotosReversed()) {
			int dateInSeriesMonth = p.getDateInSeries().getMonth(); 
			int dateInSeriesYear = p.getDateInSeries().getYear();
			if(_currentGroupDate == null || currentGroupDateMonth > dateInSeriesMonth || currentGroupDateYear > dateInSeriesYear) {
				// Date's deprecated fields are year minus 1900 and zero-based month, which the
				// constructor takes back unchanged.
				_currentGroupDate = new Date (dateInSeriesYear, dateInSeriesMonth, 1);
				currentGroupDateMonth = _currentGroupDate.getMonth();
				currentGroupDateYear = _currentGroupDate.getYear();
				PhotoMonthRow _currentGroup = new PhotoMonthRow(monthDateFormat.format(_currentGroupDate));
				if(photoMonths.size() > 0 && !photoMonths.get(photoMonths.size() - 1).isPhotoRow()) {
					photoMonths.remove(photoMonths.size() - 1);
				}
				photoMonths.add(_currentGroup);
				_currentRow = new PhotoRow(rowSize);
				photoMonths.add(_currentRow);
				numberOfPhotosCurrentlyInRow = 0;
			}
			if(numberOfPhotosCurrentlyInRow >= rowSize) {
				_currentRow = new PhotoRow(rowSize);
				photoMonths.add(_currentRow);
				numberOfPhotosCurrentlyInRow = 0;
			}
			_currentRow.getPhotos().add(p);
			numberOfPhotosCurrentlyInRow++;
		}
		return photoMonths;
	}


	public String getAbsoluteSettingsFolderPath() {
		return getAbsolutePath() + "/" + getSettingsFolderName();
	}


	public String getAbsoluteSettingsFilePath() {
		return getAbsoluteSettingsFolderPath() + "/settings.json";
	}


	/**
	 * Fails early without external storage. A .nomedia file is written in the series folder before
	 * the settings are saved.
	 */
	public void createPhotoSeriesSettingsFile() throws PhotoSeriesSavingException {
		if(!Util.isSDPresent()) {
			throw new PhotoSeriesSavingException("Internal storage not available, please turn off USB storage");
		}
		File dir = new File(getAbsolutePath());
		dir.mkdirs();
		Util.createNoMediaFile(dir);
		File settingsDir = new File(getAbsoluteSettingsFolderPath());
		settingsDir.mkdir();
		getSettings().saveToFile(getAbsoluteSettingsFilePath());

	}

	public static String getSettingsFolderName() {
		return "settings";
	}

	public boolean hasNoPhotos() {
		return getPhotos().size() == 0;
	}

	/**
	 * The first photo of a series fixes the photo and video dimensions from the temporary file.
	 * After a successful save the list is reloaded from disk so the new file is included, and
	 * last_thumbnail.jpg is deleted and recopied so it shows the newest photo rather than a stale
	 * copy.
	 */
	public boolean saveTempPhotoInSeries() throws PhotoSeriesSavingException {
		boolean result = true;
		if(getPhotos().size() == 0) {
			saveSettingsBasedOnTempFile();
		}
		boolean success = getTemporaryPhoto().save(true);
		if(!success)
			result = false;
		else {		
			loadPhotos();
			Photo recentPhoto = getMostRecentPhoto();
			if(recentPhoto != null) {
				ThumbnailPhoto thumb = recentPhoto.getThumbnail();
				if(thumb != null) {
					File mostRecentThumbnail = thumb.getFile();
					File lastThumnail = new File(getLastThumbnailAbsolutePath());
					if(lastThumnail.exists()) lastThumnail.delete();
					Util.copyFile(mostRecentThumbnail, lastThumnail);
				}
			}
		}
		return result;
	}


	public void setName(String name) {
		_name = name;
		mAbsPath = null;
	}


	public String getPreviousCacheFrameAbsolutePath(Context context) {
		return getCacheDir(context).getAbsolutePath() + "/prev_aligned_frame.jpg";
	}

	public void deleteVideo() {
		File videoFile = new File(getVideoAbsolutePath());
		if(videoFile.exists()) videoFile.delete();
		new File(getPreviousVideoAbsolutePath()).delete();
	}


	public static void scheduleAlarms(Context context) {
		ArrayList<PhotoSeries> allPhotoSeries = LoadAllPhotoSeries();
		for(PhotoSeries series : allPhotoSeries) {
			series.setupRequiredReminders(context);
		}
		
	}


	public void setTempFileInverted(boolean inverted) {
		mTempFileInverted = inverted;		
	}


	/**
	 * Removes the photo's thumbnail, its per-photo settings and image, plus last_thumbnail.jpg
	 * when it is the newest photo, then deletes the videos because the frame set changed.
	 */
	public void deletePhoto(int index) {
		Photo p = getPhoto(index);
		// Delete thumbnail
		File thumbFile = new File(p.getThumbnail().getAbsolutePath());
		if(thumbFile.exists()) thumbFile.delete();
		// delete settings
		File settingsFile = new File(p.getAbsolutePhotoSettingsPath());
		if(settingsFile.exists()) settingsFile.delete();
		// delete last thumnail
		if(index == getPhotos().size() - 1) {
			File lastThumbFile = new File(getLastThumbnailAbsolutePath());
			if(lastThumbFile.exists()) lastThumbFile.delete();
		}
		// delete image
		File imageFile = new File(p.getAbsolutePath());
		if(imageFile.exists()) imageFile.delete();
		
		deletePhotoSeriesVideo();
	}


	public void delete() {
		File f = new File(getAbsolutePath());
		Util.deleteDir(f);
	}


	/**
	 * Moves the current video to the _previous.3gp path, replacing any older previous video;
	 * nothing happens when no current video exists.
	 */
	public void renameVideoToPrevious() {
		File f = new File(getVideoAbsolutePath() );
		File prevFile = new File(getPreviousVideoAbsolutePath());
		if(f.exists()) {
			if(prevFile.exists()) {
				prevFile.delete();
			}
			f.renameTo(new File(getPreviousVideoAbsolutePath()));
		}
	}


	/**
	 * Saves the picked image under a filename built from the given date. JPEG sources are copied
	 * byte for byte from their resolved path; other types are decoded at the series photo width (a
	 * negative width is clamped to 0) and recompressed as JPEG at quality 90. The video is deleted
	 * afterwards since the photo set changed.
	 */
	public void importPhoto(Context cxt, Uri selectedImage, Date date, Activity activity) {
		ContentResolver cr = cxt.getContentResolver();
		String fileType = cr.getType(selectedImage);
		String newFilename = getAbsolutePath() + "/" + Photo.dateToFilename(date);
		File newFile = new File(newFilename);
		try (FileOutputStream output = new FileOutputStream(newFile)) {
			if("image/jpeg".equals(fileType)) {
				File input = new File(Util.getPath(cxt, selectedImage));
				Util.copyFile(input, newFile);
			} else {
				Bitmap b = CommonActivityMethods.decodeUri(cxt, selectedImage, Math.max(0, getSettings().getPhotoWidth()), null);
				try {
					b.compress(Bitmap.CompressFormat.JPEG, 90, output);
					output.close();
				} catch (FileNotFoundException e) {
					VelrinorLog.e(TAG, "Could not open destination file");
				} catch (IOException e) {
					VelrinorLog.e(TAG, "Could not close destination file");
				}
				b.recycle();
			}
		} catch (IOException e1) {
			VelrinorLog.e(TAG, e1);
		}
		deleteVideo();
	}



}
