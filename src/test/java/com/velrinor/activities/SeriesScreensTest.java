/*
 * Drives the app's screens end to end under Robolectric and checks both what they show and the
 * files they write or delete. Each test builds its series folders on mounted external storage with
 * makeSeries, opens a series from the launcher with open, and acts through menu items, clicks,
 * popups and dialogs. Because photos and lists load off the main thread, waitFor advances the main
 * looper in small steps until a condition holds. The launcher controller is kept in a field so
 * that a test can pause and resume it and then wait for its list to change.
 */
package com.velrinor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrinor.R;
import com.velrinor.model.Photo;
import com.velrinor.model.PhotoSeries;
import com.velrinor.util.Util;
import com.velrinor.views.FillParentImageView;
import com.velrinor.views.ImageThreadLoader;
import com.velrinor.widgets.DownloadPhotoPopup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

/** The launcher, a series by month, its photo popup, import, settings, delete, info. */
@RunWith(RobolectricTestRunner.class)
public class SeriesScreensTest {
	/**
	 * Set by open and by the tests that start the launcher themselves, so that later steps can
	 * read its list or pause and resume it.
	 */
	private ActivityController<SelectTimeLapseActivity> launcher;

	@Before
	public void setUp() {
		// Activities and PhotoSeries touch the series folders, so storage must read as mounted
		// before any of them runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Checks the condition up to 300 times; each round runs the main-looper tasks due within 20 ms
	 * of shadow time, then sleeps 10 ms of real time so that background threads can move on.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		// The condition is checked once more after the loop, so a wait that never succeeds fails
		// here rather than passing silently.
		assertTrue(done.call());
	}

	/**
	 * getNextStartedActivity pops the Intent from the shadow's queue, so each started activity can
	 * be read once. A null expected skips the class check, for Intents that name no component.
	 */
	private static Intent menu(Activity activity, int id, Class<?> expected) {
		shadowOf(activity).clickMenuItem(id);
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (expected != null) assertEquals(expected.getName(), started.getComponent().getClassName());
		return started;
	}

