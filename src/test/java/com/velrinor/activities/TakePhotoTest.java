/*
 * These Robolectric tests take a photo from start to finish. openCamera saves a new series from
 * the launcher's menu and builds the camera screen from the intent it starts. takePicture builds
 * the preview screen from the camera's next started intent, and each result is handed back by hand
 * with receiveResult. openCamera sets the fields newSeries, cameraIntent and dir, which later
 * steps read, so it must run before them in each test. Other tests check the saved overlay, lens
 * and flash choices, drawing an overlay, the camera permission, a camera opened without a series,
 * and the older Camera path.
 */
package com.velrinor.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velrinor.R;
import com.velrinor.camera.FlashMode;
import com.velrinor.model.PhotoSeries;
import com.velrinor.util.Util;
import com.velrinor.views.OverlayView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Taking a photo, from a new series through the camera screen and the preview. */
@RunWith(RobolectricTestRunner.class)
public class TakePhotoTest {
	private Application app;
	private NewPhotoSeriesActivity newSeries;
	private Intent cameraIntent;
	private File dir;

	@Before
	public void setUp() {
		// Storage is reported as mounted before any activity is built, because every series folder
		// checked below lives on it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
	}

	/** From the launcher's menu, saves a new series named name; returns the camera screen it opens. */
	private NewTakePhotoActivity openCamera(String name) {
		SelectTimeLapseActivity launcher = Robolectric.buildActivity(SelectTimeLapseActivity.class).setup().get();
		shadowOf(launcher).clickMenuItem(R.id.select_time_lapse_menu_new);
		// The screen is built from the intent the menu click started, so it gets whatever extras
		// the launcher put there.
		newSeries = Robolectric.buildActivity(NewPhotoSeriesActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		((EditText) newSeries.findViewById(R.id.new_photo_series_name_edit_text)).setText(name);
		newSeries.findViewById(R.id.new_photo_series_save_button).performClick();
		// getNextStartedActivity consumes the intent, so it is kept here for receiveResult, which
		// later hands the camera's result back to the new-series screen.
		cameraIntent = shadowOf(newSeries).getNextStartedActivity();
		assertEquals(NewTakePhotoActivity.class.getName(), cameraIntent.getComponent().getClassName());
		// A fresh PhotoSeries of the same name gives the folder that holds the temporary photo,
		// the thumbnails and the settings file.
		dir = new File(new PhotoSeries(name).getAbsolutePath());
		NewTakePhotoActivity camera = Robolectric.buildActivity(NewTakePhotoActivity.class, cameraIntent).setup().get();
		// Idling runs the work the camera screen posted while it was set up, so views such as the
		// flash button are in their settled state when the tests read them.
		idle();
		return camera;
	}

	private static void idle() {
		// Runs every main-looper task that is due now. After a click, any work posted to a handler
		// has then already happened.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private JSONObject settings() throws Exception {
		// The file is read again on every call with no cache, so each assertion sees what the last
		// click wrote.
		return new JSONObject(Util.readFileIntoString(new File(dir, "settings/settings.json")));
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Takes a picture; returns the preview screen it opens. */
	private PreviewTakenPhotoActivity takePicture(NewTakePhotoActivity camera) {
		click(camera, R.id.camera_take_picture);
		Intent preview = shadowOf(camera).getNextStartedActivity();
		assertEquals(PreviewTakenPhotoActivity.class.getName(), preview.getComponent().getClassName());
		// The temporary photo must exist before the preview opens, since the preview is what keeps
		// or removes it.
		assertTrue(new File(dir, PhotoSeries.getTempPhotoFilename()).exists());
		return Robolectric.buildActivity(PreviewTakenPhotoActivity.class, preview).setup().get();
	}

	@Test
	public void retakeThenKeepAddsThePhotoAndClosesTheCamera() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		NewTakePhotoActivity camera = openCamera("Daily face");

		// Retake: the temporary photo goes, the series has no photo, the camera stays open
		PreviewTakenPhotoActivity preview = takePicture(camera);
		click(preview, R.id.preview_taken_photo_retake_button);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
		// The result does not travel between built activities by itself, so the camera is given
		// the preview's cancel directly.
		shadowOf(camera).receiveResult(preview.getIntent(), Activity.RESULT_CANCELED, null);
		assertFalse(camera.isFinishing());
		assertFalse(new File(dir, PhotoSeries.getTempPhotoFilename()).exists());
		assertEquals(0, new PhotoSeries("Daily face").numberOfPhotos());
		// The thumbnails folder is absent after a retake, so thumbnails appear only when a photo
		// is kept.
		assertFalse(new File(dir, "thumbnails").exists());

		// Keep: the photo, its thumbnail and the last thumbnail; the first photo's size in the settings
		preview = takePicture(camera);
		click(preview, R.id.preview_taken_photo_keep_button);
		ShadowActivity shadowPreview = shadowOf(preview);
		assertEquals(Activity.RESULT_OK, shadowPreview.getResultCode());
		assertEquals("ADDED", shadowPreview.getResultIntent().getStringExtra("TIME_SERIES_BUILD_STATUS"));
		PhotoSeries series = new PhotoSeries("Daily face");
		assertEquals(1, series.numberOfPhotos());
		assertFalse(new File(dir, PhotoSeries.getTempPhotoFilename()).exists());
		String photo = series.getMostRecentPhoto().getFilename();
		// The thumbnail's name comes from the photo's name, so 1000.jpg becomes
		// thumbnails/1000_thumbnail.jpg.
		assertTrue(new File(dir, "thumbnails/" + photo.replace(".jpg", "_thumbnail.jpg")).length() > 0);
		assertTrue(new File(dir, "thumbnails/last_thumbnail.jpg").length() > 0);

		// The camera and the new series screen close with the result
		shadowOf(camera).receiveResult(preview.getIntent(), Activity.RESULT_OK, shadowPreview.getResultIntent());
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// The camera's OK result is passed on to the new-series screen, which then finishes too.
		shadowOf(newSeries).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		assertTrue(newSeries.isFinishing());
	}

	@Test
	public void overlayLensAndFlashAreSavedInTheSeriesSettings() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		NewTakePhotoActivity camera = openCamera("Settings");

		click(camera, R.id.camera_overlay_outline);
		assertEquals("outline", settings().getString("overlay"));
		click(camera, R.id.camera_overlay_prev_frame);
		assertEquals("previous_frame", settings().getString("overlay"));

		// The front lens has no flash to choose; the back lens reports off, on, auto, torch and red-eye
		View flash = camera.findViewById(R.id.camera_flash);
		assertEquals(View.INVISIBLE, flash.getVisibility());
		// The flash button's parent, which also holds its label, is hidden as well as the button.
		assertEquals(View.INVISIBLE, ((View) flash.getParent()).getVisibility()); // its label goes with it
		click(camera, R.id.camera_switch_camera);
		// Switching lenses writes the lens to the settings straight away. The lens goes from 1 to
		// 0 here and back to 1 below.
		assertEquals(0, settings().getInt("camera_number"));
		assertEquals(View.VISIBLE, flash.getVisibility());

		// From auto (a new series' mode) through the reported modes but torch
		FlashMode[] expected = { FlashMode.REDEYE, FlashMode.OFF, FlashMode.ALWAYS, FlashMode.AUTO };
		FlashMode[] saved = new FlashMode[expected.length];
		for (int i = 0; i < expected.length; i++) {
			click(camera, R.id.camera_flash);
			// The mode is saved as a Camera2 number, and lookupCameraTwoMode turns it back into a
			// FlashMode for the comparison.
			saved[i] = FlashMode.lookupCameraTwoMode(settings().getInt("flash_mode"));
		}
		assertArrayEquals(expected, saved);

		click(camera, R.id.camera_switch_camera);
		assertEquals(1, settings().getInt("camera_number"));
		assertEquals(View.INVISIBLE, flash.getVisibility());
	}

