/*
 * Takes a picture path's extension for naming output files, falling back to PNG for anything
 * unknown.
 */
package com.valbelia.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PictureMimeType {
    private static final List<String> IMAGE_TYPES = Arrays.asList(".png", ".jpg", ".jpeg", ".webp", ".gif", ".bmp");

    /**
     * The extension of a picture path with its dot, such as ".jpg"; ".png" when the path has no
     * picture extension.
     */
    public static String getLastImgType(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot >= 0) {
            // Lower-cased, so "photo.JPG" gives ".jpg". The match is exact, so for "a.b/photo" the
            // text ".b/photo" is not found and ".png" is returned.
            String type = path.substring(dot).toLowerCase(Locale.ENGLISH);
            if (IMAGE_TYPES.contains(type)) {
                return type;
            }
        }
        return ".png";
    }
}
