/*
 * Points a photo's thumbnail at its path: thumbnails folder under the parent series, photo name
 * with ".jpg" replaced, and optionally writes supplied JPEG bytes there.
 */
package com.velrinor.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailPhoto implements PhotoInterface {

	private String _thumbnailPhotoFilename;
	private Photo _parentPhoto;
	private byte[] _data;

	@Override
	public String getAbsolutePath() {
		return _parentPhoto.getParentPhotoSeries().getAbsolutePath() + "/" + getThumbnailFolderName() + "/" + getThumbnailFilename();
	}

	public final static int THUMBNAIL_WIDTH = 512;
	public final static int THUMBNAIL_HEIGHT = 394;
	public final static String THUMBNAIL_SUFFIX = "_thumbnail.jpg";
	
	public ThumbnailPhoto(Photo photo, String thumbnailPhotoFilename)
	{
		_parentPhoto = photo;
	}

	public ThumbnailPhoto(Photo photo, byte[] photoBytes) {
		_parentPhoto = photo;
		_data = photoBytes;
	}

	public void save() throws PhotoSeriesSavingException
	{
		// Only the byte-array constructor supplies data, so save does nothing for an instance
		// built from a filename.
		if (_data == null) return;
		// Overwrites any existing thumbnail; a missing thumbnails folder surfaces as an
		// IOException, wrapped as a saving exception.
		try (FileOutputStream output = new FileOutputStream(getFile())) {
			output.write(_data);
		} catch (IOException e) {
			throw new PhotoSeriesSavingException(e.getMessage());
		}
	}

	/**
	 * Get file name for thumbnail photo
	 */
	private String getThumbnailFilename() {
		// Example: "img1.jpg" becomes "img1_thumbnail.jpg"; every ".jpg" occurrence is replaced,
		// and a name without one is used unchanged.
		return _parentPhoto.getFilename().replace(".jpg", THUMBNAIL_SUFFIX);
	}
	
	public static String getThumbnailFolderName()
	{
		return "thumbnails";
	}

	public File getFile() {
		return new File(getAbsolutePath());
	}
}
