/*
 * Shows a live camera preview for one photo series, saves a picture into that series' directory
 * and keeps the series' lens, flash and overlay settings in step with the on-screen buttons.
 * onCreate reads the series name from the intent and builds the camera configuration and the
 * Fotoapparat instance. onStart starts the camera when permission is held, binds the buttons and
 * queries the flash capabilities, and onStop stops the camera. Each button change is written back
 * through saveSettings, icons are refreshed by setButtonStates, and overlays are redrawn by
 * setOverlayView. A taken picture opens the preview activity, and an OK result from it finishes
 * this activity with that result.
 */
package com.velrinor.activities;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.velrinor.R;
import com.velrinor.camera.FlashConverterHelperKt;
import com.velrinor.camera.FlashMode;
import com.velrinor.camera.util.Size;
import com.velrinor.model.PhotoSeries;
import com.velrinor.model.PhotoSeriesSavingException;
import com.velrinor.util.VelrinorLog;
import com.velrinor.views.OverlayView;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.capability.Capabilities;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.camera.CameraParameters;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

import static io.fotoapparat.log.LoggersKt.fileLogger;
import static io.fotoapparat.log.LoggersKt.logcat;
import static io.fotoapparat.log.LoggersKt.loggers;
import static io.fotoapparat.selector.AspectRatioSelectorsKt.standardRatio;
import static io.fotoapparat.selector.FlashSelectorsKt.off;
import static io.fotoapparat.selector.FocusModeSelectorsKt.autoFocus;
import static io.fotoapparat.selector.FocusModeSelectorsKt.continuousFocusPicture;
import static io.fotoapparat.selector.FocusModeSelectorsKt.fixed;
import static io.fotoapparat.selector.LensPositionSelectorsKt.back;
import static io.fotoapparat.selector.LensPositionSelectorsKt.front;
import static io.fotoapparat.selector.PreviewFpsRangeSelectorsKt.highestFps;
import static io.fotoapparat.selector.ResolutionSelectorsKt.highestResolution;
import static io.fotoapparat.selector.SelectorsKt.firstAvailable;
import static io.fotoapparat.selector.SensorSensitivitySelectorsKt.highestSensorSensitivity;

public class NewTakePhotoActivity extends Activity {
	/** Tag for logging **/
	private static final String TAG = NewTakePhotoActivity.class.getName();
	private static final String LOGGING_TAG = "Fotoapparat Example";

	/** We need this object to verify permissions at runtime. **/
	private final PermissionsDelegate permissionsDelegate = new PermissionsDelegate(this);

	private CameraView cameraView;
	private ProgressBar progress;
	private Fotoapparat fotoapparat;
	protected FloatingActionMenu fabOverlaySettings;
	private OverlayView overlayView;
	private FloatingActionButton fabPicture;
	private FloatingActionButton fabFlash;
	private FloatingActionButton fabSwitch;
	private FloatingActionButton fabOverlayOutline;
	private FloatingActionButton fabOverlayPrevFrame;
	/**
	 * Codes of the flash modes the current lens supports, with torch left out, in the order the
	 * capability set yields them. setupFlash replaces the array on each capability result, and the
	 * flash button cycles through it.
	 */
	private String[] flashModes;

	/** The photo series which this activity works with **/
	private PhotoSeries photoSeries;
	/**
	 * Built once in onCreate and passed to switchTo on every lens change, so both lenses get the
	 * same resolution, focus, fps and sensitivity selectors.
	 */
	private CameraConfiguration cameraConfiguration;
	/**
	 * Read once at creation and set to true when the permission result grants access; it gates
	 * every start, stop, configuration update and capability query on the camera.
	 */
	private boolean hasCameraPermission;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the common UI components.
		setContentView(R.layout.activity_new_take_photo);
		cameraView = (CameraView) findViewById(R.id.camera_view);
		progress = (ProgressBar) findViewById(R.id.camera_progress);

		hasCameraPermission = permissionsDelegate.hasCameraPermission();

		// Most of the time, we're getting passed in a PhotoSeries file name to work with, so pull that out.
		Bundle extras = getIntent().getExtras();

