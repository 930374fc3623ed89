/*
 * Encodes a Bitmap as PNG into a byte array; PNG is lossless, so the quality value 100 is ignored.
 */
package org.opencv.samples.facedetect;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageTools {

    // 图片转 PNG 字节
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
