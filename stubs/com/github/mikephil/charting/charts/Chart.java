/*
 * Stand-in for MPAndroidChart's Chart (com.github.mikephil.charting; no registry serves the
 * library): the base of the charts: keeps the data, the description and legend, draws the plot
 * (or the no-data text), and on a tap picks the nearest point and draws the marker view there.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    /** Names the paint of the grid background, for getPaint. */
    public static final int PAINT_GRID_BACKGROUND = 4;

    protected T mData;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected Highlight mHighlight;
    protected Entry mHighlightedEntry;
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mNoDataText = "No chart data available.";
    private boolean mTouchEnabled = true;
    private float mMaxHighlightDistance = 500f;
    private MarkerView mMarker;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextSize(sp(12));
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    protected float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        mHighlightedEntry = null;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    /** Redraws with the data's current values. */
    public void notifyDataSetChanged() {
        // This only redraws; MPAndroidChart's charts also recompute their axes, legend and offsets
        // here.
        invalidate();
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mInfoPaint.setColor(color);
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** In dp: how far from a tap a line point may be picked. */
    public void setMaxHighlightDistance(float distance) {
        mMaxHighlightDistance = distance;
    }

    protected float getMaxHighlightDistance() {
        return dp(mMaxHighlightDistance);
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    /** Null clears the picked point. */
    public void highlightValues(Highlight[] highs) {
        // The given highlights are ignored and the picked point is always cleared, unlike
        // MPAndroidChart, which highlights the values passed and clears them only on null.
        mHighlight = null;
        mHighlightedEntry = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Data with no entries also counts as no data here; MPAndroidChart writes the no-data text
        // only when the data is null.
        if (mData == null || mData.getEntryCount() == 0) {
            if (!TextUtils.isEmpty(mNoDataText)) {
                mInfoPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            }
            return;
        }
        mViewPortHandler.getContentRect().set(dp(5), dp(5), getWidth() - dp(5), getHeight() - dp(5));
        calculateOffsets();
        drawChart(canvas);
        if (mMarker != null && mHighlightedEntry != null) {
            PointF point = pointOf(mHighlightedEntry);
            mMarker.refreshContent(mHighlightedEntry, mHighlight);
            mMarker.draw(canvas, point.x, point.y);
        }
        if (mDescription.isEnabled() && !TextUtils.isEmpty(mDescription.getText())) {
            mInfoPaint.setTextAlign(Paint.Align.RIGHT);
            mInfoPaint.setColor(mDescription.getTextColor());
            canvas.drawText(mDescription.getText(), getWidth() - dp(5), getHeight() - dp(5), mInfoPaint);
        }
    }

    /** Narrows the content area (the view less a small margin) to leave room for what lies around the data. */
    protected void calculateOffsets() {
    }

    protected abstract void drawChart(Canvas canvas);

    /** The point a tap picks, or null. */
    protected abstract Entry entryAt(float x, float y);

    /** Which stack of the entry a tap at height y picks. */
    protected int stackIndexAt(Entry entry, float y) {
        return 0;
    }

    /** Where an entry is drawn, in pixels. */
    protected abstract PointF pointOf(Entry entry);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP && mData.isHighlightEnabled()) {
            mHighlightedEntry = entryAt(event.getX(), event.getY());
            mHighlight = mHighlightedEntry == null ? null
                    : new Highlight(mHighlightedEntry.getX(), stackIndexAt(mHighlightedEntry, event.getY()));
            invalidate();
        }
        return true;
    }
}
