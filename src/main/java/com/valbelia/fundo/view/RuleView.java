/*
 * Turns horizontal drags into whole-number steps of a value and draws the ticks at their distance
 * from it. onTouchEvent converts finger travel into units of mGap pixels and hands the result to
 * setCurrentValue. setCurrentValue rounds, clamps, notifies the listener and redraws, and onDraw
 * then places each value relative to mCurrentValue. mLastX carries the drag position between move
 * events, and only whole units are consumed from it.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.UIUtil;

/**
 * A horizontal ruler from MIN_VALUE to MAX_VALUE with a fixed indicator in the middle: dragging
 * moves the scale under it one unit per GAP_DP, and every change of the value under the
 * indicator goes to the listener.
 */
public class RuleView extends View {
    private static final float MIN_VALUE = 0;
    private static final float MAX_VALUE = 300;
    private static final int GAP_DP = 8;
    private Paint mLinePaint;
    private Paint mIndicatorPaint;
    private Paint mTextPaint;
    /**
     * Pixel width of one unit on the scale, and also the drag distance that changes the value by
     * one.
     */
    private float mGap;
    /**
     * A whole number in MIN_VALUE..MAX_VALUE after every setCurrentValue.
     */
    private float mCurrentValue = MIN_VALUE;
    /**
     * Finger x from which the drag not yet turned into units is measured.
     */
    private float mLastX;
    private OnValueChangedListener mListener;

    public RuleView(Context context) {
        this(context, null);
    }

    public RuleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RuleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mGap = UIUtil.dip2px(context, GAP_DP);
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(Color.parseColor("#999999"));
        mLinePaint.setStrokeWidth(UIUtil.dip2px(context, 1));
        mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIndicatorPaint.setColor(Color.parseColor("#E0457B"));
        mIndicatorPaint.setStrokeWidth(UIUtil.dip2px(context, 3));
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.parseColor("#999999"));
        mTextPaint.setTextSize(UIUtil.dip2px(context, 12));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public interface OnValueChangedListener {
        void onValueChanged(float animatorValue);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mListener = listener;
    }

    public float getCurrentValue() {
        return mCurrentValue;
    }

    /**
     * Values outside the ruler are taken as its nearest end.
     */
    public void setCurrentValue(float value) {
        // Rounding comes before the clamp: 12.6 becomes 13, -4 becomes 0 and 350 becomes 300. The
        // listener is called even when the value did not change.
        float newValue = Math.max(MIN_VALUE, Math.min(MAX_VALUE, Math.round(value)));
        mCurrentValue = newValue;
        if (mListener != null) {
            mListener.onValueChanged(mCurrentValue);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                // Stops a scrolling parent from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The cast truncates toward zero, so a drag of 2.5 gaps gives 2 units. Less than
                // one gap gives 0 and is kept for later moves.
                int units = (int) ((mLastX - event.getX()) / mGap);
                if (units != 0) {
                    // Moves the reference only by the consumed units. With mGap 16 px and a 40 px
                    // drag left, units is 2 and 8 px carry over.
                    mLastX -= units * mGap;
                    // A finger moving left brings larger values under the indicator.
                    float value = Math.max(MIN_VALUE, Math.min(MAX_VALUE, mCurrentValue + units));
                    // Past either end the clamped value equals the current one, so pushing against
                    // an end sends no listener calls.
                    if (value != mCurrentValue) {
                        setCurrentValue(value);
                    }
                }
                return true;
            default:
                // UP and CANCEL are consumed too; the value stays where the last move left it.
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float height = getHeight();
        // Walks all values but draws only those inside the view. With mCurrentValue 50 and mGap
        // 16, value 52 lands 32 px right of centre.
        for (int value = (int) MIN_VALUE; value <= MAX_VALUE; value++) {
            float x = centerX + (value - mCurrentValue) * mGap;
            if (x < 0 || x > getWidth()) {
                continue;
            }
            // Every tenth value gets a half-height tick and a label; the others get quarter-height
            // ticks.
            boolean isLong = value % 10 == 0;
            float lineLength = isLong ? height / 2 : height / 4;
            canvas.drawLine(x, 0, x, lineLength, mLinePaint);
            if (isLong) {
                canvas.drawText(String.valueOf(value), x, height - mTextPaint.descent(), mTextPaint);
            }
        }
        // Drawn last so the indicator sits over the ticks.
        canvas.drawLine(centerX, 0, centerX, height * 2 / 3, mIndicatorPaint);
    }
}
