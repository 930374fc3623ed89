/*
 * Gives the app's storage directories as path strings and deletes whole file trees.
 */
package org.opencv.samples.facedetect;

import android.content.Context;

import java.io.File;

public class FileUtils {

    // 书籍与升级包的存放目录（以 "/" 结尾），FileProvider 的 external-files-path / files-path 覆盖它
    public static String getAppPath(Context context) {
        // getExternalFilesDir gives null when shared storage is unavailable; the internal files
        // directory is used then.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    // 缓存目录（不以 "/" 结尾）
    public static String getCachePath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    // 递归删除文件或目录，不存在则不做什么
    public static void deleteDir(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles is null for a plain file, which ends the recursion. Children are deleted first
        // because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        // A failed delete is not reported.
        file.delete();
    }
}
