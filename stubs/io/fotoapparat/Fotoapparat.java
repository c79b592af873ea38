// Stand-in for the io.fotoapparat camera library (the camera is a device): the camera itself.
// It has a back lens (flash off, on, auto, torch, red-eye; 4:3 and 16:9 photo sizes) and a front
// lens (flash off only; fewer sizes). Its state is the lens, the flash mode and the photo size;
// switchTo and updateConfiguration change it, and each operation runs at once on the caller's
// thread while results and errors reach their callbacks through the main looper.
package io.fotoapparat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import io.fotoapparat.capability.Capabilities;
import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.camera.CameraParameters;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.result.PhotoResult;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Simulates a camera from the fixed LENSES table, a back and a front lens, instead of reading the
 * device as Fotoapparat does. open picks the lens, flash and size through the given selectors, and
 * on a null pick it reports the failure and falls back to the current lens or the lens's first
 * choice.
 */
public class Fotoapparat {
    private static final class Lens {
        final LensPosition position;
        final List<Flash> flashModes;
        final List<Resolution> resolutions;
        final int color; // the plain colour of this lens's photos

        Lens(LensPosition position, List<Flash> flashModes, List<Resolution> resolutions, int color) {
            this.position = position;
            this.flashModes = flashModes;
            this.resolutions = resolutions;
            this.color = color;
        }
    }

    private static final List<Lens> LENSES = Arrays.asList(
            new Lens(LensPosition.Back,
                    Arrays.asList(Flash.Off, Flash.On, Flash.Auto, Flash.Torch, Flash.AutoRedEye),
                    Arrays.asList(new Resolution(1600, 1200), new Resolution(1280, 960), new Resolution(640, 480),
                            new Resolution(1920, 1080), new Resolution(1280, 720)),
                    0xFF8899AA),
            new Lens(LensPosition.Front,
                    Arrays.asList(Flash.Off),
                    Arrays.asList(new Resolution(1280, 960), new Resolution(640, 480), new Resolution(1280, 720)),
                    0xFFAA9988));

    private final Logger logger;
    private final Function1<CameraException, Unit> errorCallback;
    private Lens lens;
    private Flash flash;
    private Resolution photoResolution;

    Fotoapparat(FotoapparatBuilder builder) {
        this.logger = builder.logger;
        this.errorCallback = builder.cameraErrorCallback;
        open(builder.lensPosition, CameraConfiguration.builder().build());
    }

    public static FotoapparatBuilder with(Context context) {
        return new FotoapparatBuilder(context);
    }

    /**
     * Only logs in this stub. Fotoapparat opens the camera and starts its preview here, and its
     * stop closes the camera.
     */
    public void start() {
        log("Camera started: " + lens.position + " lens");
    }

    public void stop() {
        log("Camera stopped");
    }

    public void switchTo(Function1<Iterable<LensPosition>, LensPosition> lensPosition, CameraConfiguration configuration) {
        open(lensPosition, configuration);
    }

    public void updateConfiguration(UpdateConfiguration update) {
        if (update.getFlash() != null) {
            Flash chosen = update.getFlash().invoke(lens.flashModes);
            if (chosen == null) {
                fail("No flash mode chosen among " + lens.flashModes + " of the " + lens.position + " lens");
            } else {
                flash = chosen;
                log("Flash set to " + flash);
            }
        }
    }

    /**
     * Captures nothing: the photo is a plain image in the lens's colour at the chosen size,
     * whereas Fotoapparat takes a real picture from the sensor.
     */
    public PhotoResult takePicture() {
        log("Taking a " + photoResolution + " picture with the " + lens.position + " lens, flash " + flash);
        return new PhotoResult(photoResolution, lens.color);
    }

    public PendingResult<Capabilities> getCapabilities() {
        return new PendingResult<Capabilities>(new Capabilities(lens.flashModes));
    }

    public PendingResult<CameraParameters> getCurrentParameters() {
        return new PendingResult<CameraParameters>(new CameraParameters(flash));
    }

    public Fotoapparat autoFocus() {
        log("Focused");
        return this;
    }

    /** Selects a lens and applies the configuration; what is not chosen falls back to the lens's first choice. */
    private void open(Function1<Iterable<LensPosition>, LensPosition> lensSelector, CameraConfiguration configuration) {
        LensPosition position = lensSelector.invoke(Arrays.asList(LensPosition.Back, LensPosition.Front));
        if (position == null) {
            fail("No lens chosen");
            position = lens != null ? lens.position : LensPosition.Back;
        }
        lens = position == LensPosition.Back ? LENSES.get(0) : LENSES.get(1);
        flash = configuration.getFlash().invoke(lens.flashModes);
        if (flash == null) {
            fail("No flash mode chosen among " + lens.flashModes + " of the " + lens.position + " lens");
            flash = lens.flashModes.get(0);
        }
        photoResolution = configuration.getPhotoResolution().invoke(lens.resolutions);
        if (photoResolution == null) {
            fail("No photo resolution chosen among " + lens.resolutions + " of the " + lens.position + " lens");
            photoResolution = lens.resolutions.get(0);
        }
        log("Using the " + lens.position + " lens, flash " + flash + ", photos " + photoResolution);
    }

    private void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }

    private void fail(String message) {
        log(message);
        if (errorCallback != null) {
            final CameraException e = new CameraException(message);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    errorCallback.invoke(e);
                }
            });
        }
    }
}
