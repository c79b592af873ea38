/*
 * Represents one JPEG in a photo series folder and keeps lazily loaded state for it: the raw
 * bytes, a per-photo transformation matrix read from a JSON settings file, a thumbnail, and dates.
 * The file name is a millisecond timestamp plus ".jpg", which getDateInSeries parses back. The
 * stored matrix is combined with scaling in the getTransformationMatrix* methods, and
 * generateThumbnail renders the thumbnail through those matrices. saveSettings writes the matrix
 * and clears renderings made with the old one, while save either writes the bytes or renames the
 * file and builds its thumbnail. Width and height come from the native bridge and are swapped for
 * rotated EXIF orientations.
 */
package com.velrinor.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.velrinor.activities.CommonActivityMethods;
import com.velrinor.util.BitmapMethodFork;
import com.velrinor.util.VelrinorLog;
import com.velrinor.util.Util;
import com.velrinor.videoencoding.FaceDetection;
import com.velrinor.videoencoding.PhotoADayNDKBridge;
import com.velrinor.videoencoding.RotateImageTask;
import com.velrinor.videoencoding.WaitingActivityInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Photo implements PhotoInterface {

	/**
	 * Key under which the settings JSON stores the matrix as a flat array, written by saveSettings
	 * in Matrix.getValues order and read by getTransformationMatrix.
	 */
	private class JSONTags {
		public static final String MATRIX = "matrix";
	}

	private String TAG = "Photo";
	/**
	 * Stays null until getTransformationMatrix loads it or setMatrix sets it, and saveSettings
	 * persists whatever is held here.
	 */
	private Matrix mMatrix = null;
	private String _filename;
	/**
	 * JPEG bytes, either passed to a constructor or read from disk by getJPG. saveJPG writes them,
	 * so they must be set before a non-renaming save.
	 */
	private byte[] _data;
	/**
	 * Stays -1 unless the index constructor supplies a number.
	 */
	private int mPhotoNumber = -1;
	private ThumbnailPhoto thumbnail;
	private PhotoSeries _parent;
	private Date _dateInSeries;
	private Date _dateTaken;
	/**
	 * Tri-state cache for isValidJpeg, where null means the file has not been checked yet.
	 */
	private Boolean isValidJpegValue = null;

	public Photo(PhotoSeries parent, String filename) {
		_parent = parent;
		_filename = filename;
	}

	public Photo(PhotoSeries parent, String filename, int index) {
		_parent = parent;
		_filename = filename;
		mPhotoNumber = index;
	}

	public Photo(PhotoSeries parent, String filename, byte[] data) {
		_parent = parent;
		_filename = filename;
		_data = data;
	}

	/**
	 * The name comes from the current time, so getDateInSeries later reports the moment this
	 * object was built.
	 */
	public Photo(PhotoSeries parent, byte[] data) {
		_parent = parent;
    	_data = data;
    	_filename = generateFilename();
    	_dateInSeries = null;
	}

	/**
	 * Milliseconds since the epoch plus ".jpg", so 12345 ms becomes "12345.jpg", which is the form
	 * getDateInSeries parses back.
	 */
	public static String dateToFilename(Date d) {
		return Long.toString(d.getTime())+".jpg";
	}
	
	public void setFilename(Date d) {
		_filename = dateToFilename(d);
	}
	
	private String generateFilename() {
		return Long.toString(System.currentTimeMillis())+".jpg";
	}

	public int getPhotoNumber() {
		return mPhotoNumber;
	}

	/**
	 * Reads the whole file once into a buffer sized by the file length and caches it. On any
	 * failure the cache is reset to null, so the next call tries the disk again.
	 */
	public byte[] getJPG() {
		if (_data == null) {
			File file = new File(getAbsolutePath());
	        int size = (int) file.length();
	        _data = new byte[size];
	        FileInputStream buf;
			try {
				buf = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				VelrinorLog.e(TAG, e.getMessage());
				_data = null;
				return null;
			}
	        try {
				buf.read(_data);
				buf.close();
			} catch (IOException e) {
				VelrinorLog.e(TAG, e.getMessage());
				_data = null;
				return null;
			}
		}
		return _data;
	}

	@SuppressWarnings("resource")
	private void saveJPG() throws PhotoSeriesSavingException {
        FileOutputStream output;
		try {
			output = new FileOutputStream(getAbsolutePath());
		} catch (FileNotFoundException e) {
			VelrinorLog.e(TAG, e.getMessage());
			throw new PhotoSeriesSavingException(e.getMessage());
		}
		try (output) {
			if (null != output) {
				output.write(_data);
				output.close();
			}
			else {
				throw new PhotoSeriesSavingException("Could not access "+getAbsolutePath());
			}
		} catch (IOException e) {
			VelrinorLog.e(TAG, e.getMessage());
			throw new PhotoSeriesSavingException(e.getMessage());
		}
	}
	
	/**
	 * Loads the matrix at most once per object. A missing settings file gives the identity matrix
	 * and makes sure the parent settings folder exists, and unparsable JSON also falls back to
	 * identity.
	 */
	public Matrix getTransformationMatrix() {
		if (null == mMatrix) {			
			// Check if we have a cached settings file that we can read.  If not, make sure the settings folder exists.
			
			File photoSettingsFile = new File(getAbsolutePhotoSettingsPath());
			File settingsDir;
			if (!photoSettingsFile.exists()) {
				settingsDir = new File(_parent.getAbsoluteSettingsFolderPath());
				if (!settingsDir.exists()) {
					// Create the settings folder if it doesn't exist
					try {
						_parent.createPhotoSeriesSettingsFile();
					} catch (PhotoSeriesSavingException e) {
						VelrinorLog.e(TAG, e);
					}
				}	
				mMatrix = new Matrix(); // Identity matrix. 
				
			} else {
				mMatrix = new Matrix();
				String data = Util.readFileIntoString(photoSettingsFile);
				try {
					JSONObject header = new JSONObject(data);
					JSONArray matrixArr = header.getJSONArray(JSONTags.MATRIX);
					// The array length is taken from the JSON itself, while saveSettings always
					// writes the nine values of a 3x3 Matrix.
					float[] values = new float[matrixArr.length()];
					for (int i = 0; i < matrixArr.length(); i++) {
						values[i] = (float) matrixArr.getDouble(i);
					}
					mMatrix.setValues(values);
				} catch (JSONException e) {
					mMatrix = new Matrix();
					VelrinorLog.e(TAG, e.getMessage());
				} 
			}
		}
		return mMatrix;
	}
	
	/**
	 * Scales each axis by bitmap size over photo size and then applies the stored matrix. A
	 * 500x375 bitmap of a 2000x1500 photo gets factors of 0.25 and 0.25 before the stored
	 * transform.
	 */
	public Matrix getTransformationMatrixForResizedBitmap(int bitmapWidth, int bitmapHeight) {
		Matrix m = new Matrix();
		m.postScale((float) bitmapWidth / getWidth(), (float) bitmapHeight / getHeight());
		m.postConcat(getTransformationMatrix());
		return m;
	}

	/**
	 * Calculates a matrix that takes a bitmap of the given screenSpaceBitmapWidth
	 * and screenSpaceBitmapHeight and transforms it to scale to fit bound within
	 * boundsWidth x boundsHeight. The aspect ratio is preserved.
	 * @param screenSpaceBitmapWidth - width of bitmap to be transformed in screen space
	 * @param screenSpaceBitmapHeight - height of bitmap to be transformed in screen space
	 * @param boundsWidth - width of the view that the bitmap is going to be fitted into
	 * @param boundsHeight - height of the view that the bitmap is going to be fitted into
	 * @return - transformed matrix
	 */
	public Matrix getTransformationMatrixFittedToScreenSpace(int screenSpaceBitmapWidth, int screenSpaceBitmapHeight,
			int boundsWidth, int boundsHeight) {
		return getTransformationMatrixFittedToScreenSpace(getWidth(), getHeight(), screenSpaceBitmapWidth, screenSpaceBitmapHeight, boundsWidth,
			boundsHeight, getTransformationMatrix());
	}
		
	
	/**
	 * Scales the screen-space bitmap up to raw pixel size first, so the stored matrix works in
	 * full-resolution coordinates, and then fits the result inside the bounds while keeping the
	 * aspect ratio. Example: raw 4000x3000 (aspect 1.333) into 200x200 bounds takes the first
	 * branch, scales by 200/4000 = 0.05, and gives height 200/1.333 = 150, so it shifts down
	 * (200-150)/2 = 25.
	 */
	public static Matrix getTransformationMatrixFittedToScreenSpace(int rawWidth, int rawHeight, int screenSpaceBitmapWidth, int screenSpaceBitmapHeight,
			int boundsWidth, int boundsHeight, Matrix trans) {
		Matrix m = new Matrix();
		m.postScale((float) rawWidth / screenSpaceBitmapWidth, (float) rawHeight / screenSpaceBitmapHeight);
		m.postConcat(trans);
		// Now, scale again to fit bounds
		float photoAspect = (float) rawWidth / rawHeight;
		float viewAspect = (float) boundsWidth / boundsHeight;
		if (photoAspect > viewAspect) {
			// Scale so that photoAspect doesn't change
			m.postScale((float) boundsWidth / rawWidth, (float) boundsWidth / rawWidth);
			// Position so that photoWidth is centered at center
			float transformedVideoHeight = boundsWidth / photoAspect;
			m.postTranslate(0, (boundsHeight-transformedVideoHeight)/2);
		} else {
			// The view is relatively wider or the same, so height sets the scale and the image is
			// centred horizontally.
			m.postScale((float) boundsHeight / rawHeight, (float) boundsHeight / rawHeight);
			float transformedVideoWidth = boundsHeight * photoAspect;
			m.postTranslate((boundsWidth-transformedVideoWidth)/2, 0);
		}
		return m;
	}


    /*
     * Local Absolute file paths
     */


    String getAbsolutePhotoSettingsPath() {
		// The settings file is the photo file name plus ".json", for example "12345.jpg.json" in
		// the series settings folder.
		return _parent.getAbsoluteSettingsFolderPath() + "/" + getFilename() + ".json";
	}
	
	
    /*
     * File management
     */

	/**
	 * Save the photo's transformation matrix to its settings file. Deletes the series video and
	 * the cached thumbnail first.
	 * @throws PhotoSeriesSavingException if the settings file can't be opened or written.
	 */
	public void saveSettings() throws PhotoSeriesSavingException {
		// The thumbnail is rendered through the matrix. Removing it here makes the next
		// getThumbnail rebuild it with the new values.
		_parent.deleteVideo();
		deleteThumbnail();
		JSONObject jsonObj = new JSONObject();
		// Put the transformation matrix
		float[] values = new float[9];
		// Goes through getTransformationMatrix rather than mMatrix, so a photo whose matrix was
		// never loaded writes its stored or identity values.
		getTransformationMatrix().getValues(values);
		JSONArray matrixArr = new JSONArray();
		try {
			for (float value : values) {
				matrixArr.put(value);
			}
			jsonObj.put(JSONTags.MATRIX, matrixArr);
		} catch (JSONException e) {
			VelrinorLog.e(TAG, e.getMessage());
		}
		File f = new File(getAbsolutePhotoSettingsPath());
		OutputStream output = null;
		try {
			output = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			VelrinorLog.e("File saving error", e.getMessage());
			throw new PhotoSeriesSavingException(e.getMessage());
		}
		OutputStreamWriter writer = new OutputStreamWriter(output);
		String data = jsonObj.toString();
		try (writer) {
			writer.write(data);
			// Flush and close the file writer
			writer.flush();
			writer.close();
			output.close();
		} catch (IOException e) {
			VelrinorLog.e("Exception", e.getMessage());
			throw new PhotoSeriesSavingException(e.getMessage());
		}
	}
	
    @Override
	public String getAbsolutePath() {
		return _parent.getAbsolutePath()+"/"+_filename;
	}
		
	/**
	 * Decodes the photo with 1000 as the maximum dimension and recycles the bitmap once detection
	 * has run.
	 */
	public boolean isFaceDetected(Context ctx) {
		FaceDetection detector = new FaceDetection(ctx);
		int bitmapMaxDim = 1000;
		Bitmap seriesBitmap = getBitmap(bitmapMaxDim);
		if (detector.detectFaceIn(seriesBitmap)) {
			seriesBitmap.recycle();
			return true;
		}
		else {
			if (null != seriesBitmap) {
				seriesBitmap.recycle();
			}
			return false;
		}
	}
	
	private Bitmap getBitmap() {
		return CommonActivityMethods.decodeFile(getFile());
	}
	
	private Bitmap getBitmap(int maxDim) {
		return CommonActivityMethods.decodeFile(getFile(), maxDim);
	}
	
	public File getFile() {
		return new File(getAbsolutePath());
	}	
	
	/**
	 * Save the given photo to its assigned file name. If photo series isn't available and therefore there's no
	 * place to save the photo, this throws an exception.
	 * @throws PhotoSeriesSavingException if the PhotoSeries isn't available.
	 */
	public void save() throws PhotoSeriesSavingException {
		save(false);
	}
	
	/**
	 * With rename, the existing file is moved to a fresh timestamp name and a thumbnail is
	 * required. If the thumbnail fails, the moved photo is deleted and false is returned. Without
	 * rename, _data is written and no thumbnail is made.
	 */
	public boolean save(boolean rename) throws PhotoSeriesSavingException	{
		// We're going to save the photo
		// First, make the series directory if it doesn't exist
		if (!_parent.photoSeriesDirectoryExists()) {
			_parent.createPhotoSeriesSettingsFile();
		}
		if (rename) {
			// Switch file name
			File old = getFile();
			// The new name is the current time, so getDateInSeries afterwards reports the save
			// time.
			_filename = generateFilename();
			File newFile = getFile();
			old.renameTo(newFile);
		}
		else {
			saveJPG();
		}
		if (rename) {
			boolean success = generateThumbnail();
			if (!success) {
				// Cancel saving the photo
				File f = getFile();
				if (f.exists()) {
					f.delete();
				}
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Delete cached thumbnail 
	 */
	private void deleteThumbnail() {
		// Check to see if thumbnails already exist, if not, generate them.
		File f = new File(getThumbnail().getAbsolutePath());
		if (f.exists()) {
			f.delete();
		}
		// Compares by file name against the series' most recent photo to decide whether the
		// series-level last thumbnail must also go.
		if (_parent.getMostRecentPhoto().getFilename().equals(getFilename())) {
			// Deleting photos might cause recent thumbnail to change
			f = new File(_parent.getLastThumbnailAbsolutePath());
			if (f.exists()) {
				f.delete();
			}
		}
		// Dropping the reference makes the next getThumbnail check the disk and regenerate the
		// file.
		thumbnail = null;
	}
	
	/**
	 * Ensures the thumbnails folder exists and marks it with a no-media file. It then decodes the
	 * photo at thumbnail width and draws it through the fitted matrix into a fixed-size bitmap
	 * saved as JPEG at quality 30. Returns false if decoding yields no bitmap or an IOException
	 * occurs.
	 */
	private boolean generateThumbnail() {
		// Make the thumbnail folder
		boolean ok = true;
		File thumbnailFolder = new File(_parent.getAbsolutePath()+"/"+getThumbnailPhotoFolder());
		if (!thumbnailFolder.exists()) {
			thumbnailFolder.mkdir();
			Util.createNoMediaFile(thumbnailFolder);
		}
		// Make a file to write it out to
		try
		{
		    FileOutputStream out = new FileOutputStream(_parent.getAbsolutePath()+"/"+getThumbnailPhotoFilename());
		    Bitmap bitmap = CommonActivityMethods.decodeFile(new File(getAbsolutePath()), ThumbnailPhoto.THUMBNAIL_WIDTH);
		    if (null != bitmap) {
			    Matrix m;
				Bitmap scaledBitmap;
			    // Landscape uses THUMBNAIL_WIDTH x THUMBNAIL_HEIGHT and portrait swaps them. The
			    // choice follows getWidth and getHeight, which already account for EXIF rotation.
			    if (isPhotoLandscape()) {
					m = new Matrix(getTransformationMatrixFittedToScreenSpace(bitmap.getWidth(), bitmap.getHeight(), ThumbnailPhoto.THUMBNAIL_WIDTH, ThumbnailPhoto.THUMBNAIL_HEIGHT));
					scaledBitmap = BitmapMethodFork.createBitmap(bitmap, ThumbnailPhoto.THUMBNAIL_WIDTH, ThumbnailPhoto.THUMBNAIL_HEIGHT, m, true);
			    } 
			    else {
					m = new Matrix(getTransformationMatrixFittedToScreenSpace(bitmap.getWidth(), bitmap.getHeight(), ThumbnailPhoto.THUMBNAIL_HEIGHT, ThumbnailPhoto.THUMBNAIL_WIDTH));
					scaledBitmap = BitmapMethodFork.createBitmap(bitmap, ThumbnailPhoto.THUMBNAIL_HEIGHT, ThumbnailPhoto.THUMBNAIL_WIDTH, m, true);
			    }
			    bitmap.recycle();
		    	scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);
		    	scaledBitmap.recycle();
		        try{
		           out.close();
		        } 
		        catch(IOException e){
					VelrinorLog.e(TAG, e.getMessage(), e);
		        }
		    } else {
		    	// Decoding failed, so the empty output file just opened is closed and removed.
		    	ok = false;
		    	out.close();
		    	new File(_parent.getAbsolutePath()+"/"+getThumbnailPhotoFilename()).delete();
		    }
		} 
		catch(IOException e){
			VelrinorLog.e(TAG, e.getMessage(), e);
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Builds the thumbnail file on first access if it is absent, then caches a ThumbnailPhoto
	 * pointing at it.
	 */
	public ThumbnailPhoto getThumbnail() {
		if (null == thumbnail) {
			File thumbFile = new File(getParentPhotoSeries().getAbsolutePath()+"/"+getThumbnailPhotoFilename());
			if (!thumbFile.exists()) {
				generateThumbnail();
			}
			thumbnail = new ThumbnailPhoto(this, getThumbnailPhotoFilename());
		}
		return thumbnail;
	}
	
	private String getThumbnailPhotoFilename() {
		// Every ".jpg" in the name is replaced, so "12345.jpg" becomes
		// "thumbnails/12345_thumbnail.jpg" relative to the series folder.
		return getThumbnailPhotoFolder()+"/"+_filename.replace(".jpg", "_thumbnail.jpg");
	}
	
	private String getThumbnailPhotoFolder() {
		return "thumbnails";
	}
	
	public void addThumbnailJPG(byte[] data) {
		thumbnail = new ThumbnailPhoto(this, data);
	}
	
	/**
	 * Requires a thumbnail already set by addThumbnailJPG or getThumbnail.
	 */
	public void saveThumbnail() throws PhotoSeriesSavingException {
		thumbnail.save();
	}
	
	public PhotoSeries getParentPhotoSeries() {
		return _parent;
	}
	
	public String getFilename() {
		return _filename;
	}
	
	/**
	 * The pattern must match the whole file name, so "12345.jpg" gives Date(12345). Any other name
	 * gets the current time, which is cached so later calls stay consistent.
	 */
	public Date getDateInSeries() {
		if (_dateInSeries == null) {
			Pattern p = Pattern.compile("([0-9]+).jpg");
			Matcher m = p.matcher(_filename);
			if (m.matches()) {
				long time = Long.parseLong(m.group(1));
				_dateInSeries = new Date(time);
			}
			else {
				_dateInSeries = new Date();
			}
		}
		return _dateInSeries;
	}
	
	/**
	 * Tries the EXIF DateTime tag, parsed as "yyyy:MM:dd HH:mm:ss" in the default time zone, and
	 * falls back to the file's last-modified time. If the file does not exist the result stays
	 * null and is retried on the next call.
	 */
	public Date getDateTaken() {
		if (_dateTaken == null) {
			File f = getFile();
			if (f.exists()) {
				try {
					ExifInterface exif = new ExifInterface(getAbsolutePath());
					String dateString = exif.getAttribute(ExifInterface.TAG_DATETIME);
					DateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss"); 
					if (null != dateString) {
						_dateTaken = formatter.parse(dateString);
					}
				} catch (IOException e) {
					VelrinorLog.e(TAG, e.getMessage(), e);
				} catch (ParseException e) {
					VelrinorLog.e(TAG, e.getMessage(), e);
				}
				if (null == _dateTaken) {
					_dateTaken = new Date(f.lastModified());
				}
			}
		}
		return _dateTaken;
	}	
	
	/**
	 * A nonzero native result counts as failure: the temp file is removed and the original stays
	 * untouched. On success the original is deleted and the temp file takes its path.
	 */
	public void rotate(int rotation) throws PhotoSeriesSavingException
	{
		// Rotate natively into a temp file, then replace the original with it
		PhotoADayNDKBridge ndkBridge = new PhotoADayNDKBridge();
		String tempFileName = getAbsolutePath() + ".temp.jpg";
		File original = new File(getAbsolutePath());
		File tempFile = new File(tempFileName);
		int result = ndkBridge.rotateJPEG(getAbsolutePath(), tempFileName, rotation);
		if (result != 0) {
			tempFile.delete();
			throw new PhotoSeriesSavingException("Could not rotate image");
		} else {
			original.delete();
			tempFile.renameTo(new File(getAbsolutePath()));
		}
		// TODO: delete stale thumbnail
		// TODO: delete corresponding video
	}
	
	/**
	 * Hands this photo to RotateImageTask as the only element of its argument array.
	 */
	public void rotateInBackground(int rotation, WaitingActivityInterface waitingActivity)
	{
		RotateImageTask rotateImageTask = new RotateImageTask(waitingActivity, rotation);
		Photo[] rotatePhoto = new Photo[1];
		rotatePhoto[0] = this;
		rotateImageTask.execute(rotatePhoto);
	}

	/**
	 * Returns -1 for a missing or undecodable file. For orientation 0 or 180 the stored width is
	 * returned, and for any other value the stored height is returned, so a 4000x3000 JPEG with
	 * orientation 90 reports 3000.
	 */
	public int getWidth() {
    	PhotoADayNDKBridge ndkBridge = new PhotoADayNDKBridge();
        if (!getFile().exists()) return -1;
        if (!isValidJpeg()) return -1;
        int orientation = CommonActivityMethods.getJpegOrientation(getFile());
        if (orientation == 0 || orientation == 180) {
        	return ndkBridge.getJPEGWidth(getAbsolutePath());
        } else {
        	return ndkBridge.getJPEGHeight(getAbsolutePath());
        }
	}
	
	/**
	 * Decodes bounds only, and an outWidth or outHeight of -1 marks the file as invalid. The
	 * answer is cached for the object's lifetime.
	 */
	private boolean isValidJpeg() {
		if (null == isValidJpegValue) {
	        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	        bitmapOptions.inJustDecodeBounds = true;
	        try (FileInputStream in = new FileInputStream(getFile())) {
				BitmapFactory.decodeStream(in, null, bitmapOptions);
				if (bitmapOptions.outWidth == -1 || bitmapOptions.outHeight == -1) {
					isValidJpegValue = false;
				} else isValidJpegValue = true;
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		return isValidJpegValue;
	}
	
	/**
	 * Mirror of getWidth: the stored height is returned for orientation 0 or 180 and the stored
	 * width otherwise, with -1 for missing or invalid files.
	 */
	public int getHeight() {
    	PhotoADayNDKBridge ndkBridge = new PhotoADayNDKBridge();
        if (!getFile().exists()) return -1;
        if (!isValidJpeg()) return -1;
        int orientation = CommonActivityMethods.getJpegOrientation(getFile());
        if (orientation == 0 || orientation == 180) {
        	return ndkBridge.getJPEGHeight(getAbsolutePath());
        } else {
        	return ndkBridge.getJPEGWidth(getAbsolutePath());
        }
	}
	
	/**
	 * Replaces only the in-memory matrix, which reaches disk only through saveSettings.
	 */
	public void setMatrix(Matrix matrix) {
		mMatrix = matrix;
	}

	/**
	 * Square photos count as portrait because the comparison is strict.
	 */
	public boolean isPhotoLandscape() {
		int width = getWidth();
		int height = getHeight();
		return width > height;
	}

	/**
	 * Renames the file to the timestamp form of getDateInSeries. For example, "abc.jpg" receives
	 * the current time on its first date lookup and becomes "<that time>.jpg". The rename is
	 * skipped when the target already exists or is the current path.
	 */
	public void updateDateInSeries() {
		File currentFile = new File(getAbsolutePath());
		String newFilename = getDateInSeries().getTime()+".jpg";
		File newFile = new File(_parent.getAbsolutePath()+"/"+newFilename);
		if (!newFile.exists() && !newFile.getAbsolutePath().equals(currentFile.getAbsolutePath())) {
			currentFile.renameTo(newFile);
			_filename = newFilename;
		}
	}

	/**
	 * FileProvider builds a content URI, and the authority string must match a provider declared
	 * for the app.
	 */
	public Uri getUri(Context cxt) {
		// Return a URI to the file
		Uri photoURI = FileProvider.getUriForFile(cxt,
                "com.velrinor.provider",
                getFile());
		return photoURI;
	}
}
