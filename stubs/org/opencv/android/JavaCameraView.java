// Stand-in for OpenCV's org.opencv.android.JavaCameraView: a front camera fed from picture files.
// System properties, read when the view starts:
//   bookreader.camera.frames    folder of pictures, shown in file-name order and looped (re-listed each
//                               loop); no property, folder or pictures: the camera starts but gives no frames
//   bookreader.camera.repeat    frames per picture (default 3)
//   bookreader.camera.interval  ms between frames (default 100)
// Frames are CV_8UC4 RGBA, rotated and mirrored as a front sensor gives them: the picture flipped
// around the y axis, then turned 90 degrees clockwise, so that rotating 90 degrees counterclockwise and
// flipping around the y axis (what onCameraFrame does) makes it upright again.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JavaCameraView extends CameraBridgeViewBase {
    private static final String TAG = "JavaCameraView";

    private File mFolder;
    private int mRepeat;
    private long mInterval;
    private Thread mWorker;
    private volatile boolean mStopRequested;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void connectCamera() {
        // mCameraIndex is not used, so every index gives these pictures, where OpenCV opens the
        // chosen device camera.
        String folder = System.getProperty("bookreader.camera.frames");
        mFolder = folder == null ? null : new File(folder);
        mRepeat = Integer.getInteger("bookreader.camera.repeat", 3);
        mInterval = Long.getLong("bookreader.camera.interval", 100L);
        mFrameWidth = 640;
        mFrameHeight = 480;
        for (File file : listPictures()) {
            Mat frame = loadFrame(file);
            if (frame != null) {
                // The frame size is the first readable picture's size, or 640x480. OpenCV picks a
                // preview size that fits the view.
                mFrameWidth = frame.cols();
                mFrameHeight = frame.rows();
                frame.release();
                break;
            }
        }
    }

    @Override
    protected void startFrames() {
        mStopRequested = false;
        mWorker = new Thread(this::frameLoop, "JavaCameraView frames");
        mWorker.start();
    }

    @Override
    protected void disconnectCamera() {
        mStopRequested = true;
        Thread worker = mWorker;
        mWorker = null;
        if (worker == null || worker == Thread.currentThread())
            return;
        worker.interrupt();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private List<File> listPictures() {
        File[] files = mFolder == null ? null : mFolder.listFiles(File::isFile);
        if (files == null)
            return new ArrayList<>();
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    /** The picture as the sensor gives it, or null when it cannot be read. */
    private static Mat loadFrame(File file) {
        Mat picture = Imgcodecs.imread(file.getPath());
        if (picture.empty()) {
            Log.w(TAG, "Not a picture: " + file);
            return null;
        }
        Mat frame = new Mat();
        Imgproc.cvtColor(picture, frame, Imgproc.COLOR_BGR2RGBA);
        picture.release();
        Core.flip(frame, frame, 1);
        Core.rotate(frame, frame, Core.ROTATE_90_CLOCKWISE);
        return frame;
    }

    private void frameLoop() {
        try {
            while (!mStopRequested) {
                boolean delivered = false;
                for (File file : listPictures()) {
                    if (mStopRequested)
                        break;
                    Mat picture = loadFrame(file);
                    if (picture == null)
                        continue;
                    try {
                        for (int i = 0; i < mRepeat && !mStopRequested; i++) {
                            Frame frame = new Frame(picture.clone());
                            deliverFrame(frame);
                            frame.release();
                            delivered = true;
                            Thread.sleep(mInterval);
                        }
                    } finally {
                        picture.release();
                    }
                }
                if (!delivered)
                    Thread.sleep(mInterval);
            }
        } catch (InterruptedException e) {
            // disconnectCamera stops the loop
        }
    }

    private static class Frame implements CvCameraViewFrame {
        private final Mat mRgba;

        Frame(Mat rgba) {
            mRgba = rgba;
        }

        @Override
        public Mat rgba() {
            return mRgba;
        }

        void release() {
            mRgba.release();
        }
    }
}
