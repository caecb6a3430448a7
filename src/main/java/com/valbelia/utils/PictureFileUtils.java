/*
 * Picks a writable cache folder, falling back from external storage to the internal cache when
 * getExternalCacheDir gives null.
 */
package com.valbelia.utils;

import android.content.Context;

import java.io.File;

public class PictureFileUtils {

    /** The app's cache folder for cropped pictures, on external storage when there is one. */
    public static String getDiskCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }
}
