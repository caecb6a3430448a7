/*
 * Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting; no registry serves the
 * library): draws each line of its data, straight or as a smooth curve, with its fill, circles and
 * the lines through the picked point.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;

import java.util.List;

public class LineChart extends BarLineChartBase<LineData> implements LineDataProvider {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (LineDataSet set : mData.getDataSets()) {
            List<Entry> values = set.getValues();
            if (values == null || values.isEmpty()) {
                continue;
            }
            Path line = new Path();
            for (int i = 0; i < values.size(); i++) {
                float x = pixelX(values.get(i).getX());
                float y = pixelY(values.get(i).getY());
                if (i == 0) {
                    line.moveTo(x, y);
                } else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                    float previousX = pixelX(values.get(i - 1).getX());
                    float previousY = pixelY(values.get(i - 1).getY());
                    float middleX = (previousX + x) / 2;
                    line.cubicTo(middleX, previousY, middleX, y, x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            if (set.isDrawFilledEnabled()) {
                drawFill(canvas, set, line, values);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setPathEffect(null);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, mPaint);
            // Circles are drawn solid, with no hole, unlike MPAndroidChart, whose line circles
            // have a hole by default.
            if (set.isDrawCirclesEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getCircleColor());
                for (Entry entry : values) {
                    canvas.drawCircle(pixelX(entry.getX()), pixelY(entry.getY()), dp(set.getCircleRadius()), mPaint);
                }
            }
            // No values are written beside the points here, unlike MPAndroidChart, which writes
            // them when drawing values is on.
            if (mHighlightedEntry != null && values.contains(mHighlightedEntry)) {
                drawHighlightLines(canvas, set);
            }
        }
    }

    /** Closes the line down to the fill formatter's level (the left axis minimum without one). */
    private void drawFill(Canvas canvas, LineDataSet set, Path line, List<Entry> values) {
        float level = set.getFillFormatter() != null
                ? set.getFillFormatter().getFillLinePosition(set, this) : getAxisLeft().getAxisMinimum();
        Path fill = new Path(line);
        fill.lineTo(pixelX(values.get(values.size() - 1).getX()), pixelY(level));
        fill.lineTo(pixelX(values.get(0).getX()), pixelY(level));
        fill.close();
        Drawable drawable = set.getFillDrawable();
        if (drawable != null) {
            RectF content = mViewPortHandler.getContentRect();
            canvas.save();
            canvas.clipPath(fill);
            drawable.setBounds(new Rect((int) content.left, (int) content.top, (int) content.right, (int) content.bottom));
            drawable.draw(canvas);
            canvas.restore();
        } else {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getFillColor());
            mPaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, mPaint);
        }
    }

    private void drawHighlightLines(Canvas canvas, LineDataSet set) {
        RectF content = mViewPortHandler.getContentRect();
        PointF point = pointOf(mHighlightedEntry);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(0.5f));
        mPaint.setColor(set.getHighLightColor());
        mPaint.setPathEffect(set.getDashPathEffectHighlight());
        if (set.isVerticalHighlightIndicatorEnabled()) {
            canvas.drawLine(point.x, content.top, point.x, content.bottom, mPaint);
        }
        if (set.isHorizontalHighlightIndicatorEnabled()) {
            canvas.drawLine(content.left, point.y, content.right, point.y, mPaint);
        }
        mPaint.setPathEffect(null);
    }

    /** The point nearest the tap, within the highest highlight distance. */
    @Override
    protected Entry entryAt(float x, float y) {
        Entry nearest = null;
        float nearestDistance = getMaxHighlightDistance();
        for (LineDataSet set : mData.getDataSets()) {
            if (set.getValues() == null) {
                continue;
            }
            for (Entry entry : set.getValues()) {
                float distance = (float) Math.hypot(pixelX(entry.getX()) - x, pixelY(entry.getY()) - y);
                if (distance <= nearestDistance) {
                    nearest = entry;
                    nearestDistance = distance;
                }
            }
        }
        return nearest;
    }

    @Override
    protected PointF pointOf(Entry entry) {
        return new PointF(pixelX(entry.getX()), pixelY(entry.getY()));
    }
}
