/*
 * Draws a heart-rate range chart as a custom View, with one rounded vertical band per data entry
 * from minValue to maxValue, or a round dot when the two are equal. Each band sits in its column
 * x, with X labels under the axis and Y labels every 25 units above mMinY. setDatas stores the
 * data and the Y scale, and onMeasure sets mWidth, mHeight and mPadding, which every geometry
 * formula in drawView reads. When touch is enabled, onTouchEvent records the down point and
 * toggles mIsCanShowMarker on release, then invalidates. The next onDraw hit-tests that point
 * against each column and draws a highlight line and a marker box for the first match. The marker
 * box shows the label and the "min~max bpm" range.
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

/**
 * Holds layout state from onMeasure, data from setDatas and touch state from onTouchEvent, and
 * rebuilds the whole picture from them on every draw, drawing the selection marker last so it sits
 * on top.
 */
public class HeartColumnViewMarkerUI2 extends View {
    private static final String TAG = HeartColumnViewMarkerUI2.class.getSimpleName();
    /**
     * Kept for the dp-to-px conversions in init and initAttrs, so the constructor assigns it
     * before calling either.
     */
    private Context mContext;
    /** 默认显示柱形图数量 */
    private static final int DEFAULT_COLUMN_NUMBER = 24;
    /** 默认刻度线宽度 */
    private static final float DEFAULT_DASH_STROKE_WIDTH = 0.5f;
    /** 默认X、Y轴宽度 */
    private static final float DEFAULT_AXIS_STROKE_WIDTH = 1.0f;
    /** 默认交点数据线宽度 */
    private static final float DEFAULT_COLUMN_WIDTH = 6.0f;
    /** 默认时间*/
    private static final int INTERVAL_TIME = 20;

    //间距
    private float mPadding;
    //按下坐标
    private float mDownX, mDownY;
    // 控件高和宽
    private int mWidth,mHeight;
    // 是否显示Marker
    private boolean mIsShowMarker=true;

    //********************* 默认数值 **********************//
    /** 设置绘制的数据个数(即X轴的个数) */
    private int mColumnNum = DEFAULT_COLUMN_NUMBER;
    /** 刻度线颜色 */
    private int mDashLineColor;
    /** 设游标示触发事件时的柱形的主体填充色 */
    private int mMarkerBackgroundColor;
    //文本描述文本大小
    private int mLabelTextSize;
    //文本描述文本大小颜色
    private int mLabelTextColor;
    //数值文本大小颜色
    private int mValueTextColor;
    //数值文本大小
    private int mValueTextSize;
    /** 设置游标示的文本颜色 */
    private int mMarkerTextColor;
    /** 设置游标示的文本颜色 */
    private int mMarkerSubTextColor;

    //游标示文本大小
    private float mMarkerTextSize;
    /** 设置游标示的里边距 */
    private float mMarkerPadding;
    //最大值
    private float mMaxY;
    //最小正
    private float mMinY;

    //画数据线的画笔
    private Paint mChartPaint;
    //数据线的颜色
    private int mChartColor;
    //Y轴和X轴线原始宽和高
    private float mAxisLineStrokeWidth;
    //交点数据线宽和高
    private float mColumnWidth;
    // X、Y中的小圆角
    private float mCorner; 
    // X、Y轴的画笔
    private Paint mAxisLinePaint;
    //X、Y轴线颜色
    private int mAxisLineColor;
    // xy轴文本画笔
    private Paint mLabelTextPaint;
    //刻度线宽度
    private float mDashLineStrokeWidth;
    //刻度线颜色
    private Paint mDashLinePaint;
    //刻度线样式
    private PathEffect mLinePathEffect;
    //Marker数据线的画笔
    private Paint mMarkerBorderPaint;
    //数值画笔
    private Paint mValueTextPaint;
    //设游标示触发事件时的边框颜色
    private int mMarkerBorderLineColor;
    //设游标示触发事件时的边框宽度
    private float mMarkerBorderLineWidth;
    //游标示的画笔
    private Paint mMarkerBgPaint;
    //Marker画笔数据文本
    private Paint mMarkerTextPaint;
    //Marker宽
    private float mMarkerWidth;
    //Marker高
    private float mMarkerHeight;
    //Marker框大圆角
    private int mMarkerCorner;

