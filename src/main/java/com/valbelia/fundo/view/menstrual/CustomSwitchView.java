/*
 * Paints its own switch instead of a text button. onDraw fills a pill-shaped track inside the
 * padding in the checked or unchecked colour and puts a white thumb at the matching end.
 * setChecked is overridden to redraw, so both taps and calls from code update the picture.
 */
package com.valbelia.fundo.view.menstrual;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.jinyichen.healthday.R;

/**
 * The on/off switch of the cycle screen's period and love rows: a rounded track with a round thumb
 * that sits on the right when checked. A tap flips the state before the click listener runs, as
 * with any CompoundButton.
 */
public class CustomSwitchView extends CompoundButton {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrack = new RectF();
    private final int mCheckedColor;
    private final int mUncheckedColor;
    private final int mThumbColor;

    public CustomSwitchView(Context context) {
        this(context, null);
    }

    public CustomSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCheckedColor = context.getResources().getColor(R.color.period_color);
        mUncheckedColor = context.getResources().getColor(R.color.switch_off_color);
        mThumbColor = context.getResources().getColor(R.color.white);
        // Lets taps reach CompoundButton's performClick, which toggles the checked state.
        setClickable(true);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        mTrack.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getPaddingTop() + height);
        // Half the inner height gives round ends, and the thumb centre sits one radius in from the
        // chosen end.
        float radius = height / 2;
        mPaint.setColor(isChecked() ? mCheckedColor : mUncheckedColor);
        canvas.drawRoundRect(mTrack, radius, radius, mPaint);
        float thumbX = isChecked() ? mTrack.right - radius : mTrack.left + radius;
        mPaint.setColor(mThumbColor);
        // The thumb is 2 px smaller than the half-height, so a rim of track colour shows around
        // it.
        canvas.drawCircle(thumbX, mTrack.centerY(), radius - 2, mPaint);
    }
}