	/** Dialogs hand their buttons' clicks on through the main looper. */
	private static void clickYes(android.app.Dialog dialog) {
		// button1 is the dialog's positive button; the idle then delivers the click that the
		// dialog posted.
		dialog.findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/** A series with a JPEG photo taken at each date. */
	private static File makeSeries(String name, Date... dates) throws Exception {
		new PhotoSeries(name).createPhotoSeriesSettingsFile();
		File dir = new File(new PhotoSeries(name).getAbsolutePath());
		// Each file name comes from its date through Photo.dateToFilename, the same mapping the
		// tests use later to find a photo's file.
		for (Date d : dates) writeJpeg(new File(dir, Photo.dateToFilename(d)));
		return dir;
	}

	private static void writeJpeg(File f) throws Exception {
		// A 4:3 image, 160 by 120, in one colour; the fill-parent test below depends on this
		// shape.
		Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff336699);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Starts the launcher, taps the series' row and starts the series screen it asks for. */
	private ShowPhotoSeriesActivity open(String name) throws Exception {
		// Only one series exists in each test, so the first row must carry the given name before
		// it is tapped.
		launcher = Robolectric.buildActivity(SelectTimeLapseActivity.class).setup();
		final ListView series = list(launcher.get(), R.id.select_time_lapse_list);
		waitFor(() -> series.getChildCount() > 0);
		View row = series.getChildAt(0);
		assertEquals(name, ((TextView) row.findViewById(R.id.select_time_lapse_row_name)).getText().toString());
		series.performItemClick(row, 0, 0);
		// The tap only records the Intent, and the series screen is then built from it by hand.
		Intent show = shadowOf(launcher.get()).getNextStartedActivity();
		final ShowPhotoSeriesActivity activity = Robolectric.buildActivity(ShowPhotoSeriesActivity.class, show).setup().get();
		// The screen counts as ready only once its list has an adapter, which is set after the
		// photos load.
		waitFor(() -> list(activity, R.id.show_photo_series_list).getAdapter() != null);
		return activity;
	}

	/** The thumbnail views of the series screen's rows, once they show their bitmaps. */
	private static ImageView thumbnail(ShowPhotoSeriesActivity activity, int row, int column) throws Exception {
		final ListView photos = list(activity, R.id.show_photo_series_list);
		// Waits first for the row to exist and then for its image, which the loader sets later on
		// the main thread.
		waitFor(() -> photos.getChildCount() > row);
		final ImageView image = (ImageView) ((ViewGroup) photos.getChildAt(row)).getChildAt(column);
		waitFor(() -> image.getDrawable() != null);
		return image;
	}

	@Test
	public void launcherListsANewSeriesAndShowsInfo() throws Exception {
		launcher = Robolectric.buildActivity(SelectTimeLapseActivity.class).setup();
		NewPhotoSeriesActivity newSeries = Robolectric.buildActivity(NewPhotoSeriesActivity.class,
				menu(launcher.get(), R.id.select_time_lapse_menu_new, NewPhotoSeriesActivity.class)).setup().get();
		((EditText) newSeries.findViewById(R.id.new_photo_series_name_edit_text)).setText("Garden");
		newSeries.findViewById(R.id.new_photo_series_save_button).performClick();

		// Pausing and resuming the launcher is what brings the new series into its list here.
		launcher.pause().resume();
		final ListView series = list(launcher.get(), R.id.select_time_lapse_list);
		waitFor(() -> series.getChildCount() == 1);
		assertEquals("Garden", ((TextView) series.getChildAt(0).findViewById(R.id.select_time_lapse_row_name)).getText().toString());

		// The backup item is checked only for the activity it starts.
		menu(launcher.get(), R.id.select_time_lapse_menu_backup, BackupRestoreActivity.class);
		ShowInfoActivity info = Robolectric.buildActivity(ShowInfoActivity.class,
				menu(launcher.get(), R.id.select_time_lapse_menu_info, ShowInfoActivity.class)).setup().get();
		assertEquals("Velrinor 1.0", ((TextView) info.findViewById(R.id.show_info_version)).getText().toString());
		assertTrue(((TextView) info.findViewById(R.id.show_info_log)).getText().toString().contains("Applicaton Version: 1"));
	}

	@Test
	public void seriesShowsItsPhotosByMonth() throws Exception {
		// The deprecated Date constructor counts years from 1900 and months from zero, so this
		// gives two days in one month and one day in the next.
		makeSeries("Months", new Date(124, 0, 10), new Date(124, 0, 12), new Date(124, 1, 3));
		ShowPhotoSeriesActivity activity = open("Months");
		// After open, the launcher's row for the series also shows a thumbnail.
		ImageView lastThumbnail = (ImageView) list(launcher.get(), R.id.select_time_lapse_list).getChildAt(0)
				.findViewById(R.id.select_time_lapse_row_thumbnail);
		assertNotNull(lastThumbnail.getDrawable());

		ListView photos = list(activity, R.id.show_photo_series_list);
		// Two months give four rows, a header and a photo row for each, with the newer month
		// first, so the headers are at rows 0 and 2.
		assertEquals(4, photos.getAdapter().getCount());
		thumbnail(activity, 1, 0);
		thumbnail(activity, 3, 1);
		assertEquals("February 2024", ((TextView) photos.getChildAt(0)).getText().toString());
		assertEquals("January 2024", ((TextView) photos.getChildAt(2)).getText().toString());
		// The newer month holds one photo, so the second cell of its row stays empty.
		assertNull(((ImageView) ((ViewGroup) photos.getChildAt(1)).getChildAt(1)).getDrawable());
	}

	@Test
	public void theImageLoaderHandsEachImageOrItsFailureToTheMainThread() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		File broken = new File(photo.getParent(), "broken.jpg");
		writeJpeg(photo);
		new FileOutputStream(broken).close();
		// A Vector, so that adds from any thread are synchronized.
		final List<Object> loaded = new Vector<>();
		// A callback off the main looper adds a marker string in place of the bitmap, which makes
		// the checks below fail.
		ImageThreadLoader.ImageLoadedListener listener = bmp -> loaded.add(Looper.myLooper() == Looper.getMainLooper() ? bmp : "off the main thread");
		ImageThreadLoader loader = new ImageThreadLoader(40, 40); // without an image cache
		loader.loadImage(photo.getPath(), listener);
		loader.loadImage(broken.getPath(), listener);
		waitFor(() -> loaded.size() == 2);
		// The order of the two callbacks is not fixed, so the checks ask only for one null, from
		// the empty file, and one Bitmap.
		assertTrue(loaded.contains(null));
		assertTrue(loaded.get(0) instanceof Bitmap || loaded.get(1) instanceof Bitmap);
	}

