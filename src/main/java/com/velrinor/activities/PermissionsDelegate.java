package com.velrinor.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and asks for the runtime permissions the camera screen needs.
 */
class PermissionsDelegate {
	/**
	 * Must stay apart from the activity's other request codes, since resultGranted matches on it.
	 */
	private static final int REQUEST_CAMERA_PERMISSION = 20;

	private final Activity activity;

	PermissionsDelegate(Activity activity) {
		this.activity = activity;
	}

	boolean hasCameraPermission() {
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	void requestCameraPermission() {
		ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
	}

	/**
	 * @return true when the answer to our camera permission request is "granted"
	 */
	boolean resultGranted(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result means the request was interrupted, so it counts as not granted.
		if (requestCode != REQUEST_CAMERA_PERMISSION || grantResults.length < 1) {
			return false;
		}
		// Only the camera is asked for, so only the first entry is checked.
		return Manifest.permission.CAMERA.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED;
	}
}
