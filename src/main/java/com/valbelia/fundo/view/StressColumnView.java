/*
 * Draws an Android bar chart of stress values. setDatas stores the points, the x-axis labels, the
 * y maximum and the slot count. onMeasure takes the offered size and derives the margin and the
 * slot spacing, and onDraw hands the canvas to drawChart. drawChart draws a baseline, dashed
 * reference lines at 29, 59, 79 and 99 with their labels, one rounded bar per point colored by its
 * value band, and the x labels. Under each label slot that has no positive value it draws a round
 * dot instead of a bar.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.data.ChartViewCoordinateData;

import java.util.List;

import net.lucode.hackware.magicindicator.buildins.UIUtil;

public class StressColumnView extends View {
    private static final String TAG = StressColumnView.class.getSimpleName();

    private static final int DEFAULT_AXIS_WIDTH = 1; // 坐标轴宽度  单位：PX
    private static final int DEFAULT_COLUMN_NUMBER = 24; // 横坐标上显示的个数
    private static final int DEFAULT_COLUMN_WIDTH = 12;//柱形宽度
    private int mHeight;  //有效高度
    private int mWidth;   //有效宽度
    private Paint mPaint; //画刷
    private List<ChartViewCoordinateData> mDatas;   //数据
    private int mAxisLineWidth = DEFAULT_AXIS_WIDTH; //坐标轴宽度
    private int mColumnNum = DEFAULT_COLUMN_NUMBER; //横坐标上显示的个数
    private List<String> mLabelList; // 横坐标标签
    /**
     * Example: width 1080, no view padding, 24 slots: mPadding 54, spacing (1080 - 12 - 108) / 23
     * ≈ 41.7 px.
     */
    private float mSpaceWidth; // 横坐标 每个刻度间隔大小(去除padding)
    private float mPadding;
    /**
     * Zero means no reference lines are drawn; drawChart replaces zero with paddingTop + mPadding
     * once data exists.
     */
    private int mMaxY;//Y轴最大值 由数据决定
    private Context mContext;
    private int mColumnWidth = DEFAULT_COLUMN_WIDTH;
    private int mCorner;

    public StressColumnView(Context context) {
        this(context, null);
    }

    public StressColumnView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StressColumnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        // Half the bar width, so the 12 px bars get fully rounded ends (radius 6).
        mCorner = mColumnWidth / 2;
        mPaint.setTextSize(UIUtil.dip2px(mContext, 10));
    }

    //画图
    private void drawChart(Canvas canvas) {
        //X轴
        mPaint.setStrokeWidth(mAxisLineWidth);
        mPaint.setColor(mContext.getResources().getColor(R.color.home_table_text_color));
        float mStartX = mPadding;
        // With the default axis width of 1, the integer division 1 / 2 adds nothing, so the
        // baseline sits at mHeight - paddingBottom - mPadding.
        float mStartY = mHeight + mAxisLineWidth / 2 - getPaddingBottom() - mPadding;
        float mEndX = mWidth - mPadding;
        float mEndY = mHeight + mAxisLineWidth / 2 - getPaddingBottom() - mPadding;
        canvas.drawLine(mStartX, mStartY, mEndX, mEndY, mPaint);

        if (mMaxY > 0) {
            // Four px on, four px off. The effect is cleared after the fourth line so that bars
            // and text draw solid.
            mPaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
            //虚线
            float startY1 = (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) - (float) ((mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) * 29 * 1.0f / mMaxY) + getPaddingTop() + mPadding - mAxisLineWidth / 2;
            float endX1 = mStartX;
            float endY1 = startY1;
            float startX1 = mEndX;
            float startY11 = startY1;
            // Runs from the left margin to the right margin at the computed height; the next three
            // lines repeat this for 59, 79 and 99.
            canvas.drawLine(endX1, endY1, startX1, startY11, mPaint);

            float startY2 = (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) - (float) ((mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) * 59 * 1.0f / mMaxY) + getPaddingTop() + mPadding - mAxisLineWidth / 2;
            float endX2 = mStartX;
            float endY2 = startY2;
            float startX2 = mEndX;
            float startY22 = startY2;
            canvas.drawLine(endX2, endY2, startX2, startY22, mPaint);

            float startY3 = (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) - (float) ((mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) * 79 * 1.0f / mMaxY) + getPaddingTop() + mPadding - mAxisLineWidth / 2;
            float endX3 = mStartX;
            float endY3 = startY3;
            float startX3 = mEndX;
            float startY33 = startY3;
            canvas.drawLine(endX3, endY3, startX3, startY33, mPaint);

            float startY4 = (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) - (float) ((mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) * 99 * 1.0f / mMaxY) + getPaddingTop() + mPadding - mAxisLineWidth / 2;
            float endX4 = mStartX;
            float endY4 = startY4;
            float startX4 = mEndX;
            float startY44 = startY4;
            canvas.drawLine(endX4, endY4, startX4, startY44, mPaint);
            mPaint.setPathEffect(null);

            mPaint.setColor(mContext.getResources().getColor(R.color.home_table_text_color));
            mPaint.setTextAlign(Paint.Align.CENTER);
            String verticalLineLabel0 = String.valueOf(0);
            String verticalLineLabel30 = String.valueOf(29);
            String verticalLineLabel60 = String.valueOf(59);
            String verticalLineLabel80 = String.valueOf(79);
            String verticalLineLabel100 = String.valueOf(99);

            // Centered text shifted left by half its width plus 5 px, so its right edge ends 5 px
            // before the axis start. A quarter of the text height pulls the baseline down so the
            // label sits near the line.
            canvas.drawText(verticalLineLabel30, mStartX - mPaint.measureText(verticalLineLabel30) / 2 - 5, startY1 + (mPaint.descent() - mPaint.ascent()) / 4, mPaint);
            canvas.drawText(verticalLineLabel60, mStartX - mPaint.measureText(verticalLineLabel60) / 2 - 5, startY2 + (mPaint.descent() - mPaint.ascent()) / 4, mPaint);
            canvas.drawText(verticalLineLabel80, mStartX - mPaint.measureText(verticalLineLabel80) / 2 - 5, startY3 + (mPaint.descent() - mPaint.ascent()) / 4, mPaint);
            canvas.drawText(verticalLineLabel100, mStartX - mPaint.measureText(verticalLineLabel100) / 2 - 5, startY4 + (mPaint.descent() - mPaint.ascent()) / 4, mPaint);
        }

        //柱形
        if (null != mDatas) {
            // This writes the field, so later draws also see a positive mMaxY and draw the
            // reference lines.
            if(mMaxY==0){
                mMaxY= (int) (getPaddingTop()+mPadding);
            }
            // Recomputed here because setDatas may have changed mColumnNum. With a column count of
            // 1 the float division by zero gives an infinite spacing.
            mSpaceWidth = (mWidth - getPaddingStart() - getPaddingEnd() - mColumnWidth - mPadding * 2) * 1.0f / (mColumnNum - 1);
            mPaint.setColor(mContext.getResources().getColor(R.color.stress_start_color_1));
            for (int i = 0; i < mDatas.size(); i++) {
                ChartViewCoordinateData coordinateData = mDatas.get(i);
                if (null == coordinateData) {
                    continue;
                }
                // A bar starts at x slots from the left margin and is mColumnWidth wide. Example:
                // x 3, spacing 41.7, mPadding 54: 179.1 to 191.1.
                float startX = coordinateData.x * mSpaceWidth + getPaddingStart() + mPadding;
                // Uses the same scaling as the reference lines, so a value equal to mMaxY reaches
                // the top of the plot area and larger values go above it.
                float startY = (mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) - (float) ((mHeight - getPaddingTop() - getPaddingBottom() - mPadding * 2) * coordinateData.value * 1.0f / mMaxY) + getPaddingTop() + mPadding;
                float endX = coordinateData.x * mSpaceWidth + getPaddingStart() + mPadding + mColumnWidth;
                // Every bar ends on the baseline.
                float endY = mHeight - getPaddingBottom() - mPadding;

                //画矩形
                RectF rect = new RectF(startX, startY, endX, endY);

                // The bands 0–29, 30–59, 60–79 and 80 upward line up with the dashed lines at 29,
                // 59 and 79.
                if (coordinateData.value < 30){
                    mPaint.setColor(mContext.getResources().getColor(R.color.stress_start_color_1));
                } else if (coordinateData.value < 60){
                    mPaint.setColor(mContext.getResources().getColor(R.color.stress_start_color_2));
                } else if (coordinateData.value < 80){
                    mPaint.setColor(mContext.getResources().getColor(R.color.stress_start_color_3));
                } else {
                    mPaint.setColor(mContext.getResources().getColor(R.color.stress_start_color_4));
                }
                canvas.drawRoundRect(rect,mCorner,mCorner,mPaint);
            }


            // 画X轴刻度值
            if (null != mLabelList) {
                for (int i = 0; i < mLabelList.size(); i++) {
                    String str = mLabelList.get(i);
                    if(!TextUtils.isEmpty(str)){
                        mPaint.setColor(mContext.getResources().getColor(R.color.home_table_text_color));
                        mPaint.setTextAlign(Paint.Align.CENTER);
                        // Centered over slot i, with the baseline one text height below the axis.
                        canvas.drawText(str, mSpaceWidth * i + mPadding + getPaddingStart() + mColumnWidth / 2, mHeight - getPaddingBottom() - mPadding + (mPaint.descent() - mPaint.ascent()), mPaint);
                    }
                    // A linear scan of all points for each label, so this costs labels × points
                    // per draw.
                    boolean hasVal = false;
                    for (int j = 0; j < mDatas.size(); j++) {
                        ChartViewCoordinateData coordinateData = mDatas.get(j);
                        if (null != coordinateData) {
                            if (coordinateData.value > 0) {
                                // Only points with a positive value count, so a zero-valued point
                                // still gets the dot.
                                if (i == coordinateData.x) {
                                    hasVal = true;
                                    break;
                                }
                            }
                        }
                    }

                    // The dot has a diameter of mColumnWidth and is lifted by half of it, so it
                    // rests on the baseline like an empty bar. The next draw resets the stroke
                    // width at its start, but the ROUND cap stays set.
                    if (!hasVal) {
                        mPaint.setColor(mContext.getResources().getColor(R.color.home_table_text_color));
                        mPaint.setStrokeWidth(mColumnWidth);
                        mPaint.setStrokeCap(Paint.Cap.ROUND);
                        canvas.drawPoint(i * mSpaceWidth + getPaddingStart() + mPadding + mColumnWidth / 2, mHeight - getPaddingBottom() - mPadding - mColumnWidth / 2, mPaint);
                    }


                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画图
        drawChart(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // In UNSPECIFIED mode neither branch runs, and the previous size, initially 0, is kept.
        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = widthSize;
        } else {
            if (widthMode == MeasureSpec.AT_MOST) {
                // AT_MOST takes the whole offered width. The same holds for the height below.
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
        // One twentieth of the width, used as the margin on all four sides, including top and
        // bottom.
        mPadding = mWidth * 1.0f / 20;
        mSpaceWidth = (mWidth - getPaddingStart() - getPaddingEnd() - mColumnWidth - mPadding * 2) * 1.0f / (mColumnNum - 1);
        setMeasuredDimension((int) mWidth, (int) mHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Uses mWidth from onMeasure rather than w, so it yields the same spacing that onMeasure
        // computed.
        mSpaceWidth = (mWidth - getPaddingStart() - getPaddingEnd() - mColumnWidth - mPadding * 2) * 1.0f / (mColumnNum - 1);
    }

    /**
     * 设置数据
     *
     * @param list      要显示的点集合
     * @param labelList 横坐标要显示的标签集合
     * @param maxY      纵坐标最大刻度
     * @param columnNum 横坐标
     */
    public void setDatas(List<ChartViewCoordinateData> list, List<String> labelList, int maxY, int columnNum) {
        // Keeps the caller's lists by reference and requests no redraw. The values are read on the
        // next onDraw.
        this.mDatas = list;
        this.mLabelList = labelList;
        this.mMaxY = maxY;
        this.mColumnNum = columnNum;
    }

}
