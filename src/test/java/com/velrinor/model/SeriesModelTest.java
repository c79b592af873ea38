/*
 * Checks how a photo series keeps its settings file and draws its thumbnails, with external
 * storage reported as mounted under Robolectric. Each test makes a series by name, writes its
 * settings file, then reads it back through new PhotoSeries instances of the same name, so tests
 * share state only through files on storage. The tests cover: the flash mode surviving a save by
 * an instance that never read it, and defaulting when absent; a settings path that can't be read
 * raising PhotoSeriesLoadingException; the thumbnail following the matrix set on the photo; and
 * the most recent photo chosen by date.
 */
package com.velrinor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;

import com.velrinor.camera.FlashMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Date;

/** The series' settings.json and a photo's thumbnail, as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class SeriesModelTest {
	@Before
	public void setUp() {
		// Every test writes series folders on external storage, so storage is reported as mounted
		// before each one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void settingsAreWrittenAndReadBackWithTheFlashMode() throws Exception {
		PhotoSeries series = new PhotoSeries("Flash");
		series.getSettings().setFlashMode(FlashMode.REDEYE);
		series.createPhotoSeriesSettingsFile();
		new PhotoSeries("Flash").saveSettings(); // saved by an instance that hasn't read them yet
		// A third instance is used so the flash mode comes from the file, not from memory.
		assertEquals(FlashMode.REDEYE, new PhotoSeries("Flash").getSettings().getFlashMode());

		// A settings file of an older version, without a flash mode, gives the default
		try (FileWriter old = new FileWriter(series.getAbsoluteSettingsFilePath())) {
			old.write("{\"orientation\":\"landscape\",\"use_face_detection\":false}");
		}
		// The only key missing is the flash mode, and AUTO is the default expected for it.
		assertEquals(FlashMode.AUTO, new PhotoSeries("Flash").getSettings().getFlashMode());
	}

	@Test(expected = PhotoSeriesLoadingException.class)
	public void unreadableSettingsAreALoadingError() throws Exception {
		PhotoSeries series = new PhotoSeries("Broken");
		series.createPhotoSeriesSettingsFile();
		File settings = new File(series.getAbsoluteSettingsFilePath());
		// Replacing the file with a directory of the same name keeps the path existing but makes
		// it unreadable as a file, which must surface as the loading exception.
		settings.delete();
		settings.mkdir();
		PhotoSeriesSettings.loadFromFile(series, settings.getPath());
	}

	@Test
	public void theThumbnailIsDrawnThroughThePhotosMatrix() throws Exception {
		PhotoSeries series = new PhotoSeries("Moved");
		series.createPhotoSeriesSettingsFile();
		// A 1024x788 white picture with a full-height black band from x 600 to 800.
		Bitmap b = Bitmap.createBitmap(1024, 788, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.WHITE);
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		c.drawRect(600, 0, 800, 788, black);
		try (FileOutputStream out = new FileOutputStream(series.getAbsolutePath() + "/1000.jpg")) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// A new instance lists the folder, and the one photo written there is expected at index 0.
		Photo photo = new PhotoSeries("Moved").getPhoto(0);
		Matrix moved = new Matrix();
		moved.setTranslate(-400, 0);
		photo.setMatrix(moved);

		// In the 512x394 thumbnail the dark band (x 600-800 of 1024), moved 400 px left, lies at x 100-200
		Bitmap thumb = BitmapFactory.decodeFile(photo.getThumbnail().getAbsolutePath());
		assertEquals(512, thumb.getWidth());
		// The samples at x 50, 150 and 250 fall left of, inside and right of the band; thresholds
		// of 192 and 64 leave room for JPEG blurring.
		assertTrue(Color.red(thumb.getPixel(50, 200)) > 192);
		assertTrue(Color.red(thumb.getPixel(150, 200)) < 64);
		assertTrue(Color.red(thumb.getPixel(250, 200)) > 192);

		// A thumbnail given as JPEG bytes is saved as the photo's thumbnail
		byte[] jpeg = Files.readAllBytes(photo.getFile().toPath());
		photo.addThumbnailJPG(jpeg);
		photo.saveThumbnail();
		// Equal lengths mean the given bytes are written out as they are, not decoded and encoded
		// again.
		assertEquals(jpeg.length, photo.getThumbnail().getFile().length());
	}

	@Test
	public void photosAreInTheOrderOfTheirDates() throws Exception {
		PhotoSeries series = new PhotoSeries("Ordered");
		series.createPhotoSeriesSettingsFile();
		// The deprecated Date constructor counts years from 1900 and months from zero, so the file
		// made first is the later one, and creation order differs from date order.
		new File(series.getAbsolutePath(), Photo.dateToFilename(new Date(124, 0, 10))).createNewFile();
		new File(series.getAbsolutePath(), Photo.dateToFilename(new Date(99, 11, 20))).createNewFile();
		assertEquals(new Date(124, 0, 10), new PhotoSeries("Ordered").getMostRecentPhoto().getDateInSeries());
	}
}
