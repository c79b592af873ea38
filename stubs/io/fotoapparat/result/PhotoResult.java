// Stand-in for the io.fotoapparat camera library (the camera is a device): a photo just taken. Its picture is a plain image of the lens's colour at the
// selected resolution; saveToFile writes it as a real JPEG.
package io.fotoapparat.result;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import io.fotoapparat.parameter.Resolution;
import kotlin.Unit;

/**
 * No toBitmap here, unlike the library.
 */
public class PhotoResult {
    private final Resolution resolution;
    private final int color;

    public PhotoResult(Resolution resolution, int color) {
        this.resolution = resolution;
        this.color = color;
    }

    /** Writes the JPEG now; the pending result gives Unit, or null if writing failed. */
    public PendingResult<Unit> saveToFile(File file) {
        Bitmap bitmap = Bitmap.createBitmap(resolution.width, resolution.height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Unit result = null;
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("JPEG encoding failed");
            }
            result = Unit.INSTANCE;
        } catch (IOException e) {
            Log.e("Fotoapparat", "Could not save photo to " + file, e);
        } finally {
            bitmap.recycle();
        }
        return new PendingResult<Unit>(result);
    }
}
