/*
 * Draws a horizontal progress bar as a rounded background in a theme colour, overlaid by a rounded
 * foreground. The foreground's width is the progress percentage of the padded width. setProgress
 * clamps the value to 0 to 100 and requests a redraw. onMeasure stores the size in mWidth and
 * mHeight, and both draw methods use those fields instead of the laid-out size, so they depend on
 * onMeasure having run.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jinyichen.healthday.R;

public class SpeedView extends View {
    /**
     * Height in raw pixels, used when the parent does not fix the height.
     */
    private static final int DEFAULT_HEIGHT = 10;
    private Context mContext;
    private Paint mPaint;
    private int mWidth;
    private int mHeight = DEFAULT_HEIGHT;
    /**
     * Corner radius in pixels for both rectangles.
     */
    private int mCorner = 8;
    private int mProgress;
    private int mDefaultBgColor;

    public SpeedView(Context context) {
        this(context, null);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background is drawn first so the progress rectangle is painted over it.
        drawBackground(canvas);
        drawProgress(canvas);
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        TypedArray array = mContext.obtainStyledAttributes(new int[]{
                R.attr.style_speed_view_bg,
        });
        if (array != null) {
            // Reads the theme's style_speed_view_bg colour, falling back to white when the theme
            // does not set it.
            mDefaultBgColor = array.getColor(0, Color.parseColor("#ffffff"));
            array.recycle();
        }
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
        // Negative values become 0 and values above 100 become 100, so 150 draws a full bar.
        if (mProgress < 0) {
            mProgress = 0;
        }
        if (mProgress > 100) {
            mProgress = 100;
        }
        // Only a redraw is requested, since the measured size does not depend on progress.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (modeWidth == MeasureSpec.EXACTLY) {
            mWidth = sizeWidth;
        } else {
            // Under UNSPECIFIED the last measured width is kept, which is 0 before any exact
            // measure. AT_MOST takes the available width.
            mWidth = mWidth;
            if (modeWidth == MeasureSpec.AT_MOST) {
                mWidth = sizeWidth;
            }
        }
        if (modeHeight == MeasureSpec.EXACTLY) {
            mHeight = sizeHeight;
        } else {
            // Without an exact height the bar is DEFAULT_HEIGHT pixels tall, shrunk to the
            // available height under AT_MOST.
            mHeight = DEFAULT_HEIGHT;
            if (modeHeight == MeasureSpec.AT_MOST) {
                mHeight = Math.min(mHeight, sizeHeight);
            }
        }
        setMeasuredDimension(mWidth, mHeight);
    }

    private void drawBackground(Canvas canvas) {
        mPaint.setColor(mDefaultBgColor);
        int valueTop = mHeight - getPaddingTop() - getPaddingBottom();
        mPaint.setStrokeWidth(valueTop);
        RectF bgRect = new RectF();
        bgRect.left = getPaddingStart();
        bgRect.right = mWidth - getPaddingEnd();
        bgRect.top = getPaddingTop();
        bgRect.bottom = mHeight - getPaddingBottom();
        canvas.drawRoundRect(bgRect, mCorner, mCorner, mPaint);
    }

    private void drawProgress(Canvas canvas) {
        Resources resources = mContext.getResources();
        // The foreground colour is read from resources on every draw rather than from a theme
        // attribute.
        mPaint.setColor(resources.getColor(R.color.distribute_color_1));
        int valueTop = mHeight - getPaddingTop() - getPaddingBottom();
        mPaint.setStrokeWidth(valueTop);
        int totalWidth = mWidth - getPaddingStart() - getPaddingEnd();
        RectF percentRect = new RectF();
        percentRect.left = getPaddingStart();
        // Example: mWidth 200, padding 10 on each side and progress 30 give a total width of 180
        // and a right edge of 10 + 54 = 64.
        percentRect.right = percentRect.left + mProgress * 1f / 100 * totalWidth;
        percentRect.top = getPaddingTop();
        percentRect.bottom = mHeight - getPaddingBottom();
        canvas.drawRoundRect(percentRect, mCorner, mCorner, mPaint);
    }

}
