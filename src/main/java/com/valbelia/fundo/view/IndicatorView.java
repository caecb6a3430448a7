/*
 * Draws and tints exactly as CirclePointView, because it only adds constructors that pass every
 * argument up; its default colour is therefore the parent's red.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The status dot in front of a measurement row, tinted by setColor (normal, low, abnormal).
 */
public class IndicatorView extends CirclePointView {

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
