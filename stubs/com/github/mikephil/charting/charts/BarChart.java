/*
 * Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting; no registry serves the
 * library): draws a bar from zero per entry, a stacked entry as its stacks one on another, each in
 * the data set's colour for that stack.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends BarLineChartBase<BarData> {
    /** Width of a bar in x units. */
    private static final float BAR_WIDTH = 0.85f;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float dataXMin() {
        // The stub always pads the x range by half a unit on each side; MPAndroidChart pads it by
        // half the bar width only after setFitBars(true).
        return mData.getXMin() - 0.5f;
    }

    @Override
    protected float dataXMax() {
        return mData.getXMax() + 0.5f;
    }

    @Override
    protected float dataYMin() {
        return Math.min(0, mData.getYMin());
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (BarDataSet set : mData.getDataSets()) {
            if (set.getValues() == null) {
                continue;
            }
            for (BarEntry entry : set.getValues()) {
                float left = pixelX(entry.getX() - BAR_WIDTH / 2);
                float right = pixelX(entry.getX() + BAR_WIDTH / 2);
                float[] stacks = entry.getYVals() != null ? entry.getYVals() : new float[]{entry.getY()};
                float base = 0;
                for (int i = 0; i < stacks.length; i++) {
                    mPaint.setColor(set.getColor(i));
                    canvas.drawRect(left, pixelY(base + stacks[i]), right, pixelY(base), mPaint);
                    // Each stack starts where the last one ended, negative ones too;
                    // MPAndroidChart stacks negative values downward from zero, apart from the
                    // positive ones.
                    base += stacks[i];
                }
            }
        }
    }

    /** The bar under the tap's x. */
    @Override
    protected Entry entryAt(float x, float y) {
        for (BarDataSet set : mData.getDataSets()) {
            if (set.getValues() == null) {
                continue;
            }
            for (BarEntry entry : set.getValues()) {
                if (x >= pixelX(entry.getX() - 0.5f) && x < pixelX(entry.getX() + 0.5f)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** The stack at the tap's height; the top one above the bar, the first one below it. */
    @Override
    protected int stackIndexAt(Entry entry, float y) {
        float[] stacks = ((BarEntry) entry).getYVals();
        if (stacks == null) {
            return 0;
        }
        float value = valueY(y);
        float top = 0;
        for (int i = 0; i < stacks.length; i++) {
            top += stacks[i];
            if (value < top) {
                return i;
            }
        }
        return stacks.length - 1;
    }

    /** The top of the bar. */
    @Override
    protected PointF pointOf(Entry entry) {
        return new PointF(pixelX(entry.getX()), pixelY(entry.getY()));
    }
}
