// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): a detected face.
package com.google.android.gms.vision.face;

import java.util.List;

public final class Face {
    private final List<Landmark> landmarks;

    Face(List<Landmark> landmarks) {
        this.landmarks = landmarks;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
