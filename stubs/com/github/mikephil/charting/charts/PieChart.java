/*
 * Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting; no registry serves the
 * library): draws the slices of its data set round from the rotation angle, the hole with its
 * translucent rim and the centre text, and the slices' values when the data asks for them.
 */
package com.github.mikephil.charting.charts;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/**
 * The pie does not turn by touch, move a tapped slice out or label the slices by name, so those
 * settings and the drag friction are taken and not used.
 */
public class PieChart extends Chart<PieData> {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mUsePercentValues;
    private float mRotationAngle = 270f;
    private boolean mDrawHole = true;
    private int mHoleColor = Color.WHITE;
    private float mHoleRadius = 50f;
    private int mTransparentCircleColor = Color.WHITE;
    private int mTransparentCircleAlpha = 100;
    private float mTransparentCircleRadius = 55f;
    private boolean mDrawCenterText = true;
    private CharSequence mCenterText = "";
    private float mCenterTextSize;
    private int mCenterTextColor = Color.BLACK;
    private final RectF mExtraOffsets = new RectF();
    private float mPhaseY = 1f;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCenterTextSize = sp(12);
    }

    public boolean isUsePercentValuesEnabled() {
        return mUsePercentValues;
    }

    /** The values written on the slices are then their percentages. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    /** In dp, around the pie. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets.set(dp(left), dp(top), dp(right), dp(bottom));
    }

    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text;
    }

    /** In sp. */
    public void setCenterTextSize(float size) {
        mCenterTextSize = sp(size);
    }

    public void setCenterTextColor(int color) {
        mCenterTextColor = color;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
    }

    /** In percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadius = percent;
    }

    /** In degrees, clockwise from three o'clock, where the first slice starts. */
    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setEntryLabelColor(int color) {
    }

    public void setEntryLabelTextSize(float size) {
    }

    /** Sweeps the slices open over the duration. */
    public void animateY(int durationMillis, TimeInterpolator easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void drawChart(Canvas canvas) {
        RectF content = new RectF(mViewPortHandler.getContentRect());
        content.left += mExtraOffsets.left;
        content.top += mExtraOffsets.top;
        content.right -= mExtraOffsets.right;
        content.bottom -= mExtraOffsets.bottom;
        float radius = Math.min(content.width(), content.height()) / 2;
        float centerX = content.centerX();
        float centerY = content.centerY();
        RectF circle = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        PieDataSet set = mData.getDataSet();
        float total = 0;
        for (PieEntry entry : set.getValues()) {
            total += entry.getY();
        }
        float angle = mRotationAngle;
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getEntryCount() && total > 0; i++) {
            float sweep = set.getValues().get(i).getY() / total * 360f * mPhaseY;
            mPaint.setColor(set.getColor(i));
            // The slice space is taken off each slice's sweep as degrees, unlike MPAndroidChart,
            // which reads it in dp as the width of the gap between slices.
            canvas.drawArc(circle, angle, Math.max(0, sweep - set.getSliceSpace()), true, mPaint);
            angle += sweep;
        }
        if (mDrawHole) {
            mPaint.setColor(mTransparentCircleColor);
            mPaint.setAlpha(mTransparentCircleAlpha);
            canvas.drawCircle(centerX, centerY, radius * mTransparentCircleRadius / 100f, mPaint);
            mPaint.setColor(mHoleColor);
            canvas.drawCircle(centerX, centerY, radius * mHoleRadius / 100f, mPaint);
        }
        if (mData.isDrawValuesEnabled() && total > 0) {
            drawValues(canvas, set, total, centerX, centerY, radius);
        }
        if (mDrawCenterText && mCenterText != null && mCenterText.length() > 0) {
            mPaint.setColor(mCenterTextColor);
            mPaint.setTextSize(mCenterTextSize);
            mPaint.setTextAlign(Paint.Align.CENTER);
            // The centre text is drawn as one plain line, with its spans and line breaks ignored,
            // unlike MPAndroidChart, which lays it out over several lines with its styles.
            canvas.drawText(mCenterText.toString(), centerX, centerY - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }

    /** Each value midway across its slice, between the hole and the rim. */
    private void drawValues(Canvas canvas, PieDataSet set, float total, float centerX, float centerY, float radius) {
        mPaint.setColor(mData.getValueTextColor());
        mPaint.setTextSize(sp(mData.getValueTextSize()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        float distance = radius * (1 + (mDrawHole ? mHoleRadius / 100f : 0)) / 2;
        float angle = mRotationAngle;
        for (PieEntry entry : set.getValues()) {
            float sweep = entry.getY() / total * 360f * mPhaseY;
            double middle = Math.toRadians(angle + sweep / 2);
            float value = mUsePercentValues ? entry.getY() / total * 100f : entry.getY();
            String text = mData.getValueFormatter() != null
                    ? mData.getValueFormatter().getFormattedValue(value) : String.valueOf(value);
            canvas.drawText(text, centerX + (float) (distance * Math.cos(middle)), centerY + (float) (distance * Math.sin(middle)), mPaint);
            angle += sweep;
        }
    }

    /** Taps pick no slice. */
    @Override
    protected Entry entryAt(float x, float y) {
        return null;
    }

    @Override
    protected PointF pointOf(Entry entry) {
        return new PointF(getWidth() / 2f, getHeight() / 2f);
    }
}
