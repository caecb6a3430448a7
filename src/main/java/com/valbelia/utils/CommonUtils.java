/*
 * Saves a byte array to a named file, reporting any failure as null rather than as an exception.
 */
package com.valbelia.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CommonUtils {

    /**
     * Writes the bytes to dirPath/fileName, creating the folder, and returns the file; null when
     * it cannot be written.
     */
    public static File getFile(byte[] data, String dirPath, String fileName) {
        File dir = new File(dirPath);
        // If the folder is missing and cannot be made, returns null before opening any stream.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, fileName);
        // An existing file of that name is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
