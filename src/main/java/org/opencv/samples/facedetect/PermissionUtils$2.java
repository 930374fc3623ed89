package org.opencv.samples.facedetect;

import android.app.Activity;
import android.content.DialogInterface;

class PermissionUtils$2 implements DialogInterface.OnClickListener {
    Activity activity;
    int requestCode;
    String[] permissions;
    PermissionUtils$2() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Re-requests using this listener's fields. Permissions that are already granted are
        // filtered out again.
        PermissionUtils.requestPermissions(activity, requestCode, permissions);
    }
}
