package com.velrinor.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** File, storage, media and device helpers used across the app. */
public class Util {
	private static final String TAG = "Util";

	/** @return the file's content, or null when it can't be read */
	public static String readFileIntoString(File f) {
		try (InputStream in = new FileInputStream(f)) {
			// The buffer is sized from the length before reading. If the file shrinks meanwhile,
			// the loop stops at end of stream and only the bytes read are decoded.
			byte[] data = new byte[(int) f.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) break;
				read += n;
			}
			return new String(data, 0, read, "UTF-8");
		} catch (IOException e) {
			VelrinorLog.e(TAG, e);
			return null;
		}
	}

	/** Keeps the gallery out of the folder. */
	public static void createNoMediaFile(File dir) {
		try {
			// createNewFile returns false when the file already exists, so calling this again does
			// nothing.
			new File(dir, ".nomedia").createNewFile();
		} catch (IOException e) {
			VelrinorLog.e(TAG, e);
		}
	}

	public static void copyFile(File src, File dst) {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at end of stream. Any IOException is only logged, so dst may be left
			// partly written.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			VelrinorLog.e(TAG, e);
		}
	}

	public static boolean doesntEndWith(String s, String ending) {
		return !s.endsWith(ending);
	}

	/** @return whether the external storage is mounted */
	public static boolean isSDPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** @return a file path for a content or file Uri, or null */
	public static String getPath(Context context, Uri uri) {
		// A file Uri already holds the path. Any other Uri goes to the content resolver and needs
		// a DATA column.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String[] projection = {MediaStore.Images.Media.DATA};
		try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
				// DATA column.
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		}
		return null;
	}

	/** @return the date the image was taken, from its Exif data, or null */
	public static Date getDatePhotoTaken(Context context, Uri uri) {
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			String taken = in == null ? null : new ExifInterface(in).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
			// Exif writes dates as "2021:03:05 14:30:00". They are parsed in the default time
			// zone, and Locale.US keeps the parse independent of the device language.
			return taken == null ? null : new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(taken);
		} catch (IOException | ParseException e) {
			VelrinorLog.e(TAG, e);
			return null;
		}
	}

	/** @return the manifest's versionCode */
	public static int getCurrentAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package gives 0.
			return 0;
		}
	}

	public static boolean isOnWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that isn't Wi-Fi, gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Deletes the folder and all that it holds. */
	public static boolean deleteDir(File dir) {
		// listFiles returns null for a plain file, which ends the recursion there.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		// The children's results are ignored. If anything inside could not be deleted, this delete
		// fails and returns false.
		return dir.delete();
	}
}
