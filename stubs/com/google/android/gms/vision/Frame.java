// Stand-in for Google Play services (com.google.android.gms; it is a closed system app): an image for the face detector.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public final class Frame {
    private final Bitmap bitmap;

    private Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static final class Builder {
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            // This builds even without a bitmap, which the library refuses with
            // IllegalStateException.
            return new Frame(bitmap);
        }
    }
}
