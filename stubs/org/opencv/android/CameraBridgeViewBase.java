// Stand-in for OpenCV's org.opencv.android.CameraBridgeViewBase (Debian's OpenCV jar has no Android glue):
// the view starts its camera once it is enabled and the camera permission is granted, and stops it when
// disabled; the camera itself is the subclass's (see JavaCameraView).
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {
    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();
    }

    protected int mCameraIndex = -1;
    protected int mFrameWidth;
    protected int mFrameHeight;
    protected boolean mFpsMeterEnabled; // kept only: nothing is drawn here
    private CvCameraViewListener2 mListener;
    private boolean mEnabled;
    private boolean mCameraPermissionGranted;
    private boolean mStarted;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void enableFpsMeter() {
        mFpsMeterEnabled = true;
    }

    public synchronized void enableView() {
        mEnabled = true;
        checkCurrentState();
    }

    public synchronized void disableView() {
        mEnabled = false;
        checkCurrentState();
    }

    public synchronized void setCameraPermissionGranted() {
        mCameraPermissionGranted = true;
        checkCurrentState();
    }

    private void checkCurrentState() {
        // This starts without waiting for the surface to exist or the view to be visible, both of
        // which OpenCV also requires before opening the camera.
        boolean run = mEnabled && mCameraPermissionGranted;
        if (run && !mStarted) {
            mStarted = true;
            connectCamera();
            if (mListener != null)
                mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
            startFrames();
        } else if (!run && mStarted) {
            mStarted = false;
            disconnectCamera();
            if (mListener != null)
                mListener.onCameraViewStopped();
        }
    }

    /** Opens the camera and sets mFrameWidth/mFrameHeight. */
    protected abstract void connectCamera();

    /** Starts delivering frames through deliverFrame, after onCameraViewStarted. */
    protected abstract void startFrames();

    /** Stops delivering frames; no frame is delivered once it returns. */
    protected abstract void disconnectCamera();

    /** Hands one frame to the listener; the returned Mat is not drawn here. */
    protected void deliverFrame(CvCameraViewFrame frame) {
        CvCameraViewListener2 listener = mListener;
        if (listener != null)
            listener.onCameraFrame(frame);
    }
}
