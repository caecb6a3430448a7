/*
 * Wraps the image list that is passed to of() and keeps that same reference. getImage() returns
 * null for an empty list instead of throwing. toString appends the list's own text to "TResult".
 */
package com.pelrinor.takephoto.model;

import java.util.List;

/**
 * The images a take or pick gave; getImage() is the first of them.
 */
public class TResult {
    private final List<TImage> images;

    private TResult(List<TImage> images) {
        this.images = images;
    }

    public static TResult of(List<TImage> images) {
        return new TResult(images);
    }

    public TImage getImage() {
        return images.isEmpty() ? null : images.get(0);
    }

    public List<TImage> getImages() {
        return images;
    }

    @Override
    public String toString() {
        return "TResult" + images;
    }
}