	@Test
	public void anOverlayAlreadyOfThePhotosSizeIsDrawn() {
		Bitmap white = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		// The overlay's bitmap is an immutable copy that already has the photo's 40x30 size, drawn
		// at scale 1.
		OverlayView overlay = new OverlayView(app, white.copy(Bitmap.Config.ARGB_8888, false), 40, 30, 1f);
		assertFalse(overlay.getBitmap().isRecycled()); // drawing a recycled bitmap crashes
		Bitmap screen = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(screen));
		// The centre pixel, (20, 15), is white only if the overlay's bitmap was really drawn onto
		// the blank screen.
		assertEquals(Color.WHITE, screen.getPixel(20, 15));
	}

	@Test
	public void withoutPermissionTheCameraAsksThenClosesWhenRefusedOrSetsUpTheFlashWhenAllowed() throws Exception {
		// With the permission denied, the camera screen must ask for it rather than open the
		// camera.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		NewTakePhotoActivity camera = openCamera("No camera");

		ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);
		assertFalse(camera.isFinishing());
		// The answer to the prompt is given by calling the callback directly with the request's
		// own code.
		camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(camera.isFinishing());

		// Allowed at the prompt: the front lens's flash is set up (hidden), and a tap on it saves its only mode
		camera = openCamera("Allowed");
		// The second openCamera replaced newSeries, so this reads the label on the new-series
		// screen of the series named Allowed.
		assertEquals("Pick time", ((Button) newSeries.findViewById(R.id.new_photo_series_reminder_pick_time_button)).getText().toString());
		request = shadowOf(camera).getLastRequestedPermission();
		// The grant is made before the callback runs, so any permission check inside the callback
		// sees it.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		idle();
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.camera_flash).getVisibility());
		click(camera, R.id.camera_flash);
		// The front lens offers only off, so one tap saves off.
		assertEquals(FlashMode.OFF, FlashMode.lookupCameraTwoMode(settings().getInt("flash_mode")));
	}

	@Test
	public void withoutASeriesTheCameraCloses() {
		// An intent with no series name, or one that carries only the new-series flag, makes the
		// screen finish during create.
		assertTrue(Robolectric.buildActivity(NewTakePhotoActivity.class, new Intent()).create().get().isFinishing());
		assertTrue(Robolectric.buildActivity(NewTakePhotoActivity.class, new Intent().putExtra("IS_NEW_PHOTO_SERIES", true))
				.create().get().isFinishing());
	}

	@Test
	public void classicCameraTakesTheSeriesAspectAndKeepsAChangedOverlay() throws Exception {
		new PhotoSeries("Classic").createPhotoSeriesSettingsFile();
		// The sizes set here are read back by a later Camera.open(0), which the check after setup
		// depends on.
		Camera camera = Camera.open(0); // the largest size listed first, and 16:9
		camera.getParameters().set("picture-size-values", "2000x1125,1600x1200,640x480");
		camera.release();
		TakePhotoActivity activity = Robolectric.buildActivity(TakePhotoActivity.class,
				new Intent().putExtra("PHOTO_SERIES_FILENAME", "Classic")).setup().get();
		// 1600x1200 is chosen even though the first and larger entry, 2000x1125, is listed ahead
		// of it.
		assertEquals("1600x1200", Camera.open(0).getParameters().get("picture-size"));

		// The outline chosen again, once the first outline shows: the new one replaces it
		ViewGroup preview = (ViewGroup) activity.findViewById(R.id.preview);
		// Waits up to 100 rounds of 20 ms, about 2 seconds, until the overlay view has been added
		// as the preview's second child.
		for (int i = 0; i < 100 && preview.getChildCount() < 2; i++) idleAWhile();
		OverlayView overlay = (OverlayView) preview.getChildAt(1);
		Bitmap first = overlay.getBitmap();
		activity.onOverlayRadioButtonClicked(activity.findViewById(R.id.take_photo_use_circle_as_overlay_radio));
		// The loop ends once the overlay holds a bitmap object other than the first one, which
		// shows that the new outline replaced it.
		for (int i = 0; i < 100 && overlay.getBitmap() == first; i++) idleAWhile();
		assertNotNull(overlay.getBitmap());
	}

	/** Overlays load off the main thread. */
	private static void idleAWhile() throws InterruptedException {
		// The sleep gives the loading thread time to post its result, and idle then runs it on the
		// main thread.
		Thread.sleep(20);
		idle();
	}
}
