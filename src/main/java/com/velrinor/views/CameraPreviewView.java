package com.velrinor.views;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velrinor.util.VelrinorLog;

import java.io.IOException;

/**
 * The surface that shows the classic camera's preview. It keeps the aspect ratio of the series' photos
 * (width x height, -1 when the series has no photos yet) inside the space it is given.
 */
@SuppressWarnings("deprecation")
public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraPreviewView";

	private final int photoWidth;
	private final int photoHeight;
	private Camera mCamera;
	private boolean surfaceReady = false;

	public CameraPreviewView(Context context, int width, int height) {
		super(context);
		photoWidth = width;
		photoHeight = height;
		getHolder().addCallback(this);
	}

	/**
	 * Shows the preview of the given camera, or stops showing one when camera is null.
	 */
	public void setCamera(Camera camera) {
		// A preview is only running while the surface exists, so only then is there one to stop.
		if (mCamera != null && surfaceReady) {
			mCamera.stopPreview();
		}
		mCamera = camera;
		if (mCamera != null && surfaceReady) {
			startPreview();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

		// With no photos yet (-1) or an unknown size, the view takes all the space it is given.
		if (photoWidth > 0 && photoHeight > 0 && width > 0 && height > 0) {
			// The photo's long side goes along the view's long side
			float ratio = (float) Math.max(photoWidth, photoHeight) / Math.min(photoWidth, photoHeight);
			// E.g. a 4000x3000 photo in a 1080x1920 view gives a ratio of 0.75. The height becomes
			// 1080 / 0.75 = 1440.
			if (height > width) {
				ratio = 1 / ratio;
			}
			if (width > height * ratio) {
				width = (int) (height * ratio);
			} else {
				height = (int) (width / ratio);
			}
		}
		setMeasuredDimension(width, height);
	}

	private void startPreview() {
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			Camera.Size pictureSize = parameters.getPictureSize();
			Camera.Size previewSize = null;
			if (parameters.getSupportedPreviewSizes() != null) {
				// The (first listed, so largest) preview size with the aspect ratio closest to the picture's
				for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
					// Strictly less, so on a tie the size listed earlier stays.
					if (previewSize == null || Math.abs(ratio(size) - ratio(pictureSize)) < Math.abs(ratio(previewSize) - ratio(pictureSize))) {
						previewSize = size;
					}
				}
			}
			// With no supported sizes listed, the camera's current preview size is kept.
			if (previewSize != null) {
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				mCamera.setParameters(parameters);
			}
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			VelrinorLog.e(TAG, e);
		}
	}

	private static float ratio(Camera.Size size) {
		return (float) size.width / size.height;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) {
			// The preview is stopped before startPreview changes the parameters and display for
			// the new surface.
			mCamera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview stops before the surface it draws on goes away.
		surfaceReady = false;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}
}
