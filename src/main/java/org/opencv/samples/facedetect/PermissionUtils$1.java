package org.opencv.samples.facedetect;

import android.app.Activity;
import android.content.DialogInterface;

class PermissionUtils$1 implements DialogInterface.OnClickListener {
    /**
     * Must be set before a click; it goes straight to openAppSettings.
     */
    Activity activity;
    PermissionUtils$1() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PermissionUtils.openAppSettings(activity);
    }
}
