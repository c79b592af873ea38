/*
 * Runs a camera screen that adds one photo at a time to a photo series whose filename comes from
 * the launching intent. onCreate picks the camera whose facing matches the series setting.
 * onResume builds a fresh preview view, opens that camera, picks a focus mode and picture size,
 * and starts an orientation listener. A shutter tap goes through optional autofocus to
 * jpegCallback, which combines the sensed device orientation with the camera display rotation,
 * stores the JPEG in the series and saves it; backgroundTaskCompleted then hides the spinner and
 * opens the preview screen, whose result is passed back to this screen's caller. mOrientation is
 * shared by the listener, the capture callback and the background task that loads the overlay
 * drawn over the preview.
 */
package com.velrinor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.velrinor.R;
import com.velrinor.model.Photo;
import com.velrinor.model.PhotoSeries;
import com.velrinor.model.PhotoSeriesSavingException;
import com.velrinor.preferences.GlobalPreferences;
import com.velrinor.util.VelrinorLog;
import com.velrinor.util.Util;
import com.velrinor.videoencoding.WaitingActivityInterface;
import com.velrinor.views.CameraPreviewView;
import com.velrinor.views.OverlayView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Passes itself as the waiting activity to saveTempPhoto; backgroundTaskCompleted is its side of
 * that interface.
 */
public class TakePhotoActivity extends Activity implements WaitingActivityInterface {
	
	protected PhotoSeries _currentPhotoSeries;
	
	private String TAG = "TakePhotoActivity";
	
	// photo rotation starts here
	private static final int ORIENTATION_PORTRAIT_NORMAL = 1;
	private static final int ORIENTATION_PORTRAIT_INVERTED = 2;
	private static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
	private static final int ORIENTATION_LANDSCAPE_INVERTED = 4;
	
	/**
	 * Display rotation as a Surface.ROTATION_* value, read in onCreate; it picks the bucket table
	 * in the orientation listener and feeds setCameraDisplayOrientation.
	 */
	private int mRotation;
	/**
	 * Stays -1 until the listener's first reading; in that state jpegCallback computes angle 0 and
	 * treats the photo as landscape normal.
	 */
	private int mOrientation = -1;
	/**
	 * Set by the focus-mode search in onResume; when true, takePicture asks for autofocus before
	 * shooting.
	 */
	private boolean mAutoFocus = false;
	
	private OverlayView touchSurfaceView = null;
	/**
	 * True unless the series stores both width and height; determinePhotoSize also forces it true
	 * when no series size is set.
	 */
	private boolean getLargest = true;
	
	protected boolean mDisableAutoFocus = false;
	
	private ImageButton takePhotoButton;
	private ImageButton changeCameraButton;
	
	private RadioButton overlayPrevFrameRadioButton;
	private RadioButton overlayOutlineRadioButton;
	
	private CameraPreviewView preview;
	private SurfaceHolder surfaceHolder;
	private FrameLayout previewHolder;
	
	/**
	 * Series size in the camera's landscape frame, -1 when unset; for a portrait series the stored
	 * width and height are swapped.
	 */
	private int photoSeriesSizeX, photoSeriesSizeY;
	
	/**
	 * Null whenever the activity is not resumed; onPause and onStop release it and clear it.
	 */
	Camera mCamera;
	int defaultCameraId;
	int numberOfCameras;
	
	Photo mostRecentPhoto;