		// Without a series name there is nothing to photograph. Returning right after finish()
		// also skips createFotoapparat, which reads the series settings to choose the lens.
		if (extras != null) {
			String photoSeriesName = extras.getString("PHOTO_SERIES_FILENAME");
			if (photoSeriesName != null) {
				photoSeries = new PhotoSeries(photoSeriesName);
			} else {
				finish();
				return;
			}
		} else {
			finish();
			return;
		}

		// Provide the easiest configuration scenario - you simply take a full-frame photo
		cameraConfiguration = CameraConfiguration.builder()
				.photoResolution(standardRatio(highestResolution()))
				.focusMode(firstAvailable(
						continuousFocusPicture(),
						autoFocus(),
						fixed()
				))
				.flash(off()) // This changes later
				.previewFpsRange(highestFps())
				.sensorSensitivity(highestSensorSensitivity())
				.frameProcessor(new SampleFrameProcessor())
				.build();

		// The preview is shown only once permission is held; otherwise the request goes out and
		// onRequestPermissionsResult makes the view visible.
		if (hasCameraPermission) {
			cameraView.setVisibility(View.VISIBLE);
		} else {
			permissionsDelegate.requestCameraPermission();
		}

		// Built even without permission, so that onRequestPermissionsResult can start the same
		// instance later. Its lens is the back one only when the saved camera number is the
		// back-facing constant; any other value selects the front lens.
		fotoapparat = createFotoapparat();
		focusOnLongClick();
	}

	/**
	 * Enables or disables the capture, overlay menu, switch and flash buttons together. These
	 * fields are null until setupButtons has bound them.
	 */
	private void setButtonsEnabled(boolean enabled) {
		fabPicture.setEnabled(enabled);
		fabOverlaySettings.setEnabled(enabled);
		fabSwitch.setEnabled(enabled);
		fabFlash.setEnabled(enabled);
	}
	/**
	 * Sets listeners for the various buttons on the photo activity UI.
	 */
	private void setupButtons() {
					// Called from every onStart, so views are looked up and listeners set again
					// each time the activity becomes visible.
					if (photoSeries == null) {
						// Without a photo series there is nothing to work with, so close the activity.
						finish();
					} else {
						overlayView = (OverlayView) findViewById(R.id.camera_preview_overlay);

						overlayView = (OverlayView) findViewById(R.id.camera_preview_overlay);

						fabPicture = (FloatingActionButton) findViewById(R.id.camera_take_picture);
						fabPicture.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								takePicture();
							}
						});

						fabFlash = (FloatingActionButton) findViewById(R.id.camera_flash);
						fabFlash.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								FlashMode currentFlash = photoSeries.getSettings().getFlashMode();
								int arrayIndex = 0;

								// Find the current mode, then move on to the next available one.
								for (; (arrayIndex < flashModes.length) && (!flashModes[arrayIndex].equals(currentFlash.getClassicMode())); arrayIndex++) {
								}

								// Moves to the next supported mode, wrapping at the end. With
								// {"off","auto","on"} and a current mode of "on", the loop stops
								// at index 2 and (2+1)%3 picks "off". If the current mode is not
								// in the array, the loop ends at index 3 and (3+1)%3 picks "auto".
								photoSeries.getSettings().setFlashMode(FlashMode.lookupClassicMode(flashModes[(arrayIndex + 1) % flashModes.length]));

								try {
									// The new mode is saved before the icon and camera are
									// updated. If saving throws, both of those steps are skipped,
									// but the in-memory setting has already changed.
									photoSeries.saveSettings();
									setButtonStates();

									// The camera is reconfigured only when permission is held;
									// without it, the setting is only stored.
									if (hasCameraPermission) {
										fotoapparat.updateConfiguration(
												UpdateConfiguration.builder()
														.flash(SelectorsKt.single(photoSeries.getSettings().getFlashMode().getApparatMode()))
														.build()
										);
									}
								} catch (PhotoSeriesSavingException e) {
									VelrinorLog.e(TAG, e);
								}
							}
						});

						fabOverlaySettings = (FloatingActionMenu) findViewById(R.id.camera_overlay_settings);
						// Opening or closing the menu resets all button icons from the stored
						// settings.
						fabOverlaySettings.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
							@Override
							public void onMenuToggle(boolean opened) {
								setButtonStates();
							}
						});

						// Sets the initial menu icon from the saved overlay choice before the
						// later setButtonStates call runs.
						if (photoSeries.getSettings().isOverlayIsPreviousFrame()) {
							fabOverlaySettings.getMenuIconView().setImageResource(R.drawable.button_radio_prev_frame);
						} else {
							fabOverlaySettings.getMenuIconView().setImageResource(R.drawable.button_radio_outline);
						}

						fabOverlayOutline = (FloatingActionButton) findViewById(R.id.camera_overlay_outline);
						fabOverlayOutline.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The outline choice is applied only once the camera's current
								// parameters are ready. The parameters are not read; the callback
								// is used only to order the change after the camera.
								fotoapparat.getCurrentParameters().whenDone(new WhenDoneListener<CameraParameters>() {
									@Override
									public void whenDone(CameraParameters cameraParameters) {
										photoSeries.getSettings().setOverlayToUse("outline");
										setButtonStates();

										try {
											photoSeries.saveSettings();
										} catch (PhotoSeriesSavingException e) {
											VelrinorLog.e(TAG, e);
										}

										setOverlayView();
									}
								});
							}
						});

						fabOverlayPrevFrame = (FloatingActionButton) findViewById(R.id.camera_overlay_prev_frame);
						fabOverlayPrevFrame.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The choice is set and saved at once, so the menu icon and stored
								// settings change before the camera callback. The callback then
								// sets and saves it again and redraws the overlay.
								photoSeries.getSettings().setOverlayToUse("previous_frame");
								fotoapparat.getCurrentParameters().whenDone(new WhenDoneListener<CameraParameters>() {
									@Override
									public void whenDone(CameraParameters cameraParameters) {
										photoSeries.getSettings().setOverlayToUse("previous_frame");
										try {
											photoSeries.saveSettings();
										} catch (PhotoSeriesSavingException e) {
											VelrinorLog.e(TAG, e);
										}
										setButtonStates();
										setOverlayView();
									}
								});

								try {
									fabOverlaySettings.getMenuIconView().setImageResource(R.drawable.button_radio_prev_frame);
									photoSeries.saveSettings();
								} catch (PhotoSeriesSavingException e) {
									VelrinorLog.e(TAG, e);
								}

								// Closes the overlay menu with animation once a choice is made.
								fabOverlaySettings.close(true);
							}
						});

						fabSwitch = (FloatingActionButton) findViewById(R.id.camera_switch_camera);
						fabSwitch.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Toggles between the two lenses. Any saved camera number other
								// than back-facing switches to back.
								if (photoSeries.getSettings().getCameraNumber() == Camera.CameraInfo.CAMERA_FACING_BACK) {
									fotoapparat.switchTo(front(), cameraConfiguration);
									photoSeries.getSettings().setCameraNumber(Camera.CameraInfo.CAMERA_FACING_FRONT);
								} else {
									fotoapparat.switchTo(back(), cameraConfiguration);
									photoSeries.getSettings().setCameraNumber(Camera.CameraInfo.CAMERA_FACING_BACK);
								}

								try {
									photoSeries.saveSettings();
									// The new lens may support different flash modes, so the flash
									// list and button are rebuilt after the switch is saved.
									setupFlash();
								} catch (PhotoSeriesSavingException e) {
									VelrinorLog.e(TAG, e);
								}
							}
						});

						setButtonStates();
						setOverlayView();
					}
	}

	/**
	 * Displays the correct icons for the floating action buttons.
	 */
	private void setButtonStates() {
		final int OUTLINE_RADIO_ON = R.drawable.outline_radio_on;
		final int PREV_FRAME_RADIO_ON = R.drawable.prev_frame_radio_on;
		final int CAMERA_SWITCH_IC = R.drawable.camera_ic_action_facing;

		// With no series, the menu icon falls back to the outline image.
		if (photoSeries != null) {
			if (photoSeries.getSettings().isOverlayIsPreviousFrame() == false) {
				fabOverlaySettings.getMenuIconView().setImageResource(OUTLINE_RADIO_ON);
			} else {
				fabOverlaySettings.getMenuIconView().setImageResource(PREV_FRAME_RADIO_ON);
			}
		} else {
			fabOverlaySettings.getMenuIconView().setImageResource(OUTLINE_RADIO_ON);
		}

		// The two menu entries always show their "on" images; only the menu icon reflects which
		// overlay is selected.
		fabOverlayPrevFrame.setImageResource(PREV_FRAME_RADIO_ON);
		fabOverlayOutline.setImageResource(OUTLINE_RADIO_ON);
		fabSwitch.setImageResource(CAMERA_SWITCH_IC);

		// REDEYE shares the auto-flash icon, so three images cover the four modes.
		switch (photoSeries.getSettings().getFlashMode()) {
			case ALWAYS: fabFlash.setImageResource(R.drawable.camera_ic_flash_on); break;
			case AUTO: fabFlash.setImageResource(R.drawable.camera_ic_flash_auto); break;
			case REDEYE: fabFlash.setImageResource(R.drawable.camera_ic_flash_auto); break;
			case OFF: fabFlash.setImageResource(R.drawable.camera_ic_flash_off); break;
		}
	}

	/**
	 * Displays any overlay (outline or previous photo.)
	 */
	private void setOverlayView() {
		// Posted to the view's queue so it runs after layout, when the measured width and height
		// are set and can size the overlay bitmap.
		cameraView.post(new Runnable() {
            @Override
            public void run() {
				int height = cameraView.getMeasuredHeight();
				int width = cameraView.getMeasuredWidth();

				Size cameraViewSize = new Size(
						cameraView.getMeasuredWidth(),
						cameraView.getMeasuredHeight());

				// Show the base layer outline by default, if no "previous frame" value exists in settings
				if (photoSeries.getSettings().isOverlayIsPreviousFrame() == false) {
					// The outline drawable is scaled to the preview size and repainted at once.
					overlayView.setBitmapResource(R.drawable.eye_overlay, cameraViewSize);
					overlayView.invalidate();

					try {
						photoSeries.saveSettings();
					} catch (PhotoSeriesSavingException e) {
						VelrinorLog.e(TAG, e);
					}
				} else {
					// Show the most recent photo, if there is one; front camera images are mirrored.
					if (photoSeries.getMostRecentPhoto() != null) {
						// Front-camera previews are mirrored, so the previous photo is flipped
						// horizontally to line up with what the user sees.
						boolean flipHoriz  = (photoSeries.getSettings().getCameraNumber() == Camera.CameraInfo.CAMERA_FACING_FRONT) ? true : false;
						// Drawn at the series' configured overlay alpha, sized to the preview
						// view. If the series has no photo yet, nothing is drawn.
						overlayView.setBitmapFile(
								photoSeries.getMostRecentPhoto().getFile(),
								0,
								0,
								cameraViewSize,
								photoSeries.getSettings().getOverlayAlpha(),
								flipHoriz);

						overlayView.invalidate();
					}
				}
			}
		});
	}

	private Fotoapparat createFotoapparat() {
		// Uses CenterCrop scaling. Logs go both to logcat and to a file, and camera errors are
		// reported through the callback below.
		return Fotoapparat
				.with(this)
				.into(cameraView)
				.previewScaleType(ScaleType.CenterCrop)
				.lensPosition(photoSeries.getSettings().getCameraNumber() == Camera.CameraInfo.CAMERA_FACING_BACK ? back() : front())
				.frameProcessor(new Function1<Frame, Unit>() {
					@Override
					public Unit invoke(Frame frame) {
						return null;
					}
				})
				.logger(loggers(
						logcat(),
						fileLogger(this)
				))
				.cameraErrorCallback(new Function1<CameraException, Unit>() {
					@Override
					public Unit invoke(CameraException e) {
						// Camera failures are logged and also shown to the user as a long toast of
						// the exception text.
						VelrinorLog.e(TAG, e);

						Toast.makeText(
								NewTakePhotoActivity.this,
								e.toString(),
								Toast.LENGTH_LONG
						).show();
						return null;
					}
				})
				.build();
	}

	private void focusOnLongClick() {
		cameraView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press runs an autofocus pass. Returning true consumes the press, so no
				// click follows.
				fotoapparat.autoFocus();
				return true;
			}
		});
	}

	private void takePicture() {
		PhotoResult photoResult = fotoapparat.takePicture();
		// Every capture is written to the same temporary name inside the series directory.
		String filename = photoSeries.getPhotoSeriesDirectory() + "/" + PhotoSeries.getTempPhotoFilename();

		photoResult
				.saveToFile(new File(filename))
				.whenDone(new WhenDoneListener<Unit>() {
					@Override
					public void whenDone(Unit unit) {
						// The preview is opened only after the file write has finished, so it can
						// read the complete photo. Its result comes back to onActivityResult.
						CommonActivityMethods.launchPreviewPhoto(NewTakePhotoActivity.this, photoSeries);
					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Without permission the camera stays stopped; onRequestPermissionsResult starts it once
		// access is granted.
		if (hasCameraPermission) {
			fotoapparat.start();
		}

		// setupButtons must run before setupFlash, because the capability callback sets the
		// visibility of fabFlash, which setupButtons binds.
		setupButtons();
		setupFlash();
	}

	private void setupFlash() {
		if (hasCameraPermission) {
			fotoapparat
					.getCapabilities()
					.whenDone(new WhenDoneListener<Capabilities>() {
						@Override
						public void whenDone(Capabilities capabilities) {
							Set<Flash> availableFlashModes = capabilities.getFlashModes();
							ArrayList<String> flashModeStrings = new ArrayList<>();

							// The empty array serves only as the type template for toArray, which
							// allocates a correctly sized array when the list is not empty.
							flashModes = new String[0];

							// Torch mode isn't offered as a flash setting.
							for (Flash flash : availableFlashModes) {
								if (!FlashConverterHelperKt.toCode(flash).equals("torch")) {
									flashModeStrings.add(FlashConverterHelperKt.toCode(flash));
								}
							}

							flashModes = flashModeStrings.toArray(flashModes);

							// With zero or one mode there is nothing to cycle, so the button is
							// hidden. Otherwise the saved mode is pushed to the camera, so a mode
							// set earlier takes effect on this lens.
							if (flashModes.length <= 1) {
								fabFlash.setVisibility(View.INVISIBLE);
							} else {
								fabFlash.setVisibility(View.VISIBLE);
								fotoapparat.updateConfiguration(
										UpdateConfiguration.builder()
												.flash(SelectorsKt.single(photoSeries.getSettings().getFlashMode().getApparatMode()))
												.build()
								);
							}
							((View) fabFlash.getParent()).setVisibility(fabFlash.getVisibility()); // and its label
						}
					});
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (hasCameraPermission) {
			// Mirrors onStart: the camera is stopped only if it could have been started.
			fotoapparat.stop();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		boolean permissionGranted = permissionsDelegate.resultGranted(requestCode, permissions, grantResults);

		// On grant, the camera starts, the preview appears and the flash options are fetched. On
		// denial, the activity closes, since it cannot work without the camera.
		if (permissionGranted) {
			hasCameraPermission = true;
			fotoapparat.start();
			cameraView.setVisibility(View.VISIBLE);
			setupFlash();
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Bundle extras = getIntent().getExtras();

		switch(requestCode) {
			// An OK result from the photo preview is passed up unchanged and this activity closes;
			// any other result leaves the camera open for another shot.
			case ActivityConstants.ACTIVITY_PREVIEW_PHOTO:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			// Request code 6 closes the activity whatever the result, without setting a result of
			// its own.
			case 6:
				finish();
				break;
		}
	}

	/**
	 * Registered as the frame processor in cameraConfiguration; it receives each preview frame and
	 * does nothing with it.
	 */
	private class SampleFrameProcessor implements FrameProcessor {

		@Override
		public void process(@NotNull Frame frame) {
		}
	}
}
