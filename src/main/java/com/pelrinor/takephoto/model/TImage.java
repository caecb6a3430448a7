/*
 * Holds the file path of one image, which cannot change once built. toString prints that path
 * inside "TImage{...}".
 */
package com.pelrinor.takephoto.model;

/**
 * One image that TakePhoto hands on: the file it was taken or picked into (compressed, when
 * compression is on).
 */
public class TImage {
    private final String originalPath;

    public TImage(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    @Override
    public String toString() {
        return "TImage{" + originalPath + "}";
    }
}
