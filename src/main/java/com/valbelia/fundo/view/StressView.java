/*
 * Draws a bar of four coloured bands, each as wide as its share of MAX_VALUE, and a ring marker at
 * mProgress. setProgress only stores the value and redraws; onDraw lays everything out from the
 * current size. bandOf maps the marker's value to a band index, which picks its colour from the
 * same array the bands use.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valbelia.fundo.btnotification.R;

import net.lucode.hackware.magicindicator.buildins.UIUtil;

/**
 * The stress card's scale from 0 to 100 in four bands (relaxed, normal, medium, high) with a
 * marker at the last stress value; 0 or less shows no marker.
 */
public class StressView extends View {
    private static final int MAX_VALUE = 100;
    /** Band ends as the stress chart colours them: under 30, 60 and 80, then high up to MAX_VALUE. */
    private static final int[] BAND_ENDS = {30, 60, 80, MAX_VALUE};
    /**
     * One colour per band, in BAND_ENDS order; both arrays are indexed with the same i.
     */
    private final int[] mBandColors;
    private Paint mBandPaint;
    private Paint mMarkerPaint;
    private RectF mRectF = new RectF();
    /**
     * Stored as given; values above MAX_VALUE are drawn at the right end.
     */
    private int mProgress;

    public StressView(Context context) {
        this(context, null);
    }

    public StressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBandColors = new int[]{
                context.getResources().getColor(R.color.stress_start_color_1),
                context.getResources().getColor(R.color.stress_start_color_2),
                context.getResources().getColor(R.color.stress_start_color_3),
                context.getResources().getColor(R.color.stress_start_color_4)};
        mBandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(UIUtil.dip2px(context, 2));
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bar fills the middle third of the height.
        float barHeight = getHeight() / 3f;
        float top = (getHeight() - barHeight) / 2;
        float start = 0;
        for (int i = 0; i < BAND_ENDS.length; i++) {
            // Band i runs from the previous end to BAND_ENDS[i] percent of the width. On a 300 px
            // view the bands span 0–90, 90–180, 180–240 and 240–300.
            float end = getWidth() * BAND_ENDS[i] / (float) MAX_VALUE;
            mBandPaint.setColor(mBandColors[i]);
            mRectF.set(start, top, end, top + barHeight);
            canvas.drawRect(mRectF, mBandPaint);
            start = end;
        }
        if (mProgress > 0) {
            int value = Math.min(MAX_VALUE, mProgress);
            float x = getWidth() * value / (float) MAX_VALUE;
            // The ring's radius is the bar height less the stroke, so the ring is taller than the
            // bar.
            float radius = barHeight;
            // Keeps the whole ring inside the view: progress 2 on a 300 px view with a 30 px
            // radius gives x 6, moved to 30.
            x = Math.max(radius, Math.min(getWidth() - radius, x));
            mMarkerPaint.setColor(mBandColors[bandOf(value)]);
            canvas.drawCircle(x, getHeight() / 2f, radius - mMarkerPaint.getStrokeWidth(), mMarkerPaint);
        }
    }

    private static int bandOf(int value) {
        // Returns the first band whose end is above the value, with the last band as the fallback.
        // So 30 falls in band 1 and 100 in band 3.
        for (int i = 0; i < BAND_ENDS.length - 1; i++) {
            if (value < BAND_ENDS[i]) {
                return i;
            }
        }
        return BAND_ENDS.length - 1;
    }
}