	@Test
	public void aFillParentImageFillsTheHeightAtItsAspectRatioAndShowsANewPhoto() throws Exception {
		File first = new File(RuntimeEnvironment.getApplication().getCacheDir(), "first.jpg");
		File second = new File(first.getParent(), "second.jpg");
		writeJpeg(first);
		writeJpeg(second);
		FillParentImageView view = new FillParentImageView(RuntimeEnvironment.getApplication());
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// With the height fixed at 300 and the 4:3 source kept in shape, the width is 300 * 160 /
		// 120 = 400, inside the 1000 limit.
		int width = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), height = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		view.setImageURI(Uri.fromFile(first));
		view.measure(width, height);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(400, shown.getWidth());
		assertEquals(300, shown.getHeight());
		view.setImageURI(Uri.fromFile(second));
		view.measure(width, height);
		// Setting a second Uri must replace the decoded bitmap, not keep the first one.
		assertNotSame(shown, ((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	@Test
	public void aTurnedPhotoWhoseImageDataIsDamagedDecodesToNothing() throws Exception {
		File photo = new File(makeSeries("Damaged", new Date(124, 0, 10)), Photo.dateToFilename(new Date(124, 0, 10)));
		ExifInterface exif = new ExifInterface(photo.getPath());
		// Exif orientation 6 means the image must be turned 90 degrees clockwise to show upright.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		// Its scan names a Huffman table that the file lacks: the size reads, the pixels don't
		byte[] jpeg = Files.readAllBytes(photo.toPath());
		// The search runs to the JPEG start-of-scan marker, the bytes 0xff 0xda; the component's
		// table selector lies six bytes on from it.
		int scan = 0;
		while ((jpeg[scan] & 0xff) != 0xff || (jpeg[scan + 1] & 0xff) != 0xda) scan++;
		jpeg[scan + 6] = 0x33; // the scan's first component: DC and AC table 3
		Files.write(photo.toPath(), jpeg);
		// Decoding must return null, not throw, when the size can be read but the pixels cannot.
		assertNull(CommonActivityMethods.decodeFile(photo, 192));
	}

	private static View popupButton(int id) {
		// The photo actions and the import preview both live in the most recently shown popup
		// window.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	@Test
	public void popupDeletesRedatesAndMovesPhotos() throws Exception {
		// Three photos a day apart at noon; the redate below keeps that time of day, as the
		// expected new file name shows.
		Date first = new Date(124, 0, 10, 12, 0), second = new Date(124, 0, 11, 12, 0), third = new Date(124, 0, 12, 12, 0);
		File dir = makeSeries("Popup", first, second, third);
		ShowPhotoSeriesActivity activity = open("Popup");
		final ListView photos = list(activity, R.id.show_photo_series_list);

		// Newest first: the row shows third, second, first
		thumbnail(activity, 1, 0).performClick();
		popupButton(R.id.show_image_preview_quickaction_delete_photo).performClick();
		// The adapter is captured before the confirmation because a reload installs a new one, and
		// waitFor watches for that change.
		final Object beforeDelete = photos.getAdapter();
		clickYes(ShadowDialog.getLatestDialog());
		assertFalse(new File(dir, Photo.dateToFilename(third)).exists());
		waitFor(() -> photos.getAdapter() != beforeDelete);

		// After the delete, row 1 holds second and then first, so column 1 is first.
		thumbnail(activity, 1, 1).performClick();
		popupButton(R.id.show_image_preview_quickaction_change_date_photo).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from zero here as in Date, so this matches the name expected below.
		date.updateDate(2023, 4, 20);
		final Object beforeRedate = photos.getAdapter();
		clickYes(date);
		assertFalse(new File(dir, Photo.dateToFilename(first)).exists());
		assertTrue(new File(dir, Photo.dateToFilename(new Date(123, 4, 20, 12, 0))).exists());
		waitFor(() -> photos.getAdapter() != beforeRedate);

		// Edit the remaining photo of January 2024: second, the newest one
		File video = new File(new PhotoSeries("Popup").getVideoAbsolutePath());
		// A file is written at the video path so that the test can see the edit remove it.
		writeJpeg(video);
		thumbnail(activity, 1, 0).performClick();
		// After the redate moved first back a year, the most recent photo is second; its thumbnail
		// must exist now so that its removal can be seen.
		File thumb = new PhotoSeries("Popup").getMostRecentPhoto().getThumbnail().getFile();
		assertTrue(thumb.exists());
		popupButton(R.id.show_image_preview_quickaction_edit_photo).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		EditPhotoActivity editor = Robolectric.buildActivity(EditPhotoActivity.class, edit).setup().get();
		View image = editor.findViewById(R.id.edit_photo_image);
		// Down, move and up make a drag of 20 pixels to the right across the image.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 30, 10, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 30, 10, 0));
		editor.findViewById(R.id.edit_photo_save_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		// The edit is read back from the JSON file named after the photo in the series' settings
		// folder; the drag must have made matrix entry 2 positive.
		JSONObject settings = new JSONObject(Util.readFileIntoString(
				new File(dir, "settings/" + Photo.dateToFilename(second) + ".json")));
		assertTrue(settings.getJSONArray("matrix").getDouble(2) > 0);
		// Saving the edit removes both the photo's thumbnail and the video file.
		assertFalse(thumb.exists());
		assertFalse(video.exists());
	}

	/** A gallery that serves one JPEG image. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so the test chooses the served file before the provider is queried or opened.
		 */
		static File image;

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Returns one row for any query: the DATA column holds the image's path and every other
		 * column 0, which is what Util.getPath reads.
		 */
		@Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(columns);
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) row[i] = MediaStore.Images.Media.DATA.equals(columns[i]) ? image.getPath() : 0;
			cursor.addRow(row);
			return cursor;
		}
		/**
		 * Serves the image's bytes for openInputStream, through which Util.getDatePhotoTaken reads
		 * the Exif data.
		 */
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A gallery that names no type for its image. */
	public static class UntypedGallery extends Gallery {
		/**
		 * A null type checks that an import still works when the provider names no MIME type.
		 */
		@Override public String getType(Uri uri) { return null; }
	}

	@Test
	public void importsAPickedImageWithTheChosenDate() throws Exception {
		makeSeries("Import", new Date(124, 0, 10));
		Gallery.image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		writeJpeg(Gallery.image);
		ExifInterface exif = new ExifInterface(Gallery.image.getPath());
		// The Exif value uses the form that Util.getDatePhotoTaken parses; the import keeps its
		// hour and minute, while the day comes from the dialog.
		exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2021:03:05 14:30:00");
		exif.saveAttributes();
		// Registered under the authority that the content Uris below use.
		Robolectric.setupContentProvider(Gallery.class, "com.velrinor.test.gallery");
		ShowPhotoSeriesActivity activity = open("Import");
		// Shown directly, the import popup must load a preview of the file Uri.
		new DownloadPhotoPopup(activity.findViewById(R.id.show_photo_series_list), activity, Uri.fromFile(Gallery.image)).show();
		assertNotNull(((ImageView) popupButton(R.id.download_photo_quickaction_image_preview)).getDrawable());

		// Imported twice for one day: at the hour and minute it was taken, then a minute later
		for (int i = 0; i < 2; i++) {
			// The pick Intent names no component, so it is checked by its action instead.
			Intent pick = menu(activity, R.id.show_photo_series_menu_import_photo, null);
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			// The gallery's result is handed back by hand; the series screen then asks for a date
			// through DownloadPhotoDialogActivity.
			shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.velrinor.test.gallery/1")));
			Intent ask = shadowOf(activity).getNextStartedActivity();
			DownloadPhotoDialogActivity dialog = Robolectric.buildActivity(DownloadPhotoDialogActivity.class, ask).setup().get();
			dialog.findViewById(R.id.download_photo_date_picker_button).performClick();
			DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// Months count from zero, so the assertions below expect month 07.
			date.updateDate(2022, 6, 4);
			clickYes(date);
			dialog.findViewById(R.id.download_photo_import_button).performClick();
			final Object before = list(activity, R.id.show_photo_series_list).getAdapter();
			// The dialog's result is delivered to the series screen by hand, which imports the
			// photo and reloads the list.
			shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
			waitFor(() -> list(activity, R.id.show_photo_series_list).getAdapter() != before);
		}

		PhotoSeries series = new PhotoSeries("Import");
		// One original plus two imports. Both imports are older than the original, so indexes 0
		// and 1 being the imports shows that the list runs oldest first.
		assertEquals(3, series.getPhotos().size());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		assertEquals("2022-07-04 14:30", format.format(series.getPhoto(0).getDateInSeries()));
		// The second import on the same day is placed one minute after the first.
		assertEquals("2022-07-04 14:31", format.format(series.getPhoto(1).getDateInSeries()));
		// The older month's photo row, fourth in the list, shows both imports side by side.
		thumbnail(activity, 3, 0);
		thumbnail(activity, 3, 1);

		Robolectric.setupContentProvider(UntypedGallery.class, "com.velrinor.test.untyped");
		// Its date falls between the imports and the original, so it becomes index 2, and it must
		// still decode as an image without a type.
		series.importPhoto(activity, Uri.parse("content://com.velrinor.test.untyped/1"), new Date(123, 0, 1), activity);
		assertNotNull(BitmapFactory.decodeFile(new PhotoSeries("Import").getPhoto(2).getAbsolutePath()));
	}

	@Test
	public void settingsScreenSavesFpsAndCompatibilityMode() throws Exception {
		makeSeries("Settings", new Date(124, 0, 10));
		ShowPhotoSeriesActivity activity = open("Settings");
		EditPhotoSeriesActivity settings = Robolectric.buildActivity(EditPhotoSeriesActivity.class,
				menu(activity, R.id.show_photo_series_menu_settings, EditPhotoSeriesActivity.class)).setup().get();
		// For a series that already exists, the name field is hidden and disabled.
		assertEquals(View.GONE, settings.findViewById(R.id.edit_photo_series_name_edit_text).getVisibility());
		assertFalse(settings.findViewById(R.id.edit_photo_series_name_edit_text).isEnabled());
		((Spinner) settings.findViewById(R.id.edit_photo_series_fps)).setSelection(3);
		// Position 3 stores 10 fps; the save reaches the settings through the looper, hence the
		// wait.
		waitFor(() -> new PhotoSeries("Settings").getSettings().getFps() == 10);
		settings.findViewById(R.id.edit_photo_series_compatibility_mode_checkbox).performClick();
		// The checkbox is saved on the click itself, with no wait.
		assertTrue(new PhotoSeries("Settings").getSettings().useCompatibilityMode());
	}

	@Test
	public void settingsScreenKeepsTheStoredResolutionAndTheVideoUntilTheResolutionChanges() throws Exception {
		makeSeries("Resolution", new Date(124, 0, 10));
		File video = new File(new PhotoSeries("Resolution").getVideoAbsolutePath());
		writeJpeg(video); // the .mp4 built so far
		ShowPhotoSeriesActivity activity = open("Resolution");
		EditPhotoSeriesActivity settings = Robolectric.buildActivity(EditPhotoSeriesActivity.class,
				menu(activity, R.id.show_photo_series_menu_settings, EditPhotoSeriesActivity.class)).setup().get();
		// Opening the settings screen alone must leave the video in place.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(video.exists());

		// High, portrait, compatibility mode: the next opening still shows high, and leaves it stored
		((Spinner) settings.findViewById(R.id.edit_photo_series_resolution)).setSelection(2);
		// Changing the resolution deletes the video.
		waitFor(() -> !video.exists());
		((Spinner) settings.findViewById(R.id.edit_photo_series_orientation)).setSelection(1);
		// Orientation position 1 is portrait.
		waitFor(() -> !new PhotoSeries("Resolution").getSettings().isPhotoLandscape());
		settings.findViewById(R.id.edit_photo_series_compatibility_mode_checkbox).performClick();
		settings = Robolectric.buildActivity(EditPhotoSeriesActivity.class,
				menu(activity, R.id.show_photo_series_menu_settings, EditPhotoSeriesActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The reopened screen still shows the stored resolution, and the stored width stays as it
		// was.
		assertEquals(2, ((Spinner) settings.findViewById(R.id.edit_photo_series_resolution)).getSelectedItemPosition());
		assertEquals(1408, new PhotoSeries("Resolution").getSettings().getVideoWidth());
	}

	@Test
	public void deletesTheSeries() throws Exception {
		File dir = makeSeries("Doomed", new Date(124, 0, 10));
		ShowPhotoSeriesActivity activity = open("Doomed");
		shadowOf(activity).clickMenuItem(R.id.show_photo_series_menu_delete);
		clickYes(ShadowDialog.getLatestDialog());
		// Confirming removes the series folder and finishes the series screen.
		assertFalse(dir.exists());
		assertTrue(activity.isFinishing());

		launcher.pause().resume();
		final ListView series = list(launcher.get(), R.id.select_time_lapse_list);
		// After resuming, the launcher's list must become empty.
		waitFor(() -> series.getAdapter().getCount() == 0);
	}
}