    //X轴间距
    private float mSpaceWidth;
    //Y轴间距
    private float mIntervalY;
    //Y轴换算
    private float mFormatMaxY;
    //记录所有数的集合
    private List<ChartViewCoordinateData> mDatas;
    //文本集合
    private List<String> mLabelList;
    //去掉顶为0 文本集合
    private List<String> mOriginLabelList;
    //记录Marker需要显示的数据
    private ChartViewCoordinateData mMarkerRelatedEntity;
    /** 设置高亮线的颜色 */
    private int mMarkerHighlightLineColor;
    /** 设置高亮线的宽度 */
    private int mMarkerHighlightLineWidth;
    /**
     * Solid stroke paint for the vertical line drawn through the selected column by drawHighlight.
     */
    private Paint mMarkerHighlightPaint;
    /**
     * Anchor for the marker, at the column centre just above the band top, captured in drawView's
     * data loop and used by drawMarker in the same draw pass.
     */
    private float mMarkerStartX,mMarkerStartY;
    //y轴分隔数
    private int mDividerCountY;
    //y轴默认范围值
    private static final float DEFAULT_DIVIDER_Y = 25f;
    /** 手机滑动 */
    private boolean mIsCanShowMarker =true;
    /** 记录选中的Value值 */
    private int mLastValuePosition = -1;
    //只针对列表
    private boolean mTouchEnabled=false;
    /**
     * Time of the last accepted ACTION_UP; a release within INTERVAL_TIME (20 ms) of it is
     * ignored.
     */
    private long mLastTime;
    /**
     * Gates drawHighlight; starts true, so a selected column gets a solid highlight line instead
     * of its dashed line.
     */
    private boolean mIsShowHighlight =true;

