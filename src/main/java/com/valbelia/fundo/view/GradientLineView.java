/*
 * Draws a single horizontal bar whose colour shifts left to right through the five colours of
 * SECTION_COLORS5. onMeasure fixes the size, with a default height of 10 px. onDraw then builds a
 * gradient across the full width and strokes a line along the vertical middle, as thick as the
 * height minus the vertical padding. When isCapRound is set, the ends get round caps, pulled in by
 * half the thickness so they stay inside the padding.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * @描述: 渐变的线
 */
public class GradientLineView extends View {

    // =============================================常量======================================================
    private static final int DEFAULT_HEIGHT = 10;                       // 默认的控件高度
    // 颜色渐变段
    private static final int[] SECTION_COLORS1 = {
            Color.parseColor("#ff34dfdb"),
            Color.parseColor("#7f34dfdb"),
            Color.parseColor("#0034dfdb")};
    private static final int[] SECTION_COLORS2 = {
            Color.parseColor("#ff3499df"),
            Color.parseColor("#7f3499df"),
            Color.parseColor("#003499df")};
    private static final int[] SECTION_COLORS3 = {
            Color.parseColor("#ffe30a20"),
            Color.parseColor("#7fe30a20"),
            Color.parseColor("#00e30a20")};
    private static final int[] SECTION_COLORS4 = {
            Color.parseColor("#ff56c52a"),
            Color.parseColor("#7f56c52a"),
            Color.parseColor("#0056c52a")};

    private static final int[] SECTION_COLORS5 = {
            Color.parseColor("#03d096"),
            Color.parseColor("#9ade4f"),
            Color.parseColor("#f4d459"),
            Color.parseColor("#fa914d"),
            Color.parseColor("#f55d5c")};


    // =============================================变量======================================================
    // ---------------------------------------------成员变量-------------------------------------------------
    private Paint mPaint;
    private int mWidth;
    /**
     * Initial height in pixels; it is also the upper limit under AT_MOST.
     */
    private int mHeight = DEFAULT_HEIGHT;
    private boolean isCapRound = false;                 //端点是否是弧形的


    // =============================================构造函数==================================================
    public GradientLineView(Context context) {
        this(context, null);
    }

    public GradientLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradientLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    // =============================================重写方法==================================================

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLine(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //获得View的宽和高
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // super.onMeasure is not called, so the setMeasuredDimension call below is required; under
        // UNSPECIFIED width, mWidth keeps its previous value, which is 0 on the first pass.
        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            mWidth = widthSize;
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // With wrap_content, a 200 px limit gives 10 px and a 6 px limit gives 6.
            mHeight = Math.min(DEFAULT_HEIGHT, heightSize);
        }
        setMeasuredDimension(mWidth, mHeight);
    }


    // =============================================方法======================================================

    private void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        // The cap is chosen once at construction, from the value isCapRound has then.
        if (isCapRound) {
            mPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        mPaint.setAntiAlias(true);
    }

    private void drawLine(Canvas canvas) {
        // 使用LinearGradient实现渐变
        Shader lg = new LinearGradient(0, 0, mWidth, 0, SECTION_COLORS5, null, Shader.TileMode.CLAMP);
        mPaint.setShader(lg);
        // Stroke thickness: a height of 10 with 2 px padding top and bottom gives 6 px, centred on
        // y = 5.
        int lineWidth = mHeight - getPaddingTop() - getPaddingBottom();
        mPaint.setStrokeWidth(lineWidth);
        if (isCapRound) {
            // Round caps extend half the stroke past each endpoint, so the ends are inset by
            // lineWidth / 2 to stay inside the padding.
            canvas.drawLine(getPaddingStart() + lineWidth / 2, mHeight / 2,
                    mWidth - getPaddingEnd() - lineWidth / 2, mHeight / 2, mPaint);
        } else {
            canvas.drawLine(getPaddingStart(), mHeight / 2,
                    mWidth - getPaddingEnd(), mHeight / 2, mPaint);
        }
    }

}
