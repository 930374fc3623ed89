/*
 * Reads and writes string values in the app-private preferences file "appData", shared by all
 * callers using these two methods.
 */
package com.sollanex.hollo.bookreader;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    // 获取偏好设置
    public static String getPreference(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        // A missing key reads as an empty string, never null.
        return prefs.getString(key, "");
    }

    // 设置偏好设置
    public static void setPreference(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes before returning, so a read right after sees the value; its boolean result
        // is ignored.
        editor.commit(); // 使用 commit() 同步提交
    }
}
