/*
 * Scans a card's Data Matrix code from camera frames, looks up the phone number for it, and hands
 * over to login. onCameraFrame turns and mirrors each frame, and decode turns it into grey
 * luminance for DataMatrixReader. The first readable text that is not refusedCardNo sets found and
 * is posted through uiHandler to onCardScanned. onCardScanned stops the camera and stores cardNo.
 * If the lookup gives "error" it remembers the card and resumes scanning; otherwise it stores tel
 * and starts LoginActivity for a result. A successful login opens FdActivity and closes this
 * screen, and any other result scans again. The camera starts only once camera permission is
 * granted.
 */
package com.zxing.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sollanex.hollo.bookreader.LoginActivity;
import com.sollanex.hollo.bookreader.MemberHelper;
import com.sollanex.hollo.bookreader.PreferenceHelper;
import com.sollanex.hollo.bookreader.R;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.samples.facedetect.FdActivity;

import datamatrix.DataMatrixReader;

// 扫描阅读卡上的 Data Matrix 码：卡号存为 cardNo，查到的手机号存为 tel，再去登录绑定
public class CaptureActivity extends AppCompatActivity implements CameraBridgeViewBase.CvCameraViewListener2 {

    /**
     * These request codes let onRequestPermissionsResult and onActivityResult ignore results that
     * belong to other requests.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_LOGIN = 2;

    private final DataMatrixReader reader = new DataMatrixReader();
    /**
     * onCameraFrame hands each decoded card number to onCardScanned through this main-looper
     * handler, so the lookup and the activity start run on the main thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private CameraBridgeViewBase cameraView;
    // 已识别出卡号，在恢复扫描前不再解码
    private volatile boolean found = false;
    // 查询被拒的卡号：读到别的卡号之前不再查询
    private volatile String refusedCardNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // Loads the OpenCV native library before the camera view creates any Mat.
        OpenCVLoader.initDebug();
        cameraView = findViewById(R.id.capture_view);
        cameraView.setCameraIndex(1);
        cameraView.setCvCameraViewListener(this);
        // Without permission the camera stays off here; it starts from onRequestPermissionsResult
        // once the user grants it.
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // found stays true while a scanned card is being handled, so returning to the screen does
        // not restart the camera; resumeScanning does that instead.
        if (!found && hasCameraPermission()) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause stops the frames; they come back only through startCamera.
        cameraView.disableView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        if (hasCameraPermission()) {
            startCamera();
        } else {
            ((TextView) findViewById(R.id.capture_hint)).setText("没有相机权限，无法扫描阅读卡");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_LOGIN) {
            return;
        }
        // A successful login moves on to FdActivity. A cancel or any other result clears found and
        // scans again, and refusedCardNo is kept.
        if (resultCode == RESULT_OK) {
            startActivity(new Intent(this, FdActivity.class));
            finish();
        } else {
            resumeScanning();
        }
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
    }

    @Override
    public void onCameraViewStopped() {
    }

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame frame) {
        Mat mat = frame.rgba();
        // 与 FdActivity 相同：转正前置摄像头的画面
        Core.rotate(mat, mat, Core.ROTATE_90_COUNTERCLOCKWISE);
        // After the 90° turn, a 640x480 frame is 480 wide and 640 tall; the flip then mirrors it
        // left to right.
        Core.flip(mat, mat, 1);
        if (!found) {
            String text = decode(mat);
            // A card number that just failed its lookup is skipped on every frame. found is set
            // before posting, so later frames do not post the same card again while the main
            // thread handles it.
            if (text != null && !text.equals(refusedCardNo)) {
                found = true;
                uiHandler.post(() -> onCardScanned(text));
            }
        }
        // The turned and mirrored frame is what the view shows.
        return mat;
    }

    // 灰度图交给 DataMatrixReader，没有码或解不出时返回 null
    private String decode(Mat rgba) {
        // The grey Mat has one byte per pixel, so width*height bytes hold the whole image, e.g.
        // 480x640 gives 307200. PlanarYUVLuminanceSource reads them as the luminance plane,
        // uncropped and not mirrored.
        Mat gray = new Mat();
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        int width = gray.cols();
        int height = gray.rows();
        byte[] pixels = new byte[width * height];
        gray.get(0, 0, pixels);
        // The native buffer is freed at once, because pixels already holds the copy.
        gray.release();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(pixels, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return null;
        }
    }

    private void onCardScanned(String cardNo) {
        // The camera stays off while the lookup and the login run.
        cameraView.disableView();
        PreferenceHelper.setPreference(this, "cardNo", cardNo);
        // 查询失败时 getPhoneByCardNo 已提示，继续扫描（不再查询这个卡号）
        String tel = MemberHelper.getPhoneByCardNo(this);
        // A successful lookup clears any earlier refusal, so only the last card that failed is
        // skipped.
        refusedCardNo = "error".equals(tel) ? cardNo : null;
        if (refusedCardNo != null) {
            resumeScanning();
            return;
        }
        PreferenceHelper.setPreference(this, "tel", tel);
        // The answer comes back in onActivityResult under REQUEST_LOGIN.
        startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
    }

    private void resumeScanning() {
        found = false;
        if (hasCameraPermission()) {
            startCamera();
        }
    }

    private void startCamera() {
        // The view is marked as having permission before it is enabled; every caller checks the
        // permission first.
        cameraView.setCameraPermissionGranted();
        cameraView.enableView();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
