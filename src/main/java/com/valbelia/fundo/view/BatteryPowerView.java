/*
 * Draws a horizontal battery icon with a stroked rounded outline, a filled level bar sized by
 * progress divided by max, and a small filled terminal on the right. A single paint is shared, and
 * each draw step sets it to stroke or fill before use. onMeasure fixes the size and derives the
 * terminal from the height. The draw methods lay out their rectangles from those values plus the
 * view's padding.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import com.valbelia.fundo.btnotification.R;

public class BatteryPowerView extends View {
    // 画笔
    Paint mPaint = null;

    // 电池的宽度
    int mWidth = DEFAULT_WIDTH;

    // 电池的高度
    int mHeight = DEFAULT_HEIGHT;

    // 电池的凸出的部分宽度
    float mBulgeWidth = 2;

    // 电池的凸出的部分高度
    float mBulgeHeight = 8;

    // 外层的圆角
    int mOutCorner = 4;

    // 内层的圆角
    int mInnerCorner = 2;

    // 默认的宽度
    private static final int DEFAULT_WIDTH = 100;

    // 默认的高度
    private static final int DEFAULT_HEIGHT = 50;

    // 画笔的宽度
    float mStrokeWidth = 2;

    // 内外层的间隔
    float mPadding = 2.0f;

    /**
     * This initial value has no alpha bits; the constructor replaces it with the colour attribute
     * or DEFAULT_COLOR.
     */
    int showColor = 0xffffff;

    /**
     * The fill fraction is progress / max, computed as a float. Neither value is clamped, so a
     * progress above max makes the bar wider than the outline.
     */
    int max = 100;

    int progress = 0;

    private static final int DEFAULT_COLOR = 0xffffffff;


    public BatteryPowerView(@NonNull Context context,  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        //分析自定义属性值
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.BatteryPowerView);
        if(typedArray!=null){
            max = typedArray.getInteger(0,100);
            progress = typedArray.getInteger(1,0);
            showColor = typedArray.getColor(2,DEFAULT_COLOR);
            typedArray.recycle();
        }

        init();
    }

    public BatteryPowerView(Context context) {
        this(context,null);
    }

    public BatteryPowerView(Context context,  AttributeSet attrs) {
        this(context, attrs,0);
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(showColor);
        mPaint.setAntiAlias(true);
        // 画笔的风格是空心
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 画外层
        drawOuter(canvas);

        // 画里面
        drawInner(canvas);

        // 画凸出来的地方
        drawBulge(canvas);
    }

    /**
     * The outline is inset by half the stroke width because a stroke is centred on its path. Its
     * right edge stops mBulgeWidth short to leave room for the terminal.
     */
    public void drawOuter(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        RectF rectF_out = new RectF(
                0 + mStrokeWidth / 2 + getPaddingStart(),
                0 + mStrokeWidth / 2 + getPaddingTop(),
                0 + mWidth - getPaddingEnd() - mBulgeWidth - mStrokeWidth / 2,
                0 + mHeight - getPaddingBottom() - mStrokeWidth / 2);
        canvas.drawRoundRect(rectF_out, mOutCorner, mOutCorner, mPaint);
    }

    /**
     * For the default 100 × 50 size with no view padding, the bar runs from x 4 to 4 + fraction ×
     * 86 and from y 4 to 46. At progress 50 of 100 its right edge is at 47.
     */
    public void drawInner(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        RectF rectf_inner = new RectF(
                0 + getPaddingStart() + mPadding + mStrokeWidth,
                0 + getPaddingTop() + mPadding + mStrokeWidth,
                0.0f + getPaddingStart() + mPadding + mStrokeWidth + (progress * 1.0f / max) * (mWidth - getPaddingStart() - getPaddingEnd() - mBulgeWidth - mPadding * 2 - mStrokeWidth * 2),
                0 + mHeight - getPaddingBottom() - mPadding - mStrokeWidth);
        canvas.drawRoundRect(rectf_inner, mInnerCorner, mInnerCorner, mPaint);
    }

    public void drawBulge(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        Path path = new Path();

        // For a 100 × 50 view the terminal spans x 94 to 100 and y 12.5 to 37.5. The outline's
        // stroke ends at x 94, so the two shapes meet.
        RectF rectf_bulge = new RectF(
                0 + mWidth - getPaddingEnd() - mBulgeWidth,
                0.0f + getPaddingTop() + (mHeight - getPaddingTop() - getPaddingBottom() - mBulgeHeight) / 2, 0 + mWidth - getPaddingEnd(), getPaddingTop() + (mHeight - getPaddingTop() - getPaddingBottom() - mBulgeHeight) / 2 + mBulgeHeight);

        // Radii come in x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the terminal's two outer corners are rounded.
        float[] raddi = {0, 0,
                mInnerCorner, mInnerCorner,
                mInnerCorner, mInnerCorner,
                0, 0};
        path.addRoundRect(rectf_bulge, raddi, Path.Direction.CCW);
        canvas.drawPath(path, mPaint);
    }


    /**
     * Only the field changes here. invalidate schedules onDraw, which reads the new value.
     */
    public void setProgress(int progress){
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);

        int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        // UNSPECIFIED keeps the previous size. AT_MOST caps the default size.
        if (specModeWidth == MeasureSpec.EXACTLY) {
            mWidth = specSizeWidth;
        } else {
            if (specModeWidth == MeasureSpec.AT_MOST) {
                mWidth = Math.min(DEFAULT_WIDTH, specSizeWidth);
            }
        }

        if (specModeHeight == MeasureSpec.EXACTLY) {
            mHeight = specSizeHeight;
        } else {
            if (specModeHeight == MeasureSpec.AT_MOST) {
                mHeight = Math.min(DEFAULT_HEIGHT, specSizeHeight);
            }
        }

        // This is integer division before the value becomes a float, so a padded height of 50
        // gives a terminal 6 wide (not 6.25) and 25 tall. It runs on every measure pass, so the
        // terminal follows the final height.
        mBulgeWidth = (mHeight - getPaddingTop() - getPaddingBottom()) / 8;
        mBulgeHeight = (mHeight - getPaddingTop() - getPaddingBottom()) / 2;
        setMeasuredDimension(mWidth,mHeight);
    }
}
