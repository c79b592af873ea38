// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): the face
// detector. It is always operational. An image holds one face when it has dark pixels (luminance
// below 64, alpha ignored) in both its left and its right half; the eyes are the centroids of those
// pixels: RIGHT_EYE in the image's left half, LEFT_EYE in its right half (the subject's own left
// and right). Landmarks are given when the landmark type is 1 (all landmarks).
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FaceDetector {
    public static final int ALL_LANDMARKS = 1;
    private static final int DARK = 64;

    private final boolean landmarks;

    private FaceDetector(boolean landmarks) {
        this.landmarks = landmarks;
    }

    public boolean isOperational() {
        return true;
    }

    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<Face>();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null) {
            return faces;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int half = width / 2;
        double[] sumX = new double[2];
        double[] sumY = new double[2];
        long[] count = new long[2];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                double luminance = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
                if (luminance < DARK) {
                    int side = x < half ? 0 : 1;
                    sumX[side] += x;
                    sumY[side] += y;
                    count[side]++;
                }
            }
        }
        if (count[0] == 0 || count[1] == 0) {
            return faces;
        }
        List<Landmark> found = new ArrayList<Landmark>();
        if (landmarks) {
            found.add(new Landmark(new PointF((float) (sumX[0] / count[0]), (float) (sumY[0] / count[0])),
                    Landmark.RIGHT_EYE));
            found.add(new Landmark(new PointF((float) (sumX[1] / count[1]), (float) (sumY[1] / count[1])),
                    Landmark.LEFT_EYE));
        }
        // At most one face, always keyed 0, while the library can return several faces, each keyed
        // by its face id.
        faces.put(0, new Face(Collections.unmodifiableList(found)));
        return faces;
    }

    public static final class Builder {
        private int landmarkType;

        public Builder(Context context) {
        }

        /** Accepted only: each detection stands alone. */
        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            this.landmarkType = landmarkType;
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(landmarkType == ALL_LANDMARKS);
        }
    }
}
