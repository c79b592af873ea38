package com.velrinor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.VideoView;

import com.velrinor.R;
import com.velrinor.model.Photo;
import com.velrinor.model.PhotoSeries;
import com.velrinor.services.EncodingService;
import com.velrinor.services.EncodingServiceNew;
import com.velrinor.videoencoding.FaceDetection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Building the video from the series screen, playing it, sharing it. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	// The default video size of the MediaCodec pipeline, and its frames as YUV 4:2:0
	private static final int W = 1280, H = 720, FRAME = W * H * 3 / 2;
	/**
	 * Static because the provider instance is created by Robolectric, not by the test.
	 */
	private static ContentValues mediaStoreInsert;
	private final Application app = RuntimeEnvironment.getApplication();
	private EncodingService service;

	/** Android's MediaStore provider, the host's part: it knows no file yet and adds the one inserted. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// An empty cursor: the video is not known yet, so the app inserts it.
			return new MatrixCursor(projection);
		}
		@Override public Uri insert(Uri uri, ContentValues values) {
			mediaStoreInsert = values;
			return ContentUris.withAppendedId(uri, 7);
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Android's pass-through stand-in for the encoder, with input buffers that hold a frame
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME,
				(in, out) -> out.put(in)));
	}

	/** A series of photos (1024x788, the thumbnails' aspect) of two dark eyes, moved by (dx[i], dy[i]). */
	private static PhotoSeries series(String name, boolean faces, boolean compatibility, int[] dx, int[] dy) throws Exception {
		PhotoSeries series = new PhotoSeries(name);
		series.getSettings().setUseFaceDetection(faces);
		series.getSettings().setUseCompatibilityMode(compatibility);
		series.createPhotoSeriesSettingsFile();
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		for (int i = 0; i < dx.length; i++) {
			Bitmap b = Bitmap.createBitmap(1024, 788, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			c.drawColor(Color.WHITE);
			// Two 60x60 squares centred at (350, 350) and (674, 350), mirrored about the middle
			// column 512.
			c.drawRect(320 + dx[i], 320 + dy[i], 380 + dx[i], 380 + dy[i], black);
			c.drawRect(644 + dx[i], 320 + dy[i], 704 + dx[i], 380 + dy[i], black);
			// Names 1000.jpg upward keep the photos in order; the last of three is 1002.jpg.
			try (FileOutputStream out = new FileOutputStream(series.getAbsolutePath() + "/" + (1000 + i) + ".jpg")) {
				b.compress(Bitmap.CompressFormat.JPEG, 95, out);
			}
		}
		// A fresh instance, so the photos just written are read from disk.
		return new PhotoSeries(name);
	}

	/** Clicks a menu item of the series screen; returns the BuildTimeLapseActivity it starts, once the build is over. */
	private BuildTimeLapseActivity buildFromSeriesScreen(PhotoSeries series, int menuItem) throws Exception {
		while (shadowOf(app).getNextStartedActivity() != null); // an earlier start would end the wait below at once
		service = Robolectric.setupService(EncodingService.class);
		// bindService reaches the service only through the binder registered here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EncodingService.class), service.onBind(null));
		Intent intent = new Intent(app, ShowPhotoSeriesActivity.class).putExtra("PHOTO_SERIES_FILENAME", series.getName());
		Activity screen = Robolectric.buildActivity(ShowPhotoSeriesActivity.class, intent).setup().get();
		shadowOf(screen).clickMenuItem(menuItem);
		Intent build = shadowOf(screen).getNextStartedActivity();
		assertEquals(BuildTimeLapseActivity.class.getName(), build.getComponent().getClassName());
		BuildTimeLapseActivity activity = Robolectric.buildActivity(BuildTimeLapseActivity.class, build).setup().get();
		// Up to 600 x 50 ms, ending when the build starts the next screen or closes.
		for (int i = 0; i < 600 && shadowOf(activity).peekNextStartedActivity() == null && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			// Idled so the service's messages reach the activity.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	private void assertSharesVideo(Intent chooser, File video) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("content://media/external/video/media/7", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals(app.getString(R.string.share_message_body), send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(video.getAbsolutePath(), mediaStoreInsert.getAsString(MediaStore.Video.Media.DATA));
	}

	@Test
	public void playBuildsTheVideoThenShowsIt() throws Exception {
		PhotoSeries series = series("Play", false, false, new int[3], new int[3]);
		BuildTimeLapseActivity build = buildFromSeriesScreen(series, R.id.show_photo_series_menu_play_video);

		assertEquals(2, ((ProgressBar) build.findViewById(R.id.build_timelapse_progress_bar)).getProgress());
		File video = new File(series.getVideoAbsolutePath());
		assertTrue(video.getName().endsWith(".mp4"));
		// The pass-through codec hands the muxer the frames as given: one per photo
		assertEquals(3L * FRAME, video.length());
		// The last photo in the video is 1002.jpg, the highest name.
		assertEquals("1002.jpg", new PhotoSeries("Play").getSettings().getLastPhotoAddedToVideo());
		// A client that binds as the build ends asks for it again: it is told the video is built
		List<Integer> replies = new ArrayList<>();
		Message register = Message.obtain(null, EncodingService.MSG_REGISTER_CLIENT), ask = Message.obtain(null, EncodingService.MSG_ENCODE_VIDEO);
		register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), reply -> replies.add(reply.what)));
		ask.getData().putString(EncodingService.PHOTOSERIES_DATA, "Play");
		Messenger encoder = new Messenger(service.onBind(null));
		encoder.send(register);
		encoder.send(ask);
		// Replies go to a main looper handler, so they arrive only when the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Only MSG_VIDEO_COMPLETED comes back: the video is not encoded again.
		assertEquals(Arrays.asList(EncodingService.MSG_VIDEO_COMPLETED), replies);

		Intent showIntent = shadowOf(build).getNextStartedActivity();
		assertEquals(ShowTimeLapseActivity.class.getName(), showIntent.getComponent().getClassName());
		ShowTimeLapseActivity show = Robolectric.buildActivity(ShowTimeLapseActivity.class, showIntent).setup().get();
		assertEquals(video.getAbsolutePath(), shadowOf((VideoView) show.findViewById(R.id.show_time_lapse_video)).getVideoPath());

		// Its result goes back through BuildTimeLapseActivity
		shadowOf(build).receiveResult(showIntent, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(build).getResultCode());
		assertEquals("BUILT", shadowOf(build).getResultIntent().getStringExtra("TIME_SERIES_BUILD_STATUS"));
		assertTrue(build.isFinishing());

		// A kept photo: the .mp4 pipeline rebuilds, so no video is left to append to
		keep(series, "1000.jpg");
		assertFalse(video.exists());
		assertFalse(new File(series.getPreviousVideoAbsolutePath()).exists());
	}

	@Test
	public void theStartedEncodingServiceStopsOnlyOnceItsVideoIsBuilt() throws Exception {
		PhotoSeries series = series("Started", false, false, new int[3], new int[3]);
		EncodingServiceNew started = Robolectric.buildService(EncodingServiceNew.class, new Intent(app, EncodingServiceNew.class)
				.putExtra(EncodingServiceNew.PHOTO_SERIES_NAME_EXTRA, "Started")).create().startCommand(0, 1).get();
		// Up to about 30 s, 1 ms at a time, for the service to stop itself.
		for (int i = 0; i < 30000 && !shadowOf(started).isStoppedBySelf(); i++) Thread.sleep(1);
		assertTrue(shadowOf(started).isStoppedBySelf());
		assertTrue(new File(series.getVideoAbsolutePath()).exists());
	}

	@Test
	public void shareBuildsTheVideoThenSharesIt() throws Exception {
		PhotoSeries series = series("Share", false, false, new int[2], new int[2]);
		BuildTimeLapseActivity build = buildFromSeriesScreen(series, R.id.show_photo_series_menu_share_video);

		Intent shareIntent = shadowOf(build).getNextStartedActivity();
		assertEquals(ShareTimeLapseActivity.class.getName(), shareIntent.getComponent().getClassName());
		ShareTimeLapseActivity share = Robolectric.buildActivity(ShareTimeLapseActivity.class, shareIntent).setup().get();
		assertSharesVideo(shadowOf(share).getNextStartedActivity(), new File(series.getVideoAbsolutePath()));
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		assertEquals("BUILT", shadowOf(share).getResultIntent().getStringExtra("TIME_SERIES_BUILD_STATUS"));
		assertTrue(share.isFinishing());
	}

	@Test
	public void aFailingEncoderEndsTheBuildWithAMessageAndNoVideo() throws Exception {
		// Added after setUp's pass-through encoder for the same MIME type, this failing one is the
		// one used.
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> {
			throw new IllegalStateException("codec error");
		}));
		PhotoSeries series = series("Fails", false, false, new int[2], new int[2]);
		BuildTimeLapseActivity build = buildFromSeriesScreen(series, R.id.show_photo_series_menu_play_video);

		assertTrue(build.isFinishing());
		assertTrue(ShadowToast.showedToast("Video encoding failed! If retrying fails, adjust your video settings"));
		assertFalse(new File(series.getVideoAbsolutePath()).exists());
		// A failed build opens no further screen.
		assertEquals(null, shadowOf(build).getNextStartedActivity());
	}

	/** The centroids of the dark pixels in the left and right half of the middle of a w x h grey frame. */
	private static float[] eyes(byte[] grey, int offset, int w, int h) {
		float[] sums = new float[6];
		// Only the middle three fifths of each axis are scanned, e.g. x 256 to 1023 and y 144 to
		// 575 for 1280x720.
		for (int y = h / 5; y < h * 4 / 5; y++) {
			for (int x = w / 5; x < w * 4 / 5; x++) {
				// Bytes are signed in Java; & 0xff gives the 0 to 255 grey level, and below 64
				// counts as dark.
				if ((grey[offset + y * w + x] & 0xff) < 64) {
					// Slots 0-2 hold the left half's x sum, y sum and count; slots 3-5 the right
					// half's.
					int side = x < w / 2 ? 0 : 3;
					sums[side] += x;
					sums[side + 1] += y;
					sums[side + 2]++;
				}
			}
		}
		// A half with no dark pixel gives 0 / 0 = NaN, which fails assertEyes.
		return new float[] { sums[0] / sums[2], sums[1] / sums[2], sums[3] / sums[5], sums[4] / sums[5] };
	}

	private static void assertEyes(float[] expected, float[] actual) {
		// Each coordinate may be off by up to 3 pixels.
		for (int i = 0; i < 4; i++) assertEquals(expected[i], actual[i], 3f);
	}

	@Test
	public void faceDetectionMovesEachFaceOntoTheFirstPhotosFace() throws Exception {
		PhotoSeries series = series("Faces", true, false, new int[] { 0, 80 }, new int[] { 0, 50 });
		buildFromSeriesScreen(series, R.id.show_photo_series_menu_play_video);

		// The .mp4 holds the frames as the pass-through codec passed them, each Y plane first
		byte[] mp4 = Files.readAllBytes(new File(series.getVideoAbsolutePath()).toPath());
		assertEquals(2 * FRAME, mp4.length);
		// The first photo fitted to the frame's height (scale 720/788), its eyes at (350, 350) and (674, 350)
		float[] first = { 492f, 319.8f, 788f, 319.8f };
		assertEyes(first, eyes(mp4, 0, W, H));
		// The second photo's eyes, moved by (80, 50), are aligned onto the first photo's.
		assertEyes(first, eyes(mp4, FRAME, W, H));
		// No aligned photo without its rotated and cropped image
		assertNull(new FaceDetection(app).transformToBitmapToAlignFace(series.getPhoto(1).getAbsolutePath(), series.getAbsolutePath() + "/gone.jpg", W));
	}

	/** The .3gp's frames, decoded to grey by ffmpeg. */
	private static byte[] greyFrames(PhotoSeries series) throws Exception {
		File grey = new File(series.getAbsolutePath(), "frames.grey");
		// Needs ffmpeg on the path; gray rawvideo is one byte per pixel, so the length divided by
		// the frame size counts the frames.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", series.getVideoAbsolutePath(),
				"-f", "rawvideo", "-pix_fmt", "gray", grey.getAbsolutePath()).inheritIO().start();
		assertEquals(0, ffmpeg.waitFor());
		return Files.readAllBytes(grey.toPath());
	}

	/** Keeps, from the preview screen, a copy of the series' photo named from as the newly taken photo. */
	private void keep(PhotoSeries series, String from) throws Exception {
		// Kept photos are taken from the temporary file, so the copy is placed there.
		Files.copy(new File(series.getAbsolutePath(), from).toPath(), new File(series.getAbsolutePath(), PhotoSeries.getTempPhotoFilename()).toPath());
		Activity preview = Robolectric.buildActivity(PreviewTakenPhotoActivity.class, new Intent(app, PreviewTakenPhotoActivity.class)
				.putExtra("PHOTO_SERIES_FILENAME", series.getName())).setup().get();
		preview.findViewById(R.id.preview_taken_photo_keep_button).performClick();
		Thread.sleep(2); // a kept photo is named by its millisecond: the next one gets another name
	}

	@Test
	public void aKeptPhotoIsAppendedToThePreviousVideoInCompatibilityModeUnlessTheSettingsChanged() throws Exception {
		PhotoSeries series = series("Append", false, true, new int[2], new int[2]);
		buildFromSeriesScreen(series, R.id.show_photo_series_menu_play_video);
		// Raw grey frames are one byte per pixel: 704 x 576 = 405,504 bytes each.
		int size = 704 * 576;
		// 12 frames: 2 photos x 6 frames (30 fps / 5 fps).
		assertEquals(12 * size, greyFrames(series).length);

		// A new photo kept, then 10 fps chosen in the settings: a rebuild of 2 photos x 3 frames
		new File(series.getAbsolutePath(), "1000.jpg").delete();
		keep(series, "1001.jpg");
		Activity screen = Robolectric.buildActivity(ShowPhotoSeriesActivity.class, new Intent(app, ShowPhotoSeriesActivity.class)
				.putExtra("PHOTO_SERIES_FILENAME", "Append")).setup().get();
		shadowOf(screen).clickMenuItem(R.id.show_photo_series_menu_settings);
		Activity settings = Robolectric.buildActivity(EditPhotoSeriesActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		((Spinner) settings.findViewById(R.id.edit_photo_series_fps)).setSelection(3);
		// Idled so the selection's listener saves the setting.
		shadowOf(Looper.getMainLooper()).idle();
		buildFromSeriesScreen(new PhotoSeries("Append"), R.id.show_photo_series_menu_play_video);
		assertEquals(6 * size, greyFrames(series).length);

		// Another photo kept; the oldest photo's file is gone, so only appending keeps its frames
		keep(series, "1001.jpg");
		new File(series.getAbsolutePath(), "1001.jpg").delete();
		buildFromSeriesScreen(new PhotoSeries("Append"), R.id.show_photo_series_menu_play_video);
		// 9 = the 6 frames already in the video + 3 for the new photo.
		assertEquals(9 * size, greyFrames(series).length);
	}

	@Test
	public void rotatingAPhotoTurnsItsPixelsAndSize() throws Exception {
		PhotoSeries series = series("Rotate", false, true, new int[1], new int[1]);
		Photo photo = series.getPhoto(0);
		photo.rotate(90);
		// A quarter turn swaps width and height.
		assertEquals(788, photo.getWidth());
		assertEquals(1024, photo.getHeight());
		// The left eye (x 320-380, y 320-380 of 1024x788) turned clockwise lies at x 408-468, y 320-380
		Bitmap turned = BitmapFactory.decodeFile(photo.getAbsolutePath());
		// Inside the turned eye, centred at (438, 350): dark.
		assertTrue(Color.red(turned.getPixel(438, 350)) < 64);
		// At the eye's spot turned the other way: still white.
		assertTrue(Color.red(turned.getPixel(350, 438)) > 192);
	}

	@Test
	public void faceDetectionMovesEachFaceOntoTheFirstPhotosFaceInCompatibilityMode() throws Exception {
		PhotoSeries series = series("Faces", true, true, new int[] { 0, 80 }, new int[] { 0, 50 });
		buildFromSeriesScreen(series, R.id.show_photo_series_menu_play_video);

		// The native .3gp: 704x576, each photo 30 fps / 5 fps = 6 frames
		byte[] frames = greyFrames(series);
		int size = 704 * 576;
		assertEquals(12 * size, frames.length);
		// Scale 704/1024 = 0.6875: eyes at 350 and 674 give x 240.6 and 463.4; height 788 becomes
		// 541.75, centred with (576 - 541.75) / 2 = 17.1, so y is 240.6 + 17.1 = 257.8.
		float[] first = { 240.6f, 257.8f, 463.4f, 257.8f }; // fitted to the width: scale 704/1024
		// Six frames per photo: frame 5 is the first photo's last, frame 11 the second's.
		assertEyes(first, eyes(frames, 5 * size, 704, 576));
		assertEyes(first, eyes(frames, 11 * size, 704, 576));
	}
}
