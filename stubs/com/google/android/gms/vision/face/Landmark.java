// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): a point on a face. LEFT_EYE is the subject's left eye, which
// faces the camera and so lies in the right half of the image.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public final class Landmark {
    /**
     * Only the two eye types are defined here; the Play services class also names mouth, nose,
     * cheek and ear points.
     */
    public static final int LEFT_EYE = 4;
    public static final int RIGHT_EYE = 10;

    private final PointF position;
    private final int type;

    Landmark(PointF position, int type) {
        this.position = position;
        this.type = type;
    }

    public PointF getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }
}
