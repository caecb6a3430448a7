/*
 * Draws a sleep-stage chart as a custom Android view. Each SleepData record becomes a horizontal
 * bar whose width is its duration in minutes and whose row is its stage. All bars are joined into
 * one rounded, gradient-filled outline above a dashed time axis with hourly labels. Callers pass a
 * list through updateDataAndRefresh, and each non-empty draw runs calculate for row heights and
 * pixels per minute before painting the axis, the outline and the marker. onTouchEvent only
 * records the tap; the next draw finds the tapped bar from that X, marks it, and tells the
 * listener the record or that nothing is selected.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.util.UIUtil;
import com.pelrinor.weloopbtsmartdevice.data.greendao.SleepData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds the layout, touch and selection state for one chart. Attribute-based sizes are set once in
 * the constructor; row sizes, scale and shift are rewritten from the view size and data on every
 * non-empty draw.
 */
public class SleepChartViewUI3 extends View{
    private static final String TAG = SleepChartViewUI3.class.getSimpleName();
    /**
     * Two-stop colour pair for the vertical highlight line; onMeasure builds a mirrored gradient
     * from them over the top half of the view.
     */
    private static final int[] SECTION_COLORS5 = {
            Color.parseColor("#ffffff"),
            Color.parseColor("#a1a1a1")};

    // 最小宽度，以分钟为单位
    private static final int MIN_WIDTH = 10;

    private Context mContext;

    private int defaultTypeCount = 4;             // 类型数量
    private float defaultCellHeight;              // 类型高度

    /**
     * With the default ratio of 1 each gap is as tall as a row, so four rows plus three gaps split
     * the height into seven equal parts.
     */
    private float defaultGapCellRatio = 1;        // 间隔占类型数量的比例
    private float defaultGapHeight;               // 间隔高度

    private float defaultPaddingTop;              // 上内边距
    private float defaultPaddingBottom;           // 底部内边距
    private float defaultPaddingLeft;             // 左内边距
    private float defaultPaddingRight;            // 右内边距

    private float defaultRadius;                  // 圆角半径

    /**
     * Horizontal shift applied to a bar edge wherever the stage changes; the joint moves left by
     * this much when the next bar is in a larger row and right otherwise.
     */
    private float defaultLinkWidth;               // 相邻间连接线

    private float defaultXAxisLineWidth;          // X轴线宽度
    private float defaultXAxisDashWidth;          // X轴虚线宽度
    private float defaultXAxisDashGapWidth;       // X轴虚线间隔
    private int defaultXAxisLineColor;            // X轴线颜色
    private float defaultXAxisMarginBottom;       // X轴底部间隔

    private float defaultChartToAxisMarginBottom; // Chart to 坐标轴 底部间隔

    private int defaultXAxisLabelTextColor;       // X轴文字颜色
    private float defaultXAxisLabelTextSize;      // X轴文字大小
    private float defaultXAxisLabelMarginTop;     // X轴文字到X轴距离

    private float defaultAxisLabelStrokeWidth;

    private float mDownX;                         // 触摸按下的位置X
    private float mDownY;                         // 触摸按下的位置Y

    private float defaultMarkerHighlightLineWidth;// 高亮线的宽度

    private int defaultMarkerBackgroundColor;     // 标志背景颜色

    private Paint mPaint;                         // 柱形图画笔
    private Paint xAxisLabelTextPaint;            // X轴文字画笔
    private Paint xAxisLinePaint;                 // X轴线画笔
    private Paint mMarkerBgPaint;                 // 标志背景画笔
    private Paint mMarkerHighlightPaint;          // 标志高亮画笔

    private int mWidth;                           // view 宽
    private int mHeight;                          // view 高

    /**
     * Pixels between the left padding and the first start, measured from the top of its hour.
     * onDraw translates the bars by this amount, and touch tests add it back because touch
     * coordinates are not translated.
     */
    private float diffX;                          // x轴偏移量
    private float defaultScaleX;                  // x轴缩放,一分钟几个像素

    /**
     * Replaced as a whole by updateDataAndRefresh. The first record's start and the last record's
     * end define the time span of the chart.
     */
    private List<SleepData> sleepDataList = new ArrayList<>();
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    /**
     * Set once onNothingSelected has been sent, so the listener hears it only on the change from a
     * selection to none.
     */
    private boolean mIsNothingSelected;

    /**
     * Set only in drawMarker when the touched index is valid and showing is enabled, and cleared
     * there right after it is read.
     */
    private boolean mIsNeedDrawMarker;
    /**
     * 开启触摸使能
     */
    private boolean mTouchEnabled = true;

    /**
     * Corner codes for mArcTo. Each names the corner of a rounded box whose quarter arc is drawn,
     * not the direction of travel.
     */
    private final static int LEFT_BOTTOM_CORNER = 0x3;
    private final static int RIGHT_BOTTOM_CORNER = 0x2;
    private final static int RIGHT_TOP_CORNER = 0x1;
    private final static int LEFT_TOP_CORNER = 0x4;

    /**
     * OnValueSelectListener
     */
    private OnValueSelectListener mOnValueSelectListener;

    /**
     * 标志背景颜色
     */
    private int[] markerBackgroundColors;
    /**
     * 上一次选中的值得position
     */
    private int mLastValuePosition = -1;
    /**
     * 记录上一次按下屏幕的时间
     * 过滤抖动事件
     */
    private long mLastTime;
    /**
     * 过滤抖动事件
     */
    private final static int INTERVAL_TIME = 20;
    /**
     * 是否需要显示一个Marker和一个highlight
     */
    private boolean mIsNeedShowOneReminder = true;

    /**
     * Callback fired from inside onDraw; onValueSelected is called on every redraw while a bar
     * stays marked, not just once per tap.
     */
    public interface OnValueSelectListener {
        /**
         * 到达某个位置
         *
         * @param sleepData data
         */
        void onValueSelected(SleepData sleepData);

        /**
         * 什么都没选
         */
        void onNothingSelected();
    }

    public void setOnValueSelectListener(OnValueSelectListener onValueSelectListener) {
        this.mOnValueSelectListener = onValueSelectListener;
    }

    public SleepChartViewUI3(Context context) {
        this(context, null);
    }