    /**
     * 初始化属性值
     * @param context
     * @param attrs
     */
    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        // The numeric indexes are positions in the HeartColumnViewMarkerUI2 styleable array and
        // must follow the attribute declaration order there; each getter falls back to a colour
        // resource or a sp/dp default when the attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HeartColumnViewMarkerUI2, defStyleAttr, 0);
        if (null==typedArray){
            return;
        }
        // 描述文本颜色
        mLabelTextColor = typedArray.getColor(3,
                context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));
        // 描述文本颜色
        mLabelTextSize = typedArray.getDimensionPixelSize(4, UIUtil.sp2px(context,8));
        // 刻度线颜色
        mDashLineColor = typedArray.getColor(2, 
                context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));
        // X、Y轴线颜色
        mAxisLineColor = typedArray.getColor(0, 
                context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));
        // 数据线的颜色
        mChartColor = typedArray.getColor(1, 
                context.getResources().getColor(com.jinyichen.healthday.R.color.heart_detail_title_bg_color));
        //数值显示颜色
        mValueTextColor = typedArray.getColor(15,
                context.getResources().getColor(com.jinyichen.healthday.R.color.heart_detail_title_bg_color));
        //数值显示大小
        mValueTextSize = typedArray.getDimensionPixelSize(16, UIUtil.sp2px(context,8));

        // Marker提示框内的文本尺寸
        mMarkerTextSize = typedArray.getDimensionPixelSize(14, UIUtil.sp2px(context,12));
        // Marker提示框文本颜色
        mMarkerTextColor = typedArray.getColor(13, 
                context.getResources().getColor(com.jinyichen.healthday.R.color.common_text_color_white));
        // Marker提示框下部文本颜色
        mMarkerSubTextColor = typedArray.getColor(12, 
                context.getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));

        // Marker的提示框内边距
        mMarkerPadding = typedArray.getDimensionPixelSize(11, UIUtil.dip2px(context,5));
        // Marker提示框背景色
        mMarkerBackgroundColor = typedArray.getColor(5,
                context.getResources().getColor(com.jinyichen.healthday.R.color.common_bg_color_white));
        // Marker提示框的4个角的弧度
        mMarkerCorner = typedArray.getDimensionPixelSize(8, UIUtil.dip2px(context,4));
        // Marker提示框的边框线宽度
        mMarkerBorderLineWidth = typedArray.getDimensionPixelSize(7, UIUtil.dip2px(context,1));
        // Marker提示框的边框线颜色
        mMarkerBorderLineColor = typedArray.getColor(6, 
                context.getResources().getColor(com.jinyichen.healthday.R.color.common_divider_color_middle_white));
        //高亮线宽度
        mMarkerHighlightLineWidth = typedArray.getDimensionPixelSize(10, UIUtil.dip2px(mContext,0.5f));
        //高亮线颜色
        mMarkerHighlightLineColor = typedArray.getColor(9,
                context.getResources().getColor(com.jinyichen.healthday.R.color.common_divider_color_deep_white));
        // Recycling returns the array to the framework pool, so it has to come after every read
        // above.
        typedArray.recycle();
    }

    /**
     * Builds every Paint from the colours and sizes read in initAttrs, so it must run after
     * initAttrs; mCorner is half the column width so band ends are fully round, e.g. an 18 px
     * column gives 9 px corners.
     */
    private void init() {
        // 设置X,Y刻度线宽度
        mDashLineStrokeWidth = UIUtil.dip2px(mContext,DEFAULT_DASH_STROKE_WIDTH);
        // 设置X、Y轴的宽度像素
        mAxisLineStrokeWidth = UIUtil.dip2px(mContext,DEFAULT_AXIS_STROKE_WIDTH);
        // 设置X、Y轴的宽度像素
        mColumnWidth = UIUtil.dip2px(mContext,DEFAULT_COLUMN_WIDTH);
        // X、Y轴中的小圆角
        mCorner = 1.0f * mColumnWidth / 2;
        // 刻度线样式
        mLinePathEffect = new DashPathEffect(new float[]{8, 8}, 0);
        // 数据线的画笔
        mChartPaint = new Paint();
        // Fill style draws the band path solid, while the stroke width equal to the column width
        // plus the round cap makes drawPoint render a dot as wide as a band.
        mChartPaint.setAntiAlias(true);
        mChartPaint.setStyle(Paint.Style.FILL);
        mChartPaint.setStrokeWidth(mColumnWidth);
        mChartPaint.setStrokeCap(Paint.Cap.ROUND);
        mChartPaint.setColor(mChartColor);

        //数值文本画笔
        mValueTextPaint = new Paint();
        mValueTextPaint.setAntiAlias(true);
        mValueTextPaint.setStyle(Paint.Style.FILL);
        mValueTextPaint.setColor(mValueTextColor);
        mValueTextPaint.setTextAlign(Paint.Align.CENTER);
        mValueTextPaint.setTextSize(mValueTextSize);
        // XY轴的个文本画笔
        mLabelTextPaint = new Paint();
        mLabelTextPaint.setAntiAlias(true);
        mLabelTextPaint.setStyle(Paint.Style.FILL);
        mLabelTextPaint.setColor(mLabelTextColor);
        mLabelTextPaint.setTextAlign(Paint.Align.CENTER);
        mLabelTextPaint.setTextSize(mLabelTextSize);
        mLabelTextPaint.setFakeBoldText(true);

        // 刻度线的画笔
        mDashLinePaint = new Paint();
        mDashLinePaint.setAntiAlias(true);
        mDashLinePaint.setStyle(Paint.Style.STROKE);
        mDashLinePaint.setStrokeWidth(mDashLineStrokeWidth);
        mDashLinePaint.setColor(mDashLineColor);
        // The 8/8 dash effect takes effect because guide lines are drawn as Paths with drawPath,
        // giving 8 px dashes and 8 px gaps.
        mDashLinePaint.setPathEffect(mLinePathEffect);

        // X、Y轴的画笔
        mAxisLinePaint = new Paint();
        mAxisLinePaint.setAntiAlias(true);
        mAxisLinePaint.setStyle(Paint.Style.STROKE);
        mAxisLinePaint.setStrokeWidth(mAxisLineStrokeWidth);
        mAxisLinePaint.setColor(mAxisLineColor);

        // Marker选中Value的边框画笔
        mMarkerBorderPaint = new Paint();
        mMarkerBorderPaint.setAntiAlias(true);
        mMarkerBorderPaint.setStyle(Paint.Style.STROKE);
        mMarkerBorderPaint.setStrokeWidth(mMarkerBorderLineWidth);
        mMarkerBorderPaint.setColor(mMarkerBorderLineColor);

        // Marker选中Value的内容背景色画笔
        mMarkerBgPaint = new Paint();
        mMarkerBgPaint.setAntiAlias(true);
        mMarkerBgPaint.setStyle(Paint.Style.FILL);
        mMarkerBgPaint.setColor(mMarkerBackgroundColor);

        // Marker选中Value的内容文本画笔
        mMarkerTextPaint = new Paint();
        mMarkerTextPaint.setAntiAlias(true);
        mMarkerTextPaint.setStyle(Paint.Style.FILL);
        mMarkerTextPaint.setColor(mMarkerTextColor);
        mMarkerTextPaint.setTextSize(mMarkerTextSize);
        //设置高亮线画笔
       mMarkerHighlightPaint = new Paint();
       mMarkerHighlightPaint.setAntiAlias(true);
       mMarkerHighlightPaint.setStyle(Paint.Style.STROKE);
       mMarkerHighlightPaint.setStrokeWidth(mMarkerHighlightLineWidth);
       mMarkerHighlightPaint.setColor(mMarkerHighlightLineColor);
    }
    
    /**
     * Draws labels, guide lines, Y values and bands in that order, recording which column claims
     * the marker; nothing but a pending marker is drawn while mDatas is null.
     */
    private void drawView(Canvas canvas) {
        if (null != mDatas) {
            // setDatas always leaves mFormatMaxY at 25 or more; this fallback only keeps the
            // divisions below off zero.
            if (mFormatMaxY == 0) {
                mFormatMaxY = mPadding + getPaddingTop();
            }
            // Splits the plot width, minus one column width and both mPadding margins, into
            // mColumnNum - 1 gaps so the first column starts at the left margin and the last ends
            // at the right. With a 1000 px width, no view padding and an 18 px column, that is
            // (1000 - 18 - 100) / 23, about 38.3 px.
            mSpaceWidth = (mWidth - getPaddingStart() - getPaddingEnd() - mColumnWidth - 2 * mPadding) * 1.0f / (
                    mColumnNum - 1);
            //绘制文本
            if (mLabelList!=null){
                // Label i is centred on column i, with its baseline one text height below the X
                // axis line so the text hangs under the plot.
                for (int i=0;i <mLabelList.size();i++){
                    String text=mLabelList.get(i);
                    if (!TextUtils.isEmpty(text)) {
                        // 文字底端要处于X轴线下方
                        canvas.drawText(text,
                                i*mSpaceWidth + mPadding + getPaddingStart() + mColumnWidth / 2, mHeight - getPaddingBottom() - mPadding + (mLabelTextPaint.descent() - mLabelTextPaint.ascent()),
                                mLabelTextPaint);
                    }
                    //判断是否画虚线
                    boolean textExist = false;
                    // Looks for an entry in column i whose value, maxValue and minValue are all
                    // positive, stopping at the first one found.
                    for (int j = 0; j < mDatas.size(); j++) {
                        ChartViewCoordinateData entity = mDatas.get(j);
                        if (entity != null) {
                            if (entity!=null&&entity.value>0&&entity.maxValue>0&&entity.minValue>0) {
                                textExist = (i == entity.x);
                            }else {
                                textExist = false;
                            }
                            if (textExist) {
                                break;
                            }
                        }
                    }
                    // Only columns without a drawable entry get their dashed guide here, because
                    // drawable columns get either a dashed line or the highlight in the data loop
                    // below, so each column gets one vertical line.
                    if (!textExist) {
                        float x = i*mSpaceWidth + getPaddingStart() + mPadding  + mColumnWidth*1.0f/2;
                        float startY = mHeight - getPaddingBottom() - mPadding;
                        float stopY = getPaddingTop() + mPadding;
                        Path dashLinePath = new Path();
                        dashLinePath.moveTo(x, startY);
                        dashLinePath.lineTo(x, stopY);
                        canvas.drawPath(dashLinePath, mDashLinePaint);
                    }
                }
            }
            //绘制y轴值
            for (int i=0; i <mDividerCountY;i++) {
                // Label i is 25 × (i + 1) above mMinY and is placed at (value - mMinY) /
                // mFormatMaxY of the plot height. With a range of 50 to 120 the labels are 75, 100
                // and 125, and 125 sits at the top.
                float yvalue = (DEFAULT_DIVIDER_Y * (i + 1)) + mMinY;
                String yText = String.valueOf((int)(yvalue));
                // Centre-aligned text shifted left by half its width ends 8 px left of the plot
                // edge; adding a quarter of the text height lowers the baseline so the digits sit
                // roughly centred on their level.
                canvas.drawText(yText, mPadding - mLabelTextPaint.measureText(yText)/2-8, mHeight - getPaddingBottom() - mPadding -(mHeight - getPaddingTop() - getPaddingBottom() - 2 * mPadding )*(yvalue-mMinY) * 1.0f / mFormatMaxY+((mLabelTextPaint.descent() - mLabelTextPaint.ascent())/4),
                        mLabelTextPaint);
            }
            for (int i = 0; i < mDatas.size(); i++) {
                ChartViewCoordinateData entity = mDatas.get(i);
                if (entity != null) {
                    // The band spans one column width from the column's left edge, and its top and
                    // bottom come from maxValue and minValue on the same scale as the Y labels.
                    float startX = entity.x * mSpaceWidth + getPaddingStart() + mPadding;
                    float stopY = mHeight - getPaddingBottom() - mPadding - (mHeight - getPaddingTop() - getPaddingBottom() - 2 * mPadding)* (entity.maxValue-mMinY) * 1.0f / mFormatMaxY;
                    float stopX = entity.x * mSpaceWidth + getPaddingStart() + mPadding + mColumnWidth;
                    float startY = mHeight - getPaddingBottom() - mPadding- (mHeight-getPaddingTop()- getPaddingBottom() - 2 * mPadding)*(entity.minValue-mMinY) * 1.0f / mFormatMaxY;
                    //数据绘制区域
                    RectF rectF = new RectF(startX, stopY, stopX, startY);
                    //点击区域
                    RectF rectF2 = new RectF(startX, getPaddingTop() + mPadding, stopX, mHeight - getPaddingBottom() - mPadding);
                    // Equal min and max means a single reading, drawn as a dot instead of a
                    // zero-height band.
                    boolean isOneValue=entity.maxValue == entity.minValue;
                    //如果只有一个值 则显示圆点，否则显示带状
                    float padding=3;
                    if (isOneValue){
                        padding=padding+(mColumnWidth*1.0f/2);
                    }

                    float circleX = entity.x * mSpaceWidth + getPaddingStart() + mPadding + mColumnWidth * 1.0f / 2;
                    float circleY = stopY-padding;
                    // Entries with any non-positive field are skipped entirely, and their column
                    // keeps the dashed guide drawn in the label loop.
                    if (entity!=null&&entity.value >0&&entity.maxValue>0&&entity.minValue>0){
                        //判断时候是否画虚线
                        if (mTouchEnabled){

                            // Uses the down point from the last ACTION_DOWN, tested against the
                            // full-height strip with (mSpaceWidth - 10) / 2 extra on each side.
                            // The !mIsDrawMarker check lets only the first matching column in a
                            // pass claim the marker.
                            if (!mIsDrawMarker&&mIsCanShowMarker && isInRectF(mDownX, mDownY, rectF2, mSpaceWidth - 10)) {
                                // 绘制当前X的虚线
                                drawHighlight(canvas, circleX);

                                // Stored so that the next ACTION_UP can tell, through
                                // isInLastRegion, whether the same column was tapped again.
                                mLastValuePosition = i;
                                mMarkerStartX = circleX;
                                mMarkerStartY = circleY;
                                mMarkerRelatedEntity = entity;
                                //记录Marker需要显示的数据
                                mIsDrawMarker = true;
                            }else {
                                // A touch that misses, or a marker switched off by a second tap,
                                // leaves this column with a plain dashed line.
                                drawDashLine(canvas, circleX);
                            }
                        }else {
                            drawDashLine(canvas, circleX);
                        }
                        // 绘制当前位置的数据线
                        drawChartContent(canvas,isOneValue, circleX, stopY,rectF);
                    }

                }
            }
        }
        // 如果mIsDrawMarker为true，则表示正在绘制Marker, 此时将会把Marker相关数据传入进行绘制
        if (mIsDrawMarker) {
            // Runs after every column is drawn so the box covers bands and lines, and the flag is
            // then cleared, so each pass must find the selected column again.
            drawMarker(canvas, mMarkerRelatedEntity, mMarkerStartX, mMarkerStartY);
            // 清除mIsDrawMarker的标志
            mIsDrawMarker = false;
        }
    }
    /**
     * Set during one drawView pass when a column claims the marker, and cleared once the marker is
     * drawn.
     */
    private boolean mIsDrawMarker;
    /**
     * Same vertical span as the guide lines drawn in the label loop, from the top plot margin to
     * the X axis.
     */
    private void drawDashLine(Canvas canvas, float lineX) {
        Path dashLinePath = new Path();
        dashLinePath.moveTo(lineX, getPaddingTop() + mPadding);
        dashLinePath.lineTo(lineX, mHeight - getPaddingBottom() - mPadding);
        canvas.drawPath(dashLinePath, mDashLinePaint);
    }

    // 绘制当前位置的数据线
    private void drawChartContent(Canvas canvas,boolean textExist, float circleX, float circleY, RectF rectF) {
        // The flag here is drawView's isOneValue, so a single value becomes a round-cap point and
        // a range becomes a fully rounded rectangle.
        if (textExist){
            canvas.drawPoint(circleX, circleY, mChartPaint);
        }else {
            Path path = new Path();
            path.addRoundRect(rectF, mCorner, mCorner, Path.Direction.CW);
            canvas.drawPath(path, mChartPaint);
        }
    }

    /**
     * Draws a solid line in the highlight colour over the full plot height; when mIsShowHighlight
     * is false the selected column gets no vertical line at all.
     */
    private void drawHighlight(Canvas canvas, float lineX) {
        if (mIsShowHighlight){
            Path dashLinePath = new Path();
            dashLinePath.moveTo(lineX, getPaddingTop() + mPadding);
            dashLinePath.lineTo(lineX, mHeight - getPaddingBottom() - mPadding);
            canvas.drawPath(dashLinePath, mMarkerHighlightPaint);
        }
    }
    /**
     * Sizes the box from its two text lines, centres it on the anchor, and then shifts it, without
     * shrinking, so it stays inside the plot margins.
     */
    private void drawMarker(Canvas canvas, ChartViewCoordinateData entity,float mMarkerStartX,float mMarkerStartY) {
        if (mIsShowMarker) {
            if (null != entity) {
                List<String> labels = mOriginLabelList;
                // The upper line is the Marker label for the entry's column, and it is empty when
                // no such list was passed.
                String subText=labels==null?"":labels.get(entity.x);
                String titleText = entity.minValue + "~" + entity.maxValue + " bpm";
                // 取出title和subtitle的最大值作为Marker的宽度
                float textMaxWidth = Math.max(mMarkerTextPaint.measureText(subText), mMarkerTextPaint.measureText(titleText));
                // 计算文字高度
                float wordHeight = mMarkerTextPaint.descent() - mMarkerTextPaint.ascent();
                // marker宽度为文字宽度+左右边距
                mMarkerWidth = textMaxWidth + 2 * mMarkerPadding;
                // marker高度为文字高度x2+内间距x3
                mMarkerHeight = wordHeight * 2 + 3 * mMarkerPadding;

                RectF borderRect = new RectF();
                // Each edge is moved inward by half the border width so the stroke stays inside
                // the computed size. With texts of 120 and 90 px and a padding of 15, the box is
                // 150 px wide.
                borderRect.left = mMarkerStartX - mMarkerWidth / 2 + mMarkerBorderLineWidth / 2;
                borderRect.right = mMarkerStartX + mMarkerWidth / 2 - mMarkerBorderLineWidth / 2;
                borderRect.top = mMarkerStartY - mMarkerHeight / 2 + mMarkerBorderLineWidth / 2;
                borderRect.bottom = mMarkerStartY + mMarkerHeight / 2 - mMarkerBorderLineWidth / 2;
                // Horizontal clamping runs left first and then right, so a box wider than the plot
                // ends up aligned to the right margin; the vertical clamp below works the same
                // way, with the bottom edge winning.
                if (borderRect.left < mPadding + getPaddingStart()) {
                    borderRect.left = mPadding + getPaddingStart() + mMarkerBorderLineWidth / 2;
                    borderRect.right = mPadding + getPaddingStart() + mMarkerWidth - mMarkerBorderLineWidth / 2;
                }
                if (borderRect.right > mWidth - mPadding - getPaddingEnd()) {
                    borderRect.right = mWidth - mPadding - getPaddingEnd() - mMarkerBorderLineWidth / 2;
                    borderRect.left = mWidth - mPadding - getPaddingEnd() - mMarkerWidth + mMarkerBorderLineWidth / 2;
                }
                if (borderRect.top < mPadding + getPaddingTop()) {
                    borderRect.top = mPadding + getPaddingTop() + mMarkerBorderLineWidth / 2;
                    borderRect.bottom = mPadding + getPaddingTop() + mMarkerHeight - mMarkerBorderLineWidth / 2;
                }
                if (borderRect.bottom > mHeight - mPadding - getPaddingBottom()) {
                    borderRect.bottom = mHeight - mPadding - getPaddingBottom() - mMarkerBorderLineWidth / 2;
                    borderRect.top = mHeight - mPadding - getPaddingBottom() - mMarkerHeight + mMarkerBorderLineWidth / 2;
                }

                Path path = new Path();
                path.addRoundRect(borderRect, mMarkerCorner, mMarkerCorner, Path.Direction.CCW);
                // The fill is drawn before the border so the border is not covered.
                canvas.drawPath(path, mMarkerBgPaint);
                canvas.drawPath(path, mMarkerBorderPaint);

                mMarkerTextPaint.setColor(mMarkerSubTextColor);
                // The baseline sits about three quarters of a text height below the padded top,
                // which approximates the ascent of the first line.
                canvas.drawText(subText,
                        borderRect.left + mMarkerPadding,
                        borderRect.top + mMarkerPadding + wordHeight*3/4,
                        mMarkerTextPaint);
                // The main colour is restored for the range line, which also resets the shared
                // paint before the next draw sets the grey sub colour again.
                mMarkerTextPaint.setColor(mMarkerTextColor);
                canvas.drawText(titleText,
                        borderRect.left + mMarkerPadding,
                        borderRect.top + mMarkerPadding + wordHeight + mMarkerPadding+wordHeight*3/4,
                        mMarkerTextPaint);
            }
        }
    }


    //画X,Y轴
    private void drawAxisLine(Canvas canvas) {
        // The X axis runs along the bottom plot margin and the Y axis along the left margin, each
        // offset by half the stroke so the line sits outside the plot area.
        if (mDatas != null) {
            // X轴的坐标位置
            canvas.drawLine(0.0f + getPaddingStart() + mPadding, mHeight - getPaddingBottom() + mAxisLineStrokeWidth / 2 - mPadding,
                    mWidth - mPadding - getPaddingEnd(), mHeight - getPaddingBottom() + mAxisLineStrokeWidth / 2 - mPadding,
                    mAxisLinePaint);
            // Y轴的坐标位置
            canvas.drawLine(0.0f + getPaddingStart() - mAxisLineStrokeWidth / 2 + mPadding, mHeight - getPaddingBottom() + mAxisLineStrokeWidth - mPadding,
                    0.0f + getPaddingStart() - mAxisLineStrokeWidth / 2 + mPadding, getPaddingTop() + mPadding,
                    mAxisLinePaint);
        }
    }

    /**
     * Both shorter constructors chain to the three-argument one, so every instance reads
     * attributes and builds its paints the same way.
     */
    public HeartColumnViewMarkerUI2(Context context) {
        this(context, null);
    }

    public HeartColumnViewMarkerUI2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeartColumnViewMarkerUI2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Assigned first because initAttrs converts the highlight width with mContext and init
        // uses it for all its dp conversions.
        this.mContext = context;
        initAttrs(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The whole chart comes from drawView, which reads the size fields set in onMeasure.
        super.onDraw(canvas);
        //画数据
        drawView(canvas);

    }

    /**
     * 测量宽高
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // In UNSPECIFIED mode the previous size is kept, which starts at 0. AT_MOST takes the
        // available size.
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            // EXACTLY and AT_MOST both take the given size, so wrap_content fills the available
            // space.
            mWidth = widthSpecSize;
        } else {
            if (widthSpecMode == MeasureSpec.AT_MOST) {
                mWidth = widthSpecSize;
            }
        }
        // Height is resolved the same way; the mPadding set below is 5% of the width and is used
        // as the margin on all four sides, e.g. 50 px for a 1000 px wide view.
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            mHeight = heightSpecSize;
        } else {
            if (heightSpecMode == MeasureSpec.AT_MOST) {
                mHeight = heightSpecSize;
            }
        }
        //X=mWidth*0.05系数
        mPadding = mWidth * 1.0f / 20;
        // 设置X轴间隔（第一根X轴间隔为零。最后一根X轴悬着在画布的右边（左，右两边距相等））
        mSpaceWidth = (mWidth - getPaddingStart() - getPaddingEnd() - mColumnWidth-2*mPadding) * 1.0f / (mColumnNum - 1);
        //必须调用此方法
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * @param w The current width of this view.
     * @param h The current height of this view.
     * @param oldw The old width of this view.
     * @param oldh The old height of this view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // This recomputes the spacing from the mWidth and mPadding set in onMeasure rather than
        // from w; drawView recomputes it again on every draw.
        super.onSizeChanged(w, h, oldw, oldh);
        // 设置X轴间隔（第一根X轴间隔为零。最后一根X轴悬着在画布的右边（左，右两边距相等））
        mSpaceWidth = (mWidth - getPaddingStart() - getPaddingEnd() - mColumnWidth-2*mPadding) * 1.0f / (mColumnNum - 1);
    }

    /**
     * 传入数据集合
     * @param datas 数据
     * @param labelsList （Marker用）
     * @param labels （X轴坐标用）
     * @param maxValue （Y轴用）
     * @param minValue （Y轴用）
     * @param columnNumber 柱形个数
     */
    public void setDatas(List<ChartViewCoordinateData> datas, List<String> labelsList, List<String> labels,float maxValue,float minValue, int columnNumber) {
        // Only stores state and does not request a redraw; the new column count and spacing take
        // effect on the next drawView.
        this.mDatas = datas;
        this.mOriginLabelList=labelsList;
        this.mLabelList=labels;
        // A non-positive maximum falls back to 100, and a minimum at or above the maximum falls
        // back to 0, so the range is always positive.
        this.mMaxY=maxValue>0?maxValue:100;
        this.mMinY=minValue;
        if (mMinY>=mMaxY){
            mMinY=0;
        }

        mIntervalY=mMaxY-mMinY;
        // The scale is rounded up to whole 25-unit steps. A range of 70 gives 70 / 25 = 2, plus 1,
        // which is 3 steps and a scale top of 75; an exact 75 still gives 4 steps and a top of
        // 100.
        mDividerCountY= (int) (mIntervalY/DEFAULT_DIVIDER_Y)+1;
        mFormatMaxY=mDividerCountY*DEFAULT_DIVIDER_Y;
        this.mColumnNum = columnNumber;
    }

    /**
     * 点击区域
     * @param x
     * @param y
     * @param rectF
     * @return
     */
    private boolean isInRectF(float x, float y, RectF rectF,float increase) {
        if (rectF != null) {
            // The horizontal test is widened by half of increase on each side while the vertical
            // test is exact; a null rect never hits.
            return x >= rectF.left - increase / 2 && x <= rectF.right + increase / 2 && y >= rectF.top && y <= rectF.bottom;
        }
        return false;
    }

    /**
     * 判断是否已经点击过上一次显示数字的区域
     * @return
     */
    private boolean isInLastRegion() {
        // Tests the latest down point against the full-height strip of the column selected in the
        // last draw, with the same tolerance drawView uses; with no selection (-1) it returns
        // false.
        if (mLastValuePosition >= 0 && mLastValuePosition < mDatas.size()) {
            ChartViewCoordinateData entity = mDatas.get(mLastValuePosition);
            if (entity != null) {
                float startX = entity.x * mSpaceWidth + getPaddingStart() + mPadding;
                float stopY = mHeight - getPaddingBottom() - mPadding - (mHeight - getPaddingTop() - getPaddingBottom() - 2 * mPadding)* entity.value  * 1.0f / mMaxY;
                float stopX = entity.x * mSpaceWidth + getPaddingStart() + mPadding + mColumnWidth;
                float startY = mHeight - getPaddingBottom() - mPadding;
                //数据绘制区域
                RectF rectF = new RectF(startX, stopY, stopX, startY);
                //点击区域
                RectF rectF2 = new RectF(startX, getPaddingTop() + mPadding, stopX, mHeight - getPaddingBottom() - mPadding);
                return isInRectF(mDownX, mDownY, rectF2, mSpaceWidth - 10);
            }
        }
        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch disabled, events go to the default View handling and the marker never
        // appears.
        if (!mTouchEnabled){
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is only stored here; the hit test happens in the next onDraw,
                // after the release invalidates the view.
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // 防止事件抖动
                if (System.currentTimeMillis() - mLastTime > INTERVAL_TIME){
                    mLastTime = System.currentTimeMillis();
                    // A tap on the selected column flips the marker off and on while keeping the
                    // selection. A tap elsewhere turns showing back on and clears the selection so
                    // the next draw picks the new column. Tapping column 5 three times shows,
                    // hides, then shows its marker; tapping column 9 afterwards moves the marker
                    // there.
                    if (isInLastRegion()) {
                        // 在点击区域内
                        if (mIsCanShowMarker) {
                            mIsCanShowMarker = false;
                        } else {
                            mIsCanShowMarker = true;
                        }
                    } else {
                        // 不在点击区域内
                        mIsCanShowMarker = true;
                        mLastValuePosition = -1;
                    }
                    invalidate();
                }
                break;
        }
        // Returning true for every action consumes the whole gesture, which is what lets the
        // ACTION_UP arrive after the ACTION_DOWN.
        return true;
    }

    /**
     * Only changes how later touch events are handled and does not redraw.
     */
    public void setTouchEnabled(boolean enabled) {
        this.mTouchEnabled = enabled;
    }

}
