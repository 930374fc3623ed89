// Stand-in for OpenCV's org.opencv.android.OpenCVLoader: loads Debian's OpenCV Java library
// (libopencv_java460.so from java.library.path); there is no OpenCV Manager here.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
    private static final String TAG = "OpenCVLoader";

    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java460");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Cannot load OpenCV library: " + e.getMessage());
            return false;
        }
    }

    /** No OpenCV Manager: reports INIT_FAILED to the callback and returns false. */
    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
        return false;
    }
}
