/*
 * A single static helper that renders a detached view into a bitmap.
 */
package com.pelrinor.map.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Map helpers.
 */
public class Util {

    /**
     * Draws a view that is not on screen (e.g. an inflated marker layout) into a bitmap of its
     * measured size, for use as a marker icon.
     */
    public static Bitmap convertViewToBitmap(View view) {
        // UNSPECIFIED lets the view take the size it wants, and layout then places it and its
        // children there; a detached view skipped by both has no size and draws nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Clamped to 1 because Bitmap.createBitmap rejects a zero width or height.
        int width = Math.max(view.getMeasuredWidth(), 1);
        int height = Math.max(view.getMeasuredHeight(), 1);
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
