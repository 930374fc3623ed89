/*
 * Tries to create the path as directories, and failing that as an empty file, then returns its
 * absolute path.
 */
package org.opencv.samples.facedetect;

import java.io.File;
import java.io.IOException;

public class Tools {
    public static String ensureFile(String path) throws IOException {
        File file = new File(path);
        if (!file.mkdirs()) {
            file.createNewFile();
        }
        return file.getAbsolutePath();
    }

}
