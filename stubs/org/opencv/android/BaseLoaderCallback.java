// Stand-in for OpenCV's org.opencv.android.BaseLoaderCallback (Debian's OpenCV jar has no Android glue).
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private static final String TAG = "OpenCVLoader/BaseLoaderCallback";

    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status == SUCCESS)
            return;
        // Any failure finishes the activity at once, while OpenCV's shows an error dialog first
        // for most statuses.
        Log.e(TAG, "OpenCV initialization failed, status " + status);
        if (mAppContext instanceof Activity)
            ((Activity) mAppContext).finish();
    }
}
