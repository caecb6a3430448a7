/*
 * Draws a column chart of data points spread evenly over a fixed number of horizontal slots, with
 * a text label under each slot. Size and an inner margin of one twentieth of the width come from
 * onMeasure, and setDatas supplies the points, labels, scale maximum and slot count. Each draw
 * pass lays out the slots and puts a dashed guide on every slot without a positive value. Columns
 * get rounded tops and a dashed leader line above them. When touch is enabled, the press point
 * stored by onTouchEvent chooses the one column whose value is drawn, and drawView and
 * isInLastRegion must compute the same geometry for that choice to hold.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.util.UIUtil;
import com.pelrinor.weloopbtsmartdevice.data.ChartViewCoordinateData;

import java.util.List;

public class StepColumnViewUI2 extends View {
    /**
     * Minimum gap in milliseconds between two handled ACTION_UP events; a release closer than this
     * to the previous one is ignored.
     */
    private static final int INTERVAL_TIME = 20;
    private static final String TAG = StepColumnViewUI2.class.getSimpleName();
    private List<ChartViewCoordinateData> mDatas;
    private List<String> mLabelList;
    /**
     * Slot count used to space the columns; setDatas replaces it.
     */
    private int mColumnNum = 24;

    private Context mContext;

    private float mCorner;
    /**
     * Inner margin on every side of the plot area, set in onMeasure to one twentieth of the
     * measured width.
     */
    private float mPadding;
    /**
     * Value that maps to the full plot height; a column with this value reaches the top of the
     * plot area.
     */
    private float mMaxY;

    private static final float DEFAULT_COLUMN_WIDTH = 6f;
    private float mColumnWidth;

    private Paint mChartPaint;
    private int mChartColor;

    private Paint mValueTextPaint;
    private int mValueTextColor;
    private int mValueTextSize;
    //是否完全显示，如果有，设为true
    private boolean mDrawValueText = false;
    /**
     * Reset at the start of each draw pass and set once a tapped column's value is drawn, so at
     * most one tapped label appears per pass.
     */
    private boolean mIsHaveOneValueText = false;
    /**
     * Toggled by tapping the same column again, which hides or re-shows its value label.
     */
    private boolean mIsNeedShowOneValueText = true;

    private Paint mLabelTextPaint;
    private int mLabelTextColor;
    private int mLabelTextSize;

    private Paint mGridLinePaint;
    private int mGridLineColor;
    private float mGridLineStrokeWidth;
    private static final float DEFAULT_DASH_STROKE_WIDTH = 0.5f;

    private Paint mAxisLinePaint;
    private int mAxisLineColor;
    private float mAxisLineStrokeWidth;
    private static final float DEFAULT_AXIS_STROKE_WIDTH = 1f;

    //点击最后一次选中的位置
    private int mLastValuePosition = -1;

    private PathEffect mLinePathEffect;
    private int mWidth;
    private int mHeight;
    /**
     * Horizontal distance between the left edges of neighbouring columns, recomputed in onMeasure,
     * onSizeChanged and drawView.
     */
    private float mSpaceWidth;
    private float mDownX;
    private float mDownY;

    private boolean mTouchEnabled;
    /**
     * Time of the last handled ACTION_UP, used with INTERVAL_TIME to debounce releases.
     */
    private long mLastTime;

    public StepColumnViewUI2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        // Attributes are read before init because init copies the colours and text sizes into the
        // paints.
        initAttrs(context, attrs, defStyleAttr);
        init();
    }

    public StepColumnViewUI2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepColumnViewUI2(Context context) {
        this(context, null);
    }

    private static final int DEFAULT_COLUMN_NUMBER = 24;

    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        // Each attribute falls back to a resource colour or a 10sp text size when it is absent
        // from the layout or style.
        TypedArray tp = context.obtainStyledAttributes(attrs, R.styleable.StepColumnViewUI2, defStyleAttr, 0);
        if (tp != null) {
            mLabelTextColor = tp.getColor(R.styleable.StepColumnViewUI2_step_label_text_color, context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));
            mLabelTextSize = tp.getDimensionPixelSize(R.styleable.StepColumnViewUI2_step_label_text_size, UIUtil.sp2px(context, 10));
            mGridLineColor = tp.getColor(R.styleable.StepColumnViewUI2_step_grid_line_color, context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));
            mAxisLineColor = tp.getColor(R.styleable.StepColumnViewUI2_step_axis_line_color, context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));
            mChartColor = tp.getColor(R.styleable.StepColumnViewUI2_step_chart_color, context.getResources().getColor(com.jinyichen.healthday.R.color.step_home_progress_reached_color));
            mValueTextColor = tp.getColor(R.styleable.StepColumnViewUI2_step_value_text_color, context.getResources().getColor(com.jinyichen.healthday.R.color.step_home_progress_reached_color));
            mValueTextSize = tp.getDimensionPixelSize(R.styleable.StepColumnViewUI2_step_value_text_size, UIUtil.sp2px(context, 10));
            // The TypedArray must be recycled once the values have been copied out.
            tp.recycle();
        }

    }

    private void init() {
        // Sizes are converted from dp to pixels; the corner radius is half the column width, so a
        // column's top forms a semicircle.
        mGridLineStrokeWidth = UIUtil.dip2px(mContext, DEFAULT_DASH_STROKE_WIDTH);
        mAxisLineStrokeWidth = UIUtil.dip2px(mContext, DEFAULT_AXIS_STROKE_WIDTH);
        mColumnWidth = UIUtil.dip2px(mContext, DEFAULT_COLUMN_WIDTH);
        mCorner = mColumnWidth * 1f / 2;
        // Dashes are 8 px on and 8 px off; the grid paint uses this effect for both empty-slot
        // guides and leader lines.
        mLinePathEffect = new DashPathEffect(new float[]{8, 8}, 0);

        mChartPaint = new Paint();
        mChartPaint.setAntiAlias(true);
        mChartPaint.setStyle(Paint.Style.FILL);
        mChartPaint.setColor(mChartColor);

        mValueTextPaint = new Paint();
        mValueTextPaint.setAntiAlias(true);
        mValueTextPaint.setStyle(Paint.Style.FILL);
        mValueTextPaint.setColor(mValueTextColor);
        mValueTextPaint.setTextAlign(Paint.Align.CENTER);
        mValueTextPaint.setTextSize(mValueTextSize);

        mLabelTextPaint = new Paint();
        mLabelTextPaint.setAntiAlias(true);
        mLabelTextPaint.setStyle(Paint.Style.FILL);
        mLabelTextPaint.setColor(mLabelTextColor);
        mLabelTextPaint.setTextAlign(Paint.Align.CENTER);
        mLabelTextPaint.setTextSize(mLabelTextSize);
        // Labels are centred on each slot's x coordinate and drawn in fake bold.
        mLabelTextPaint.setFakeBoldText(true);

        mGridLinePaint = new Paint();
        mGridLinePaint.setAntiAlias(true);
        mGridLinePaint.setStyle(Paint.Style.STROKE);
        mGridLinePaint.setStrokeWidth(mGridLineStrokeWidth);
        mGridLinePaint.setColor(mGridLineColor);
        mGridLinePaint.setPathEffect(mLinePathEffect);

        mAxisLinePaint = new Paint();
        mAxisLinePaint.setAntiAlias(true);
        mAxisLinePaint.setStyle(Paint.Style.STROKE);
        mAxisLinePaint.setStrokeWidth(mAxisLineStrokeWidth);
        mAxisLinePaint.setColor(mAxisLineColor);
    }

    private void drawView(Canvas canvas) {
        mIsHaveOneValueText = false;
        if (mDatas != null) {

            // A zero maximum is replaced by a positive value, so the value-to-height division
            // below never divides by zero.
            if (mMaxY == 0) {
                mMaxY = mPadding + getPaddingTop();
            }

            //column距离
            mSpaceWidth = (mWidth - getPaddingStart() - getPaddingEnd() - mColumnWidth - mPadding * 2) * 1f / (mColumnNum - 1);

            if (mLabelList != null) {
                for (int i = 0; i < mLabelList.size(); i++) {
                    String text = mLabelList.get(i);
                    if (!TextUtils.isEmpty(text)) {
                        // The baseline sits one text height below the column bottom, and the label
                        // is centred under the slot at column index i.
                        canvas.drawText(text, i * mSpaceWidth + mPadding + getPaddingStart() + mColumnWidth / 2,
                                mHeight - getPaddingBottom() - mPadding + (mLabelTextPaint.descent() - mLabelTextPaint.ascent()),
                                mLabelTextPaint);
                    }

                    // A slot counts as filled only when some non-null point has index i as its x
                    // and a value above zero; every other slot gets a full-height dashed guide.
                    boolean isFind = false;
                    for (int j = 0; j < mDatas.size(); j++) {
                        ChartViewCoordinateData tempData = mDatas.get(j);
                        if (tempData != null && tempData.value > 0 && i == tempData.x) {
                            isFind = true;
                            break;
                        }
                    }

                    if (!isFind) {
                        float startX = i * mSpaceWidth + getPaddingStart() + mPadding + mColumnWidth * 1f / 2;
                        float stopX = startX;
                        float startY = mHeight - getPaddingBottom() - mPadding;
                        float stopY = getPaddingTop() + mPadding;
                        Path path = new Path();
                        path.moveTo(startX, startY);
                        path.lineTo(stopX, stopY);
                        canvas.drawPath(path, mGridLinePaint);
                    }

                }
            }

            for (int i = 0; i < mDatas.size(); i++) {
                ChartViewCoordinateData data = mDatas.get(i);
                if(data == null){
                    continue;
                }
                float left, top, right, bottom;
                left = data.x * mSpaceWidth + getPaddingStart() + mPadding;
                // Column height scales linearly with value. Example: height 300, margin 20, no
                // view padding gives 260 px of plot; value 50 with maximum 100 puts the top at 300
                // - 20 - 130 = 150.
                float totalValueHeight = mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2;
                top = mHeight - getPaddingBottom() - mPadding - totalValueHeight * data.value * 1f / mMaxY;
                right = data.x * mSpaceWidth + getPaddingStart() + mPadding + mColumnWidth;
                bottom = mHeight - getPaddingBottom() - mPadding;
                RectF columnRect = new RectF(left, top, right, bottom);
                // The hit area spans the whole plot height, so a press above a short column still
                // selects it.
                RectF touchRect = new RectF(left, getPaddingTop() + mPadding, right, mHeight - getPaddingBottom() - mPadding);
                float amount = 6f;
                float textCenterX = data.x * mSpaceWidth + getPaddingStart() + mPadding + mColumnWidth * 1f / 2;
                float textCenterY = top - amount;
                float textTopY = getPaddingTop() + mPadding;
                // When a value label will be shown, the leader line's lower end moves up by three
                // quarters of the text height plus the gap, so the dashed line starts above the
                // text instead of running through it.
                if (mDrawValueText || (isInRectF(mDownX, mDownY, touchRect, mSpaceWidth - 10) && !mIsHaveOneValueText && mIsNeedShowOneValueText)) {
                    textCenterY = textCenterY - (mValueTextPaint.descent() - mValueTextPaint.ascent()) * 3 / 4 - amount;
                }
                // The leader runs from just above the column or its label up to the plot top; if
                // that start is already above the top, both ends coincide and the line has zero
                // length.
                if (textTopY > textCenterY) {
                    textTopY = textCenterY;
                }
                if (data.value > 0) {
                    Path path = new Path();
                    path.moveTo(textCenterX, textCenterY);
                    path.lineTo(textCenterX, textTopY);
                    canvas.drawPath(path, mGridLinePaint);

                    Path clipPath = new Path();
                    // The radii pairs run top-left, top-right, bottom-right, bottom-left, so only
                    // the top two corners are rounded.
                    clipPath.addRoundRect(columnRect, new float[]{mCorner, mCorner, mCorner, mCorner, 0, 0, 0, 0,}, Path.Direction.CW);
                    canvas.drawPath(clipPath, mChartPaint);

                    if (mDrawValueText) {
                        canvas.drawText(String.valueOf(data.value), textCenterX, top - amount, mValueTextPaint);
                    } else if (isInRectF(mDownX, mDownY, touchRect, mSpaceWidth - 10) && !mIsHaveOneValueText && mIsNeedShowOneValueText) {
                        mIsHaveOneValueText = true;
                        mLastValuePosition = i;
                        canvas.drawText(String.valueOf(data.value), textCenterX, top - amount, mValueTextPaint);
                    }
                }
            }
        }
    }

    //是否在最后一次选中的区间
    private boolean isInLastRegion() {
        // Rebuilds the hit area of the last labelled column with the same formulas drawView uses;
        // any change to the column geometry there has to be repeated here.
        if (mDatas != null && mLastValuePosition >= 0 && mLastValuePosition < mDatas.size()) {
            ChartViewCoordinateData data = mDatas.get(mLastValuePosition);
            if (data != null) {
                float left, top, right, bottom;
                left = data.x * mSpaceWidth + getPaddingStart() + mPadding;
                float totalValueHeight = mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2;
                top = mHeight - getPaddingBottom() - mPadding - totalValueHeight * data.value * 1f / mMaxY;
                right = data.x * mSpaceWidth + getPaddingStart() + mPadding + mColumnWidth;
                bottom = mHeight - getPaddingBottom() - mPadding;
                RectF columnRect = new RectF(left, top, right, bottom);
                RectF touchRect = new RectF(left, getPaddingTop() + mPadding, right, mHeight - getPaddingBottom() - mPadding);
                // The slot width minus 10 px is split across both sides, widening the hit area
                // horizontally.
                return isInRectF(mDownX, mDownY, touchRect, mSpaceWidth - 10);
            }
        }
        return false;
    }

    private void drawAxisLine(Canvas canvas) {
        if (mDatas != null) {
            //横轴
            float xAxisStart = 0 + mPadding + getPaddingStart();
            // Half the stroke width is added so the axis line's upper edge meets the column
            // bottoms instead of overlapping them.
            float xAxisStartY = mHeight - getPaddingBottom() + mAxisLineStrokeWidth / 2 - mPadding;
            float xAxisStop = mWidth - mPadding - getPaddingEnd();
            float xAxisStopY = mHeight - getPaddingBottom() + mAxisLineStrokeWidth / 2 - mPadding;
            canvas.drawLine(xAxisStart, xAxisStartY, xAxisStop, xAxisStopY, mAxisLinePaint);

            //y轴
            float yAxisStart = 0 + mPadding + getPaddingStart() - mAxisLineStrokeWidth / 2;
            float yAxisStartY = mHeight - getPaddingBottom() + mAxisLineStrokeWidth - mPadding;
            float yAxisStop = 0 + mPadding + getPaddingStart() - mAxisLineStrokeWidth / 2;
            float yAxisStopY = getPaddingTop() + mPadding;
            canvas.drawLine(yAxisStart, yAxisStartY, yAxisStop, yAxisStopY, mAxisLinePaint);
        }
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.mTouchEnabled = touchEnabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawView(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch disabled, events go to the default View handling and the chart's selection
        // never changes.
        if(!mTouchEnabled){
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // A release within INTERVAL_TIME of the previous handled one is dropped, with no
                // state change and no redraw.
                if (System.currentTimeMillis() - mLastTime > INTERVAL_TIME) {
                    mLastTime = System.currentTimeMillis();
                    // A second tap on the labelled column toggles its label off or on. A tap
                    // anywhere else turns labels back on and clears the stored index, so the next
                    // draw selects the column under the new press point.
                    if (isInLastRegion()) {
                        mIsNeedShowOneValueText = !mIsNeedShowOneValueText;
                    } else {
                        mIsNeedShowOneValueText = true;
                        mLastValuePosition = -1;
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Only the press point is stored; drawView and isInLastRegion use it for hit
                // testing, and the release position is ignored.
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            default:
                break;
        }
        // Returning true keeps this view the target for the rest of the gesture, so ACTION_UP
        // arrives after ACTION_DOWN.
        return true;
    }

    /**
     * All bounds are inclusive, and the horizontal range grows by half the distance on each side.
     * Example: left 100, right 112, distance 5.13 accepts x from about 97.4 to 114.6.
     */
    private boolean isInRectF(float x, float y, RectF rectF, float distance) {
        if (rectF != null
                && x >= (rectF.left - distance / 2) && x <= (rectF.right + distance / 2)
                && y >= rectF.top && y <= rectF.bottom) {
            return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // AT_MOST takes the available size. For UNSPECIFIED, the previous value is kept.
        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = widthSize;
        } else {
            if (widthMode == MeasureSpec.AT_MOST) {
                mWidth = widthSize;
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = heightSize;
        } else {
            if (heightMode == MeasureSpec.AT_MOST) {
                mHeight = heightSize;
            }
        }

        // Example: a width of 400 gives a 20 px margin on every side of the plot.
        mPadding = mWidth * 1f / 20;
        mSpaceWidth = (mWidth - getPaddingStart() - getPaddingEnd() - mColumnWidth - mPadding * 2) * 1f / (mColumnNum - 1);
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputed from the mWidth and mPadding stored during measurement rather than from the
        // new w and h.
        mSpaceWidth = (mWidth - getPaddingStart() - getPaddingEnd() - mColumnWidth - mPadding * 2) * 1f / (mColumnNum - 1);
    }

    /**
     * Stores the list references as given and does not request a redraw. A maximum of zero is
     * replaced during drawing, and the slot count takes effect on the next spacing computation.
     */
    public void setDatas(List<ChartViewCoordinateData> datas, List<String> labelList, float maxY, int columnNum) {
        mDatas = datas;
        mLabelList = labelList;
        mMaxY = maxY;
        mColumnNum = columnNum;
    }
}
