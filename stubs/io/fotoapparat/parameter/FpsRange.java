// Stand-in for the io.fotoapparat camera library (the camera is a device): a preview frame-rate range, in frames per second times 1000.
package io.fotoapparat.parameter;

public final class FpsRange {
    public final int min;
    public final int max;

    public FpsRange(int min, int max) {
        this.min = min;
        this.max = max;
    }
}
