/*
 * setBlood stores the two readings and invalidates the view. onDraw splits the height into thirds:
 * systolic fills the top third, diastolic the bottom third, and the middle third stays empty as a
 * gap. drawBar paints the full grey track first, then the coloured fill over it from the left
 * edge.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The blood pressure card's two bars: systolic on top, diastolic below, each filled in proportion
 * to MAX_VALUE mmHg over a grey track.
 */
public class BloodView extends View {
    /**
     * Readings are clamped to 0 through 200 before scaling, so anything at or above 200 fills the
     * whole bar.
     */
    private static final int MAX_VALUE = 200;
    private Paint mTrackPaint;
    private Paint mHighPaint;
    private Paint mLowPaint;
    private RectF mRectF = new RectF();
    private int mHighBlood;
    private int mLowBlood;

    public BloodView(Context context) {
        this(context, null);
    }

    public BloodView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BloodView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrackPaint.setColor(Color.parseColor("#1A000000"));
        mHighPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighPaint.setColor(Color.parseColor("#E0457B"));
        mLowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLowPaint.setColor(Color.parseColor("#4FA3F7"));
    }

    public void setBlood(int highBlood, int lowBlood) {
        mHighBlood = highBlood;
        mLowBlood = lowBlood;
        invalidate();
    }

    public int getHighBlood() {
        return mHighBlood;
    }

    public int getLowBlood() {
        return mLowBlood;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barHeight = getHeight() / 3f;
        drawBar(canvas, 0, barHeight, mHighBlood, mHighPaint);
        drawBar(canvas, 2 * barHeight, barHeight, mLowBlood, mLowPaint);
    }

    private void drawBar(Canvas canvas, float top, float height, int value, Paint paint) {
        // Half the bar height, so both ends of each bar are full semicircles.
        float radius = height / 2;
        mRectF.set(0, top, getWidth(), top + height);
        canvas.drawRoundRect(mRectF, radius, radius, mTrackPaint);
        // Example: width 300 and value 120 give a ratio of 0.6 and a fill to 180 px; a value of 0
        // or below draws only the track.
        float ratio = Math.max(0, Math.min(MAX_VALUE, value)) / (float) MAX_VALUE;
        if (ratio > 0) {
            // The fill is at least as wide as it is tall, so its rounded ends form a circle: value
            // 5 gives 7.5 px, which is raised to the bar height.
            mRectF.right = Math.max(height, getWidth() * ratio);
            canvas.drawRoundRect(mRectF, radius, radius, paint);
        }
    }
}
