// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage: holds an upright bitmap (the app
// passes rotation 0).
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * rotationDegrees is ignored here, where ML Kit keeps it and accounts for it when recognizing.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
