// Stand-in for OpenCV's org.opencv.android.Utils: Mat to Bitmap conversion done in Java
// (Debian's OpenCV jar has no Android glue).
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Only matToBitmap is here; OpenCV's Utils also has bitmapToMat.
 */
public class Utils {

    /** Copies an 8-bit RGBA, RGB or gray Mat into a Bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int w = mat.cols(), h = mat.rows(), channels = mat.channels();
        if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4))
            throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4: " + mat);
        if (bitmap.getWidth() != w || bitmap.getHeight() != h)
            throw new IllegalArgumentException("Bitmap size " + bitmap.getWidth() + "x" + bitmap.getHeight()
                    + " differs from Mat size " + w + "x" + h);
        byte[] data = new byte[w * h * channels];
        (mat.isContinuous() ? mat : mat.clone()).get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0, p = 0; i < pixels.length; i++, p += channels) {
            int r = data[p] & 0xff;
            int g = channels == 1 ? r : data[p + 1] & 0xff;
            int b = channels == 1 ? r : data[p + 2] & 0xff;
            int a = channels == 4 ? data[p + 3] & 0xff : 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
