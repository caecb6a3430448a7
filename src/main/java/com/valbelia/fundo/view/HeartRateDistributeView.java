/*
 * Draws a horizontal bar split into coloured segments whose lengths are proportional to the values
 * given to setValue. onDraw first paints a full-width background track in a theme colour. It then
 * overlays one line per value, from the last index to the first, each starting at the left edge.
 * Because shorter lines drawn later cover the longer ones, the visible bands appear left to right
 * in index order. The bar is drawn as thick lines with round caps, using the padded height as the
 * stroke width.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jinyichen.healthday.R;

public class HeartRateDistributeView extends View {

    private static final int DEFAULT_LENGTH = 5;

    private static final int DEFAULT_HEIGHT = 10;

    private Paint mPaint;

    private int mWidth;

    private int mHeight = DEFAULT_HEIGHT;

    /**
     * Segment values. Index i is drawn with mColors[i], and mColors holds five entries.
     */
    private int[] mValue;

    private int[] mColors;

    private boolean isCapRound = true;

    private int mDefaultBgColor;

    private Context mContext;

    public HeartRateDistributeView(Context context) {
        this(context, null);
    }

    public HeartRateDistributeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeartRateDistributeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLine(canvas);
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        if (isCapRound) {
            mPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        mPaint.setAntiAlias(true);
        mValue = new int[DEFAULT_LENGTH];
        mColors = new int[DEFAULT_LENGTH];
        mColors[0] = mContext.getResources().getColor(R.color.distribute_color_1);
        mColors[1] = mContext.getResources().getColor(R.color.distribute_color_2);
        mColors[2] = mContext.getResources().getColor(R.color.distribute_color_3);
        mColors[3] = mContext.getResources().getColor(R.color.distribute_color_4);
        mColors[4] = mContext.getResources().getColor(R.color.distribute_color_5);

        // Colour of the background track, read from a theme attribute with white as the fallback.
        TypedArray ta = mContext.obtainStyledAttributes(new int[]{R.attr.style_speed_view_bg});

        if (ta != null) {
            mDefaultBgColor = ta.getColor(0, Color.parseColor("#ffffff"));
            ta.recycle();
        }

    }

    /**
     * 设置数据，并重绘View
     *
     * @param value 数据
     */
    public void setValue(int[] value) {
        // Passing null resets the values to five zeros, which draws only the background track.
        mValue = value;
        if (value == null) {
            mValue = new int[DEFAULT_LENGTH];
        }
        invalidate();
    }


    /**
     * 获取数据总和
     */
    private int getTotalValue() {
        if (mValue != null) {
            int value = 0;
            for (int i = 0; i < mValue.length; i++) {
                value += mValue[i];
            }
            return value;
        }else {
            return 0;
        }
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
            // Without EXACTLY the width takes the available size (UNSPECIFIED keeps its previous
            // value, 0 at first), and the height takes DEFAULT_HEIGHT pixels.
            mWidth = mWidth;
            if (widthMode == MeasureSpec.AT_MOST) {
                mWidth = widthSize;
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = heightSize;
        } else {
            mHeight = DEFAULT_HEIGHT;
            if (heightMode == MeasureSpec.AT_MOST) {
                mHeight = Math.min(mHeight, heightSize);
            }
        }
        // There is no super.onMeasure call, so this setMeasuredDimension alone decides the size.
        setMeasuredDimension(mWidth, mHeight);

    }

    private void drawLine(Canvas canvas) {
        int height = mHeight - getPaddingTop() - getPaddingBottom();
        // The stroke width equals the padded height, so a line drawn through mHeight / 2 fills the
        // bar vertically.
        mPaint.setStrokeWidth(height);

        // A round cap extends half the stroke past each end. Pulling the endpoints in by capR
        // keeps the rounded ends inside the padding.
        int capR = isCapRound ? height / 2 : 0;

        mPaint.setColor(mDefaultBgColor);
        canvas.drawLine(getPaddingStart() + capR, mHeight / 2, mWidth - getPaddingEnd() - capR, mHeight / 2, mPaint);

        int totalValue = getTotalValue();

        // A zero total leaves only the track and avoids dividing by zero.
        if (totalValue > 0) {
            int lineWidth = mWidth - getPaddingEnd() - getPaddingStart() - capR * 2;
            int offset = 0;
            // Segments are drawn from the last to the first, each one covering the remaining proportion
            for (int i = mValue.length - 1; i >= 0; i--) {
                mPaint.setColor(mColors[i]);
                if (mValue[i] > 0) {
                    // Example with values {1,1,2,0,0} (total 4): index 2 draws at full length,
                    // index 1 at 1 - 2/4 = half, and index 0 at 1 - 3/4 = a quarter. The result is
                    // bands of 1/4, 1/4 and 2/4, and zero values are skipped but still add to
                    // offset.
                    float proportion = offset * 1.0f / totalValue;
                    canvas.drawLine(getPaddingStart() + capR, mHeight / 2,(1 - proportion)*lineWidth + (getPaddingStart() + capR), mHeight / 2, mPaint);
                }
                offset += mValue[i];
            }
        }

    }
}
