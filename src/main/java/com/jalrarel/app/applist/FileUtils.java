/*
 * Saves bitmaps as JPEG files under the SDPATH folder, creating it first when needed, and checks
 * for or creates paths below it.
 */
package com.jalrarel.app.applist;

import android.graphics.Bitmap;
import android.os.Environment;

import com.valbelia.bluetooth.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The folder on the shared storage that keeps the user's pictures (the avatar): SDPATH ends in "/",
 * and a picture saved under a name is the file SDPATH + name + ".JPEG".
 */
public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Evaluated once when the class loads; it is public and not final, so a new value applies to
     * every later call.
     */
    public static String SDPATH = Environment.getExternalStorageDirectory() + "/avatar/";

    public static void saveBitmap(Bitmap bm, String picName) {
        File dir = new File(SDPATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The .JPEG suffix is added here, so callers pass the bare name.
        File file = new File(SDPATH, picName + ".JPEG");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            // A failed write is only logged; the caller gets no result.
            Log.w(TAG, "saveBitmap " + file, e);
        }
    }

    public static boolean isFileExist(String fileName) {
        // fileName is appended as given with no suffix, unlike in saveBitmap.
        return new File(SDPATH + fileName).exists();
    }

    public static File createSDDir(String dirName) {
        File dir = new File(SDPATH + dirName);
        // The mkdirs result is ignored, so the File comes back whether or not the folder could be
        // made.
        dir.mkdirs();
        return dir;
    }
}
