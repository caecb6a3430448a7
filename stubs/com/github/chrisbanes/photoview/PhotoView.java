/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview; no registry serves the library): an image
 * view that can be zoomed by pinching, never below its minimum scale; taps still reach its click
 * listener.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private static final float MAXIMUM_SCALE = 3f;
    private float mMinimumScale = 1f;
    private final ScaleGestureDetector mScaleDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(getScaleX() * detector.getScaleFactor());
                return true;
            }
        });
    }

    public void setMinimumScale(float minimumScale) {
        mMinimumScale = minimumScale;
    }

    /** The whole view is scaled about its centre, kept between the minimum scale and three times. */
    public void setScale(float scale) {
        float kept = Math.max(mMinimumScale, Math.min(MAXIMUM_SCALE, scale));
        // The stub scales the whole view with setScaleX and setScaleY; PhotoView scales the
        // drawable through its image matrix, inside the view's bounds.
        setScaleX(kept);
        setScaleY(kept);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        return mScaleDetector.isInProgress() || super.onTouchEvent(event);
    }
}
