// Stand-in for the io.fotoapparat camera library (the camera is a device): a picture size in pixels.
package io.fotoapparat.parameter;

public final class Resolution {
    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Resolution && ((Resolution) o).width == width && ((Resolution) o).height == height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    /**
     * Prints as 1600x1200, unlike the library's data class, which prints Resolution(width=1600,
     * height=1200).
     */
    @Override
    public String toString() {
        return width + "x" + height;
    }
}