	/**
	 * Shoots whether or not focusing succeeded; if takePicture throws, the shutter button is
	 * re-enabled because the click handler disabled it.
	 */
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			try {
				camera.takePicture(shutterCallback, rawCallback, jpegCallback);
			} catch (RuntimeException e) {
				VelrinorLog.e(TAG, "Could not take photo");
				Toast.makeText(TakePhotoActivity.this, "could not take, photo, try again?", Toast.LENGTH_SHORT).show();
				takePhotoButton.setEnabled(true);
			}
		}
	};
	
	private OrientationEventListener mOrientationEventListener;
	
	/**
	 * -1 until setCameraDisplayOrientation first runs, so that first call always applies a value;
	 * jpegCallback adds it to the sensed device angle.
	 */
	private int mCameraOrientationDegrees = -1;
	
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			Log.d(TAG, "onShutter");
		}
	};

	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			
		}
	};
	
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Freezes mOrientation while the photo is handled; the failure branches enable the
			// listener again, and on success onResume enables it again.
			mOrientationEventListener.disable();
			
			// Example: display degrees 90 and ORIENTATION_PORTRAIT_NORMAL give (90 + 270) % 360 =
			// 0, so cameraOrientation becomes ORIENTATION_LANDSCAPE_NORMAL; a sum that is not 0,
			// 90, 180 or 270 leaves cameraOrientation 0, which matches no case below.
			int orientation = 0, cameraOrientation = 0;
			
			if (mOrientation == ORIENTATION_LANDSCAPE_NORMAL)
			{
				orientation = ( mCameraOrientationDegrees +  0)%360;
			}
			else if (mOrientation == ORIENTATION_LANDSCAPE_INVERTED)
			{
				orientation = ( mCameraOrientationDegrees + 180)%360;
			}
			else if (mOrientation == ORIENTATION_PORTRAIT_NORMAL)
			{
				orientation = ( mCameraOrientationDegrees +  270)%360;
			}
			else if (mOrientation == ORIENTATION_PORTRAIT_INVERTED)
			{
				orientation = ( mCameraOrientationDegrees +  90)%360;
			}

			if (orientation == 0)
			{
				cameraOrientation = ORIENTATION_LANDSCAPE_NORMAL;
			}
			else if (orientation == 180)
			{
				cameraOrientation = ORIENTATION_LANDSCAPE_INVERTED;
			}
			else if (orientation == 270)
			{
				cameraOrientation = ORIENTATION_PORTRAIT_NORMAL;
			}
			else if (orientation == 90)
			{
				cameraOrientation = ORIENTATION_PORTRAIT_INVERTED;
			}			
			// End rotation
			
			if (Util.isSDPresent()) {
				
				// Save photo
				if (_currentPhotoSeries.hasNoPhotos())
				{
					switch (cameraOrientation) {
					case ORIENTATION_PORTRAIT_NORMAL:
						_currentPhotoSeries.getSettings().setPhotoOrientation("portrait");
						break;
					case ORIENTATION_PORTRAIT_INVERTED:
						_currentPhotoSeries.getSettings().setPhotoOrientation("portrait");
						break;
					case ORIENTATION_LANDSCAPE_NORMAL:
						_currentPhotoSeries.getSettings().setPhotoOrientation("landscape");
						break;
					case ORIENTATION_LANDSCAPE_INVERTED:
						_currentPhotoSeries.getSettings().setPhotoOrientation("landscape");
						break;
					}
				}

				// Both inverted orientations mark the temp JPEG as inverted, whether portrait or
				// landscape.
				switch (cameraOrientation)
				{
				case ORIENTATION_PORTRAIT_NORMAL:
						_currentPhotoSeries.setTempFileInverted(false);
					break;
				case ORIENTATION_PORTRAIT_INVERTED:
						_currentPhotoSeries.setTempFileInverted(true);
					break;
				case ORIENTATION_LANDSCAPE_NORMAL:
					_currentPhotoSeries.setTempFileInverted(false);
					break;
				case ORIENTATION_LANDSCAPE_INVERTED:
						_currentPhotoSeries.setTempFileInverted(true);
					break;
				}
				
				// The JPEG bytes must be stored in the series before saveTempPhoto runs below.
				_currentPhotoSeries.addTempJPG(data);
				
				// Frees the overlay bitmap now; the overlay is loaded again through loadOverlay in
				// onResume.
				if (touchSurfaceView != null)
					touchSurfaceView.recycleBitmap();
				
				try{
					// The preview is stopped and the spinner shown while saving; on success
					// backgroundTaskCompleted hides the spinner.
					mCamera.stopPreview();
					setSpinnerVisibility(View.VISIBLE);
					
					// Defaults to landscape when cameraOrientation matched none of the four
					// constants.
					String orientationOfThisPhoto = "landscape";

					switch (cameraOrientation) {
					case ORIENTATION_PORTRAIT_NORMAL:
						orientationOfThisPhoto = "portrait";
						break;
					case ORIENTATION_PORTRAIT_INVERTED:
						orientationOfThisPhoto = "portrait";
						break;
					case ORIENTATION_LANDSCAPE_NORMAL:
						orientationOfThisPhoto = "landscape";
						break;
					case ORIENTATION_LANDSCAPE_INVERTED:
						orientationOfThisPhoto = "landscape";
						break;
					}
					
					_currentPhotoSeries.saveTempPhoto(thisActivity, orientationOfThisPhoto);
				} catch (PhotoSeriesSavingException e) {
					VelrinorLog.e(TAG, e.getMessage());
					mOrientationEventListener.enable();
					setSpinnerVisibility(View.GONE);
					mCamera.startPreview();
					takePhotoButton.setEnabled(true);
				}
			} else {
				// Without storage nothing is stored or saved; the spinner was never shown, so only
				// the listener, preview and button are restored.
				Toast.makeText(TakePhotoActivity.this, "Could not save photo - storage not available", Toast.LENGTH_LONG).show();
				mOrientationEventListener.enable();
				mCamera.startPreview();
				takePhotoButton.setEnabled(true);
			}
		}
	};
	
	/**
	 * Camera id opened in the last onResume; switchCamera steps on from this id.
	 */
	int cameraCurrentlyLocked;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CommonActivityMethods.enableStrictModeIfRequired();
		
		thisActivity = this;
		// requestWindowFeature must come before setContentView, which is why both window changes
		// come first.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide title bar
		
		View mainLayout = findViewById(android.R.id.content).getRootView();
		
		// Only API levels 11 and above support View.SystemUiVisibility
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		
		setContentView(R.layout.take_photo);
		
		Bundle extras = getIntent().getExtras();
		
		// Stays null when the intent has no extras and is passed to PhotoSeries as is.
		String _photoSeriesFilename = null;
		if (extras != null)
			_photoSeriesFilename = extras.getString("PHOTO_SERIES_FILENAME");
		
		_currentPhotoSeries = new PhotoSeries(_photoSeriesFilename);
		
		// Must run before onResume, because the preview view is built from photoSeriesSizeX and
		// photoSeriesSizeY.
		loadPhotoSize();
		
		previewHolder = ((FrameLayout)findViewById(R.id.preview));
		rotatePhotoProgress = ((ProgressBar)findViewById(R.id.take_photo_rotate_progress_bar));
		
		numberOfCameras = Camera.getNumberOfCameras();
		
		// The setting holds a CameraInfo facing value, not a camera index, so it is compared as a
		// string against each camera's facing.
		String defaultCameraPosition = Integer.toString(_currentPhotoSeries.getSettings().getCameraNumber());
		
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		
		// Search for the camera that was last used, and use that one
		boolean foundCamera = false;
		// The fallback follows each camera until the first match, so with no match it ends on the
		// last camera. Example: back(0) and front(1) with setting 1 gives defaultCameraId 1; with
		// setting 5 the fallback is camera 1. With several matches, the last one wins.
		int fallbackCameraPosition = Camera.CameraInfo.CAMERA_FACING_FRONT;
		int fallbackCameraId = 0;
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);

			if (!foundCamera)
			{
				fallbackCameraPosition = cameraInfo.facing;
				fallbackCameraId = i;
			}
			
			if ((Integer.toString(cameraInfo.facing).equals(defaultCameraPosition))) {
				defaultCameraId = i;
				foundCamera = true;
			}
		 }
		
		// No camera had the stored facing, so the fallback's facing is written back to keep the
		// settings consistent with the chosen camera.
		if (!foundCamera)
		{
			_currentPhotoSeries.getSettings().setCameraNumber(fallbackCameraPosition);
			defaultCameraId = fallbackCameraId;
		}
		
		// Remember the most recent photo taken (if one exists)
		mostRecentPhoto = _currentPhotoSeries.getMostRecentPhoto();
		
		takePhotoButton = ((ImageButton)findViewById(R.id.takePhotoButton));
		overlayPrevFrameRadioButton = ((RadioButton)findViewById(R.id.take_photo_use_previous_frame_as_overlay_radio));
		overlayOutlineRadioButton = ((RadioButton)findViewById(R.id.take_photo_use_circle_as_overlay_radio));
		
		// The radio group opens on the overlay kind stored in the series settings.
		if (_currentPhotoSeries.getSettings().isOverlayIsPreviousFrame())
			overlayPrevFrameRadioButton.setChecked(true);
		else
			overlayOutlineRadioButton.setChecked(true);
		
		// Disabling first blocks repeat taps while a capture is running; failure paths and
		// onResume enable it again.
		takePhotoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				takePhotoButton.setEnabled(false);
				takePicture();
			} 
		});
		
		changeCameraButton = ((ImageButton)findViewById(R.id.changeCameraButton));
		
		changeCameraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchCamera();
			}});
		
		// Read only here; the listener and setCameraDisplayOrientation use this stored value.
		mRotation = getWindowManager().getDefaultDisplay().getRotation();
		
		Log.d(TAG, "onCreate");
	}
	
	/**
	 * Example: a portrait series stored as width 480 and height 640 gives photoSeriesSizeX 640 and
	 * photoSeriesSizeY 480; if either value is -1, both sizes stay -1 and getLargest keeps its
	 * value.
	 */
	private void loadPhotoSize() { //this is to set up the filters based on size
		photoSeriesSizeX = -1;
		photoSeriesSizeY = -1;
		int x = _currentPhotoSeries.getSettings().getPhotoWidth();
		int y = _currentPhotoSeries.getSettings().getPhotoHeight();
		if((x != -1) && (y != -1))
		{
			getLargest = false;
			if (_currentPhotoSeries.getSettings().isPhotoLandscape())
			{
				photoSeriesSizeX = _currentPhotoSeries.getSettings().getPhotoWidth();
				photoSeriesSizeY = _currentPhotoSeries.getSettings().getPhotoHeight();
			}
			else
			{
				photoSeriesSizeX = _currentPhotoSeries.getSettings().getPhotoHeight();
				photoSeriesSizeY = _currentPhotoSeries.getSettings().getPhotoWidth();
			}
		}
	}
	
	/**
	 * Does nothing when no camera is open; if autoFocus throws, it shoots at once without
	 * focusing.
	 */
	private void takePicture() {
		if (mCamera != null)
			if (!mAutoFocus)
				mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
			else
				try {
					mCamera.autoFocus(autoFocusCallback);
				} catch (RuntimeException e) {
					mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
				}
	}
	
	/**
	 * Stores the overlay kind from the clicked radio button; a failed save is only logged, and the
	 * overlay is still reloaded from the in-memory setting.
	 */
	public void onOverlayRadioButtonClicked(View v)
	{
		// Determine which radio button was clicked and store the chosen overlay.
		RadioButton rb = (RadioButton)v;
		if (rb.getId() == R.id.take_photo_use_circle_as_overlay_radio)
		{
			_currentPhotoSeries.getSettings().setOverlayToUse("outline");
		}
		else
			_currentPhotoSeries.getSettings().setOverlayToUse("previous_frame");
		
		try {
			_currentPhotoSeries.saveSettings();
			GlobalPreferences.invalidateBackup(this);
		} catch (PhotoSeriesSavingException e) {
			VelrinorLog.e(TAG, e.getMessage(), e);
		}
		
		loadOverlay();
	}
	
	private void loadOverlay()
	{
		new LoadOverlayTask().execute();
	}
	
	/**
	 * Decodes the overlay bitmap off the UI thread; rotationAngle and isFrontFacing carry the
	 * values worked out in doInBackground over to onPostExecute.
	 */
	private class LoadOverlayTask extends AsyncTask<Void, Void, Bitmap> { 
		private int rotationAngle;
		private boolean isFrontFacing;
		
		@Override 
		protected Bitmap doInBackground(Void... params) {
			Object lock = new Object();
			// Same angle mapping as jpegCallback but without the camera display degrees; with
			// mOrientation -1 the angle is 0 and isPortrait stays false.
			int rotationAngle = 0;
			boolean isPortrait = false;
			synchronized (lock) {
				if (mOrientation == ORIENTATION_LANDSCAPE_NORMAL)
				{
					rotationAngle = (rotationAngle +  0)%360;
				}
				else if (mOrientation == ORIENTATION_LANDSCAPE_INVERTED)
				{
					rotationAngle = (rotationAngle + 180)%360;
				}
				else if (mOrientation == ORIENTATION_PORTRAIT_NORMAL)
				{
					rotationAngle = (rotationAngle +  270)%360;
					isPortrait = true;
				}
				else if (mOrientation == ORIENTATION_PORTRAIT_INVERTED)
				{
					rotationAngle = (rotationAngle +  90)%360;
					isPortrait = true;
				}

				Bitmap displayedBitmap;
				
				if (_currentPhotoSeries.getSettings().isOverlayIsPreviousFrame())
				{
					// A series with no photos has no previous frame, so the overlay is cleared on
					// the UI thread and no bitmap is returned.
					if (_currentPhotoSeries.hasNoPhotos()) {
						if (touchSurfaceView != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									touchSurfaceView.recycleBitmap();
									touchSurfaceView.invalidate();
								} 
							});
						}
						return null;
					}
					
					// Decodes the newest photo file, passing 300 to decodeFile.
					displayedBitmap = CommonActivityMethods.decodeFile(new File(_currentPhotoSeries.getMostRecentPhoto().getAbsolutePath()), 300);
				}
				else
				{
					// && binds tighter than ||, so the portrait outline is used for a portrait
					// series, or for a device held in portrait before the first photo. Example:
					// landscape series, no photos, portrait device gives the portrait outline.
					if (isPortrait && _currentPhotoSeries.hasNoPhotos() || _currentPhotoSeries.getSettings().isPhotoPortrait())
					{
						displayedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eye_overlay_portrait);
					}
					else
					{
						displayedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eye_overlay);
					}
				}
				
				this.rotationAngle = rotationAngle;
				this.isFrontFacing = _currentPhotoSeries.getSettings().getCameraNumber() == Camera.CameraInfo.CAMERA_FACING_FRONT;
				return displayedBitmap;
			}
		}
		
		@Override
		protected void onPostExecute(Bitmap displayedBitmap) {
			if (touchSurfaceView != null && displayedBitmap != null) {
				touchSurfaceView.setBitmap(displayedBitmap, isFrontFacing, rotationAngle,
						new com.velrinor.camera.util.Size(touchSurfaceView.getWidth(), touchSurfaceView.getHeight()));
				touchSurfaceView.invalidate();
			}
			else {
				touchSurfaceView = new OverlayView(TakePhotoActivity.this, displayedBitmap, 0, 0, _currentPhotoSeries.getSettings().getOverlayAlpha());
				touchSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				previewHolder.addView(touchSurfaceView);
			}
		}
	}
	
	/** Called when the activity is paused. */
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the listener, then detaches the preview before stopping and releasing the camera;
		// clearing mCamera lets onStop skip its own release.
		mOrientationEventListener.disable();
		if(mCamera!=null){
          preview.setCamera(null);
          mCamera.stopPreview();
          mCamera.lock();
          mCamera.release();
          mCamera=null;
		}
	}
	
	/** Called when the activity is stopped. */
	@Override
	protected void onStop() {
		// Dropping the overlay reference makes the next loadOverlay build a new view, matching
		// onResume's removeAllViews.
		if (touchSurfaceView != null) {
			touchSurfaceView.recycleBitmap();
			touchSurfaceView = null;
		}
		if(mCamera!=null){
          preview.setCamera(null);
          mCamera.stopPreview();
          mCamera.release();
          mCamera=null;
		}
		super.onStop();
	}
	
    /**
     * Works out the preview rotation from the sensor mounting and the display rotation. Example:
     * back camera at 90 with ROTATION_0 gives 90; front camera at 270 gives (270 + 0) % 360 = 270,
     * mirrored to (360 - 270) % 360 = 90.
     */
    @SuppressWarnings("deprecation")
	private void setCameraDisplayOrientation(int cameraId,
	         android.hardware.Camera camera) {
	    android.hardware.Camera.CameraInfo info =
	            new android.hardware.Camera.CameraInfo();
	    android.hardware.Camera.getCameraInfo(cameraId, info);
	    int degrees = 0;
	    switch (mRotation) {
	        case Surface.ROTATION_0: degrees = 0; break;
	        case Surface.ROTATION_90: degrees = 90; break;
	        case Surface.ROTATION_180: degrees = 180; break;
	        case Surface.ROTATION_270: degrees = 270; break;
	    }

	    int result;
	    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        result = (info.orientation + degrees) % 360;
	        result = (360 - result) % 360;  // compensate the mirror
	    } else {  // back-facing
	        result = (info.orientation - degrees + 360) % 360;
	    }
	    
	    // Only re-apply the display orientation when it has changed
	    if (mCameraOrientationDegrees != result)
	    {
	    	mCameraOrientationDegrees = result;
	    	
		    if (camera != null) {
			    camera.stopPreview();
			    camera.setDisplayOrientation(result);
			    camera.startPreview();
		    }
	    }
	    
	}
    
	
	/** Called when the activity is resumed. */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Starts each resume with the shutter enabled, including after a photo was taken.
		takePhotoButton.setEnabled(true);
		
		// Create new SurfaceView, set its size, and add it to the layout.
		preview = new CameraPreviewView(this, photoSeriesSizeX, photoSeriesSizeY);
		previewHolder.removeAllViews();
		previewHolder.addView(preview);
		
		// We need to make the holder translucent
		surfaceHolder = preview.getHolder();
		// The push-buffers surface type is needed for camera preview on older Android versions.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		
		// The overlay task starts before the camera opens; it needs only the series and
		// mOrientation.
		loadOverlay();
		
		// The listener is created once and kept across resumes; onPause only disables it.
		if (mOrientationEventListener == null) {
			mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
				
				@Override
				public void onOrientationChanged(int orientation) {
					int tempOrientation = mOrientation;
					
					Context context = TakePhotoActivity.this;
					WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					
					if (mRotation == Surface.ROTATION_0)
					{
						if ( orientation < 315 && orientation >=45 )
						{
							if ( orientation < 315 && orientation >= 225 )
							{
								if (mOrientation != ORIENTATION_PORTRAIT_INVERTED)
									mOrientation = ORIENTATION_PORTRAIT_INVERTED;
							}
							else
								if ( orientation < 225 && orientation >= 135 )
								{
									
									if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED)
										mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
								}
								else
									if ( orientation < 135 && orientation > 45 )
									{
										if (mOrientation != ORIENTATION_PORTRAIT_NORMAL)
											mOrientation = ORIENTATION_PORTRAIT_NORMAL;
									}
						}
						else
							if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL)
								mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
					}
					else
						if ( orientation < 315 && orientation >=45 )
						{
							if ( orientation < 315 && orientation >= 225 )
							{
								if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL)
									mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
							}
							else if ( orientation < 225 && orientation >= 135 )
							{
								if (mOrientation != ORIENTATION_PORTRAIT_INVERTED)
									mOrientation = ORIENTATION_PORTRAIT_INVERTED;
							}
							else if ( orientation < 135 && orientation > 45 )
							{
								if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED)
									mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
							}
						}
						else
							if (mOrientation != ORIENTATION_PORTRAIT_NORMAL)
								mOrientation = ORIENTATION_PORTRAIT_NORMAL;

					// Only a real change rotates the controls, reloads the overlay and recomputes
					// the camera display orientation.
					if (tempOrientation != mOrientation)
					{
						changeRotation(mOrientation, tempOrientation);
						
				        setCameraDisplayOrientation(defaultCameraId, mCamera);
					}
				}
			};
		}
		
		// Without an orientation sensor the listener stays off and mOrientation stays -1.
		if (mOrientationEventListener.canDetectOrientation())
			mOrientationEventListener.enable();
		
		try {
			// If opening fails, the activity finishes and returns before any code below uses
			// mCamera.
			mCamera = android.hardware.Camera.open(defaultCameraId);
		} catch (RuntimeException e) {
			VelrinorLog.e(TAG, "Failed to open camera, another app probably has it open", e);
            Toast.makeText(this, "Could not open camera - check if another app is using it", Toast.LENGTH_LONG).show();
            finish();
            return;
		}

		Camera.Parameters cameraParams = mCamera.getParameters();
		
		// Walks the supported modes in list order, and a later mode can replace an earlier one
		// within the guards. Example for API 14+: [auto, continuous-video, continuous-picture]
		// with current mode auto ends on continuous-picture with mAutoFocus true. Before API 14,
		// choosing continuous-video turns mAutoFocus off.
		List<String> focusModes = cameraParams.getSupportedFocusModes();
		String selectedFocusMode = cameraParams.getFocusMode();
		
		if (focusModes != null) {
			for (String mode : focusModes) {
				if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					if (mode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO) && !selectedFocusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
						selectedFocusMode = mode;       
						mAutoFocus = true;
					}
	
					else if (mode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
						selectedFocusMode = mode;
						mAutoFocus = false;
					}
				}
				else { //Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
					if (mode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO) && !selectedFocusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) && !selectedFocusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
						selectedFocusMode = mode;       
						mAutoFocus = true;
					}
	
					else if (mode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) && !selectedFocusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
						selectedFocusMode = mode;       
						mAutoFocus = true;
					}
					else if (mode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
						selectedFocusMode = mode;       
						mAutoFocus = true;
					}
				}
			}
		}
		
		// The chosen focus mode reaches the camera only through the setParameters call below,
		// which runs only when a picture size was found.
		if (selectedFocusMode != null) {
			try {
				cameraParams.setFocusMode(selectedFocusMode);
			} catch (NullPointerException ex) {
				VelrinorLog.e(TAG, ex.getMessage());
			}
		}
		
		Camera.Size photoSize = determinePhotoSize(cameraParams);
		
		// Recorded so switchCamera knows which camera id comes next.
		cameraCurrentlyLocked = defaultCameraId;
		
		if (photoSize != null) {
			cameraParams.setPictureSize(photoSize.width, photoSize.height);
			mCamera.setParameters(cameraParams);
		}
		
		// The camera is handed to the preview only after its parameters are set.
		preview.setCamera(mCamera);
	}
	
	/**
	 * Picks view rotation on API 11+ or rotated drawables before that, then reloads the overlay
	 * for the new angle.
	 */
	private void changeRotation(int orientation, int lastOrientation) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			changeRotationNew(orientation, lastOrientation);
		else
			changeRotationOld(orientation, lastOrientation);
		
		loadOverlay();
	}
	
	@SuppressLint("NewApi")
	private void changeRotationNew(int orientation, int lastOrientation) {
		int angle = 0;
		
		switch (orientation) {
		case ORIENTATION_PORTRAIT_NORMAL:
			angle = 270;
			break;
		case ORIENTATION_PORTRAIT_INVERTED:
			angle = 90;
			break;
		case ORIENTATION_LANDSCAPE_NORMAL:
			angle = 0;
			break;
		case ORIENTATION_LANDSCAPE_INVERTED:
			angle = 180;
			break;
		}
		
		try {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				changeCameraButton.setRotation(angle);
				overlayOutlineRadioButton.setRotation(angle);
	            overlayPrevFrameRadioButton.setRotation(angle);
			}
		}
		catch (java.lang.NoSuchMethodError e)
		{
		}
	}
	
	/**
	 * Without View.setRotation, the camera icon is rotated in code and the radio buttons get
	 * drawables made for each angle.
	 */
	private void changeRotationOld(int orientation, int lastOrientation) {
		switch (orientation) {
		case ORIENTATION_PORTRAIT_NORMAL:
			changeCameraButton.setImageDrawable(getRotatedImage(R.drawable.device_access_switch_camera, 270));
			overlayOutlineRadioButton.setButtonDrawable(getResources().getDrawable(R.drawable.button_radio_outline_270));
			overlayPrevFrameRadioButton.setButtonDrawable(getResources().getDrawable(R.drawable.button_radio_prev_frame_270));
			break;
		case ORIENTATION_PORTRAIT_INVERTED:
			changeCameraButton.setImageDrawable(getRotatedImage(R.drawable.device_access_switch_camera, 90));
			overlayOutlineRadioButton.setButtonDrawable(getResources().getDrawable(R.drawable.button_radio_outline_90));
			overlayPrevFrameRadioButton.setButtonDrawable(getResources().getDrawable(R.drawable.button_radio_prev_frame_90));
			break;
		case ORIENTATION_LANDSCAPE_NORMAL:
			changeCameraButton.setImageDrawable(getRotatedImage(R.drawable.device_access_switch_camera, 0));
			overlayOutlineRadioButton.setButtonDrawable(getResources().getDrawable(R.drawable.button_radio_outline));
			overlayPrevFrameRadioButton.setButtonDrawable(getResources().getDrawable(R.drawable.button_radio_prev_frame));
			break;
		case ORIENTATION_LANDSCAPE_INVERTED:
			changeCameraButton.setImageDrawable(getRotatedImage(R.drawable.device_access_switch_camera, 180));
			overlayOutlineRadioButton.setButtonDrawable(getResources().getDrawable(R.drawable.button_radio_outline_180));
			overlayPrevFrameRadioButton.setButtonDrawable(getResources().getDrawable(R.drawable.button_radio_prev_frame_180));
			break;
		}
	}
	
	/**
	 * Decodes the resource and draws it rotated by the angle through a Matrix with filtering; the
	 * result has the rotated bounds.
	 */
	private Drawable getRotatedImage(int image, int angle) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = true;
		
		Bitmap originalImage = BitmapFactory.decodeResource(getResources(), image, opt);
		
		Matrix matrix = new Matrix();
		matrix.preRotate(angle);
		Bitmap rotateImage = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);
		return new BitmapDrawable(rotateImage);
	}
	
	/**
	 * Steps cyclically to the next camera id, e.g. with two cameras id 1 goes to 0. Its facing is
	 * saved so the restart finds that camera again in onCreate; with several cameras of the same
	 * facing, onCreate takes the last one.
	 */
	public void switchCamera() {
		
		defaultCameraId = (cameraCurrentlyLocked + 1) % numberOfCameras;
		
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(defaultCameraId, cameraInfo);
		_currentPhotoSeries.getSettings().setCameraNumber(cameraInfo.facing);
		
		try {
			_currentPhotoSeries.saveSettings();
			GlobalPreferences.invalidateBackup(this);
		} catch (PhotoSeriesSavingException e) {
			VelrinorLog.e(TAG, e.getMessage());
		}
		
		switchCamera(defaultCameraId);
	}
	
	@SuppressLint("NewApi")
	public void switchCamera(int toCameraId) {
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			recreate();
		}
		else {
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}
	
	/**
	 * Relative comparison against the larger magnitude. Example: 640/480 = 1.3333 matches 4:3;
	 * 16/9 = 1.7778 gives 0.4444 / 1.7778 = 0.25, above 0.01, so it does not match.
	 */
	private boolean AlmostEqual(float a, float b, float epsilon) {
		if (a == b) {
			return true;
		} else {
			float absA = Math.abs(a);
			float absB = Math.abs(b);
			float diff = absB > absA ? Math.abs((a - b) / b) : Math.abs((a - b) / a);
			if (diff <= epsilon) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	// RotatePhotoProgressBar (spinner)
	private void setSpinnerVisibility(final int vis) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rotatePhotoProgress.setVisibility(vis);
				rotatePhotoProgress.bringToFront();
			}
		});
	}
	
	
	private ProgressBar rotatePhotoProgress;
	/**
	 * Set to this activity in onCreate and passed to saveTempPhoto.
	 */
	private WaitingActivityInterface thisActivity;
	
	
	/**
	 * On devices with unreliable camera drivers, or in compatibility mode, keeps only the
	 * reported sizes that are also in the standard picture size list.
	 */
	private List<Size> filterAndroidStandardPictureSizes(Context context, List<Size> reportedSupportedSizes) {
		// Filtering applies when Build.MANUFACTURER, lowercased, contains a listed name, or when
		// the series uses compatibility mode. Array entries without 'x' are skipped. If no
		// reported size matches a "WIDTHxHEIGHT" entry, the unfiltered list is returned.
		String[] badCameraDriverManufacturers = new String[] {"htc"};
		boolean deviceHasBadDriver = false;
		
		for(String manufacturer: badCameraDriverManufacturers) {
			if(Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains(manufacturer)) {
				deviceHasBadDriver = true;
			}
		}
		
		if(deviceHasBadDriver || _currentPhotoSeries.getSettings().useCompatibilityMode()) {
			List<Size> androidSizes = new ArrayList<Size>();

			String[] stringSizes = context.getResources().getStringArray(R.array.pref_camera_picturesize_entryvalues);

			for(String split: stringSizes) {
				if(split.indexOf('x') != -1) {
					int width = Integer.parseInt(split.substring(0, split.indexOf('x')));
					int height = Integer.parseInt(split.substring(split.indexOf('x') + 1));

					if (reportedSupportedSizes != null)
						for (Size size: reportedSupportedSizes) {
							if(size.width == width && size.height == height) {
								androidSizes.add(size);
							}
						}
				}
			}

			if(androidSizes.size() > 0) {
				return androidSizes;
			} else {    
				return reportedSupportedSizes;
			}
		} else {
			return reportedSupportedSizes;
		}
	}

	/**
	 * Picks a picture size within 1% of the series aspect ratio, or 4:3 without a series size.
	 * Example: series 1280x960 with 4:3 sizes [2560x1920, 1600x1200, 1280x960, 640x480] starts at
	 * 2560x1920, steps down to 1600x1200 and then 1280x960, and skips 640x480 as smaller in both
	 * dimensions. With getLargest, any size at least as large in both dimensions replaces the
	 * current one. No matching ratio returns null, so no picture size is set.
	 */
	private Size determinePhotoSize(Camera.Parameters cameraParams) {
		
		List<Camera.Size> supportedSizes = filterAndroidStandardPictureSizes(this, cameraParams.getSupportedPictureSizes());
		Size photoSize = null;
		
		if (supportedSizes == null) {
			return null;
		}
		
		if (photoSeriesSizeX == -1)
			getLargest = true;
		
		float desiredAspectRatio;
		
		if (photoSeriesSizeX <= 0)
			desiredAspectRatio = 1.3333333f;
		else
			desiredAspectRatio = (float) photoSeriesSizeX / (float) photoSeriesSizeY;
		
		for (Size s: supportedSizes) {
			if (photoSize == null && AlmostEqual(desiredAspectRatio, (float)s.width / (float)s.height, 0.01f))
				photoSize = s;
			else if (photoSize != null){
				float photoSizeAspectRatio = (float)s.width / (float)s.height;
				if (AlmostEqual(desiredAspectRatio, photoSizeAspectRatio, 0.01f)) {
					if (getLargest) {
						if (s.width >= photoSize.width && s.height >= photoSize.height)
							photoSize = s;
					} else {
						// Take a smaller size that is still not below the series size
						if (!((s.width < photoSeriesSizeX && s.height < photoSeriesSizeY) ||
								s.width >= photoSize.width && s.height >= photoSize.height))
							photoSize = s;
					}
				}
			}
		}
		
		return photoSize;
	}
	
	/**
	 * Passes the series by name, as this activity received it, and waits for a result.
	 */
	private void launchPreviewPhoto() {
		Intent i = new Intent(TakePhotoActivity.this, PreviewTakenPhotoActivity.class);
		i.putExtra("PHOTO_SERIES_FILENAME", _currentPhotoSeries.getName());
		startActivityForResult(i, ActivityConstants.ACTIVITY_PREVIEW_PHOTO);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == ActivityConstants.ACTIVITY_PREVIEW_PHOTO) {
			if (data != null && (data.getStringExtra("TIME_SERIES_BUILD_STATUS").equals("BUILT") ||
					data.getStringExtra("TIME_SERIES_BUILD_STATUS").equals("IN_PROGRESS"))) {
				Intent i = new Intent();
				i.putExtra("TIME_SERIES_BUILD_STATUS", "BUILT");
				setResult(RESULT_OK, i);
				finish();
			}
			if (data != null && data.getStringExtra("TIME_SERIES_BUILD_STATUS").equals("ADDED")) {
				Intent i = new Intent();
				i.putExtra("TIME_SERIES_BUILD_STATUS", "ADDED");
				setResult(RESULT_OK, i);
				finish();
			}
		}
	}
	
	@Override
	public void backgroundTaskCompleted() {
		setSpinnerVisibility(View.GONE);
		launchPreviewPhoto();
	}
}
