/*
 * Sizes and empties the current user's recording folder, a path under the app's external Music
 * directory built from FunctionMainActivity.userBean's id. Both methods look only at the folder's
 * direct entries: the size counts regular files, and the sum is formatted for display by
 * Formatter.formatFileSize.
 */
package com.norlevo.childhealth.util;

import android.content.Context;
import android.os.Environment;
import android.text.format.Formatter;

import com.norlevo.childhealth.activity.FunctionMainActivity;

import java.io.File;

public class CacheUtils {

    public static String calculateCacheSize(Context context) {
        String path = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath() + "/user/" + FunctionMainActivity.userBean.getUserId() + "/record/";
        File recordDir = new File(path);

        File[] files = recordDir.listFiles();
        long size = 0;
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                }
            }
        }
        // A missing folder makes listFiles return null, so the size stays 0 and formats as zero
        // bytes.
        return Formatter.formatFileSize(context, size);
    }

    // 清除缓存
    public static void clearCache(Context context) {
        String path = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath() + "/user/" + FunctionMainActivity.userBean.getUserId() + "/record/";
        File recordDir = new File(path);
        if (!recordDir.exists()) return;
        File[] files = recordDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
