/*
 * Draws a vertical bar chart of step counts in a plot area inset from the view edges, with dashed
 * column grid lines, labels under each column, optional axis lines, and an optional highlight line
 * and value marker for one tapped column. Callers set data, labels, the Y maximum and the column
 * count through setDatas, then the view redraws. Every onDraw first runs calculate, which derives
 * the column and gap widths from the measured size and resolves the selected column from the last
 * touch-down X. The draw helpers then read those shared fields in a fixed order. onTouchEvent only
 * records the touch and flips the selection state; the selection itself is settled during the next
 * draw.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.util.UIUtil;
import com.pelrinor.weloopbtsmartdevice.data.ChartViewCoordinateData;

import java.util.List;

/**
 * 计步柱状图 使用方法：setDatas()
 */
public class StepColumnViewMarkerUI2 extends View {
    private static final String TAG = StepColumnViewMarkerUI2.class.getSimpleName();
    private static final int INTERVAL_TIME = 20; // 两次点击抬起的最小间隔（毫秒）

    /**
     * Set to 20 dp in init; the plot is inset by this on all four sides, on top of the view's own
     * padding.
     */
    private float mPadding;         // 内边距
    /**
     * Both valid sizes are recomputed in calculate on every draw and are the plot size after both
     * insets.
     */
    private float mValidTotalWidth; // 有效总宽度
    private float mValidTotalHeight; // 有效总高度
    /**
     * Filled in onMeasure and stays 0 until the view has been measured.
     */
    private int mHeight;
    private int mWidth;

    private boolean mIsShowAxisLine; // 是否显示坐标轴
    private boolean mIsShowMarker = true; // 是否显示Marker
    private boolean mIsShowHighlight = false; // 是否显示高亮
    private boolean mIsSimpleMarker = true; // 是否是简单的Marker

    // 网格虚线效果
    private PathEffect mLinePathEffect;

    private static final int DEFAULT_COLUMN_NUMBER = 24;
    private int mColumnNum;         // 柱子个数
    private List<String> mLabelList; // 显示文字列表，个数和柱子的个数一样
    /**
     * Always half the cell width after calculate, so each bar gets a semicircular top.
     */
    private float mCorner;     // 柱子的矩形框圆角度
    /**
     * A data value equal to mMaxY fills the whole valid height; values are scaled linearly against
     * it.
     */
    private float mMaxY;       // 柱子最大Y坐标
    /**
     * Each entry's x is used as a column index, both to place the bar and to match the selected
     * column.
     */
    private List<ChartViewCoordinateData> mDatas; // 柱子的数据结点

    /**
     * Toggled by taps and read by drawHighlight and drawMarker; a selection is shown only while
     * this is true and a data entry exists for the resolved column.
     */
    private boolean mIsSelected; // 上一次是否是选中，或上一次结点是否合适
    /**
     * Guards onNothingSelected so it fires once per run of unselected draws; drawMarker clears it
     * again as soon as a value is shown.
     */
    private boolean mIsNothingSelected; // 上一次是否没有选中

    // 手动数据
    private boolean mHasFixedWidth; // 是否手动设置了宽度
    /**
     * Holds the requested width when fixed, but calculate overwrites it each draw with the width
     * actually used.
     */
    private float mDefaultCellWidth; // 默认柱子的宽度
    private float mDefaultGapWidth; // 柱子间隔宽度
    /**
     * Gap width divided by cell width; with the default of 1, gaps are as wide as bars.
     */
    private float mDefaultGapCellRatio; // 柱子间隔和柱子宽度之间的比例

    // 画笔
    private Paint mChartPaint;
    private Paint mValueTextPaint;
    private Paint mLabelTextPaint;
    private Paint mGridLinePaint;
    private Paint mAxisLinePaint;
    private Paint mMarkerHighlightPaint;
    private Paint mMarkerBgPaint;
    private Paint mMarkerBorderPaint;
    private Paint mMarkerTextPaint;

