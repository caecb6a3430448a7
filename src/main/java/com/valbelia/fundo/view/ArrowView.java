/*
 * Draws a stroked chevron arrow that can point left, up, right or down. Styled attributes give
 * colour, direction, stroke width and padding. init builds the paint and a default size of 92 plus
 * the padding on each side. onMeasure fits that size into a square, and onDraw builds a
 * left-pointing chevron and rotates the canvas for the other directions.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.valbelia.fundo.btnotification.R;

public class ArrowView extends View {
    private static final int DEFAULT_WIDTH = 92;
    private static final int DEFAULT_HEIGHT = 92;
    private static final int DIRECTION_LEFT = 0;
    private static final int DIRECTION_TOP = 1;
    private static final int DIRECTION_RIGHT = 2;
    private static final int DIRECTION_BOTTOM = 3;
    private int mStrokeWidth = 6;
    private int mPadding = 32;
    private Paint mPaint;
    private int mColor;
    /**
     * Any value other than the four DIRECTION constants leaves the canvas unrotated, so the arrow
     * points left.
     */
    private int mDirection;
    private int mWidth;
    private int mHeight;
    /**
     * Reset at the start of each onDraw so that segments from earlier frames do not pile up.
     */
    Path path = new Path();


    public ArrowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs, defStyleAttr);
        init();
    }

    public ArrowView(Context context) {
        this(context,null);
    }

    public ArrowView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        // Indices 0 to 3 are read as colour, direction, stroke width and padding. Missing entries
        // fall back to black, to left, and to the two dimension resources.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ArrowView, defStyleAttr, 0);
        if (typedArray != null) {
            mStrokeWidth = typedArray.getDimensionPixelSize(2, context.getResources().getDimensionPixelSize(com.jinyichen.healthday.R.dimen.dimen_2dp));
            mPadding = typedArray.getDimensionPixelSize(3, context.getResources().getDimensionPixelSize(com.jinyichen.healthday.R.dimen.dimen_8dp));
            mColor = typedArray.getColor(0, Color.BLACK);
            mDirection = typedArray.getInteger(1, 0);
            typedArray.recycle();
        }

    }



    private void init() {
        mWidth = DEFAULT_WIDTH + 2 * mPadding;
        mHeight = DEFAULT_HEIGHT + 2 * mPadding;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setColor(mColor);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        float centerX = mWidth / 2.0f;
        float centerY = mHeight / 2.0f;
        // The chevron's half-width is the unpadded width × 5.27 / 9 / 2. For a 156 square with 32
        // padding that is about 26.94, so the arms start at x ≈ 104.94 and the tip sits at x ≈
        // 51.06, spanning y 32 to 124.
        float arrowWidth = centerX + (mWidth - mPadding * 2) * 5.27f / 9 / 2;
        float arrowWidthNagative = centerX - (mWidth - mPadding * 2) * 5.27f / 9 / 2;
        float arrowheightTop = mPadding;

        float arrowheightBottom = mHeight - mPadding;
        path.moveTo(arrowWidth, arrowheightTop);
        path.lineTo(arrowWidthNagative, centerY);
        path.lineTo(arrowWidth, arrowheightBottom);

        // save and restore keep the rotation to this path only. Turning the left-pointing shape
        // 90, 180 or 270 degrees clockwise about the centre makes it point up, right or down.
        canvas.save();
        // 不同的角度
        if(mDirection == DIRECTION_TOP){
            // 顺时针
            canvas.rotate(90, (float)mWidth / 2, (float)mHeight / 2);
        }else if(mDirection == DIRECTION_RIGHT){
            canvas.rotate(180, (float)mWidth / 2, (float)mHeight / 2);
        }else if(mDirection == DIRECTION_BOTTOM){
            canvas.rotate(270, (float)mWidth / 2, (float)mHeight / 2);
        }

        canvas.drawPath(path, mPaint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each axis uses the current size as its default, then the smaller side is used for both,
        // so the arrow is always drawn in a square.
        mWidth = getDefaultSize2(mWidth, widthMeasureSpec);
        mHeight = getDefaultSize2(mHeight, heightMeasureSpec);
        int defaultSize = Math.min(mWidth, mHeight);
        mWidth = mHeight = defaultSize;
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Unlike View.getDefaultSize, AT_MOST keeps the default size when the limit is larger, instead
     * of taking the whole limit.
     */
    private static int getDefaultSize2(int defaultSize, int spec) {
        int result = defaultSize;

        int specMode = MeasureSpec.getMode(spec);
        int specSize = MeasureSpec.getSize(spec);

        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = defaultSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(defaultSize, specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    /**
     * The paint already exists because every constructor runs init, so the new colour shows on the
     * next redraw.
     */
    public void setColor(int mColor) {
        this.mColor = mColor;
        mPaint.setColor(mColor);
        invalidate();
    }
}
