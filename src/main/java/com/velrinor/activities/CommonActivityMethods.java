/*
 * Shared static helpers for the app's activities. The launchers start the time-lapse screens
 * (show, share, build, play, photo capture and preview) with the series name in the
 * PHOTO_SERIES_FILENAME extra and a request code from ActivityConstants. When the video file is
 * missing or unplayable, the play and share launchers start BuildTimeLapseActivity instead, and
 * its SHARE_VIDEO extra records which path asked. Image decoding downsamples files or content Uris
 * and applies EXIF or MediaStore rotation, all through decodeInputStream, which needs two separate
 * streams over the same source. Other helpers crop bitmaps to a target size, recycle bitmaps held
 * by image views, and check the platform version and the stored sync account.
 */
package com.velrinor.activities;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.velrinor.R;
import com.velrinor.model.PhotoSeries;
import com.velrinor.preferences.GlobalPreferences;
import com.velrinor.util.VelrinorLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CommonActivityMethods  {

	private static final String TAG = "CommonActivityMethods";
	/**
	 * Read by enableStrictModeIfRequired and isNewVideoPipelineEnabled; it is public and
	 * non-final, so other code can switch it at runtime.
	 */
	public static boolean DEVELOPER_MODE = false;
	/**
	 * Only consulted together with DEVELOPER_MODE, so it has no effect outside developer mode.
	 */
	private static boolean USE_OLD_PIPELINE = false;

	/**
	 * StrictMode is turned on only in developer mode above Froyo; the thread policy logs disk
	 * reads, disk writes and network use on the calling thread, and the VM policy logs leaked
	 * SQLite objects.
	 */
	@SuppressLint("NewApi")
	public static void enableStrictModeIfRequired() {
		if (DEVELOPER_MODE == true) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {

				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.detectDiskReads()
						.detectDiskWrites()
						.detectNetwork()   // or .detectAll() for all detectable problems
						.penaltyLog()
						.build());
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
						.detectLeakedSqlLiteObjects()
						.penaltyLog()
						.build());
			}
		}
	}

	public static void launchShowTimeLapseActivity(Activity context, PhotoSeries photoSeries) {

		// If the built video is missing the viewer is not opened: a toast is shown and the calling
		// activity is finished, so callers must expect to be closed.
		File f = new File(photoSeries.getVideoAbsolutePath());
		if (f.exists()) {

			Intent i = new Intent(context, ShowTimeLapseActivity.class);
			i.putExtra("PHOTO_SERIES_FILENAME",
					photoSeries.getName());
			context.startActivityForResult(i, ActivityConstants.ACTIVITY_SHOW_TIMELAPSE);
		}
		else {

			Toast.makeText(context, "Could not build video, try changing your video settings to SD", Toast.LENGTH_LONG).show();
			context.finish();
		} 
	}

	public static void launchShareTimeLapseActivity(Activity context,
			PhotoSeries photoSeries) {
		Intent i = new Intent(context, ShareTimeLapseActivity.class);
		i.putExtra("PHOTO_SERIES_FILENAME",
				photoSeries.getName());
		context.startActivityForResult(i, ActivityConstants.ACTIVITY_SHARE_TIMELAPSE);
	}

	/*
	 * Launch a video player to play the time lapse video
	 */
	public static void launchPlayVideoActivity(Activity context, PhotoSeries photoSeries, boolean alreadyBuildVideo) {
		// An empty series stops here with a toast, and nothing is built or launched.
		if (photoSeries.getPhotos().size() == 0) {
			Toast.makeText(context, "No photos to make video",
					Toast.LENGTH_SHORT).show();
		} else {
			File f = new File(photoSeries.getVideoAbsolutePath());
			boolean canPlayVideo = false;
			// A zero-length file is treated like a missing one, so it falls through to the rebuild
			// branch.
			if (f.exists() && f.length() > 0) {


				// Building a micro thumbnail serves as a probe that the file decodes as video; a
				// null result leaves canPlayVideo false.
				Bitmap b = ThumbnailUtils.createVideoThumbnail(photoSeries.getVideoAbsolutePath(),
						MediaStore.Video.Thumbnails.MICRO_KIND);
				if (b != null) {
					canPlayVideo = true;
				}
				else {


					Toast.makeText(context,
							"Could not create video, try changing your video settings to SD",
							Toast.LENGTH_LONG).show();
				}
			}
			if (canPlayVideo) {
				Intent videoPlayIntent = new Intent(Intent.ACTION_VIEW);
				// The file is exposed through the com.velrinor.provider FileProvider authority
				// with a temporary read grant, so the external player receives a content Uri
				// rather than a file path.
				Uri fileUri = FileProvider.getUriForFile(context, "com.velrinor.provider", f);
				videoPlayIntent.setDataAndType(fileUri, "video/3gpp");
				videoPlayIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					context.startActivityForResult(videoPlayIntent, ActivityConstants.ACTIVITY_PLAY_VIDEO);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "Cannot find a video player that will play the video, please download one that supports .3gp files", Toast.LENGTH_LONG).show();
				}
			}
			else if (!alreadyBuildVideo) {
				//time to rebuild the time lapse video
				if (f.exists()) {
					// This branch runs only when alreadyBuildVideo is false; with true, an
					// unplayable video ends at the toast above. Here the unusable file is removed
					// and the builder is started with SHARE_VIDEO false, unlike the share path.
					f.delete();
				}
				Intent i = new Intent(context, BuildTimeLapseActivity.class);
				i.putExtra("PHOTO_SERIES_FILENAME",
						photoSeries.getName());
				i.putExtra("SHARE_VIDEO", false);
				context.startActivityForResult(i, ActivityConstants.ACTIVITY_BUILD_TIMELAPSE);

			}
		}
	}


	/**
	 * The video is built, if it exists share the video otherwise launch the builder and
	 * share it automatically
	 */
	public static void launchShareVideoActivity(Activity context, PhotoSeries photoSeries) {

		// An existing file is shared directly; a missing one is built first with SHARE_VIDEO true.
		File f = new File(photoSeries.getVideoAbsolutePath());
		if (f.exists()) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);           
			// Sharing uses a MediaStore content Uri, and the lookup may insert the file into the
			// MediaStore as a side effect.
			Uri uri = getVideoContentUriFromFile(context, f);
			// The MIME type comes from the extension; a name ending in neither .3gp nor .mp4 gets
			// no data or type, only the EXTRA_STREAM Uri.
			if (f.getName().endsWith(".3gp"))
			{
				intent.setDataAndType(uri, "video/3gp");
			}
			else if (f.getName().endsWith(".mp4"))
			{
				intent.setDataAndType(uri, "video/mp4");
			}
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.putExtra(Intent.EXTRA_SUBJECT, photoSeries.getName());
			intent.putExtra(Intent.EXTRA_TEXT,context.getResources().getString(R.string.share_message_body));
			context.startActivity(Intent.createChooser(intent, "Share via"));

		}
		else {
			//build the video, and launch share action when done
			Intent i = new Intent(context, BuildTimeLapseActivity.class);
			i.putExtra("PHOTO_SERIES_FILENAME",
					photoSeries.getName());
			i.putExtra("SHARE_VIDEO", true);
			context.startActivityForResult(i, ActivityConstants.ACTIVITY_BUILD_TIMELAPSE);
		}
	}


	/**
	 * Returns the MediaStore content Uri for the video file, adding the file
	 * to the MediaStore first if it is not already there.
	 */
	private static Uri getVideoContentUriFromFile(Context context, File f) {

		final ContentResolver contentResolver = context.getContentResolver();
		String videoUriStr = null;

		Log.d(TAG, "Loading file " + f.getAbsolutePath());

		Uri videosUri;
		// Lookup goes through the generic Files table, so a row with this path is found whatever
		// media table it belongs to.
		videosUri = MediaStore.Files.getContentUri("external");
		Log.d(TAG, "videosUri = " + videosUri.toString());



		// The content URI of the CP2 containing info on our video.
		Uri uri = null;

		// The columns we want to retrieve about the video.
		final String[] projection = new String[]
				{
				MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA
				};

		// Matches on the exact absolute path in the DATA column, passed as a selection argument
		// rather than spliced into the SQL.
		final Cursor cursor = contentResolver.query(MediaStore.Files.getContentUri("external"),
				projection, MediaStore.Files.FileColumns.DATA + " = ?", 
				new String[] { f.getAbsolutePath() }, null);

		// Should return a single video.
		if (cursor.getCount() > 0)
		{

			// Extract the ID value.
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(projection[0]);
			long videoId = cursor.getLong(columnIndex);
			Log.d(TAG, "Video ID is " + videoId);

			// Done with the cursor.
			cursor.close();

			// Construct a content URI for the target video.
			if (videoId != -1) {
				// The item Uri is the Files collection Uri followed by "/" and the row id, for
				// example ending in "/42" for id 42.
				videoUriStr = videosUri.toString() + "/" + videoId;
			}

			uri = Uri.parse(videoUriStr);

			ContentResolver resolver = context.getContentResolver();

			// Find the specific media item
			Cursor c = resolver.query(uri, CONTENT_COLUMNS, CONTENT_FILTER, null, null);
			// This follow-up query, with CONTENT_COLUMNS and the video MIME filter, is opened and
			// closed without reading a column; the returned Uri does not depend on it.
			c.moveToFirst();
			c.close();

		}

		else   {
			// Video is not in the MediaStore yet so add it.
			cursor.close();

			// The file is not indexed yet, so a row is inserted into the external video table.
			// DATE_ADDED is in seconds (milliseconds divided by 1000), the MIME type is always
			// video/mp4 and DATA holds the path. The inserted row's Uri is returned.
			final ContentValues content = new ContentValues(4);
			content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
					System.currentTimeMillis() / 1000);
			content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			content.put(MediaStore.Video.Media.DATA, f.getAbsolutePath());

			ContentResolver resolver = context.getContentResolver();

			uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					content);


		}	

		return uri;
	}


	public static void LaunchShowPhotoSeriesActivity(Activity activity,
			PhotoSeries photoSeries) {

		Intent i = new Intent(activity, ShowPhotoSeriesActivity.class);
		i.putExtra("PHOTO_SERIES_FILENAME",
				photoSeries.getName());
		activity.startActivityForResult(i, ActivityConstants.ACTIVITY_SHOW_PHOTO_SERIES);

	}

	public static void LaunchShowInfoActivity(SelectTimeLapseActivity activity) {
		Intent i = new Intent(activity, ShowInfoActivity.class);
		activity.startActivityForResult(i, ActivityConstants.ACTIVITY_SHOW_INFO);

	}

	/**
	 * The body is empty, so calling it leaves the button unchanged.
	 */
	public static void setTransparentButtonHighlight(ImageButton button) {
	}

	/**
	 * Returns the default display's width in physical pixels, as reported by DisplayMetrics.
	 */
	public static int GetScreenWidth(Activity activity) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.widthPixels;
	}

	/**
	 * Decodes with subsampling toward desiredWidth, then compares aspect ratios. The scale makes
	 * one side match its target exactly, and the excess on the other axis is dropped from its
	 * start, the leftmost or topmost offset pixels. Returns null after logging if decoding fails.
	 */
	public static Bitmap cropAndScaleBitmap(File f, int desiredWidth, int desiredHeight) {

		
		Bitmap originalBitmap = decodeFile(f,desiredWidth);
		Bitmap bitmap;
		if (originalBitmap != null) {
			
			
			int originalWidth = originalBitmap.getWidth();
			int originalHeight = originalBitmap.getHeight();

			// Float division matters here: for 400x300, integer division would give 1 instead of
			// 1.333.
			float originalAspectRatio = (float)originalWidth/originalHeight;
			float desiredAspectRatio = (float)desiredWidth/desiredHeight;

			int offSetWidth = 0;
			int offsetHeight = 0;
			float scale;
			if (originalAspectRatio > desiredAspectRatio) {

				//parts of the width need to be cropped out, so adjust width and set offset
				scale = (float)desiredHeight/(float)originalHeight;
				// Example: 600x200 to 200x100 gives ratios 3 > 2, so scale = 100/200 = 0.5 and
				// offSetWidth = 600 - 200/0.5 = 200. Columns 200 to 600 (400x200) are kept and
				// scaled to 200x100.
				offSetWidth = (int)(originalWidth - (desiredWidth/scale));
				
			}

			else {
				
				scale = (float)desiredWidth/(float)originalWidth;
				// Example: 400x300 to 200x100 gives ratios 1.333 <= 2, so scale = 200/400 = 0.5
				// and offsetHeight = 300 - 100/0.5 = 100. Rows 100 to 300 (400x200) are kept and
				// scaled to 200x100.
				offsetHeight = (int)(originalHeight - (desiredHeight/scale));
				
			}


			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			bitmap = Bitmap.createBitmap(originalBitmap, offSetWidth, offsetHeight , originalWidth-offSetWidth, originalHeight - offsetHeight, matrix, true);

			originalBitmap.recycle();
		}
		else {
			VelrinorLog.e(TAG, "Could not read " + f.getAbsolutePath());
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * A requiredWidth of 0 means a full-size decode with no sampling.
	 */
	public static Bitmap decodeFile(File f) {
		return decodeFile(f, 0);
	}
	public static Bitmap decodeFile(File f, int requiredWidth) {
		return decodeFile(f, requiredWidth, null);
	}


	/**
	 * Two streams are opened on the file because decodeInputStream may read the first for bounds
	 * only and the second for pixels. Rotation comes from the file's EXIF data. If either open
	 * fails, null is returned.
	 */
	public static Bitmap decodeFile(File f, int requiredWidth, Bitmap.Config preferredConfig) {

		FileInputStream input, input2;
		try {
			input = new FileInputStream(f);
			input2 = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			VelrinorLog.e(TAG, e.getMessage(), e);
			return null;
		}

		return (decodeInputStream(input,input2, requiredWidth, preferredConfig, getJpegOrientation(f)));
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees: ROTATE_90, ROTATE_180 and ROTATE_270
	 * give 90, 180 and 270. Normal, flipped or missing values, and any read error, give 0.
	 */
	public static int getJpegOrientation(File photo) {
		int angle = 0;
		try {
			ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
			int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			VelrinorLog.d("EXIF", "Exif: " + o);
			Matrix matrix = new Matrix();
			if (o == ExifInterface.ORIENTATION_ROTATE_90) {
				angle = 90;
			} else if (o == ExifInterface.ORIENTATION_ROTATE_180) {
				angle = 180;
			} else if (o == ExifInterface.ORIENTATION_ROTATE_270) {
				angle = 270;
			}

		} catch (Exception e) {
			VelrinorLog.e("EXIF", e);
		}
		return angle;
	}


	/**
	 * Detaches the drawable without recycling its bitmap, unlike recycleImageView.
	 */
	public static void nullImageView(ImageView imageView) {
		Drawable old =  imageView.getDrawable();
		imageView.setImageDrawable(null);
	}
	public static void recycleImageView(ImageView photoPreview) {
		// The cast needs the drawable to be a BitmapDrawable or null, since any other type throws
		// ClassCastException. The view is cleared before the bitmap is recycled, so it never holds
		// a recycled bitmap.
		BitmapDrawable old = (BitmapDrawable)photoPreview.getDrawable();
		photoPreview.setImageDrawable(null);
		if (old != null && old.getBitmap() != null) {
			old.getBitmap().recycle();
		}
	}

	public static void recycleImageButton(ImageButton imageButton) {
		// Same steps as recycleImageView, applied to an ImageButton.
		BitmapDrawable old = (BitmapDrawable)imageButton.getDrawable();
		imageButton.setImageDrawable(null);
		if (old != null && old.getBitmap() != null) {
			old.getBitmap().recycle();
		}
	}

	public static void setImageBitmapAndMatrix(ImageView iV, Bitmap b, Matrix m, int viewWidth, int viewHeight) {
		// Order matters: the matrix is set, then the old bitmap is detached and recycled, and only
		// then is b installed. b must not be the view's current bitmap, or it would be recycled
		// here.
		CommonActivityMethods.setImageMatrix(iV, b, m, viewWidth, viewHeight);			    		
		CommonActivityMethods.recycleImageView(iV);

		iV.setImageBitmap(b);

	}
	public static void setImageMatrix(ImageView iV, Bitmap b, Matrix m, int viewWidth, int viewHeight) {

		//just set the matrix directly
		Matrix mScaled = new Matrix(m);
		// A copy of m is installed, so later changes to the caller's matrix do not reach the view.
		iV.setImageMatrix(mScaled);		
	}

	/**
	 * Same two-stream scheme as decodeFile, but over a content Uri; rotation comes from the
	 * MediaStore ORIENTATION column rather than EXIF.
	 */
	public static Bitmap decodeUri(Context ctx, Uri uri, int requiredWidth, Bitmap.Config preferredConfig) {

		InputStream input, input2;
		try {
			input = ctx.getContentResolver().openInputStream(uri);
			input2 = ctx.getContentResolver().openInputStream(uri);

		} catch (FileNotFoundException e) {
			VelrinorLog.e(TAG, e.getMessage(), e);
			return null;
		}
		return (decodeInputStream(input, input2, requiredWidth, preferredConfig, getJpegOrientation(ctx, uri)));
	}

	/**
	 * Returns -1 unless the query yields exactly one row; since -1 is not above 0,
	 * decodeInputStream then applies no rotation.
	 */
	private static int getJpegOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

		int mImageRotation = -1;
		if (cursor.getCount() != 1) {
			cursor.close();
			return -1;
		}

		cursor.moveToFirst();
		mImageRotation = cursor.getInt(0);
		cursor.close();

		return mImageRotation;
	}
	/**
	 * With requiredWidth 0, input alone is decoded at full size. Otherwise input is read for
	 * bounds only, a power-of-two sample size is derived from outWidth, and input2 is decoded with
	 * it. A positive orientation rotates the result, and both streams are closed.
	 */
	public static Bitmap decodeInputStream(InputStream input, 
			InputStream input2,
			int requiredWidth, Bitmap.Config preferredConfig, int orientation) {

		BitmapFactory.Options o = new BitmapFactory.Options();
		// Density scaling is turned off, so the decoded size matches the source pixels.
		o.inScaled = false;

		if (preferredConfig != null) {

			o.inPreferredConfig = preferredConfig;
		}

		Bitmap b;
		if (requiredWidth == 0) {			
			o.inJustDecodeBounds = false;
		}
		else {
			o.inJustDecodeBounds = true;
		}

		b = BitmapFactory.decodeStream(input, null, o);

		try {
			input.close();
		} catch (IOException e) {
			VelrinorLog.e(TAG, e.getMessage(), e);

		}

		// Only the full-decode path stops on null; in the sampled path a bounds-only decode
		// normally returns null, which is expected.
		if (requiredWidth == 0 && b == null) {
			VelrinorLog.e(TAG, "Required width is 0 and bitmap is null");
			return null;
		}

		//calculate scale
		if (requiredWidth != 0) {

			int width_tmp = o.outWidth;
			int scale = 1;

			// Bounds-only decoding normally returns null; this recycles any bitmap that was
			// returned anyway.
			if (b != null) {
				//bitmap was decoded, it was too big
				//recycle it
				b.recycle();
			}
			// The width is halved while half is still at least requiredWidth. Example: 1600 wide
			// with requiredWidth 200 gives 800, 400, then 200; 100 would be too small, so scale =
			// 8 and the decode is about 200 wide.
			while (true) {
				if (width_tmp / 2 < requiredWidth)
					break;
				width_tmp /= 2;
				scale *= 2;
			}

			// Fresh options drop inJustDecodeBounds so the second pass decodes pixels; only the
			// sample size and config carry over.
			o = new BitmapFactory.Options();
			o.inSampleSize = scale;


			if (preferredConfig != null) {
				o.inPreferredConfig = preferredConfig;
			}



			b = BitmapFactory.decodeStream(input2, null, o);



		}

		// Rotation produces a new bitmap, for example 90 degrees turns 200x150 into 150x200, and
		// the unrotated one is recycled.
		if (orientation > 0 && b != null) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);


			Bitmap temp = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
					b.getHeight(), matrix, true);

			b.recycle();
			b = temp;
		}
		// input2 is closed here even in the full-decode path, where it was never read.
		try {
			if (input2 != null) {
				input2.close();
			}
		} catch (IOException e) {
			VelrinorLog.e(TAG, e.getMessage(), e);
		}

		return b;
	}



	public static void launchPreviewPhoto(Activity activity, PhotoSeries series) {
		Intent i = new Intent(activity, PreviewTakenPhotoActivity.class);
		i.putExtra("PHOTO_SERIES_FILENAME", series.getName());
		activity.startActivityForResult(i, ActivityConstants.ACTIVITY_PREVIEW_PHOTO);
	}

	public static void launchPhotoActivity(Activity activity,
			PhotoSeries series) {

		launchPhotoActivity(activity, series, false);
		
	}
	public static void launchPhotoActivity(Activity activity,
			PhotoSeries series, boolean isNew) {
		Intent i = new Intent(activity, NewTakePhotoActivity.class);
		i.putExtra("PHOTO_SERIES_FILENAME",
				series.getName());
		// The two-argument overload passes false here.
		i.putExtra("IS_NEW_PHOTO_SERIES", isNew);
		activity.startActivityForResult(i, ActivityConstants.ACTIVITY_PHOTO);		
	
	}

	// Projection array.
	private static final String[] CONTENT_COLUMNS = new String[] 
			{ 
		MediaStore.Files.FileColumns._ID,
		MediaStore.Files.FileColumns.DATA,
		MediaStore.Files.FileColumns.DISPLAY_NAME,
		MediaStore.Files.FileColumns.SIZE,
		MediaStore.Files.FileColumns.MIME_TYPE,
		"duration",
		MediaStore.Images.Media.LATITUDE,
		MediaStore.Images.Media.LONGITUDE
			};

	// Content resolver query mask. This is an SQL WHERE statement
	// defining which MIME type to look for.
	private static final String CONTENT_FILTER =
			MediaStore.Files.FileColumns.MIME_TYPE + " LIKE 'video/%'";

	public static boolean isNewVideoPipelineEnabled() {

		// The developer override wins; otherwise the new pipeline is on for API 18 (Jelly Bean
		// MR2) and above.
		if (DEVELOPER_MODE && USE_OLD_PIPELINE) {
			return false;
		}
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * With no stored sync account nothing is checked and false is returned. Otherwise the account
	 * counts as invalid if accounts cannot be read, the list is empty, or no account has the
	 * stored name. Then sync is disabled, a toast is shown and true is returned.
	 */
	public static boolean checkPlatformUpgradeAccountIssue(Context cxt) {
		
		String accountName = GlobalPreferences.getSyncAccount(cxt);
		boolean syncAccountInvalid = false;
		if (accountName != null) {
				
			
				// Without GET_ACCOUNTS the stored name cannot be verified, so it counts as
				// invalid.
				int permissionCheck = ContextCompat.checkSelfPermission(cxt,
						Manifest.permission.GET_ACCOUNTS);
				if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
					GoogleAccountManager accountManager = new GoogleAccountManager(cxt);
					Account[] accounts = accountManager.getAccounts();
					if (accounts != null && accounts.length > 0) {
						boolean foundAccount = false;
						for (Account a : accounts) {
							// The match is exact and case-sensitive; the loop continues after a
							// hit, which does not change the result.
							if (a.name.equals(accountName)) {
								foundAccount = true;
							}
						}
						if (!foundAccount) {
							syncAccountInvalid = true;
						}
					} else {
						syncAccountInvalid = true;
					}
				}
				else {
					syncAccountInvalid = true;
				}
				if (syncAccountInvalid) {
					GlobalPreferences.setSyncEnabled(cxt, false);
					Toast.makeText(cxt, R.string.backup_broken_message, Toast.LENGTH_LONG).show();					
				}
			}
		
		return(syncAccountInvalid);
	
	}


}
