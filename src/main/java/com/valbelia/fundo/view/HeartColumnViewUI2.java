/*
 * Draws a range column chart in which each data item becomes a rounded bar from its minValue to
 * its maxValue, placed in one of mColumnNum equally spaced slots, with dashed guides, bottom
 * labels, y-axis tick values and an optional tap marker. setDatas stores the data and derives the
 * y scale, onMeasure fixes the size and side inset, and onDraw hands the canvas to drawView, which
 * lays everything out from those shared fields. onTouchEvent records the finger-down point and
 * toggles whether the touched column is selected, then invalidate makes drawView draw the
 * highlight and a marker box for it. Nothing is drawn until setDatas has supplied a non-null data
 * list.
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

//条形（矩形）图
public class HeartColumnViewUI2 extends View {

    private static final String TAG = HeartColumnViewUI2.class.getSimpleName();

    /**
     * Kept so init can convert dp values to pixels after the constructor's context argument is out
     * of scope.
     */
    private Context mContext;

    //x轴坐标文字数组
    private List<String> mLabelList;
    //原始数组
    private List<String> mOriginLabelList;
    //柱状图数据
    private List<ChartViewCoordinateData> mDatas;
    /**
     * Number of horizontal slots the plot width is divided into; starts at 24 and is replaced by
     * setDatas, and a data item's x is a slot index.
     */
    private int mColumnNum;

    //控件宽高
    private int mWidth;
    /**
     * Set only in onMeasure for EXACTLY or AT_MOST specs, so it stays 0 until such a measure pass
     * happens.
     */
    private int mHeight;
    //内边距
    private float mPadding;
    //矩形图底部y轴坐标文字颜色
    private int mLabelTextColor;
    //矩形图底部y轴坐标文字大小
    private int mLabelTextSize;
    //矩形条的宽度
    private float mColumnWidth;
    //虚线的颜色
    private int mDashLineColor;
    //底部轴线颜色
    private int mAxisLineColor;
    //矩形条的颜色
    private int mChartColor;

    //是否一直显示value文字
    private boolean isAlwaysShowValueText;
    //是否显示标记点
    private boolean isShowMarker;
    //是否显示标记线
    private boolean isShowHighlight;
    //虚线线宽
    private float mDashLineStrokeWidth;
    //底部坐标轴线宽
    private float mAxisLineStrokeWidth;
    //圆角半径
    private float mCorner;

    private Paint mValueTextPaint;
    private Paint mLabelTextPaint;
    private Paint mDashLinePaint;
    private Paint mAxisLinePaint;
    private Paint mChartPaint;

    /**
     * 8 px dash followed by an 8 px gap, shared by every dashed guide through mDashLinePaint.
     */
    private PathEffect mLinePathEffect;
    //柱与柱的间隔
    private float mSpaceWidth;
    //文字颜色
    private int mValueTextColor;
    //字体大小
    private int mValueTextSize;

    /**
     * Last ACTION_DOWN position; drawView tests every column against it, so selection follows
     * where the finger went down, not where it lifted. Both start at 0.
     */
    private float mDownX;
    private float mDownY;

    /**
     * Time of the last handled ACTION_UP, used to drop taps that come within INTERVAL_TIME
     * milliseconds of the previous one.
     */
    private long mLastTime;
    /**
     * Defaults to false, so touches go to the base View until setTouchEnabled(true) is called.
     */
    private boolean mTouchEnabled;
    // 以下的变量用于显示标记
    private ChartViewCoordinateData mMarkerRelatedEntity;   //标记对应的数据实体类
    /**
     * Reset at the start of each drawView and set once a column is selected, so at most one column
     * per frame gets the highlight and marker.
     */
    private boolean mIsHaveOneReminder;
    /**
     * Cleared by tapping the already selected column again, which hides the selection; any tap
     * elsewhere sets it back to true.
     */
    private boolean mIsNeedShowOneReminder = true;
    /**
     * Defers the marker until every column has been drawn so the box is painted on top of them.
     */
    private boolean mIsNeedDrawMarker;
    /**
     * Index into mDatas of the selected column, or -1 when none; isInLastRegion uses it to detect
     * a repeat tap.
     */
    private int mLastValuePosition = -1;
    private float mMarkerWidth;   // 标记的宽度
    private float mMarkerHeight;    // 标记的高度
    /**
     * Anchor point for the marker box, captured while the columns are drawn and consumed after the
     * loop.
     */
    private float mMarkerStartX;
    private float mMarkerStartY;
    private Paint mMarkerTextPaint;
    private Paint mMarkerBgPaint;
    private Paint mMarkerBorderPaint;
    private Paint mMarkerHighlightPaint;
    private float mMarkerTextSize;  // 标记内要绘制的文字大小
    private int mMarkerTextColor;
    private int mMarkerSubTextColor;
    private float mMarkerPadding;   // 标记内形状相对于文字在外围的偏移量

    private int mMarkerBackgroundColor;
    private int mMarkerCorner;  // 标记背景框的圆角半径
    private float mMarkerBorderLineWidth;   // 标记的框线宽度
    private int mMarkerBorderLineColor;
    private int mMarkerHighlightLineWidth;
    private int mMarkerHighlightLineColor;

    private static final int DEFAULT_COLUMN_NUMBER = 24;
    private static final float DEFAULT_COLUMN_WIDTH = 6f;   // 默认柱状图的宽度
    /**
     * Y-axis step in data units: tick values and the rounded-up scale are multiples of 25.
     */
    private static final float DEFAULT_DIVIDER_Y = 25f;    // y轴分度距离
    private static final float DEFAULT_DASH_STROKE_WIDTH = 0.5f;    // 默认分割线线宽
    private static final float DEFAULT_AXIS_STROKE_WIDTH = 1f;  // 默认坐标轴线宽
    /**
     * Debounce window in milliseconds for ACTION_UP handling.
     */
    private static final int INTERVAL_TIME = 20;    // 防抖时间间隔

    /**
     * The y scale: values map from mMinY at the plot bottom to mMinY + mFormatMaxY at the plot
     * top. For max 130 and min 50 the interval is 80, 80 / 25 truncates to 3, plus 1 gives 4
     * ticks, so mFormatMaxY is 100 and the top is 150.
     */
    private float mMinY;
    private float mMaxY;
    private float mIntervalY;
    private int mDividerCountY;
    private float mFormatMaxY;

    public HeartColumnViewUI2(Context context) {
        this(context, null);
    }

    public HeartColumnViewUI2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initAttrs must run before init because init copies the colours and sizes read from
     * attributes into the paints; the other order would leave the paints with zero values.
     */
    public HeartColumnViewUI2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        //加载样式
        initAttrs(context, attrs, defStyleAttr);
        // 初始化画笔
        init();
    }

    //加载样式
    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        // Every getter below falls back to a resource colour or a dp/sp size converted to pixels
        // when the attribute is not set in XML or style.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HeartColumnViewUI2, defStyleAttr, 0);
        if (typedArray != null) {

            // 矩形图底部y轴坐标文字颜色
            mLabelTextColor = typedArray.getColor(R.styleable.HeartColumnViewUI2_labelTextColor, context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));

            // 矩形图底部y轴坐标文字大小
            mLabelTextSize = typedArray.getDimensionPixelSize(R.styleable.HeartColumnViewUI2_labelTextSize, UIUtil.sp2px(context, 8f));

            // 虚线的颜色
            mDashLineColor = typedArray.getColor(R.styleable.HeartColumnViewUI2_dashLineColor, context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));

            // 底部轴线颜色
            mAxisLineColor = typedArray.getColor(R.styleable.HeartColumnViewUI2_axisLineColor,context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));

            // 矩形条的颜色
            mChartColor = typedArray.getColor(R.styleable.HeartColumnViewUI2_chartColor, context.getResources().getColor(com.jinyichen.healthday.R.color.heart_detail_title_bg_color));

            // 文字颜色
            mValueTextColor = typedArray.getColor(R.styleable.HeartColumnViewUI2_valueTextColor, context.getResources().getColor(com.jinyichen.healthday.R.color.heart_detail_title_bg_color));

            // 文字大小
            mValueTextSize = typedArray.getDimensionPixelSize(R.styleable.HeartColumnViewUI2_valueTextSize, UIUtil.sp2px(context, 8f));

            // 标记框内文字的大小
            mMarkerTextSize = typedArray.getDimensionPixelSize(R.styleable.HeartColumnViewUI2_markerTextSize, UIUtil.sp2px(context, 12f));

            // 标记框内文字的颜色
            mMarkerTextColor = typedArray.getColor(R.styleable.HeartColumnViewUI2_markerTextColor, context.getResources().getColor(com.jinyichen.healthday.R.color.common_text_color_white));

            // 标记框内文字的颜色
            mMarkerSubTextColor = typedArray.getColor(R.styleable.HeartColumnViewUI2_markerSubTextColor, context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));

            // 标记内的形状相对于内部文字的偏移量
            mMarkerPadding = typedArray.getDimensionPixelSize(R.styleable.HeartColumnViewUI2_markerPadding, UIUtil.dip2px(context, 5f));

            // 标记框背景颜色
            mMarkerBackgroundColor = typedArray.getColor(R.styleable.HeartColumnViewUI2_markerBackgroundColor, context.getResources().getColor(com.jinyichen.healthday.R.color.common_bg_color_white));

            // 标记框背景的圆角半径
            mMarkerCorner = typedArray.getDimensionPixelSize(R.styleable.HeartColumnViewUI2_markerCorner, UIUtil.dip2px(context, 4f));

            // 标记框的线宽
            mMarkerBorderLineWidth = typedArray.getDimensionPixelSize(R.styleable.HeartColumnViewUI2_markerBorderLineWidth, UIUtil.dip2px(context, 1f));

            // 标记框的线色
            mMarkerBorderLineColor = typedArray.getColor(R.styleable.HeartColumnViewUI2_markerBorderLineColor, context.getResources().getColor(com.jinyichen.healthday.R.color.common_divider_color_middle_white));

            // 标记线的宽度
            mMarkerHighlightLineWidth = typedArray.getDimensionPixelSize(R.styleable.HeartColumnViewUI2_markerHighlightLineWidth, UIUtil.dip2px(mContext, 0.5f));

            // 标记线的颜色
            mMarkerHighlightLineColor = typedArray.getColor(R.styleable.HeartColumnViewUI2_markerHighlightLineColor, context.getResources().getColor(com.jinyichen.healthday.R.color.common_divider_color_deep_white));
            // Recycled only after all values have been read; reading from a recycled TypedArray is
            // not allowed.
            typedArray.recycle();
        }
    }

    /**
     * Builds every Paint from the values initAttrs loaded; called once from the constructor, so
     * later colour changes do not reach these paints.
     */
    private void init() {
        isAlwaysShowValueText = false;
        isShowMarker = true;
        isShowHighlight = true;
        mColumnNum = DEFAULT_COLUMN_NUMBER; // 默认24列
        mDashLineStrokeWidth = UIUtil.dip2px(mContext, DEFAULT_DASH_STROKE_WIDTH);
        mAxisLineStrokeWidth = UIUtil.dip2px(mContext, DEFAULT_AXIS_STROKE_WIDTH);
        mColumnWidth = UIUtil.dip2px(mContext, DEFAULT_COLUMN_WIDTH);
        // A corner radius of half the column width turns each bar's ends into full semicircles.
        mCorner = mColumnWidth * 1.0f / 2;

        // 设置DashPathEffect实现虚线绘制
        mLinePathEffect = new DashPathEffect(new float[]{8, 8}, 0);

        // 矩形图画笔
        mChartPaint = new Paint();
        mChartPaint.setAntiAlias(true);
        mChartPaint.setStyle(Paint.Style.FILL);
        // Stroke width equal to the column width with a round cap makes drawPoint in
        // drawChartContent draw a dot as wide as a bar, used when minValue equals maxValue.
        mChartPaint.setStrokeWidth(mColumnWidth);
        mChartPaint.setStrokeCap(Paint.Cap.ROUND);
        mChartPaint.setColor(mChartColor);

        // 矩形图顶部文值画笔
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
        mLabelTextPaint.setFakeBoldText(true);

        // 虚线画笔
        mDashLinePaint = new Paint();
        mDashLinePaint.setAntiAlias(true);
        mDashLinePaint.setStyle(Paint.Style.STROKE);
        mDashLinePaint.setStrokeWidth(mDashLineStrokeWidth);
        mDashLinePaint.setColor(mDashLineColor);
        mDashLinePaint.setPathEffect(mLinePathEffect);

        // 底部轴线画笔
        mAxisLinePaint = new Paint();
        mAxisLinePaint.setAntiAlias(true);
        mAxisLinePaint.setStyle(Paint.Style.STROKE);
        mAxisLinePaint.setStrokeWidth(mAxisLineStrokeWidth);
        mAxisLinePaint.setColor(mAxisLineColor);

        //标记边线画笔
        mMarkerBorderPaint = new Paint();
        mMarkerBorderPaint.setAntiAlias(true);
        mMarkerBorderPaint.setStyle(Paint.Style.STROKE);
        mMarkerBorderPaint.setStrokeWidth(mMarkerBorderLineWidth);
        mMarkerBorderPaint.setColor(mMarkerBorderLineColor);

        // 标记背景画笔
        mMarkerBgPaint = new Paint();
        mMarkerBgPaint.setAntiAlias(true);
        mMarkerBgPaint.setStyle(Paint.Style.FILL);
        mMarkerBgPaint.setColor(mMarkerBackgroundColor);

        // 标记文字画笔
        mMarkerTextPaint = new Paint();
        mMarkerTextPaint.setAntiAlias(true);
        mMarkerTextPaint.setStyle(Paint.Style.FILL);
        mMarkerTextPaint.setColor(mMarkerTextColor);
        mMarkerTextPaint.setTextSize(mMarkerTextSize);

        // 标记高亮线的画笔
        mMarkerHighlightPaint = new Paint();
        mMarkerHighlightPaint.setAntiAlias(true);
        mMarkerHighlightPaint.setStyle(Paint.Style.STROKE);
        mMarkerHighlightPaint.setStrokeWidth(mMarkerHighlightLineWidth);
        mMarkerHighlightPaint.setColor(mMarkerHighlightLineColor);
    }

    /**
     * Draw order is: bottom labels and dashed guides for empty slots, y-axis values, then each
     * column with its guides, text and selection, and finally the marker box. All positions sit
     * inside an inset of mPadding plus the view padding on each side.
     */
    private void drawView(Canvas canvas) {
        mIsHaveOneReminder = false;
        if (mDatas != null) {
            // A zero scale would make every y mapping below divide by zero, so it falls back to
            // the top inset when setDatas has not set it.
            if (mFormatMaxY == 0) {
                mFormatMaxY = mPadding + getPaddingTop();
            }
            // Step between slot left edges so the last slot's bar ends exactly at the right inset.
            // With width 1080, no view padding, mPadding 54, an 18 px column and 24 slots: (1080 -
            // 18 - 108) / 23 ≈ 41.48, and slot 23 ends at 54 + 23 × 41.48 + 18 ≈ 1026 = 1080 - 54.
            mSpaceWidth = (mWidth - getPaddingStart() - getPaddingEnd() - mColumnWidth - mPadding * 2) * 1.0f / (mColumnNum - 1);
            if(mLabelList != null) {
                // Labels are indexed by slot, centred under the slot's column, with the baseline
                // one text height below the plot bottom.
                for (int labelIndex = 0; labelIndex < mLabelList.size(); labelIndex++) {
                    String label = mLabelList.get(labelIndex);
                    if(!TextUtils.isEmpty(label)) {
                        canvas.drawText(label, mPadding + labelIndex * mSpaceWidth + getPaddingStart() + mColumnWidth / 2f, mHeight - getPaddingBottom() - mPadding + (mLabelTextPaint.descent() - mLabelTextPaint.ascent()), mLabelTextPaint);
                    }
                    // Scans the data for a drawable item (value, minValue and maxValue all above
                    // 0) at this slot; slots without one get a full-height dashed guide, while
                    // slots past the end of mLabelList get none.
                    boolean isContainBean = false;
                    for (int i = 0; i < mDatas.size(); i++) {
                        ChartViewCoordinateData bean = mDatas.get(i);
                        if (bean != null) {
                            isContainBean = bean.value > 0 && bean.maxValue > 0 && bean.minValue > 0 && labelIndex == bean.x;
                            if(isContainBean) {
                                break;
                            }
                        }
                    }
                    if(!isContainBean){
                        float lineStartX = mPadding + labelIndex * mSpaceWidth + getPaddingStart() + mColumnWidth *1.0f / 2;
                        float lineStartY = mHeight - getPaddingBottom() - mPadding;
                        float lineStopY = getPaddingTop() + mPadding;
                        Path dashLineEntity = new Path();
                        dashLineEntity.moveTo(lineStartX, lineStartY);
                        dashLineEntity.lineTo(lineStartX, lineStopY);
                        canvas.drawPath(dashLineEntity, mDashLinePaint);
                    }
                }
            }

            // 绘制y轴刻度值
            for (int i = 0; i < mDividerCountY; i++) {
                float axisYValue = mMinY + (i + 1) * DEFAULT_DIVIDER_Y;
                String axisValue = String.valueOf((int)axisYValue);
                float axisYValueWidth = mLabelTextPaint.measureText(axisValue);
                // Labels are centre-aligned, so centring at mPadding - width / 2 - 8 puts each
                // label's right edge 8 px left of the plot edge; the added quarter text height
                // roughly centres the digits on the tick's y.
                canvas.drawText(axisValue,mPadding - axisYValueWidth/2 - 8, mHeight - getPaddingBottom() - mPadding - (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) * (axisYValue - mMinY) * 1.0f / mFormatMaxY + (mLabelTextPaint.descent() - mLabelTextPaint.ascent()) / 4, mLabelTextPaint);
            }

            for (int i = 0; i < mDatas.size(); i++) {
                ChartViewCoordinateData bean = mDatas.get(i);
                if (bean != null) {
                    // rectF spans maxValue (top) to minValue (bottom) on the scaled axis; with a
                    // plot 600 px tall, min 50 and scale 100, an item of 80 to 120 runs from 420
                    // px to 180 px above the plot bottom. rectF1 is the column's full-height strip
                    // used for hit testing.
                    RectF rectF = new RectF(bean.x * mSpaceWidth + getPaddingStart() + mPadding, mHeight - getPaddingBottom() - mPadding - (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) * (bean.maxValue - mMinY) * 1.0f / mFormatMaxY,
                            bean.x * mSpaceWidth + getPaddingStart() + mPadding + mColumnWidth, mHeight - getPaddingBottom() - mPadding - (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) * (bean.minValue - mMinY) * 1.0f / mFormatMaxY);
                    RectF rectF1 = new RectF(bean.x * mSpaceWidth + getPaddingStart() + mPadding, getPaddingTop() + mPadding,
                            bean.x * mSpaceWidth + getPaddingStart() + mPadding + mColumnWidth, mHeight - getPaddingBottom() - mPadding);
                    boolean  isMaxEqualsMin = bean.maxValue == bean.minValue;
                    // Gap between the bar and its guides or text; a single-value item is a dot
                    // centred on rectF.top, so the gap grows by the dot's radius to clear it.
                    float textSpe = isMaxEqualsMin ? (mColumnWidth * 1.0f / 2 + 3) : 3;
                    float markerStartX = bean.x * mSpaceWidth + getPaddingStart() + mPadding + mColumnWidth * 1.0f / 2;
                    float markerStartY = rectF.top - 3;
                    float lineStartYTop = rectF.top - textSpe;

                    // A column counts as selected when value text is always shown, or when the
                    // down point lies in its widened strip, no column has been selected yet this
                    // frame and the selection is not hidden. The upper guide then starts one text
                    // height higher to leave room for the max value text, and the marker anchor
                    // moves up with it.
                    if (isAlwaysShowValueText || (isInRectF(mDownX, mDownY, rectF1, mSpaceWidth - 10) && (!mIsHaveOneReminder && mIsNeedShowOneReminder))) {
                        lineStartYTop -= ((mValueTextPaint.descent() - mValueTextPaint.ascent()) * 4 / 4) + textSpe;
                        markerStartY = lineStartYTop;
                    }
                    float lineStopYTop = getPaddingTop() + mPadding;
                    // Takes the lower of the two stop points, so when the bar top is at or above
                    // the plot top the upper guide has zero length instead of running downward.
                    lineStopYTop = (lineStopYTop > lineStartYTop) ? lineStartYTop : lineStopYTop;
                    float lineStartYBottom = mHeight - getPaddingBottom() - mPadding;
                    float lineStopYBottom = rectF.bottom;

                    if (isAlwaysShowValueText || (isInRectF(mDownX, mDownY, rectF1, mSpaceWidth - 10) && (!mIsHaveOneReminder && mIsNeedShowOneReminder))) {
                        // For the selected column the lower guide stops farther below the bar,
                        // leaving room for the minValue text drawn there.
                        lineStopYBottom += textSpe + (mValueTextPaint.descent() - mValueTextPaint.ascent()) * 3 / 4 + textSpe;
                    }
                    // Items without positive value, minValue and maxValue are skipped entirely: no
                    // bar, guides or text.
                    if (bean.value > 0 && bean.maxValue > 0 && bean.minValue > 0) {
                        // The selected column gets a solid full-height highlight instead of its
                        // two dashed guides.
                        if (isShowMarker && isInRectF(mDownX, mDownY, rectF1, mSpaceWidth - 10) && (!mIsHaveOneReminder && mIsNeedShowOneReminder)) {
                            drawHighlight(canvas, markerStartX);
                        } else {
                            drawDashLine(canvas, markerStartX, markerStartX, lineStartYTop, lineStopYTop, markerStartX, markerStartX, lineStartYBottom, lineStopYBottom);
                        }
                        drawChartContent(canvas, isMaxEqualsMin, markerStartX, rectF.top, rectF);
                        // In marker mode the selection is only recorded here; the box itself is
                        // drawn after the loop. The first matching item in mDatas order wins
                        // because mIsHaveOneReminder blocks later matches.
                        if (isShowMarker) {
                            if (isInRectF(mDownX, mDownY, rectF1, mSpaceWidth - 10) && (!mIsHaveOneReminder && mIsNeedShowOneReminder)) {
                                mIsHaveOneReminder = true;
                                mLastValuePosition = i;
                                mIsNeedDrawMarker = true;
                                mMarkerStartX = markerStartX;
                                mMarkerStartY = markerStartY;
                                mMarkerRelatedEntity = bean;
                            }
                        } else {
                            // Without the marker, values are written as text instead: above and
                            // below every drawable column in always-show mode, otherwise only for
                            // the selected one.
                            if (isAlwaysShowValueText) {
                                canvas.drawText(String.valueOf(bean.maxValue), markerStartX, rectF.top - textSpe - (mValueTextPaint.descent() - mValueTextPaint.ascent()) / 4, mValueTextPaint);
                                canvas.drawText(String.valueOf(bean.minValue), markerStartX, lineStopYBottom - textSpe, mValueTextPaint);
                            } else {
                                if (isInRectF(mDownX, mDownY, rectF1, mSpaceWidth - 10) && (!mIsHaveOneReminder && mIsNeedShowOneReminder)) {
                                    mIsHaveOneReminder = true;
                                    mLastValuePosition = i;
                                    canvas.drawText(String.valueOf(bean.maxValue), markerStartX, rectF.top - textSpe - (mValueTextPaint.descent() - mValueTextPaint.ascent()) / 8, mValueTextPaint);
                                    canvas.drawText(String.valueOf(bean.minValue), markerStartX, lineStopYBottom - textSpe, mValueTextPaint);
                                }
                            }
                        }
                    }
                }
            }
            // Cleared before drawing so the marker is not drawn again unless the next frame
            // selects a column again.
            if (mIsNeedDrawMarker) {
                mIsNeedDrawMarker = false;
                drawMarker(canvas, mMarkerRelatedEntity, mMarkerStartX, mMarkerStartY);
            }
        }
    }

    /**
     * Draws two vertical dashed segments for one column: one from above the bar toward the plot
     * top, one from the plot bottom up to below the bar.
     */
    private void drawDashLine(Canvas canvas, float upLineStartX, float upLineStopX, float upLineStartY, float upLineStopY, float bottomLineStartX, float bottomLineStopX, float bottomLineStartY, float bottomLineStopY) {
        Path dashLineTopEntity = new Path();
        dashLineTopEntity.moveTo(upLineStartX, upLineStartY);
        dashLineTopEntity.lineTo(upLineStopX, upLineStopY);
        canvas.drawPath(dashLineTopEntity, mDashLinePaint);
        Path dashLineBottomEntity = new Path();
        dashLineBottomEntity.moveTo(bottomLineStartX, bottomLineStartY);
        dashLineBottomEntity.lineTo(bottomLineStopX, bottomLineStopY);
        canvas.drawPath(dashLineBottomEntity, mDashLinePaint);
    }

    /**
     * When highlighting is off, the selected column gets neither this line nor its dashed guides,
     * because the caller takes this branch instead of drawDashLine.
     */
    private void drawHighlight(Canvas canvas, float markerStartX) {
        if (!isShowHighlight) {
            return;
        }
        Path highlightEntity = new Path();
        highlightEntity.moveTo(markerStartX, getPaddingTop() + mPadding);
        highlightEntity.lineTo(markerStartX, mHeight - getPaddingBottom() - mPadding);
        canvas.drawPath(highlightEntity, mMarkerHighlightPaint);
    }

    /**
     * A single-value item becomes a dot of bar width through the round-cap stroke set in init;
     * otherwise the bar is a rounded rectangle filled with the same paint.
     */
    private void drawChartContent(Canvas canvas, boolean isMaxEqualsMin, float startX, float startY, RectF rect) {
        if (isMaxEqualsMin) {
            canvas.drawPoint(startX, startY, mChartPaint);
        } else {
            Path columnEntity = new Path();
            columnEntity.addRoundRect(rect, mCorner, mCorner, Path.Direction.CW);
            canvas.drawPath(columnEntity, mChartPaint);
        }
    }

    /**
     * 绘制标记框
     *
     * @param canvas       Canvas对象
     * @param targetBean   标记框中要绘制的内容
     * @param targetOriginX 标记在图表中的点的中心x坐标
     * @param targetOriginY 标记在图表中的点的中心y坐标
     */
    private void drawMarker(Canvas canvas, ChartViewCoordinateData targetBean, float targetOriginX, float targetOriginY) {
        if (targetBean == null) {
            return;
        }
        // targetBean.x must be a valid index into mOriginLabelList when that list is set, or
        // List.get throws.
        String text1 = mOriginLabelList == null ? "" : mOriginLabelList.get(targetBean.x);
        String text2 = targetBean.minValue + "~" + targetBean.maxValue + " bpm";
        float maxContentWidth = Math.max(mMarkerTextPaint.measureText(text1), mMarkerTextPaint.measureText(text2));
        float contentHeight = mMarkerTextPaint.descent() - mMarkerTextPaint.ascent();
        mMarkerWidth = maxContentWidth + 2 * mMarkerPadding;        // 标记框宽度为最宽内容宽度 + 相对于边界的padding
        mMarkerHeight = contentHeight * 2 + 3 * mMarkerPadding;        // 标记框高度为两行文字高度 + 间距 + 上下padding
        RectF rectF = new RectF();  // 标记框的矩形范围

        // The box is centred on the anchor, and each edge is moved inward by half the border width
        // so the stroke stays within the computed size.
        rectF.left = targetOriginX - mMarkerWidth / 2 + mMarkerBorderLineWidth / 2;
        rectF.right = targetOriginX + mMarkerWidth / 2 - mMarkerBorderLineWidth / 2;
        rectF.top = targetOriginY - mMarkerHeight / 2 + mMarkerBorderLineWidth / 2;
        rectF.bottom = targetOriginY + mMarkerHeight / 2 - mMarkerBorderLineWidth / 2;

        // Each check moves the box back inside the plot area, left then right then top then
        // bottom. For an anchor at x 60, box width 200 and plot left 54, the left edge would be
        // -40 and is moved to 54. If the box is wider than the plot, the right-edge check runs
        // last and wins.
        if (rectF.left < mPadding + getPaddingStart()) {    // 标记框的范围大于view左边界
            rectF.left = mPadding + getPaddingStart() + mMarkerBorderLineWidth / 2;
            rectF.right = mPadding + getPaddingStart() + mMarkerWidth - mMarkerBorderLineWidth / 2;
        }
        if (rectF.right > mWidth - mPadding - getPaddingEnd()) {    // 标记框的范围大于view右边界
            rectF.right = mWidth - mPadding - getPaddingEnd() - mMarkerBorderLineWidth / 2;
            rectF.left = mWidth - mPadding - getPaddingEnd() - mMarkerWidth + mMarkerBorderLineWidth / 2;
        }
        if (rectF.top < mPadding + getPaddingTop()) { // 标记框的范围大于view上边界
            rectF.top = mPadding + getPaddingTop() + mMarkerBorderLineWidth / 2;
            rectF.bottom = mPadding + getPaddingTop() + mMarkerHeight - mMarkerBorderLineWidth / 2;
        }
        if (rectF.bottom > mHeight - mPadding - getPaddingBottom()) {   // 标记框的范围大于view下边界
            rectF.bottom = mHeight - mPadding - getPaddingBottom() - mMarkerBorderLineWidth / 2;
            rectF.top = mHeight - mPadding - getPaddingBottom() - mMarkerHeight + mMarkerBorderLineWidth / 2;
        }

        Path dataMarkerEntity = new Path();
        dataMarkerEntity.addRoundRect(rectF, mMarkerCorner, mMarkerCorner, Path.Direction.CCW);
        canvas.drawPath(dataMarkerEntity, mMarkerBgPaint);
        canvas.drawPath(dataMarkerEntity, mMarkerBorderPaint);

        // The first line uses the secondary colour; the paint is switched back afterwards so the
        // second line and later frames use the main text colour.
        mMarkerTextPaint.setColor(mMarkerSubTextColor);
        // Baselines sit about three quarters of a line height below each line's top, which
        // approximates the font's ascent.
        canvas.drawText(text1, mMarkerPadding + rectF.left, mMarkerPadding + rectF.top + 3 * contentHeight / 4, mMarkerTextPaint);
        mMarkerTextPaint.setColor(mMarkerTextColor);
        canvas.drawText(text2, mMarkerPadding + rectF.left, mMarkerPadding + rectF.top + contentHeight + mMarkerPadding + 3 * contentHeight / 4, mMarkerTextPaint);
    }

    /**
     * Draws the bottom axis along the plot bottom and the left axis along the plot's left edge,
     * both offset by half the stroke so they sit just outside the plot area.
     */
    private void drawAxisLine(Canvas canvas) {
        //底部轴线与左侧轴线
        if (mDatas != null) {
            canvas.drawLine(mPadding + 0f + getPaddingStart(), mHeight - getPaddingBottom() + mAxisLineStrokeWidth / 2 - mPadding,
                    mWidth - mPadding - getPaddingEnd(), mHeight - getPaddingBottom() + mAxisLineStrokeWidth / 2 - mPadding, mAxisLinePaint);
            canvas.drawLine(mPadding + 0f + getPaddingStart() - mAxisLineStrokeWidth / 2, mHeight - getPaddingBottom() + mAxisLineStrokeWidth - mPadding,
                    mPadding + 0f + getPaddingStart() - mAxisLineStrokeWidth / 2, getPaddingTop() + mPadding,  mAxisLinePaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawView(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // EXACTLY and AT_MOST take the given size. UNSPECIFIED keeps the stored size unchanged.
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
        // Side inset used throughout drawing and touch testing: one twentieth of the width, for
        // example 54 px for a 1080 px wide view.
        mPadding = this.mWidth * 1.0f / 20;     // 默认设置为view宽的1/20的padding
        // Same formula as in drawView; drawView recomputes it on every frame, so this value
        // matters only for touch testing before the first draw.
        mSpaceWidth = ((this.mWidth - getPaddingStart() - getPaddingEnd()) - mColumnWidth - mPadding * 2) * 1.0f / (mColumnNum - 1);     // 默认间距等分排列
        setMeasuredDimension(mWidth, mHeight);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Uses mWidth and mPadding stored by onMeasure rather than the w argument, so it only
        // repeats the onMeasure result.
        mSpaceWidth = ((this.mWidth - getPaddingStart() - getPaddingEnd()) - mColumnWidth - mPadding * 2) * 1.0f / (mColumnNum - 1);     // 默认间距等分排列
    }

    /**
     * 设置绘制数据
     * y轴按每25为一刻度，最大刻度由最大值与最小值之差向上取整得到
     *
     * @param datas 绘制数据
     * @param mOriginLabelList label原始对应项
     * @param labelList label原始项
     * @param maxValueY y轴最大值
     * @param minValueY y轴最小值
     * @param columnNum 一共分几列
     */
    public void setDatas(List<ChartViewCoordinateData> datas, List<String> mOriginLabelList, List<String> labelList, float maxValueY, float minValueY, int columnNum) {
        this.mDatas = datas;
        this.mOriginLabelList = mOriginLabelList;
        this.mLabelList = labelList;
        this.mMaxY = maxValueY <= 0 ? 100 : maxValueY;
        this.mMinY = minValueY;
        if(mMinY >= mMaxY) {
            mMinY = 0;
        }
        mIntervalY = mMaxY - mMinY;
        mDividerCountY = (int) (mIntervalY / DEFAULT_DIVIDER_Y) + 1;
        mFormatMaxY = mDividerCountY * DEFAULT_DIVIDER_Y;
        this.mColumnNum = columnNum;
    }


    //点击判断区域
    private boolean isInRectF(float mDownX, float mDownY, RectF rectF, float mSpaceWidth) {
        if (rectF != null && mDownX >= rectF.left - mSpaceWidth / 2 && mDownX <= rectF.right + mSpaceWidth / 2 && mDownY >= rectF.top && mDownY <= rectF.bottom) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the previously selected column's full-height strip from the current layout and
     * tests the latest down point against it, so onTouchEvent can tell a repeat tap on the same
     * column from a tap elsewhere.
     */
    private boolean isInLastRegion() {
        if (mLastValuePosition >= 0 && mLastValuePosition < mDatas.size()) {
            ChartViewCoordinateData barChartViewBean = mDatas.get(mLastValuePosition);
            if (barChartViewBean != null) {
                RectF rectF = new RectF(barChartViewBean.x * mSpaceWidth + getPaddingStart() + mPadding, mHeight - getPaddingBottom() - mPadding - (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) * barChartViewBean.value * 1.0f / mMaxY ,
                        barChartViewBean.x * mSpaceWidth + getPaddingStart() + mPadding + mColumnWidth, mHeight - getPaddingBottom() - mPadding);
                RectF rectF1 = new RectF(barChartViewBean.x * mSpaceWidth + getPaddingStart() + mPadding, getPaddingTop() + mPadding,
                        barChartViewBean.x * mSpaceWidth + getPaddingStart() + mPadding + mColumnWidth, mHeight - getPaddingBottom() - mPadding);
                return isInRectF(mDownX, mDownY, rectF1, mSpaceWidth - 10);
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When touch is disabled the event goes to the base View, so the chart selection never
        // changes.
        if (!mTouchEnabled) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the position is stored here; the selection is worked out on ACTION_UP and
                // in drawView.
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Taps within 20 ms of the last handled one are ignored. A repeat tap on the
                // selected column toggles the selection's visibility, and any other tap makes the
                // selection visible and forgets the old index. invalidate lets drawView choose the
                // column from the stored down point.
                if (System.currentTimeMillis() - mLastTime > INTERVAL_TIME) {
                    mLastTime = System.currentTimeMillis();
                    if (isInLastRegion()) {
                        mIsNeedShowOneReminder = !mIsNeedShowOneReminder;
                    } else {
                        mIsNeedShowOneReminder = true;
                        mLastValuePosition = -1;
                    }
                    invalidate();
                }
                break;
        }
        // Returning true while enabled keeps the gesture's later events, including ACTION_UP,
        // coming to this view.
        return true;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.mTouchEnabled = touchEnabled;
    }
}
