// Stand-in for the io.fotoapparat camera library (the camera is a device): the settings the camera is using now.
package io.fotoapparat.parameter.camera;

import io.fotoapparat.parameter.Flash;

/**
 * Holds only the flash mode, unlike the library's full parameter set.
 */
public final class CameraParameters {
    private final Flash flashMode;

    public CameraParameters(Flash flashMode) {
        this.flashMode = flashMode;
    }

    public Flash getFlashMode() {
        return flashMode;
    }
}
