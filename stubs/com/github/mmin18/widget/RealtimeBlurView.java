/*
 * Stand-in for RealtimeBlurView (com.github.mmin18.widget; no registry serves the library): a view
 * that frosts what lies behind it; here a plain translucent white layer, no real blur.
 */
package com.github.mmin18.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RealtimeBlurView extends View {
    private static final int FROST_COLOR = 0xAAFFFFFF;

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The blur radius and overlay colour in attrs are not read, unlike the library.
        setBackgroundColor(FROST_COLOR);
    }
}
