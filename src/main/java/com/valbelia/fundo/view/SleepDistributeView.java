/*
 * Draws a rounded horizontal bar split into up to four coloured segments, whose lengths are
 * proportional to the values given to setValue, over a full-length background track. onMeasure
 * sets the size (100dp by 5dp plus padding unless the parent gives an exact size) and makes the
 * stroke as thick as the content height. drawLine then paints the track and the segments along the
 * vertical centre. The track colour comes from a view attribute and the segment colours from theme
 * attributes, each with a resource fallback.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.util.UIUtil;

public class SleepDistributeView extends View {
    private Context mContext;
    private static final int DEFAULT_WIDTH = 100;
    private static final int DEFAULT_HEIGHT = 5;
    private static final int DEFAULT_LENGTH = 4;
    private int mWidth, mHeight, mBgColor;// 整个View的宽高
    private Paint mPaint;
    private int[] mColors;
    private float[] mValue;
    /**
     * Thickness of every line drawn; it stays 0 until onMeasure runs.
     */
    float mStrokeWidth;
    private boolean isCapRound = true;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLine(canvas);
    }

    public SleepDistributeView(Context context) {
        this(context, null);
    }

    public SleepDistributeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SleepDistributeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initAttrs(context, attrs, defStyleAttr);
        init();
    }

    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SleepDistributeView, defStyleAttr, 0);
        if (array != null) {
            mBgColor = array.getColor(0, mContext.getResources().getColor(com.jinyichen.healthday.R.color.step_home_progress_unreached_color));
            array.recycle();
        }
    }

    private void init() {
        // 设置View默认宽高dp转px
        mWidth = UIUtil.dip2px(mContext, DEFAULT_WIDTH) + getPaddingStart() + getPaddingEnd();
        mHeight = UIUtil.dip2px(mContext, DEFAULT_HEIGHT) + getPaddingTop() + getPaddingBottom();

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);

        if (isCapRound) {
            // Round caps reach half a stroke past each end point, which drawLine offsets with dis.
            mPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        mPaint.setAntiAlias(true);
        mValue = new float[DEFAULT_LENGTH];
        mColors = new int[DEFAULT_LENGTH];

        int[] styleable = { com.jinyichen.healthday.R.attr.style_home_sleep_divider_color_1, com.jinyichen.healthday.R.attr.style_home_sleep_divider_color_2, com.jinyichen.healthday.R.attr.style_home_sleep_divider_color_3, com.jinyichen.healthday.R.attr.style_home_sleep_divider_color_4 };
        // Resolved against the context's theme, so segment colours can change with the theme; each
        // missing attribute falls back to a fixed colour resource.
        TypedArray array = mContext.obtainStyledAttributes(styleable);
        if (array != null) {
            mColors[0] = array.getColor(0, mContext.getResources().getColor(com.jinyichen.healthday.R.color.sleep_home_color_divider_1));
            mColors[1] = array.getColor(1, mContext.getResources().getColor(com.jinyichen.healthday.R.color.sleep_home_color_divider_2));
            mColors[2] = array.getColor(2, mContext.getResources().getColor(com.jinyichen.healthday.R.color.sleep_home_color_divider_3));
            mColors[3] = array.getColor(3, mContext.getResources().getColor(com.jinyichen.healthday.R.color.sleep_home_color_divider_4));
            array.recycle();
        }
    }

    /**
     * A null array becomes four zeros, so only the track is drawn. A non-null array is kept by
     * reference.
     */
    public void setValue(float[] values) {
        mValue = values;
        if (mValue == null) {
            mValue = new float[DEFAULT_LENGTH];
        }
        invalidate();
    }

    /**
     * The plain sum of all entries. It is 0 for an empty or all-zero array, which drawLine treats
     * as nothing to draw.
     */
    private float getTotalValue() {
        float baseValue = 0;
        float totalNum = 0;
        if (mValue != null) {
            for(int i = 0;i< mValue.length;i++){
                totalNum = totalNum + mValue[i];
            }
            baseValue = totalNum;
        }
        return baseValue;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = widthSize;
        } else {
            mWidth = UIUtil.dip2px(mContext, DEFAULT_WIDTH) + getPaddingStart() + getPaddingEnd();
            if (widthMode == MeasureSpec.AT_MOST) {
                // AT_MOST clips the default size to the space offered.
                mWidth = Math.min(mWidth, widthSize);
            }
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = heightSize;
        } else {
            mHeight = UIUtil.dip2px(mContext, DEFAULT_HEIGHT) + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                mHeight = Math.min(mHeight, heightSize);
            }
        }
        setMeasuredDimension(mWidth, mHeight);
        // Set after measuring so the line fills the content height exactly.
        mStrokeWidth = mHeight - getPaddingTop() - getPaddingBottom();
        mPaint.setStrokeWidth(mStrokeWidth);
    }

    /**
     * 画分段直线
     */
    private void drawLine(Canvas canvas) {
        float dis = 0;
        if (isCapRound) {
            dis = mStrokeWidth / 2;
        }
        // 画背景色
        mPaint.setColor(mBgColor);
        // mHeight / 2 is integer division. Insetting both ends by half the stroke keeps the round
        // caps inside the padding.
        canvas.drawLine(getPaddingStart() + dis, mHeight / 2, mWidth - getPaddingEnd() - dis, mHeight / 2, mPaint);
        float totalValue = getTotalValue();
        if (totalValue > 0) {
            float totalWidth = mWidth - getPaddingEnd() - getPaddingStart() - 2 * dis;
            // 从最后一段开始，每段从起点画到剩余比例处，后画的覆盖先画的
            float drawnValue = 0;
            // Segments go from the last index to the first. Each is drawn from the start up to 1 −
            // (sum of later values)/total of the width, so earlier segments cover the front of
            // later ones. Example: values {1, 1, 2, 0}, total 4. Index 3 is skipped, index 2 spans
            // the full width, index 1 ends at 50% and index 0 at 25%, leaving segments of 25%, 25%
            // and 50%.
            for (int i = mValue.length - 1; i >= 0; i--) {
                mPaint.setColor(mColors[i]);
                // Zero entries draw nothing but still count in the total and in drawnValue.
                if (mValue[i] >0) {
                    canvas.drawLine(getPaddingStart() + dis, mHeight / 2, getPaddingStart() + dis + (1 - drawnValue * 1f / totalValue) * (totalWidth), mHeight / 2, mPaint);
                }
                drawnValue = drawnValue + mValue[i];
            }
        }
    }
}