    // 自定义属性
    private int mLabelTextColor;
    private float mLabelTextSize;
    private int mGridLineColor;
    private float mGridLineStrokeWidth;
    private int mAxisLineColor;
    private float mAxisLineStrokeWidth;
    private int mChartColor;
    private int mValueTextColor;
    private float mValueTextSize;
    // marker相关
    private int mMarkerTextColor;
    private float mMarkerTextSize;
    private float mMarkerPadding;
    private int mMarkerBackgroundColor;
    private int mMarkerCorner;
    private float mMarkerBorderLineWidth;
    private int mMarkerBorderLineColor;
    private int mMarkerHighlightLineWidth;
    private int mMarkerHighlightLineColor;
    private float mMarkerWidth;
    private float mMarkerHeight;

    // 手势相关
    private float mDownX, mDownY;
    /**
     * Recomputed from mDownX in calculate on every draw; -1 means no column.
     */
    private int mSelectedPosition = -1; // 选中的position
    private ChartViewCoordinateData mSelectedData; // 选中的数据
    private boolean mTouchEnabled; // 是否开放点击事件
    /**
     * Time of the last accepted ACTION_UP, used with INTERVAL_TIME to drop a second up that
     * arrives too soon.
     */
    private long mLastTime;

    private Context mContext;

    // 外部设置监听
    private OnValueSelectListener mOnValueSelectListener;

    public void setOnValueSelectListener(OnValueSelectListener onValueSelectListener) {
        mOnValueSelectListener = onValueSelectListener;
    }

    public void setIsShowAxisLine(boolean isShowAxisLine) {
        mIsShowAxisLine = isShowAxisLine;
    }

    public void setIsShowMarker(boolean isShowMarker) {
        mIsShowMarker = isShowMarker;
    }

    public void setIsShowHighlight(boolean isShowHighlight) {
        mIsShowHighlight = isShowHighlight;
    }

    public void setIsSimpleMarker(boolean isSimpleMarker) {
        mIsSimpleMarker = isSimpleMarker;
    }

    /**
     * 设置是否开放点击事件
     *
     * @param touchEnabled
     */
    public void setTouchEnabled(boolean touchEnabled) {
        // When false, onTouchEvent hands every event to the base View and the selection never
        // changes.
        mTouchEnabled = touchEnabled;
    }

    /**
     * 设置固定每个柱子的宽度
     *
     * @param columnWidth 单个柱子的宽度
     */
    public void setFixedWidth(float columnWidth) {
        // The width acts as an upper bound: calculate uses the smaller of it and the width that
        // would fill the row, then spreads the leftover space into the gaps.
        mDefaultCellWidth = columnWidth;
        mHasFixedWidth = true;
    }

    /**
     * Only stores the references; nothing here triggers a redraw, so the new values take effect on
     * the next onDraw. A columnNum of zero or less is replaced by 24 in calculate.
     */
    public void setDatas(List<ChartViewCoordinateData> datas, List<String> labelList, float maxY, int columnNum) {
        mDatas = datas;
        mLabelList = labelList;
        mMaxY = maxY;
        mColumnNum = columnNum;
    }

    /**
     * 表示这个控件点击后，与此控件的交互
     */
    public interface OnValueSelectListener {
        /**
         * 选择点的操作
         */
        void onValueSelected(ChartViewCoordinateData data);

        /**
         * 没有点选中的操作，连续未选中时只会被触发一次
         */
        void onNothingSelected();
    }

    public StepColumnViewMarkerUI2(Context context) {
        this(context, null);
    }

