/*
 * Wraps one native object, created from a detector file path and a minimum face size. Its address
 * is stored in nativeObjAddr and passed as the first argument to every native call. Mat inputs
 * cross to native code only as their native addresses, and results come back as strings.
 */
package org.opencv.samples.facedetect;

import org.opencv.core.Mat;

public class DetectionBasedTracker {
    /**
     * Set only by the constructor; every method depends on it holding the address that
     * nativeCreateObject returned.
     */
    private long nativeObjAddr;

    public DetectionBasedTracker(String detectorFullPath, int minFaceSize) {
        nativeObjAddr = nativeCreateObject(
                detectorFullPath,
                minFaceSize);
    }

    /**
     * All three file paths go to native code together in one call.
     */
    public void loadBook(String indexPath, String sigPath, String sxtPath) {
        nativeLoadBook(nativeObjAddr, indexPath, sigPath, sxtPath);
    }

    public String recognizeBookCover(Mat bookCover) {
        // Only the Mat's native address is passed, so the Mat must stay alive and unreleased until
        // this call returns.
        return nativeBookCoverOkMat(nativeObjAddr, bookCover.getNativeObjAddr());
    }

    public String recognizeBookPage(Mat bookPage) {
        return nativeBookPageMat(nativeObjAddr, bookPage.getNativeObjAddr());
    }

    public String diff(Mat frame) {
        return nativeDiff(nativeObjAddr, frame.getNativeObjAddr());
    }

    public String diffPage(Mat frame) {
        return nativeDiffPage(nativeObjAddr, frame.getNativeObjAddr());
    }

    /**
     * Passing an empty declId makes sign(v) behave exactly like signWith(v, "").
     */
    public String sign(String value) {
        return nativeSign(nativeObjAddr, value, "");
    }

    public String signWith(String value, String declId) {
        return nativeSign(nativeObjAddr, value, declId);
    }

    public String runTest(Mat frame) {
        return nativeTest(nativeObjAddr, frame.getNativeObjAddr());
    }

    /**
     * Nothing is returned here, so any result of encode or decode shows only through what the
     * native code does with the file.
     */
    public void encode(String path, String pin) {
        nativeEncode(nativeObjAddr, path, pin);
    }

    public void decode(String path, String pin) {
        nativeDecode(nativeObjAddr, path, pin);
    }

    private static native long nativeCreateObject(String cascadeName, int minFaceSize);

    private static native String nativeBookCoverOkMat(long thiz, long frame);

    private static native String nativeBookPageMat(long thiz, long frame);

    private static native String nativeDiff(long thiz, long frame);

    private static native String nativeDiffPage(long thiz, long frame);

    private static native String nativeSign(long thiz, String what, String declId);

    private static native void nativeLoadBook(long thiz, String indexPath, String sigPath, String sxtPath);

    private static native String nativeTest(long thiz, long frame);

    private static native void nativeEncode(long thiz, String filePath, String pin);

    private static native void nativeDecode(long thiz, String filePath, String pin);

}
