// Stand-in for OpenCV's org.opencv.android.CameraActivity (Debian's OpenCV jar has no Android glue):
// grants the camera views their permission once the CAMERA permission is held.
package org.opencv.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends Activity {
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 200;

    protected List<? extends CameraBridgeViewBase> getCameraViewList() {
        return new ArrayList<CameraBridgeViewBase>();
    }

    private void grantCameraViews() {
        for (CameraBridgeViewBase view : getCameraViewList()) {
            if (view != null)
                view.setCameraPermissionGranted();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            grantCameraViews();
        else
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // OpenCV's checks the request code and only the first result; this grants for a CAMERA
        // grant at any index and under any request code.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.CAMERA.equals(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                grantCameraViews();
        }
    }
}
