/*
 * Requests only the permissions an activity still lacks, and opens the app's system details
 * settings page. Two dialog click listeners let a dialog button trigger either action. The
 * listeners' fields are package-visible and are not set by their constructors, so callers must
 * assign them before the dialog can be clicked.
 */
package org.opencv.samples.facedetect;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {
    public interface PermissionCallbacks {
    }

    static class OpenSettingsListener implements DialogInterface.OnClickListener {
        /**
         * Must be assigned before onClick runs, since openAppSettings reads the package name from
         * it.
         */
        Activity activity;
        OpenSettingsListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            PermissionUtils.openAppSettings(activity);
        }
    }

    static class RequestAgainListener implements DialogInterface.OnClickListener {
        /**
         * These three fields are forwarded unchanged to requestPermissions when the button is
         * clicked.
         */
        Activity activity;
        int requestCode;
        String[] permissions;
        RequestAgainListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            PermissionUtils.requestPermissions(activity, requestCode, permissions);
        }
    }

    public static void openAppSettings(Activity activity) {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI names this app, so the settings screen opens on this app's own
        // details.
        settingsIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // The result arrives in the activity's onActivityResult under request code 152.
        activity.startActivityForResult(settingsIntent, 152);
    }

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        List<String> permissionsNeeded = new ArrayList<>();
        // Example: given CAMERA (already granted) and RECORD_AUDIO (not granted), only
        // RECORD_AUDIO is requested.
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(p);
            }
        }
        String[] ungranted = new String[permissionsNeeded.size()];
        permissionsNeeded.toArray(ungranted);
        // If every permission is already granted, no request is made and no permission callback
        // follows.
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(activity, ungranted, requestCode);
        }
    }
}
