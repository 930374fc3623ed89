// Stand-in for OpenCV's org.opencv.android.LoaderCallbackInterface (Debian's OpenCV jar has no Android glue).
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
