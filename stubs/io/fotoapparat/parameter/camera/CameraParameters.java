// Stand-in for the io.fotoapparat camera library (the camera is a device): the settings the camera is using now.
package io.fotoapparat.parameter.camera;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.Resolution;

public final class CameraParameters {
    private final Flash flashMode;
    private final Resolution pictureResolution;

    public CameraParameters(Flash flashMode, Resolution pictureResolution) {
        this.flashMode = flashMode;
        this.pictureResolution = pictureResolution;
    }

    public Flash getFlashMode() {
        return flashMode;
    }

    public Resolution getPictureResolution() {
        return pictureResolution;
    }
}
