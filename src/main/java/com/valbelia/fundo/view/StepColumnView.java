/*
 * Draws a column chart of step counts across a fixed number of slots, 24 by default. setDatas
 * supplies points whose x is the slot index and whose value is scaled against maxY, plus a label
 * list indexed by slot. onMeasure derives an inner margin of one twentieth of the width. drawChart
 * uses that margin and the column count to place each rounded column, then draws each non-empty
 * label under its slot and a round dot on the baseline for slots without a positive value.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.data.ChartViewCoordinateData;

import java.util.List;

import net.lucode.hackware.magicindicator.buildins.UIUtil;

public class StepColumnView extends View {

    private static final String TAG = StepColumnView.class.getSimpleName();
    private static final int DEFAULT_AXIS_WIDTH = 1;
    private static final int DEFAULT_COLUMN_NUMBER = 24;
    /**
     * Column width in raw pixels; mCorner is half of it, so the column ends are fully rounded.
     */
    private static final int DEFAULT_COLUMN_WIDTH = 16;
    private Context mContext;
    private Paint mPaint;
    private int mWidth;
    private int mHeight;
    private int mAxisLineWidth = DEFAULT_AXIS_WIDTH;
    private int mColumnNum = DEFAULT_COLUMN_NUMBER;
    private float mSpaceWidth;
    private int mColumnWidth = DEFAULT_COLUMN_WIDTH;
    private List<ChartViewCoordinateData> mDatas;
    private List<String> mLabelList;
    private int mCorner;
    /**
     * Inner margin on every side of the plot, one twentieth of the measured width.
     */
    private float mPadding;
    private int mMaxY;

    public StepColumnView(Context context) {
        this(context, null);
    }

    public StepColumnView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepColumnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mCorner = mColumnWidth / 2;
        mPaint.setTextSize(UIUtil.dip2px(mContext, 12));
    }

    private void drawChart(Canvas canvas) {
        if (mDatas == null) {
            return;
        }
        if (mMaxY == 0) {
            // A zero maxY is replaced by the top margin to avoid dividing by zero, and the field
            // keeps that value until setDatas is called again.
            mMaxY = (int) (mPadding + getPaddingTop());
        }
        // Pitch between column left edges: the padded width minus one column and both margins,
        // split over mColumnNum - 1 gaps. With width 1000, no view padding, margin 50 and 24
        // columns it is 884 / 23 ≈ 38.4, so column 23 spans 934 to 950 and ends at the right
        // margin.
        mSpaceWidth = (mWidth - getPaddingStart() - getPaddingEnd() - mColumnWidth - mPadding * 2) * 1f / (mColumnNum - 1);
        mPaint.setColor(mContext.getResources().getColor(R.color.home_step_text_color));
        for (int i = 0; i < mDatas.size(); i++) {
            ChartViewCoordinateData itemData = mDatas.get(i);
            if (itemData == null) {
                continue;
            }
            float left = mSpaceWidth * itemData.x + getPaddingStart() + mPadding;
            // Plot height H is the padded height minus both margins. The top is H scaled by value
            // / mMaxY, so value 0 lands on the bottom edge and value equal to mMaxY reaches the
            // top margin; H 200, maxY 10000 and value 5000 give a column 100 tall.
            float top = mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2
                    - (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) * itemData.value * 1f / mMaxY
                    + getPaddingTop() + mPadding;
            float right = mSpaceWidth * itemData.x + getPaddingStart() + mPadding + mColumnWidth;
            float bottom = mHeight - getPaddingBottom() - mPadding;
            RectF rectF = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(rectF, mCorner, mCorner, mPaint);
        }
        if (mLabelList == null) {
            return;
        }
        for (int i = 0; i < mLabelList.size(); i++) {
            boolean hasData = false;
            String label = mLabelList.get(i);
            if (!TextUtils.isEmpty(label)) {
                mPaint.setColor(mContext.getResources().getColor(R.color.home_table_text_color));
                mPaint.setTextAlign(Paint.Align.CENTER);
                // Centred under slot i, with the baseline one text-line height below the plot
                // bottom.
                canvas.drawText(label, mSpaceWidth * i + mPadding + getPaddingStart() + mColumnWidth / 2,
                        mHeight - getPaddingBottom() - mPadding + (mPaint.descent() - mPaint.ascent()), mPaint);
            }
            // Every point is scanned for each label index, so only slots within the label list can
            // get a dot.
            for (int k = 0; k < mDatas.size(); k++) {
                ChartViewCoordinateData itemData = mDatas.get(k);
                if (itemData != null && itemData.value > 0 && i == itemData.x) {
                    hasData = true;
                    break;
                }
            }
            // columns without steps are shown as a round dot on the baseline
            if (!hasData) {
                mPaint.setColor(mContext.getResources().getColor(R.color.home_table_text_color));
                mPaint.setStrokeWidth(mColumnWidth);
                mPaint.setStrokeCap(Paint.Cap.ROUND);
                // Stroke width and round cap make the point a dot as wide as a column, centred
                // half a column above the plot bottom.
                canvas.drawPoint(mSpaceWidth * i + getPaddingStart() + mPadding + mColumnWidth / 2,
                        mHeight - getPaddingBottom() - mPadding - mColumnWidth / 2, mPaint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChart(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (modeWidth == MeasureSpec.EXACTLY) {
            mWidth = sizeWidth;
        } else {
            // Under UNSPECIFIED the previous dimension is kept, which starts at 0. AT_MOST takes
            // the available size.
            mWidth = mWidth;
            if (modeWidth == MeasureSpec.AT_MOST) {
                mWidth = sizeWidth;
            }
        }
        if (modeHeight == MeasureSpec.EXACTLY) {
            mHeight = sizeHeight;
        } else {
            mHeight = mHeight;
            if (modeHeight == MeasureSpec.AT_MOST) {
                mHeight = sizeHeight;
            }
        }
        // Margin and pitch are recomputed here because both depend on the width just measured.
        mPadding = mWidth * 1f / 20;
        mSpaceWidth = (mWidth - getPaddingStart() - getPaddingEnd() - mColumnWidth - mPadding * 2) * 1f / (mColumnNum - 1);
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Uses mWidth and mPadding stored by onMeasure, not w.
        mSpaceWidth = (mWidth - getPaddingStart() - getPaddingEnd() - mColumnWidth - mPadding * 2) * 1f / (mColumnNum - 1);
    }

    public void setDatas(List<ChartViewCoordinateData> list, List<String> labelList, int maxY, int columnNumber) {
        mDatas = list;
        mLabelList = labelList;
        mMaxY = maxY;
        // No redraw is requested here; the new data appears on the next draw, which also
        // recomputes the pitch from mColumnNum.
        mColumnNum = columnNumber;
    }
}
