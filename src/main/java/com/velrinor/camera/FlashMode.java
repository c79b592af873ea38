package com.velrinor.camera;

import android.hardware.camera2.CameraMetadata;

import io.fotoapparat.parameter.Flash;

/**
 * The flash mode of a photo series, under the names of each camera API: the camera2 auto-exposure mode
 * (the number saved in settings.json), the classic camera's string and the camera library's Flash.
 */
public enum FlashMode {
	AUTO(CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH, Flash.Auto),
	ALWAYS(CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH, Flash.On),
	REDEYE(CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE, Flash.AutoRedEye),
	/**
	 * OFF is auto exposure with no flash.
	 */
	OFF(CameraMetadata.CONTROL_AE_MODE_ON, Flash.Off);

	private final int cameraTwoMode;
	private final Flash apparatMode;

	FlashMode(int cameraTwoMode, Flash apparatMode) {
		this.cameraTwoMode = cameraTwoMode;
		this.apparatMode = apparatMode;
	}

	public int getCameraTwoMode() {
		return cameraTwoMode;
	}

	public String getClassicMode() {
		return FlashConverterHelperKt.toCode(apparatMode);
	}

	public Flash getApparatMode() {
		return apparatMode;
	}

	/**
	 * A number with no matching mode, such as an unknown one in settings.json, reads as AUTO.
	 */
	public static FlashMode lookupCameraTwoMode(int cameraTwoMode) {
		for (FlashMode mode : values()) {
			if (mode.cameraTwoMode == cameraTwoMode) return mode;
		}
		return AUTO;
	}

	/**
	 * The classic string is worked out again on each call. An unknown or differing string reads as
	 * AUTO.
	 */
	public static FlashMode lookupClassicMode(String classicMode) {
		for (FlashMode mode : values()) {
			if (mode.getClassicMode().equals(classicMode)) return mode;
		}
		return AUTO;
	}
}