    public StepColumnViewMarkerUI2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes must be read before init, because init builds every Paint from the colours and
     * sizes that initAttrs stores.
     */
    public StepColumnViewMarkerUI2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        initAttrs(context, attrs, defStyleAttr);
        init();
    }

    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        // Style attributes are read by their position in the declared styleable array, so each
        // index below must match that array's order; every read supplies a fallback resource
        // colour or dp/sp size.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StepColumnViewMarkerUI2, defStyleAttr, 0);
        if (ta != null) {
            mLabelTextColor = ta.getColor(8, context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));
            mLabelTextSize = ta.getDimensionPixelSize(9, UIUtil.sp2px(context, 10));
            mGridLineColor = ta.getColor(5, context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));
            mGridLineStrokeWidth = ta.getDimensionPixelSize(6, UIUtil.dip2px(context, 0.5f));
            mAxisLineColor = ta.getColor(0, context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));
            mAxisLineStrokeWidth = ta.getDimensionPixelSize(1, UIUtil.dip2px(context, 1f));
            mChartColor = ta.getColor(2, context.getResources().getColor(com.jinyichen.healthday.R.color.step_home_progress_reached_color));
            mValueTextColor = ta.getColor(19, context.getResources().getColor(com.jinyichen.healthday.R.color.step_home_progress_reached_color));
            mValueTextSize = ta.getDimensionPixelSize(20, UIUtil.sp2px(context, 10));
            mDefaultGapCellRatio = ta.getFloat(4, 1);
            mHasFixedWidth = ta.getBoolean(7, false);
            mDefaultCellWidth = ta.getDimensionPixelSize(3, UIUtil.dip2px(context, 10));
            mMarkerTextSize = ta.getDimensionPixelSize(18, UIUtil.sp2px(context, 12));
            mMarkerTextColor = ta.getColor(17, context.getResources().getColor(com.jinyichen.healthday.R.color.common_text_color_white));
            mMarkerPadding = ta.getDimensionPixelSize(16, UIUtil.dip2px(context, 5));
            mMarkerBackgroundColor = ta.getColor(10, context.getResources().getColor(com.jinyichen.healthday.R.color.common_bg_color_white));
            mMarkerCorner = ta.getDimensionPixelSize(13, UIUtil.dip2px(context, 4));
            mMarkerBorderLineWidth = ta.getDimensionPixelSize(12, UIUtil.dip2px(context, 1));
            mMarkerBorderLineColor = ta.getColor(11, context.getResources().getColor(com.jinyichen.healthday.R.color.common_divider_color_middle_white));
            mMarkerHighlightLineWidth = ta.getDimensionPixelSize(15, UIUtil.dip2px(mContext, 1));
            mMarkerHighlightLineColor = ta.getColor(14, context.getResources().getColor(com.jinyichen.healthday.R.color.common_divider_color_deep_white));

            ta.recycle();
        }
    }

    /**
     * The paints get their colours and sizes once here, so later changes to the attribute fields
     * do not reach them.
     */
    private void init() {
        mColumnNum = DEFAULT_COLUMN_NUMBER;
        mPadding = UIUtil.dip2px(mContext, 20);
        // Grid lines are drawn as 8 px dashes followed by 8 px gaps.
        mLinePathEffect = new DashPathEffect(new float[]{8, 8}, 0);

        mChartPaint = new Paint();
        mChartPaint.setAntiAlias(true);
        mChartPaint.setStyle(Paint.Style.FILL);
        mChartPaint.setColor(mChartColor);

        mValueTextPaint = new Paint();
        mValueTextPaint.setAntiAlias(true);
        mValueTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mValueTextPaint.setColor(mValueTextColor);
        mValueTextPaint.setTextAlign(Paint.Align.CENTER);
        mValueTextPaint.setTextSize(mValueTextSize);

        mLabelTextPaint = new Paint();
        mLabelTextPaint.setAntiAlias(true);
        mLabelTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mLabelTextPaint.setColor(mLabelTextColor);
        mLabelTextPaint.setTextAlign(Paint.Align.CENTER);
        mLabelTextPaint.setTextSize(mLabelTextSize);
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

        mMarkerHighlightPaint = new Paint();
        mMarkerHighlightPaint.setAntiAlias(true);
        mMarkerHighlightPaint.setStyle(Paint.Style.STROKE);
        mMarkerHighlightPaint.setStrokeWidth(mMarkerHighlightLineWidth);
        mMarkerHighlightPaint.setColor(mMarkerHighlightLineColor);

        mMarkerBgPaint = new Paint();
        mMarkerBgPaint.setAntiAlias(true);
        mMarkerBgPaint.setStyle(Paint.Style.FILL);
        mMarkerBgPaint.setColor(mMarkerBackgroundColor);

        mMarkerBorderPaint = new Paint();
        mMarkerBorderPaint.setAntiAlias(true);
        mMarkerBorderPaint.setStyle(Paint.Style.FILL);
        mMarkerBorderPaint.setStrokeWidth(mMarkerBorderLineWidth);
        mMarkerBorderPaint.setColor(mMarkerBorderLineColor);

        mMarkerTextPaint = new Paint();
        mMarkerTextPaint.setAntiAlias(true);
        mMarkerTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mMarkerTextPaint.setColor(mMarkerTextColor);
        mMarkerTextPaint.setTextSize(mMarkerTextSize);
    }

    /**
     * Must run before any drawing or hit test, since every x position is startX plus column index
     * times (cell + gap).
     */
    private void calculate() {
        if (mColumnNum <= 0) {
            mColumnNum = DEFAULT_COLUMN_NUMBER;
        }

        mValidTotalWidth = mWidth - getPaddingStart() - getPaddingEnd() - mPadding * 2;
        mValidTotalHeight = mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2;
        // Fills the width with N cells and N-1 gaps of cell times ratio. Example: valid width 300,
        // 3 columns, ratio 1, gives 300 / (3 + 2) = 60 for the cell and 60 for the gap.
        float defaultCellWidth = mValidTotalWidth / (mColumnNum + (mColumnNum - 1) * mDefaultGapCellRatio);
        float defaultGapWidth = mColumnNum == 1 ? 0 : defaultCellWidth * mDefaultGapCellRatio;
        if (mHasFixedWidth) {
            // Continuing the example with a fixed width of 20: cell = min(60, 20) = 20 and gap =
            // (300 - 3 * 20) / 2 = 120. The result is stored back, so the next call compares
            // against 20 and not the original request.
            defaultCellWidth = Math.min(defaultCellWidth, mDefaultCellWidth);
            mDefaultCellWidth = defaultCellWidth;
            if (mColumnNum > 1) {
                defaultGapWidth = (mValidTotalWidth - mColumnNum * defaultCellWidth) / (mColumnNum - 1);
            } else {
                // With one column there are no gaps between bars, so the whole leftover width
                // becomes the gap value.
                defaultGapWidth = mValidTotalWidth - defaultCellWidth;
            }
            mDefaultGapWidth = defaultGapWidth;
        } else {
            mDefaultCellWidth = defaultCellWidth;
            mDefaultGapWidth = defaultGapWidth;
        }
        mCorner = mDefaultCellWidth / 2;

        // Selection is resolved here from the last touch-down point, so a tap only changes the
        // chart after invalidate leads to this draw.
        mSelectedPosition = getTouchPosition();
        mSelectedData = getSelectedData();
        Log.d(TAG, "calculate: mSelectedPosition = " + mSelectedPosition);
        Log.d(TAG, "calculate: mSelectedData = " + mSelectedData);
    }

    /**
     * 画坐标轴线
     *
     * @param canvas
     */
    private void drawAxisLine(Canvas canvas) {
        if (!mIsShowAxisLine) {
            return;
        }

        // The horizontal axis is shifted down by half its stroke so it sits just under the bar
        // bottoms instead of overlapping them.
        float x = getPaddingStart() + mPadding;
        float y = mHeight - getPaddingBottom() - mPadding + mAxisLineStrokeWidth / 2;
        canvas.drawLine(x, y, mWidth - getPaddingEnd() - mPadding, y, mAxisLinePaint);
        // The vertical axis is shifted left by half its stroke and runs down one full stroke past
        // the plot bottom, so it meets the horizontal line at the corner.
        x = getPaddingStart() + mPadding - mAxisLineStrokeWidth / 2;
        canvas.drawLine(x, mHeight - getPaddingBottom() - mPadding + mAxisLineStrokeWidth,
                x, getPaddingTop() + mPadding, mAxisLinePaint);
    }

    /**
     * 画柱子下的线和label
     *
     * @param canvas
     */
    private void drawLineAndLabel(Canvas canvas) {
        if (mLabelList != null) {
            Paint.FontMetrics fontMetrics = mLabelTextPaint.getFontMetrics();
            // deltaY is the shift from a text's vertical centre to its baseline; baseline here
            // holds the full text height.
            float deltaY = -(fontMetrics.bottom + fontMetrics.top) / 2;
            float baseline = fontMetrics.bottom - fontMetrics.top;
            for (int i = 0; i < mLabelList.size(); i++) {
                // 线
                float gridX = getPaddingStart() + mPadding + i * (mDefaultCellWidth + mDefaultGapWidth) + mDefaultCellWidth / 2;
                float gridY1 = mHeight - getPaddingBottom() - mPadding;
                float gridY2 = getPaddingTop() + mPadding;
                Path mPath = new Path();
                mPath.moveTo(gridX, gridY1);
                mPath.lineTo(gridX, gridY2);
                canvas.drawPath(mPath, mGridLinePaint);
                // 文字
                String s = mLabelList.get(i);
                if (!TextUtils.isEmpty(s)) {
                    // The text is centred half a text height below the plot bottom, so its top
                    // sits on the axis line; empty or null labels leave only the grid line.
                    canvas.drawText(s, gridX, gridY1 + deltaY + baseline / 2, mLabelTextPaint);
                }
            }
        }
    }

    /**
     * 画图表
     *
     * @param canvas
     */
    private void drawChart(Canvas canvas) {
        if (mDatas != null) {
            for (int i = 0; i < mDatas.size(); i++) {
                ChartViewCoordinateData data = mDatas.get(i);
                if (data != null) {
                    float startX = getPaddingStart() + mPadding;
                    // Worked bar: valid height 200, value 500, mMaxY 1000 gives a bar 200 * 500 /
                    // 1000 = 100 px tall, rising from the plot bottom.
                    float left = startX + data.x * (mDefaultCellWidth + mDefaultGapWidth);
                    float top = mHeight - getPaddingBottom() - mPadding - mValidTotalHeight * data.value / mMaxY;
                    float right = left + mDefaultCellWidth;
                    float bottom = mHeight - getPaddingBottom() - mPadding;
                    RectF rectangle = new RectF(left, top, right, bottom);
                    Path path = new Path();
                    // The eight radii set rounding on the two top corners only; the bottom corners
                    // stay square on the axis.
                    path.addRoundRect(rectangle, new float[]{mCorner, mCorner, mCorner, mCorner, 0, 0, 0, 0}, Path.Direction.CW);
                    canvas.drawPath(path, mChartPaint);
                }
            }
        }
    }

    /**
     * 画高亮
     *
     * @param canvas
     */
    private void drawHighlight(Canvas canvas) {
        if (!mIsShowHighlight) {
            return;
        }

        // Drawn before the bars in onDraw, so bars paint over the part of the line they cover.
        if (mIsSelected && mSelectedData != null) {
            float startX = getPaddingStart() + mPadding;
            float x = startX + mSelectedData.x * (mDefaultCellWidth + mDefaultGapWidth) + mDefaultCellWidth / 2;
            Path highlightPath = new Path();
            highlightPath.moveTo(x, getPaddingTop() + mPadding);
            highlightPath.lineTo(x, mHeight - getPaddingBottom() - mPadding);
            canvas.drawPath(highlightPath, mMarkerHighlightPaint);
        }
    }

    /**
     * 画选中
     *
     * @param canvas
     */
    private void drawMarker(Canvas canvas) {
        if (!mIsShowMarker) {
            return;
        }

        // Runs after the bars so the marker is drawn on top; y is the top of the selected bar,
        // computed like drawChart's top.
        if (mIsSelected && mSelectedData != null) {
            float startX = getPaddingStart() + mPadding;
            float x = startX + mSelectedData.x * (mDefaultCellWidth + mDefaultGapWidth) + mDefaultCellWidth / 2;
            float y = mHeight - getPaddingBottom() - mPadding - mValidTotalHeight * mSelectedData.value / mMaxY;

            if (mIsSimpleMarker) {
                // 一个简单的文字说明
                Paint.FontMetrics fontMetrics = mValueTextPaint.getFontMetrics();
                float deltaY = -(fontMetrics.bottom + fontMetrics.top) / 2;
                // The baseline is raised by deltaY so the value text sits above the bar top
                // instead of being centred on it.
                canvas.drawText(String.valueOf(mSelectedData.value), x, y - deltaY, mValueTextPaint);
            } else {
                // 带有背景的marker
                String text = mSelectedData.value + " steps";
                Paint.FontMetrics fontMetrics = mMarkerTextPaint.getFontMetrics();
                float deltaY = -(fontMetrics.bottom + fontMetrics.top) / 2;
                float offset = mMarkerTextPaint.measureText(text);
                    float baseline = fontMetrics.bottom - fontMetrics.top;
                // The box is the measured text plus mMarkerPadding on every side, centred on the
                // bar top and inset by half the border width.
                mMarkerWidth = offset + mMarkerPadding * 2;
                mMarkerHeight = baseline + mMarkerPadding * 2;
                RectF rect = new RectF();
                rect.left = x - mMarkerWidth / 2 + mMarkerBorderLineWidth / 2;
                rect.right = x + mMarkerWidth / 2 - mMarkerBorderLineWidth / 2;
                rect.top = y - mMarkerHeight / 2 + mMarkerBorderLineWidth / 2;
                rect.bottom = y + mMarkerHeight / 2 - mMarkerBorderLineWidth / 2;

                // 防止文字溢出去
                if (rect.left < mPadding + getPaddingStart()) {
                    rect.left = mPadding + getPaddingStart() + mMarkerBorderLineWidth / 2;
                    rect.right = mPadding + getPaddingStart() + mMarkerWidth - mMarkerBorderLineWidth / 2;
                }
                if (rect.right > mWidth - mPadding - getPaddingEnd()) {
                    rect.right = mWidth - mPadding - getPaddingEnd() - mMarkerBorderLineWidth / 2;
                    rect.left = mWidth - mPadding - getPaddingEnd() - mMarkerWidth + mMarkerBorderLineWidth / 2;
                }
                if (rect.top < mPadding + getPaddingTop()) {
                    rect.top = mPadding + getPaddingTop() + mMarkerBorderLineWidth / 2;
                    rect.bottom = mPadding + getPaddingTop() + mMarkerHeight - mMarkerBorderLineWidth / 2;
                }
                if (rect.bottom > mHeight - mPadding - getPaddingBottom()) {
                    rect.bottom = mHeight - mPadding - getPaddingBottom() - mMarkerBorderLineWidth / 2;
                    rect.top = mHeight - mPadding - getPaddingBottom() - mMarkerHeight + mMarkerBorderLineWidth / 2;
                }

                Path path = new Path();
                path.addRoundRect(rect, mMarkerCorner, mMarkerCorner, Path.Direction.CCW);
                canvas.drawPath(path, mMarkerBgPaint);
                canvas.drawPath(path, mMarkerBorderPaint);
                // Text starts one padding in from the box's left edge and is centred vertically in
                // the padded text band.
                canvas.drawText(text,
                        rect.left + mMarkerPadding,
                        rect.top + mMarkerPadding + deltaY + baseline / 2,
                        mMarkerTextPaint);
            }

            // 外部监听
            if (mOnValueSelectListener != null) {
                // This is reached on every draw while a selection is shown, so the listener can
                // receive the same data more than once, not only after taps.
                mOnValueSelectListener.onValueSelected(mSelectedData);
            }
            if (mIsNothingSelected) {
                mIsNothingSelected = false;
            }
        } else {
            // No column, no data entry for it, or a toggled-off selection all lead here; the flag
            // keeps repeated draws from calling onNothingSelected again.
            if (!mIsNothingSelected) {
                if (mOnValueSelectListener != null) {
                    mOnValueSelectListener.onNothingSelected();
                }
                mIsNothingSelected = true;
            }
        }
    }

    /**
     * 获取按下的位置属于第几个点
     *
     * @return
     */
    private int getTouchPosition() {
        // A touch left of the plot start returns -1; this also holds before any touch, since
        // mDownX starts at 0 and the start is inset.
        float startDownX = getPaddingStart() + mPadding;
        if (mDownX < startDownX) {
            return -1;
        }
        for (int i = 0; i < mColumnNum; i++) {
            startDownX += (mDefaultCellWidth + mDefaultGapWidth);
            // Column i owns every x up to the middle of the gap on its right. Example: start 20,
            // cell 60, gap 60 puts column 0 at x up to 110 and column 1 up to 230; points past the
            // last column's boundary return -1.
            if (mDownX > startDownX - mDefaultGapWidth / 2) {
                continue;
            }
            return i;
        }

        return -1;
    }

    /**
     * 判断mDownX,mDownY是否处在最后一个结点的区域
     *
     * @return
     */
    private boolean isInLastRegion() {
        boolean isInTouchRegion = false;
        // Uses mSelectedPosition from the last draw, so the region is the column chosen by the
        // previous tap.
        ChartViewCoordinateData data = getSelectedData();
        if (data != null) {
            float startX = getPaddingStart() + mPadding;
            float left = startX + data.x * (mDefaultCellWidth + mDefaultGapWidth);
            float top = getPaddingTop() + mPadding;
            float right = left + mDefaultCellWidth;
            float bottom = mHeight - getPaddingBottom() - mPadding;
            RectF rectF = new RectF(left, top, right, bottom);
            // The region spans the full plot height and is widened by half a gap on each side,
            // matching the column boundaries used in getTouchPosition.
            isInTouchRegion = isInRectF(mDownX, mDownY, rectF, mDefaultGapWidth / 2);
        }
        return isInTouchRegion;
    }

    /**
     * 获取选中的data数据对象
     *
     * @return
     */
    private ChartViewCoordinateData getSelectedData() {
        if (mDatas != null) {
            for (int i = 0; i < mDatas.size(); i++) {
                ChartViewCoordinateData data = mDatas.get(i);
                // Returns the first entry whose x equals the column; a column with no entry yields
                // null, so nothing is shown for it.
                if (data != null && data.x == mSelectedPosition) {
                    return data;
                }
            }
        }

        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Order matters: sizes and selection first, then the highlight under the bars, and the
        // marker last so it stays on top.
        calculate(); // 计算各种宽高或差值
        drawAxisLine(canvas); // 绘制坐标轴线
        drawLineAndLabel(canvas); //绘制线和柱子下的label
        drawHighlight(canvas); // 绘制高亮
        drawChart(canvas); // 绘制柱子
        drawMarker(canvas); // 绘制选中位置
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) {
            // Returning true below claims the gesture so that ACTION_UP is delivered here after
            // ACTION_DOWN.
            return super.onTouchEvent(event);
        }

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                long currentTimeMillis = System.currentTimeMillis();
                // Ups within INTERVAL_TIME of the last accepted one are ignored and cause no
                // redraw.
                if (currentTimeMillis - mLastTime > INTERVAL_TIME) {
                    mLastTime = System.currentTimeMillis();
                    boolean isInLastRegion = isInLastRegion();
                    // Tapping the same column again toggles the marker off and on; tapping
                    // elsewhere turns selection on, and the next calculate picks the new column
                    // from mDownX.
                    if (isInLastRegion) {
                        // 在选中区域内，则切换selectedState（开<->关）
                        mIsSelected = !mIsSelected;
                    } else {
                        // 不在选中区域内，则重新选中按下位置的结点
                        mIsSelected = true;
                        // Clearing these has little lasting effect, because calculate reassigns
                        // both fields from the touch position before anything is drawn.
                        mSelectedPosition = -1;
                        mSelectedData = null;
                    }
                    invalidate();
                }
                break;
            default:
                break;
        }

        // Every event is consumed while touch is enabled, including moves, which change nothing.
        return true;
    }

    /**
     * 判断此点在不在给定矩形范围中
     *
     * @param x      此点x坐标
     * @param y      此点y坐标
     * @param rectF  矩形范围
     * @param buffer 矩形水平缓冲区域
     * @return
     */
    private boolean isInRectF(float x, float y, RectF rectF, float buffer) {
        // The buffer widens only the horizontal range; the vertical range is the rectangle's exact
        // height.
        return rectF != null &&
                (x >= rectF.left - buffer) &&
                (x <= rectF.right + buffer) &&
                (y >= rectF.top) &&
                (y <= rectF.bottom);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // AT_MOST also takes the full offered size, so wrap_content fills the parent like
        // match_parent. UNSPECIFIED keeps the previous value, which is 0 before the first measure.
        if (widthMode == MeasureSpec.EXACTLY) { // match_parent
            mWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) { // wrap_content
            mWidth = widthSize;
        }
        if (heightMode == MeasureSpec.EXACTLY) { // match_parent
            mHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) { // wrap_content
            mHeight = heightSize;
        }
        setMeasuredDimension(mWidth, mHeight);
    }

}