    public SleepChartViewUI3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context  上下文
     * @param attrs    attrs
     * @param defStyle defStyle
     */
    public SleepChartViewUI3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // Attributes must be read before init, because init copies colours, sizes and stroke
        // widths from those fields into the paints.
        initAttrs(context, attrs, defStyle);
        init();
    }

    private void initAttrs(Context context, AttributeSet attrs, int defStyle) {
        // Reads attributes from the layout and the given default style; each dimension lookup
        // falls back to a density-converted default when the attribute is absent.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SleepChartViewUI3, defStyle, 0);
        if (ta != null) {
            defaultPaddingTop = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_all_padding, UIUtil.dip2px(mContext, 5));
            defaultPaddingTop = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_vertical_padding, UIUtil.dip2px(mContext, 5));
            defaultPaddingTop = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_top_padding, UIUtil.dip2px(mContext, 5));
            defaultPaddingBottom = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_all_padding, UIUtil.dip2px(mContext, 5));
            defaultPaddingBottom = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_vertical_padding, UIUtil.dip2px(mContext, 5));
            defaultPaddingBottom = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_bottom_padding, UIUtil.dip2px(mContext, 5));
            defaultPaddingLeft = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_all_padding, UIUtil.dip2px(mContext, 20));
            defaultPaddingLeft = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_horizontal_padding, UIUtil.dip2px(mContext, 20));
            defaultPaddingLeft = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_left_padding, UIUtil.dip2px(mContext, 20));
            defaultPaddingRight = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_all_padding, UIUtil.dip2px(mContext, 20));
            defaultPaddingRight = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_horizontal_padding, UIUtil.dip2px(mContext, 20));
            defaultPaddingRight = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_right_padding, UIUtil.dip2px(mContext, 20));
            defaultRadius = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_rounded_corner_radius, UIUtil.dip2px(mContext, 5));
            defaultLinkWidth = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_link_width, UIUtil.dip2px(mContext, 1));

            // Ratio and row count are plain numbers, not dimensions, so the fields' initial values
            // serve as their fallbacks.
            defaultGapCellRatio = ta.getFloat(R.styleable.SleepChartViewUI3_gap_cell_ratio, defaultGapCellRatio);
            defaultTypeCount = ta.getInt(R.styleable.SleepChartViewUI3_type_count, defaultTypeCount);

            defaultXAxisLineColor = ta.getColor(R.styleable.SleepChartViewUI3_x_axis_line_color, context.getResources().getColor(com.jinyichen.healthday.R.color.color_777777));
            defaultXAxisLineWidth = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_x_axis_line_width, UIUtil.dip2px(mContext, 1));
            defaultXAxisDashWidth = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_x_axis_dash_width, UIUtil.dip2px(mContext, 4));
            defaultXAxisDashGapWidth = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_x_axis_dash_gap_width, UIUtil.dip2px(mContext, 4));
            defaultXAxisMarginBottom = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_x_axis_margin_bottom, UIUtil.dip2px(mContext, 10));
            defaultXAxisLabelMarginTop = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_x_axis_label_margin_top, UIUtil.dip2px(mContext, 0));
            defaultXAxisLabelTextColor = ta.getColor(R.styleable.SleepChartViewUI3_x_axis_label_text_color, context.getResources().getColor(com.jinyichen.healthday.R.color.color_777777));
            defaultXAxisLabelTextSize = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_x_axis_label_text_size, UIUtil.sp2px(mContext, 10));

            // The fallback here is 2 raw pixels, not converted from dp like the other sizes.
            defaultAxisLabelStrokeWidth = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_axis_label_stroke_width, 2);

            defaultMarkerHighlightLineWidth = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_marker_highlight_line_width, UIUtil.dip2px(mContext, 1));

            defaultMarkerBackgroundColor = ta.getColor(R.styleable.SleepChartViewUI3_marker_background_color, context.getResources().getColor(com.jinyichen.healthday.R.color.deep_sleep_selected_color));

            // Space between the bottom of the lowest row and the axis area; both calculate and
            // drawSleepData subtract it.
            defaultChartToAxisMarginBottom = ta.getDimensionPixelSize(R.styleable.SleepChartViewUI3_chart_to_axis_margin_bottom, UIUtil.dip2px(mContext, 20));
            // Returns the TypedArray to the system pool; no attribute can be read from it after
            // this.
            ta.recycle();
        }
    }

    private void init() {
        // Marker fill colours for row indices 0 to 3; drawMarker picks one by the mapped sleep
        // type modulo four.
        markerBackgroundColors = new int[]{mContext.getResources().getColor(com.jinyichen.healthday.R.color.wakeup_sleep_selected_color), mContext.getResources().getColor(com.jinyichen.healthday.R.color.eye_movement_sleep_selected_color), mContext.getResources().getColor(com.jinyichen.healthday.R.color.light_sleep_selected_color)
                , mContext.getResources().getColor(com.jinyichen.healthday.R.color.deep_sleep_selected_color)};
        mPaint = new Paint();
        //设置抗锯齿
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(UIUtil.dip2px(mContext, defaultLinkWidth));

        xAxisLabelTextPaint = new Paint();
        xAxisLabelTextPaint.setAntiAlias(true);
        xAxisLabelTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        xAxisLabelTextPaint.setColor(defaultXAxisLabelTextColor);
        xAxisLabelTextPaint.setTextSize(defaultXAxisLabelTextSize);
        // FILL_AND_STROKE with this width draws the label glyphs slightly heavier than a plain
        // fill.
        xAxisLabelTextPaint.setStrokeWidth(defaultAxisLabelStrokeWidth);

        xAxisLinePaint = new Paint();
        xAxisLinePaint.setAntiAlias(true);
        xAxisLinePaint.setStyle(Paint.Style.FILL);
        xAxisLinePaint.setColor(defaultXAxisLineColor);
        xAxisLinePaint.setStrokeWidth(defaultXAxisLineWidth);

        mMarkerBgPaint = new Paint();
        mMarkerBgPaint.setAntiAlias(true);
        mMarkerBgPaint.setStyle(Paint.Style.FILL);
        mMarkerBgPaint.setColor(defaultMarkerBackgroundColor);

        mMarkerHighlightPaint = new Paint();
        mMarkerHighlightPaint.setAntiAlias(true);
        mMarkerHighlightPaint.setStyle(Paint.Style.STROKE);
        // Round caps for the highlight line; its gradient shader is attached in onMeasure once the
        // height is known.
        mMarkerHighlightPaint.setStrokeCap(Paint.Cap.ROUND);
        mMarkerHighlightPaint.setStrokeWidth(defaultMarkerHighlightLineWidth);
    }

    /**
     * Derives row height, gap height, pixels per minute and the leading shift from the current
     * size and data; onDraw calls it first on every non-empty draw. With an empty list only the
     * row sizes change, and a parse failure leaves the previous scale and shift in place.
     */
    private void calculate() {
        float tempDrawWidth = mWidth - defaultPaddingLeft - defaultPaddingRight;
        float tempDrawHeight = mHeight - defaultPaddingTop - defaultPaddingBottom - defaultXAxisMarginBottom - defaultChartToAxisMarginBottom;

        // Example: 280 px of drawable height, four rows and ratio 1 give 280 / (4 + 3) = 40 px per
        // row and 40 px per gap.
        defaultCellHeight = tempDrawHeight / (defaultTypeCount + (defaultTypeCount - 1) * defaultGapCellRatio);
        defaultGapHeight = defaultCellHeight * defaultGapCellRatio;

        if (sleepDataList != null && sleepDataList.size() > 0) {
            // Sums durations after getSleepTime's ten-minute floor, so very short records make the
            // chart span a little longer than the real time.
            float tempTotalSleepTime = 0;
            try {
                for (SleepData sleepData : sleepDataList) {
                    tempTotalSleepTime += getSleepTime(sleepData);
                }
                Date startSleepDate = simpleDateFormat.parse(sleepDataList.get(0).getStarttimes());
                Date endSleepDate = simpleDateFormat.parse(sleepDataList.get(sleepDataList.size() - 1).getEndTime());
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTime(startSleepDate);
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(endSleepDate);
                // Minutes from the top of the start hour to the first start, truncated by integer
                // division; at 23:20:30 this is (20*60 + 30) / 60 = 20.
                int tempStartTime = startCalendar.get(Calendar.MINUTE) * 60 + startCalendar.get(Calendar.SECOND);
                tempStartTime /= 60;
                // Minutes from the last end to the next whole hour. At 06:45:00 this is (15*60) /
                // 60 = 15, and an end exactly on the hour gives a full 60.
                int tempEndTime = (60 - endCalendar.get(Calendar.MINUTE)) * 60 - endCalendar.get(Calendar.SECOND);
                tempEndTime /= 60;
                // Fits whole hours to the width. 23:20 to 06:45 is 445 minutes; adding 20 and 15
                // makes 480, so 960 px gives 2 px per minute, and the labels from 23:00 to 07:00
                // fall on hour boundaries.
                defaultScaleX = tempDrawWidth / (tempTotalSleepTime + tempStartTime + tempEndTime);
                // With the numbers above, the bars start 20 * 2 = 40 px right of the left padding,
                // which is where 23:20 falls on the axis.
                diffX = tempStartTime * defaultScaleX;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth = getSize(mWidth, widthMeasureSpec);
        mHeight = getSize(mHeight, heightMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);
        // The gradient runs from y = 0 to half the height and is mirrored, so the highlight line
        // shifts one way across the top half and back across the bottom half.
        LinearGradient mLinearGradient5 = new LinearGradient(0, 0, 0, mHeight / 2, SECTION_COLORS5,
                new float[]{0, 1f}, Shader.TileMode.MIRROR);
        mMarkerHighlightPaint.setShader(mLinearGradient5);
    }

    /**
     * Picks a dimension from a measure spec. AT_MOST gives the smaller of defaultSize and the
     * offered size, EXACTLY gives the offered size, and UNSPECIFIED keeps defaultSize.
     */
    private int getSize(int defaultSize, int measureSpec) {
        int result = defaultSize;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case View.MeasureSpec.AT_MOST:
                result = Math.min(defaultSize, specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null or empty list draws nothing at all, not even the axis, and so sends no selection
        // callbacks.
        if (sleepDataList == null || sleepDataList.size() == 0) {
            Log.e(TAG, "sleep data is empty");
            return;
        }
        // Must run before every draw step below, since they all read the row sizes, scale and
        // shift it sets.
        calculate();
        // Drawn before the translate, so the axis dashes and labels stay anchored to the paddings.
        drawAxisLineAndLabel(canvas);
        canvas.save();
        // Bars and marker are laid out from defaultPaddingLeft; shifting by diffX moves them to
        // where their first start falls within its hour.
        canvas.translate(diffX, 0f);
        drawSleepData(canvas);
        drawMarker(canvas);
        canvas.restore();

    }

    /**
     * Maps the last ACTION_DOWN X to a record index by walking cumulative bar widths from the
     * shifted start. It returns -1 when the touch is left of the first bar or right of the last.
     * Example: with the start at 100 px and widths 40 and 60, X = 150 passes 140 and stops at 200,
     * giving index 1.
     */
    private int getTouchPosition() {
        float tempX = defaultPaddingLeft + diffX;
        if (mDownX < tempX) {
            return -1;
        }
        for (int i = 0; i < sleepDataList.size(); i++) {
            SleepData sleepData = sleepDataList.get(i);
            // Null records are skipped and add no width.
            if (sleepData != null) {
                tempX += getSleepTime(sleepData) * defaultScaleX;
                Log.d(TAG, "tempX=" + tempX + "," + "mDownX=" + mDownX);
                // A touch exactly on a boundary belongs to the left bar, since only an X strictly
                // greater moves on.
                if (mDownX > tempX) {
                    continue;
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * 画圆弧工具方法
     *
     * @param path       path
     * @param startPoint 起始点
     * @param endPoint   结束点
     * @param direction  方向 {@link #RIGHT_BOTTOM_CORNER}，{@link #LEFT_BOTTOM_CORNER}，{@link #LEFT_TOP_CORNER}，{@link #RIGHT_TOP_CORNER}
     */
    private Point mArcTo(Path path, Point startPoint, Point endPoint, int direction) {
        Log.v(TAG, String.format("mArcTo: %s %s type: %d", startPoint.toFormatString(), endPoint.toFormatString(), direction));
        float diffX = Math.abs(endPoint.x - startPoint.x);
        float diffY = Math.abs(endPoint.y - startPoint.y);
        // The oval is centred on the corner of the two points' bounding box opposite the named
        // corner, so the arc bulges toward that corner. RIGHT_BOTTOM_CORNER, for example, centres
        // it at the smaller x and smaller y.
        float left = Math.min(startPoint.x, endPoint.x);
        float top = Math.min(startPoint.y, endPoint.y);
        RectF oval = new RectF();
        // In each case the sign of the sweep follows which point lies further left, so the arc
        // runs from startPoint toward endPoint; angles grow clockwise on screen, with 90 pointing
        // down.
        switch (direction) {
            case RIGHT_BOTTOM_CORNER:
                if (startPoint.x > endPoint.x) {
                    oval.set(left - diffX, top - diffY, left + diffX, top + diffY);
                    // arcTo with forceMoveTo false first draws a straight line from the current
                    // point to the arc's start, so the outline stays connected.
                    path.arcTo(oval, 0, 90, false);
                } else {
                    oval.set(left - diffX, top - diffY, left + diffX, top + diffY);
                    path.arcTo(oval, 90, -90, false);
                }
                break;
            case RIGHT_TOP_CORNER:
                if (startPoint.x < endPoint.x) {
                    oval.set(left - diffX, top, left + diffX, top + 2 * diffY);
                    path.arcTo(oval, 270, 90, false);
                } else {
                    oval.set(left - diffX, top, left + diffX, top + 2 * diffY);
                    path.arcTo(oval, 0, -90, false);
                }
                break;
            case LEFT_BOTTOM_CORNER:
                if (startPoint.x > endPoint.x) {
                    oval.set(left, top - diffY, left + 2 * diffX, top + diffY);
                    path.arcTo(oval, 90, 90, false);
                } else {
                    oval.set(left, top - diffY, left + 2 * diffX, top + diffY);
                    path.arcTo(oval, 180, -90, false);
                }
                break;
            case LEFT_TOP_CORNER:
                if (startPoint.x < endPoint.x) {
                    oval.set(left, top, left + 2 * diffX, top + 2 * diffY);
                    path.arcTo(oval, 180, 90, false);
                } else {
                    oval.set(left, top, left + 2 * diffX, top + 2 * diffY);
                    path.arcTo(oval, 270, -90, false);
                }
                break;
        }
        // Snaps the path end exactly onto endPoint, so rounding in the arc cannot leave the next
        // segment slightly off.
        path.setLastPoint(endPoint.x, endPoint.y);
        // Returns the end so callers can write startPoint = mArcTo(...) and keep tracing from
        // there.
        return endPoint;
    }

    /**
     * 画直线工具方法
     */
    private Point mLineTo(Path path, Point endPoint) {
        Log.v(TAG, "mLineTo: " + endPoint.toFormatString());
        path.lineTo(endPoint.x, endPoint.y);
        // Returns endPoint for the same chaining as mArcTo.
        return endPoint;
    }

    /**
     * Total horizontal shift of the left edge of the bar at position, summed from the link-width
     * adjustments of every stage change up to it. A step into a larger type subtracts
     * defaultLinkWidth; any other step, equal types included, adds it. Example: types 1, 3, 2 at
     * position 2 give -w + w = 0, and position 0 gives 0.
     */
    private float getOffset(int position) {
        float offset = 0;
        SleepData previousData = null;
        for (int i = 0; i < sleepDataList.size(); i++) {
            SleepData currentData = sleepDataList.get(i);
            if (i > 0) {
                // previousData holds record i - 1 here, because it is updated after the break
                // check on each earlier pass.
                boolean isRising = getSleepType(currentData) - getSleepType(previousData) > 0;
                if (isRising) {
                    offset -= defaultLinkWidth;
                } else {
                    offset += defaultLinkWidth;
                }
            }

            // Breaks only after adding the change into position itself, so the step from position
            // - 1 to position counts.
            if (i >= position) {
                break;
            }
            previousData = currentData;
        }
        return offset;
    }

    /**
     * Vertical line from the view top down to the axis line at x, in translated coordinates.
     */
    private void drawHighlight(Canvas canvas, float x) {
        Path highlightPath = new Path();
        highlightPath.moveTo(x, 0);
        highlightPath.lineTo(x, mHeight - defaultPaddingBottom - defaultXAxisMarginBottom);
        canvas.drawPath(highlightPath, mMarkerHighlightPaint);
    }

    /**
     * Runs on every non-empty draw. It recomputes the touched index from the stored touch X and
     * saves it for the next tap test. When showing is enabled, it paints a box in the bar's stage
     * colour from the bar's bottom down to the axis and a highlight line at the bar's centre, then
     * reports the record.
     */
    private void drawMarker(Canvas canvas) {
        int tempPosition = getTouchPosition();
        // Saved so isInLastRegion can tell on the next ACTION_UP whether the same bar was tapped
        // again.
        mLastValuePosition = tempPosition;
        Log.d(TAG, "touchPosition=" + tempPosition);

        // The flag is set only here and cleared below, so a negative index never reaches the list
        // accesses that follow.
        if (mIsNeedShowOneReminder && tempPosition >= 0) {
            mIsNeedDrawMarker = true;
        }

        if (mIsNeedDrawMarker) {
            // Cleared at once, so each draw must set it again from the current touch state.
            mIsNeedDrawMarker = false;

            Path markerPath = new Path();
            // Y of the dashed axis line, which is the lower edge of the box.
            float tempYPos = mHeight - defaultPaddingBottom - defaultXAxisMarginBottom;
            SleepData sleepData = sleepDataList.get(tempPosition);
            SleepData previousData = tempPosition > 0 ? sleepDataList.get(tempPosition - 1) : null;
            SleepData nextData = tempPosition < sleepDataList.size() - 1 ? sleepDataList.get(tempPosition + 1) : null;
            // Row index modulo the four colours, so mapped types above 3 wrap around.
            mMarkerBgPaint.setColor(markerBackgroundColors[getSleepType(sleepData) % markerBackgroundColors.length]);

            // only one sleepData
            if (sleepDataList.size() == 1) {
                // The single-bar box starts one radius right of the bar's left edge on its bottom
                // line. It is traced left, down to the axis, right, up and back, with its upper
                // corners following the bar's rounded corners.
                Point startPoint = new Point(defaultPaddingLeft + getDefaultRadius(sleepData), getPosBottom(sleepData));
                Point originPoint = startPoint;
                markerPath.moveTo(startPoint.x, startPoint.y);
                // left bottom corner
                startPoint = mArcTo(markerPath, startPoint, new Point(startPoint.x - getDefaultRadius(sleepData), startPoint.y - getDefaultRadius(sleepData)), LEFT_BOTTOM_CORNER);

                // bottom
                Point endPoint = new Point(startPoint.x, tempYPos);
                startPoint = mLineTo(markerPath, endPoint);

                endPoint = new Point(startPoint.x + getSleepTime(sleepData) * defaultScaleX, tempYPos);
                // Centre of the bar in translated coordinates, where the highlight line goes.
                float highlightX = startPoint.x + getSleepTime(sleepData) * defaultScaleX / 2;
                startPoint = mLineTo(markerPath, endPoint);

                // right
                endPoint = new Point(startPoint.x, getPosBottom(sleepData) - getDefaultRadius(sleepData));
                startPoint = mLineTo(markerPath, endPoint);

                // right bottom corner
                endPoint = new Point(startPoint.x - getDefaultRadius(sleepData), startPoint.y + getDefaultRadius(sleepData));
                startPoint = mArcTo(markerPath, startPoint, endPoint, RIGHT_BOTTOM_CORNER);

                // back to start
                startPoint = mLineTo(markerPath, originPoint);
                markerPath.close();

                canvas.drawPath(markerPath, mMarkerBgPaint);
                drawHighlight(canvas, highlightX);
                if (mOnValueSelectListener != null) {
                    mOnValueSelectListener.onValueSelected(sleepDataList.get(tempPosition));
                }
                // Resetting lets the next loss of selection fire onNothingSelected again.
                if (mIsNothingSelected) {
                    mIsNothingSelected = false;
                }
            } else {
                // With no previous record getSleepType returns 0, but startIsRising is read only
                // in the branch where previousData exists.
                boolean startIsRising = getSleepType(sleepData) - getSleepType(previousData) > 0;

                // Link-width shift of this bar's left edge, so the box lines up with the joint
                // drawn by drawSleepData.
                float tempXPos = getOffset(tempPosition);

                // marker background
                // start move to
                Point startPoint = new Point(defaultPaddingLeft + getTotalWidthByPosition(tempPosition - 1) + getDefaultRadius(sleepData) + tempXPos, getPosBottom(sleepData));
                // The start is the bar's left edge plus one radius and the link shift, on its
                // bottom line. The left edge comes from getTotalWidthByPosition(tempPosition - 1),
                // which is 0 for the first bar. The path closes back here.
                Point originPoint = startPoint;
                markerPath.moveTo(startPoint.x, startPoint.y);
                if (previousData == null) {
                    // left BOTTOM corner
                    startPoint = mArcTo(markerPath, startPoint, new Point(startPoint.x - getDefaultRadius(sleepData), startPoint.y - getDefaultRadius(sleepData)), LEFT_BOTTOM_CORNER);
                } else {
                    // Same stage as the previous bar: the bottom edge continues flat, so no corner
                    // is needed on the left.
                    if (getSleepType(sleepData) - getSleepType(previousData) == 0) {
                        startPoint = mLineTo(markerPath, new Point(startPoint.x - getDefaultRadius(sleepData), startPoint.y));
                    } else {
                        // Stage change: the arc curves up when this bar is in a larger row than
                        // its predecessor and down otherwise, matching the joint in the outline.
                        startPoint = mArcTo(markerPath, startPoint, new Point(startPoint.x - getDefaultRadius(sleepData), startPoint.y - (startIsRising ? getDefaultRadius(sleepData) : -getDefaultRadius(sleepData))), startIsRising ? LEFT_BOTTOM_CORNER : LEFT_TOP_CORNER);
                    }
                }
                // left
                startPoint = mLineTo(markerPath, new Point(startPoint.x, tempYPos));

                // bottom
                Point endPoint = new Point(startPoint.x + getSleepTime(sleepData) * defaultScaleX + (nextData == null ? 0 : (getSleepType(nextData) - getSleepType(sleepData) > 0 ? -defaultLinkWidth : defaultLinkWidth)), tempYPos);
                // The bottom edge spans the bar width plus the same link shift toward the next bar
                // that drawSleepData uses, and no shift for the last bar.
                startPoint = mLineTo(markerPath, endPoint);

                // Midpoint of the bottom edge just drawn, found by stepping back half its length.
                float highlighX = startPoint.x - (getSleepTime(sleepData) * defaultScaleX + (nextData == null ? 0 : (getSleepType(nextData) - getSleepType(sleepData) > 0 ? -defaultLinkWidth : defaultLinkWidth))) / 2;
                // The last bar gets a rounded bottom-right corner, as in the single-bar case.
                if (nextData == null) {
                    // right
                    endPoint = new Point(startPoint.x, getPosBottom(sleepData) - getDefaultRadius(sleepData));
                    startPoint = mLineTo(markerPath, endPoint);

                    // right bottom corner
                    endPoint = new Point(startPoint.x - getDefaultRadius(sleepData), startPoint.y + getDefaultRadius(sleepData));
                    startPoint = mArcTo(markerPath, startPoint, endPoint, RIGHT_BOTTOM_CORNER);
                } else {
                    // Next bar in the same row: the right side goes straight up to the bar's
                    // bottom line.
                    if (getSleepType(nextData) - getSleepType(sleepData) == 0) {
                        endPoint = new Point(startPoint.x, getPosBottom(sleepData));
                        startPoint = mLineTo(markerPath, endPoint);
                    } else {
                        boolean nextIsRising = getSleepType(nextData) - getSleepType(sleepData) > 0;
                        // Stops one radius below or above the bottom line, depending on whether
                        // the next bar lies lower or higher, leaving room for the corner.
                        endPoint = new Point(startPoint.x, getPosBottom(sleepData) + (nextIsRising ? getDefaultRadius(sleepData) : -getDefaultRadius(sleepData)));
                        startPoint = mLineTo(markerPath, endPoint);

                        endPoint = new Point(startPoint.x - getDefaultRadius(sleepData), startPoint.y - (nextIsRising ? getDefaultRadius(sleepData) : -getDefaultRadius(sleepData)));
                        startPoint = mArcTo(markerPath, startPoint, endPoint, nextIsRising ? RIGHT_TOP_CORNER : RIGHT_BOTTOM_CORNER);
                    }
                }
                // back to start
                startPoint = mLineTo(markerPath, originPoint);
                markerPath.close();
                canvas.drawPath(markerPath, mMarkerBgPaint);
                drawHighlight(canvas, highlighX);
                if (mOnValueSelectListener != null) {
                    mOnValueSelectListener.onValueSelected(sleepDataList.get(tempPosition));
                }
                if (mIsNothingSelected) {
                    mIsNothingSelected = false;
                }
            }
        } else if (!mIsNothingSelected) {
            if (mOnValueSelectListener != null) {
                mOnValueSelectListener.onNothingSelected();
            }
            mIsNothingSelected = true;
        }
    }

    /**
     * Builds one closed outline for all bars and fills it with a vertical gradient. The forward
     * pass traces each bar's bottom edge from left to right, stepping between rows with rounded
     * corners, then goes up the last bar's right side. The return pass traces the top edges from
     * right to left back to the start.
     */
    private void drawSleepData(Canvas canvas) {
        Path bgPath = new Path();
        SleepData prevData = null;
        Point startPoint = null;
        Point endPoint = null;
        Point originPoint = null; // 最后连接起始点

        // gradient color
        float ratio = 1.0f / (defaultTypeCount + (defaultTypeCount - 1) * defaultGapCellRatio);
        // The gradient runs down the chart from the top padding to above the chart-to-axis margin;
        // ratio is one row's share of the height in the row layout.
        float startX = defaultPaddingLeft;
        float startY = defaultPaddingTop;
        float endX = startX;
        float endY = getHeight() - defaultPaddingBottom - defaultChartToAxisMarginBottom;

        int[] colors = new int[]{
                mContext.getResources().getColor(com.jinyichen.healthday.R.color.color_chart_awake),
                mContext.getResources().getColor(com.jinyichen.healthday.R.color.color_rapid_eye_movement),
                mContext.getResources().getColor(com.jinyichen.healthday.R.color.color_chart_light_sleep),
                mContext.getResources().getColor(com.jinyichen.healthday.R.color.color_chart_deep_sleep),
                mContext.getResources().getColor(com.jinyichen.healthday.R.color.color_chart_deep_sleep)};
        // Stops sit at the top of each row. With four rows and ratio 1 the step is 2/7, giving 0,
        // 2/7, 4/7, 6/7 and 1, and the last two colours are the same resource, so the bottom row
        // is a single colour.
        float[] positions = new float[]{0f, ratio + ratio * defaultGapCellRatio, 2 * (ratio + ratio * defaultGapCellRatio), 3 * (ratio + ratio * defaultGapCellRatio),
                (ratio + ratio * defaultGapCellRatio) * 3 + ratio};
        LinearGradient linearGradient = new LinearGradient(startX, startY, endX, endY, colors,
                positions, Shader.TileMode.CLAMP);
        // The shader and transfer mode stay on mPaint after this draw; the marker and axis use
        // other paints and are unaffected.
        mPaint.setShader(linearGradient);
        PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
        mPaint.setXfermode(porterDuffXfermode);
        // only one sleep data
        if (sleepDataList.size() == 1) {
            SleepData sleepData = sleepDataList.get(0);

            // start move to
            startPoint = new Point(defaultPaddingLeft + getDefaultRadius(sleepData), getPosTop(sleepData));
            // The outline starts one radius right of the top-left corner so the first arc can
            // round that corner; the path returns here at the end.
            originPoint = startPoint;
            bgPath.moveTo(startPoint.x, startPoint.y);

            // left top corner
            startPoint = mArcTo(bgPath, startPoint, new Point(startPoint.x - getDefaultRadius(sleepData), startPoint.y + getDefaultRadius(sleepData)), LEFT_TOP_CORNER);

            // left
            endPoint = new Point(startPoint.x, getPosBottom(sleepData) - getDefaultRadius(sleepData));
            startPoint = mLineTo(bgPath, endPoint);

            // left bottom corner
            endPoint = new Point(startPoint.x + getDefaultRadius(sleepData), startPoint.y + getDefaultRadius(sleepData));
            startPoint = mArcTo(bgPath, startPoint, endPoint, LEFT_BOTTOM_CORNER);

            // bottom
            endPoint = new Point(startPoint.x + getSleepTime(sleepData) * defaultScaleX - getDefaultRadius(sleepData) * 2, startPoint.y);
            // The bottom edge is the bar width less two radii, leaving room for both bottom
            // corners.
            startPoint = mLineTo(bgPath, endPoint);

            // right bottom corner
            endPoint = new Point(startPoint.x + getDefaultRadius(sleepData), startPoint.y - getDefaultRadius(sleepData));
            startPoint = mArcTo(bgPath, startPoint, endPoint, RIGHT_BOTTOM_CORNER);

            // right
            endPoint = new Point(startPoint.x, getPosTop(sleepData) + getDefaultRadius(sleepData));
            startPoint = mLineTo(bgPath, endPoint);

            // right top corner
            endPoint = new Point(startPoint.x - getDefaultRadius(sleepData), startPoint.y - getDefaultRadius(sleepData));
            startPoint = mArcTo(bgPath, startPoint, endPoint, RIGHT_TOP_CORNER);

            // top
            startPoint = mLineTo(bgPath, originPoint);
            bgPath.close();

            canvas.drawPath(bgPath, mPaint);
        } else {
            for (int i = 0; i < sleepDataList.size(); i++) {
                SleepData sleepData = sleepDataList.get(i);
                boolean isFirst = (i == 0);
                boolean isLast = (i == sleepDataList.size() - 1);
                // first
                if (isFirst) {
                    // start move to
                    startPoint = new Point(defaultPaddingLeft + getDefaultRadius(sleepData), getPosTop(sleepData));
                    originPoint = startPoint; // 起始点 与 结束点 一致
                    bgPath.moveTo(startPoint.x, startPoint.y);

                    // left top corner
                    startPoint = mArcTo(bgPath, startPoint, new Point(startPoint.x - getDefaultRadius(sleepData), startPoint.y + getDefaultRadius(sleepData)), LEFT_TOP_CORNER);

                    // left
                    endPoint = new Point(startPoint.x, getPosBottom(sleepData) - getDefaultRadius(sleepData));
                    startPoint = mLineTo(bgPath, endPoint);

                    // left bottom corner
                    endPoint = new Point(startPoint.x + getDefaultRadius(sleepData), startPoint.y + getDefaultRadius(sleepData));
                    // From here on, startPoint sits one radius right of the current bar's left
                    // edge on its bottom line, and each later pass starts from that spot.
                    startPoint = mArcTo(bgPath, startPoint, endPoint, LEFT_BOTTOM_CORNER);
                } else {
                    boolean isRising = getSleepType(sleepData) - getSleepType(prevData) > 0;
                    // Same row: extend the bottom to the previous bar's right edge, then one
                    // radius further, keeping the starting spot for the new bar without a corner.
                    if (getSleepType(sleepData) - getSleepType(prevData) == 0) {
                        // bottom
                        endPoint = new Point(startPoint.x + getSleepTime(prevData) * defaultScaleX - getDefaultRadius(prevData), startPoint.y);
                        startPoint = mLineTo(bgPath, endPoint);

                        endPoint = new Point(startPoint.x + getDefaultRadius(sleepData), startPoint.y);
                        startPoint = mLineTo(bgPath, endPoint);
                    } else {
                        // bottom
                        endPoint = new Point(startPoint.x + getSleepTime(prevData) * defaultScaleX + (isRising ? -defaultLinkWidth : defaultLinkWidth) - getDefaultRadius(prevData) * 2, startPoint.y);
                        // Row change: the bottom stops one radius short of the previous bar's
                        // right edge, moved by the link width, left when the new bar is lower and
                        // right when it is higher.
                        startPoint = mLineTo(bgPath, endPoint);

                        // corner
                        endPoint = new Point(startPoint.x + getDefaultRadius(prevData), startPoint.y + (isRising ? getDefaultRadius(prevData) : -getDefaultRadius(prevData)));
                        // This corner turns down toward a lower row or up toward a higher one.
                        startPoint = mArcTo(bgPath, startPoint, endPoint, isRising ? RIGHT_TOP_CORNER : RIGHT_BOTTOM_CORNER);

                        // left
                        endPoint = new Point(startPoint.x, getPosBottom(sleepData) + (isRising ? -getDefaultRadius(sleepData) : getDefaultRadius(sleepData)));
                        // The vertical joint runs to one radius short of the new bar's bottom
                        // line.
                        startPoint = mLineTo(bgPath, endPoint);

                        // left bottom or top corner
                        endPoint = new Point(startPoint.x + getDefaultRadius(sleepData), startPoint.y + (isRising ? getDefaultRadius(sleepData) : -getDefaultRadius(sleepData)));
                        // This corner turns onto the new bar's bottom line, ending one radius
                        // right of the joint.
                        startPoint = mArcTo(bgPath, startPoint, endPoint, isRising ? LEFT_BOTTOM_CORNER : LEFT_TOP_CORNER);
                    }
                    // For the last bar the trace goes on around its right side to the top line, so
                    // the return pass can walk back along the tops.
                    if (isLast) {
                        // bottom
                        endPoint = new Point(startPoint.x + getSleepTime(sleepData) * defaultScaleX - getDefaultRadius(sleepData) * 2, startPoint.y);
                        startPoint = mLineTo(bgPath, endPoint);

                        // corner
                        endPoint = new Point(startPoint.x + getDefaultRadius(sleepData), startPoint.y - getDefaultRadius(sleepData));
                        startPoint = mArcTo(bgPath, startPoint, endPoint, RIGHT_BOTTOM_CORNER);

                        // right
                        endPoint = new Point(startPoint.x, getPosTop(sleepData) + getDefaultRadius(sleepData));
                        startPoint = mLineTo(bgPath, endPoint);

                        // top
                        endPoint = new Point(startPoint.x - getDefaultRadius(sleepData), startPoint.y - getDefaultRadius(sleepData));
                        startPoint = mArcTo(bgPath, startPoint, endPoint, RIGHT_TOP_CORNER);
                    }
                }
                // When the loop ends, prevData holds the last record, which the return pass starts
                // from.
                prevData = sleepData;
            }
            // 回程
            for (int i = sleepDataList.size() - 2; i >= 0; i--) {
                SleepData sleepData = sleepDataList.get(i);
                if (prevData == null) {
                    return;
                }
                // Rising compares the bar on the right with the one on its left, so it is true
                // when the right bar sits in a larger row.
                boolean isRising = getSleepType(prevData) - getSleepType(sleepData) > 0;
                if (getSleepType(prevData) - getSleepType(sleepData) == 0) {
                    // Same row: run back along the top to the boundary between the two bars, then
                    // one more radius.
                    endPoint = new Point(startPoint.x - getSleepTime(prevData) * defaultScaleX + getDefaultRadius(prevData), startPoint.y);
                    startPoint = mLineTo(bgPath, endPoint);

                    endPoint = new Point(startPoint.x - getDefaultRadius(sleepData), startPoint.y);
                    startPoint = mLineTo(bgPath, endPoint);
                } else {
                    // bottom
                    endPoint = new Point(startPoint.x - getSleepTime(prevData) * defaultScaleX + (isRising ? defaultLinkWidth : -defaultLinkWidth) + getDefaultRadius(prevData) * 2, startPoint.y);
                    // Row change: the top stops one radius past the right bar's left edge, shifted
                    // by the link width.
                    startPoint = mLineTo(bgPath, endPoint);

                    // corner
                    endPoint = new Point(startPoint.x - getDefaultRadius(prevData), startPoint.y + (isRising ? -getDefaultRadius(prevData) : getDefaultRadius(prevData)));
                    // This corner turns toward the left bar's row, up or down to match.
                    startPoint = mArcTo(bgPath, startPoint, endPoint, isRising ? LEFT_BOTTOM_CORNER : LEFT_TOP_CORNER);

                    // left
                    endPoint = new Point(startPoint.x, getPosTop(sleepData) + (isRising ? getDefaultRadius(sleepData) : -getDefaultRadius(sleepData)));
                    // The vertical joint climbs or drops to one radius short of the left bar's top
                    // line.
                    startPoint = mLineTo(bgPath, endPoint);

                    // left bottom or top corner
                    endPoint = new Point(startPoint.x - getDefaultRadius(sleepData), startPoint.y + (isRising ? -getDefaultRadius(sleepData) : getDefaultRadius(sleepData)));
                    // This corner lands on the left bar's top line, one radius left of the joint,
                    // ready for the next step back.
                    startPoint = mArcTo(bgPath, startPoint, endPoint, isRising ? RIGHT_TOP_CORNER : RIGHT_BOTTOM_CORNER);
                }
                prevData = sleepData;
            }
            // The final line meets the start point on the first bar's top edge, closing the
            // outline.
            mLineTo(bgPath, originPoint);
            bgPath.close();
            canvas.drawPath(bgPath, mPaint);
        }
    }

    /**
     * Draws a dashed baseline and hour labels. The labels are spread evenly over the padded width,
     * which lines up with the bars because calculate stretches whole hours to that width. Any
     * exception is caught and printed, leaving whatever was drawn before it.
     */
    private void drawAxisLineAndLabel(Canvas canvas) {
        try {
            // dash line
            float startX = defaultPaddingLeft / 2;
            float startY = mHeight - defaultPaddingBottom - defaultXAxisMarginBottom;
            float endX = startX + defaultXAxisDashWidth;
            while (startX <= mWidth - defaultPaddingRight / 2) {
                canvas.drawLine(startX, startY, endX, startY, xAxisLinePaint);
                startX += defaultXAxisDashWidth + defaultXAxisDashGapWidth;
                endX = startX + defaultXAxisDashWidth;
            }

            // axis label
            Date startSleepDate = simpleDateFormat.parse(sleepDataList.get(0).getStarttimes());
            Date endSleepDate = simpleDateFormat.parse(sleepDataList.get(sleepDataList.size() - 1).getEndTime());
            Calendar startCalendar = Calendar.getInstance();
            Calendar endCalendar = Calendar.getInstance();
            startCalendar.setTime(startSleepDate);
            endCalendar.setTime(endSleepDate);
            int startHour = startCalendar.get(Calendar.HOUR);
            int endHour = endCalendar.get(Calendar.HOUR);
            int endMinute = endCalendar.get(Calendar.MINUTE);
            // startLabel is drawn only when the hour list has at most one entry.
            String startLabel = String.format(Locale.ENGLISH, "%02d:00", startHour);
            String endLabel = String.format(Locale.ENGLISH, "%02d:00", endMinute == 0 ? endHour : endHour == 23 ? 0 : endHour + 1);
            float endLabelWidth = xAxisLabelTextPaint.measureText(endLabel, 0, endLabel.length());
            Paint.FontMetrics fontMetrics = xAxisLabelTextPaint.getFontMetrics();
            // Half of -(bottom + top) is the offset from a text's vertical centre to its baseline.
            float baseLine = -(fontMetrics.bottom + fontMetrics.top) / 2;
            float fontHeight = fontMetrics.bottom - fontMetrics.top;
            // Centred alignment makes each x the middle of its label, so the first label straddles
            // the left padding.
            xAxisLabelTextPaint.setTextAlign(Paint.Align.CENTER);

            // Places the label's top at the axis plus the label margin: the centre is fontHeight/2
            // lower, and the baseline is baseLine below that.
            float txtStartY = mHeight - defaultPaddingBottom - defaultXAxisMarginBottom + defaultXAxisLabelMarginTop + baseLine + fontHeight / 2;

            float width = (mWidth - defaultPaddingRight - defaultPaddingLeft);
            float txtStartX = defaultPaddingLeft;

            // One entry per whole hour from the start hour to the hour at or after the end; 23:20
            // to 06:45 gives nine entries, 23:00 through 07:00.
            List<String> sleepHours = getSleepHours(startSleepDate, endSleepDate, 1);
            if (sleepHours != null) {
                if (sleepHours.size() <= 1) {
                    canvas.drawText(startLabel, txtStartX, txtStartY, xAxisLabelTextPaint);
                } else {
                    // n labels leave n - 1 equal gaps across the width, so 9 labels over 960 px
                    // sit 120 px apart, matching 60 minutes at 2 px per minute.
                    width = width / (sleepHours.size() - 1);
                    int len = sleepHours.size();
                    for (int i = 0; i < len; i++) {
                        String hour = sleepHours.get(i);
                        // The last five characters are the HH:mm part of the entry.
                        String showHour = hour.substring(hour.length() - 5);
                        // Up to ten labels are all drawn, up to twenty shows every other one, and
                        // beyond that only the first, middle and last are drawn.
                        if (len <= 10) {
                            canvas.drawText(showHour, txtStartX + i * width, txtStartY, xAxisLabelTextPaint);
                        } else if (len <= 20) {
                            if (i % 2 == 0) {
                                canvas.drawText(showHour, txtStartX + i * width, txtStartY, xAxisLabelTextPaint);
                            }
                        } else {
                            if (i == 0 || i == len / 2 || i == len - 1) {
                                canvas.drawText(showHour, txtStartX + i * width, txtStartY, xAxisLabelTextPaint);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a 50 px grid across the whole view with the axis line paint.
     */
    private void drawGrid(Canvas canvas) {
        int step = 50;
        for (int x = 0; x < getWidth(); x += step) {
            canvas.drawLine(x, 0, x, getHeight(), xAxisLinePaint);
        }
        for (int y = 0; y < getHeight(); y += step) {
            canvas.drawLine(0, y, getWidth(), y, xAxisLinePaint);
        }
    }

    /**
     * Corner radius for a bar, capped at half its width so its two corners fit: with a 10 px
     * radius, a 12 px wide bar gets 6.
     */
    private float getDefaultRadius(SleepData sleepData) {
        float timeWidth = getSleepTime(sleepData) * defaultScaleX;

        if (timeWidth > (defaultRadius * 2)) {
            return defaultRadius;
        } else {
            return timeWidth / 2;
        }
    }

    /**
     * Top of the bar's row: row k starts k row-plus-gap steps below the top padding, so at 40 px
     * rows and gaps, row 2 starts 160 px down.
     */
    private float getPosTop(SleepData sleepData) {
        return defaultPaddingTop + (defaultCellHeight + defaultGapHeight) * getSleepType(sleepData);
    }

    /**
     * One row height below getPosTop.
     */
    private float getPosBottom(SleepData sleepData) {
        return defaultPaddingTop + (defaultCellHeight + defaultGapHeight) * getSleepType(sleepData) + defaultCellHeight;
    }

    /**
     * Lists hour marks as yyyy-MM-dd HH:00 strings, stepping by intervalHours from the start hour
     * truncated to :00 up to one interval past the end hour. Setting the end minute to 1 keeps
     * that extra mark even when the end is on the hour: 07:00 becomes 08:01, so marks run through
     * 08:00, matching calculate's full 60 trailing minutes.
     */
    public static List<String> getSleepHours(Date startDate, Date endDate, int intervalHours) {
        List<String> dates = new ArrayList<>();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH");
        try {
            Calendar calendarStart = Calendar.getInstance();
            calendarStart.setTime(startDate);
            calendarStart.set(Calendar.MINUTE, 0);
            calendarStart.set(Calendar.SECOND, 0);
            calendarStart.set(Calendar.MILLISECOND, 0);
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTime(endDate);
            calendarEnd.set(Calendar.MINUTE, 1);
            calendarEnd.set(Calendar.SECOND, 0);
            calendarEnd.set(Calendar.MILLISECOND, 0);
            // One interval past the end gives the closing label after the last partial hour.
            calendarEnd.add(Calendar.HOUR_OF_DAY, intervalHours);
            while (calendarStart.before(calendarEnd)) {
                Date resultDate = calendarStart.getTime();
                dates.add(df.format(resultDate) + ":00");
                calendarStart.add(Calendar.HOUR_OF_DAY, intervalHours);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dates;
    }

    /**
     * Durations used for layout carry the ten-minute floor, so very short records stay visible and
     * can be tapped.
     */
    private float getSleepTime(SleepData sleepData) {
        return getSleepTime(sleepData, true);
    }

    /**
     * Minutes between the record's start and end strings; with isMin set, anything under MIN_WIDTH
     * is raised to it. If parsing fails, the exception is printed and 0 is returned without the
     * floor.
     */
    private float getSleepTime(SleepData sleepData, boolean isMin) {
        float time = 0f;
        try {
            Date endSleepDate = simpleDateFormat.parse(sleepData.getEndTime());
            Date startSleepDate = simpleDateFormat.parse(sleepData.getStarttimes());
            // Millisecond difference; an end before the start gives a negative span, which the
            // floor then raises to ten minutes when isMin is set.
            time = endSleepDate.getTime() - startSleepDate.getTime();
            time = time / 1000f / 60f;
            if (isMin && time < MIN_WIDTH) {
                time = MIN_WIDTH;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Returning from finally yields time even after an exception.
            return time;
        }
    }

    /**
     * Stores the given list and schedules a redraw; scale, rows and labels are recomputed on that
     * draw, and a null list is handled like an empty one.
     */
    public void updateDataAndRefresh(List<SleepData> sleepList) {
        this.sleepDataList = sleepList;
        invalidate();
    }

    /**
     * Turns the record's stage text into a row index: 3 maps to 1, 1 to 2, 2 to 3, and every other
     * number stays as parsed. Null, empty or non-numeric text gives 0.
     */
    public int getSleepType(SleepData sleepData) {
        int sleepType = 0;
        try {
            if (sleepData != null && !TextUtils.isEmpty(sleepData.getSleeptype())) {
                sleepType = Integer.parseInt(sleepData.getSleeptype().trim());
                if (sleepType == 1 || sleepType == 2) {
                    sleepType++;
                } else if (sleepType == 3) {
                    sleepType = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return sleepType;
        }
    }

    /**
     * ACTION_DOWN only records the position. ACTION_UP decides whether a marker shows and then
     * redraws, and drawMarker finds the bar from the recorded position. An UP within INTERVAL_TIME
     * ms of the last accepted one is ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) {
            // With touch disabled, events go to the default View handling and no marker state
            // changes.
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (System.currentTimeMillis() - mLastTime > INTERVAL_TIME) {
                    mLastTime = System.currentTimeMillis();
                    if (isInLastRegion()) {//如果上一次选中的在当前的
                        mIsNeedShowOneReminder = !mIsNeedShowOneReminder;//把上次保留一个的取反就可以了
                    } else {
                        // A tap elsewhere always shows a marker, and the stored index stays
                        // cleared until the next draw sets it.
                        mIsNeedShowOneReminder = true;
                        mLastValuePosition = -1;
                    }
                    invalidate();
                }
                break;
        }
        // Consuming every event keeps ACTION_UP arriving after ACTION_DOWN.
        return true;
    }

    public void setTouchEnabled(boolean isTouchEnabled) {
        this.mTouchEnabled = isTouchEnabled;
    }

    /**
     * 获得position之前的总宽度
     */
    private float getTotalWidthByPosition(int position) {
        // Sums bar widths for indices 0 through position inclusive; callers pass an index minus
        // one to get that bar's left-edge offset. Out-of-range positions give 0, and widths 40,
        // 60, 30 with position 1 give 100.
        float totalWidth = 0;
        if (position < 0 || position >= sleepDataList.size()) {
            return totalWidth;
        }
        for (int i = 0; i < sleepDataList.size(); i++) {
            SleepData sleepData = sleepDataList.get(i);
            if (sleepData != null) {
                totalWidth += getSleepTime(sleepData) * defaultScaleX;
            }
            if (i >= position) {
                break;
            }
        }
        return totalWidth;
    }

    /**
     * 点击是否在上一次选中的区域
     */
    private boolean isInLastRegion() {
        // False when no bar was marked on the last draw or the stored index no longer fits the
        // list.
        if (sleepDataList == null || mLastValuePosition < 0 || mLastValuePosition >= sleepDataList.size()) {
            return false;
        }
        SleepData sleepDate = sleepDataList.get(mLastValuePosition);
        if (sleepDate == null) {
            return false;
        }
        // Adds diffX because bars are drawn translated while touch coordinates are not.
        float left = defaultPaddingLeft + getTotalWidthByPosition(mLastValuePosition - 1) + diffX;
        float right = left + getSleepTime(sleepDate) * defaultScaleX;
        // The vertical range covers everything between the top and bottom paddings, so a tap below
        // a bar within its time span still counts.
        RectF rectF = new RectF(left, defaultPaddingTop, right, mHeight - defaultPaddingBottom);
        // A range of 0 gives no horizontal tolerance.
        return isInRectF(mDownX, mDownY, rectF, 0);
    }

    /**
     * X轴上一定范围内的触摸是可以接受的
     */
    private boolean isInRectF(float x, float y, RectF rectF, float range) {
        if (rectF != null) {
            // The range is split evenly, widening each side by half of it; the vertical bounds get
            // no tolerance.
            if (x >= rectF.left - range / 2 && x <= rectF.right + range / 2 && y >= rectF.top
                    && y <= rectF.bottom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plain x and y pair passed between the path helpers; the outer class reads its fields
     * directly.
     */
    public static class Point {
        private float x;
        private float y;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Point{");
            sb.append("x=").append(x);
            sb.append(", y=").append(y);
            sb.append('}');
            return sb.toString();
        }

        /**
         * Two-decimal form used in the verbose path logs.
         */
        public String toFormatString() {
            final StringBuilder sb = new StringBuilder(64);
            sb.append("(").append(String.format("%.2f, %.2f", x, y)).append(")");
            return sb.toString();
        }

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
