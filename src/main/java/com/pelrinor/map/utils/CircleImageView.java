/*
 * onDraw clips the canvas to a circle and lets ImageView draw the picture inside it.
 */
package com.pelrinor.map.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture inside a circle (the avatar of the personal-info screen):
 * the picture is clipped to the largest circle that fits the view.
 */
public class CircleImageView extends ImageView {

    private final Path mClipPath = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // The path is reused on every draw, so it is reset first; a 200 by 100 view gets a circle
        // of radius 50 centred at (100, 50).
        mClipPath.reset();
        mClipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        // save and restore limit the clip to this draw alone.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
