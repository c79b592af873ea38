// Stand-in for the io.fotoapparat camera library (the camera is a device): a preview frame (this camera has no live preview, so it never makes one).
package io.fotoapparat.preview;

import io.fotoapparat.parameter.Resolution;

/**
 * Carries no image bytes, unlike the library's frame.
 */
public final class Frame {
    private final Resolution size;
    private final int rotation;

    public Frame(Resolution size, int rotation) {
        this.size = size;
        this.rotation = rotation;
    }

    public Resolution getSize() {
        return size;
    }

    public int getRotation() {
        return rotation;
    }
}
