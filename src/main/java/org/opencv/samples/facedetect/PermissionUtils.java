package org.opencv.samples.facedetect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {
    public interface PermissionCallbacks {
    }

    public static void openAppSettings(Activity activity) {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        settingsIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // The result comes back under request code 152.
        activity.startActivityForResult(settingsIntent, 152);
    }

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        List<String> permissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            // Any checkSelfPermission result other than 0 is treated as not granted.
            if (ContextCompat.checkSelfPermission(activity, p) != 0) {
                permissionsNeeded.add(p);
            }
        }
        String[] ungranted = new String[permissionsNeeded.size()];
        permissionsNeeded.toArray(ungranted);
        // No request is made when every permission is already granted.
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(activity, ungranted, requestCode);
        }
    }
}
