/*
 * Stand-in for MPAndroidChart's base of bar and line charts (com.github.mikephil.charting; no
 * registry serves the library): the x axis and the two y axes, their labels, grid and lines
 * around the content area, and the mapping of values to pixels.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

/** The chart is drawn whole, as is: dragging and zooming settings are taken and not used. */
public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private boolean mDrawGridBackground;
    private final Paint mGridBackgroundPaint = new Paint();
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mLabelPaint.setTextSize(sp(10));
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundPaint.setColor(color);
    }

    /** The paint named, e.g. PAINT_GRID_BACKGROUND; null for one this chart has not. */
    public Paint getPaint(int which) {
        // MPAndroidChart falls back to Chart.getPaint for the other constants, which gives the
        // info and description paints; here every other constant yields null.
        return which == PAINT_GRID_BACKGROUND ? mGridBackgroundPaint : null;
    }

    /** The x range the data takes; bars widen it by half a bar on each side. */
    protected float dataXMin() {
        return mData.getXMin();
    }

    protected float dataXMax() {
        return mData.getXMax();
    }

    protected float dataYMin() {
        return mData.getYMin();
    }

    @Override
    protected void calculateOffsets() {
        mXAxis.calculate(dataXMin(), dataXMax());
        mAxisLeft.calculate(dataYMin(), mData.getYMax());
        // Both axes span the whole data, and pixelY places every value by the left axis;
        // MPAndroidChart scales each axis to the data sets that depend on it and places each set
        // by its own axis.
        mAxisRight.calculate(dataYMin(), mData.getYMax());
        RectF content = mViewPortHandler.getContentRect();
        content.left += labelWidth(mAxisLeft);
        content.right -= labelWidth(mAxisRight);
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled() && mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            content.bottom -= mLabelPaint.getFontSpacing() + dp(4);
        }
    }

    private float labelWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0;
        }
        float width = 0;
        for (float value : axis.getLabelValues()) {
            width = Math.max(width, mLabelPaint.measureText(axis.getFormattedLabel(value)));
        }
        return width + dp(4);
    }

    public float pixelX(float x) {
        RectF content = mViewPortHandler.getContentRect();
        return content.left + (x - mXAxis.getAxisMinimum()) / (mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum()) * content.width();
    }

    public float pixelY(float y) {
        RectF content = mViewPortHandler.getContentRect();
        return content.bottom - (y - mAxisLeft.getAxisMinimum()) / (mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum()) * content.height();
    }

    protected float valueY(float pixelY) {
        RectF content = mViewPortHandler.getContentRect();
        return mAxisLeft.getAxisMinimum() + (content.bottom - pixelY) / content.height() * (mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum());
    }

    @Override
    protected void drawChart(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        if (mDrawGridBackground) {
            canvas.drawRect(content, mGridBackgroundPaint);
        }
        drawYAxis(canvas, mAxisLeft, content.left, Paint.Align.RIGHT);
        drawYAxis(canvas, mAxisRight, content.right, Paint.Align.LEFT);
        drawXAxis(canvas);
        drawData(canvas);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float lineX, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        mLabelPaint.setColor(axis.getTextColor());
        mLabelPaint.setTextAlign(align);
        float labelX = align == Paint.Align.RIGHT ? lineX - dp(4) : lineX + dp(4);
        for (float value : axis.getLabelValues()) {
            float y = content.bottom - (value - axis.getAxisMinimum()) / (axis.getAxisMaximum() - axis.getAxisMinimum()) * content.height();
            if (axis.isDrawGridLinesEnabled()) {
                drawLine(canvas, axis, axis.getGridColor(), content.left, y, content.right, y);
            }
            if (axis.isDrawLabelsEnabled()) {
                canvas.drawText(axis.getFormattedLabel(value), labelX, y - (mLabelPaint.ascent() + mLabelPaint.descent()) / 2, mLabelPaint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            drawLine(canvas, axis, axis.getAxisLineColor(), lineX, content.top, lineX, content.bottom);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        mLabelPaint.setColor(mXAxis.getTextColor());
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        // Any position but BOTTOM puts the labels just inside the bottom edge; MPAndroidChart puts
        // TOP labels above the content area.
        float labelY = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? content.bottom + dp(2) - mLabelPaint.ascent() : content.bottom - dp(2) - mLabelPaint.descent();
        for (float value : mXAxis.getLabelValues()) {
            float x = pixelX(value);
            if (mXAxis.isDrawGridLinesEnabled()) {
                drawLine(canvas, mXAxis, mXAxis.getGridColor(), x, content.top, x, content.bottom);
            }
            if (mXAxis.isDrawLabelsEnabled()) {
                canvas.drawText(mXAxis.getFormattedLabel(value), x, labelY, mLabelPaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            drawLine(canvas, mXAxis, mXAxis.getAxisLineColor(), content.left, content.bottom, content.right, content.bottom);
        }
    }

    private void drawLine(Canvas canvas, AxisBase axis, int color, float startX, float startY, float stopX, float stopY) {
        mAxisPaint.setColor(color);
        // Grid lines take the axis line width here; MPAndroidChart draws them with the axis's own
        // grid line width.
        mAxisPaint.setStrokeWidth(dp(axis.getAxisLineWidth()));
        canvas.drawLine(startX, startY, stopX, stopY, mAxisPaint);
    }

    /** Draws the data inside the content area. */
    protected abstract void drawData(Canvas canvas);
}
