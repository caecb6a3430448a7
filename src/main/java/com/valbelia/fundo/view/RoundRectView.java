/*
 * Fills the whole view with an anti-aliased rounded rectangle. Its corner radius is 2 dp,
 * converted through UIUtil.dip2px, and its color comes from the RoundRectView styled attribute,
 * falling back to red. onMeasure stores the chosen size in mWidth and mHeight, and onDraw reads
 * those fields to size the rectangle, so drawing depends on an earlier measure pass. setColor
 * swaps the paint color at run time and asks for a redraw.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.util.UIUtil;

public class RoundRectView extends View {
    private Paint mPaint;
    /**
     * Default fill color, kept when the layout supplies no color attribute.
     */
    private int mColor = Color.parseColor("#ff0000");
    private int mCorner;
    /**
     * Written by onMeasure and read by drawRoundRect; the previous values also serve as the
     * fallback size when a dimension is measured without constraint.
     */
    private int mWidth, mHeight;

    public RoundRectView(Context context) {
        this(context, null);
    }

    public RoundRectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundRectView, defStyleAttr, 0);
        if (array != null) {
            // Index 0 of the styled array is read as the color; the red default survives when the
            // attribute is absent.
            mColor = array.getColor(0, mColor);
            array.recycle();
        }
        // Must run after the attribute read, because init copies mColor into the new Paint.
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRoundRect(canvas);
    }

    private void init() {
        // The corner radius is fixed once at construction, in pixels for the density of the
        // display at that time.
        mCorner = UIUtil.dip2px(getContext(), 2.0f);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setColor(mColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The previous measured size is the fallback for UNSPECIFIED, so a fresh view measures as
        // 0 by 0 there. AT_MOST takes the available size.
        int mMaxWidth = mWidth;
        int mMaxHeight = mHeight;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = width;
        } else {
            mWidth = mMaxWidth;
            if (widthMode == MeasureSpec.AT_MOST) {
                mWidth = width;
            }
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = height;
        } else {
            mHeight = mMaxHeight;
            if (heightMode == MeasureSpec.AT_MOST) {
                mHeight = height;
            }
        }
        setMeasuredDimension(mWidth, mHeight);
    }

    public void setColor(int color) {
        mColor = color;
        // The paint keeps its own color, so updating mColor alone would not change the drawing;
        // this relies on mPaint having been built by init in the constructor.
        mPaint.setColor(color);
        invalidate();
    }

    private void drawRoundRect(Canvas canvas) {
        RectF rect = new RectF();
        rect.left = 0;
        // The rectangle uses the size last stored by onMeasure; for example, an exact 100 by 40
        // spec gives a rectangle from (0,0) to (100,40) with 2 dp corners.
        rect.right = mWidth;
        rect.top = 0;
        rect.bottom = mHeight;
        canvas.drawRoundRect(rect, mCorner, mCorner, mPaint);
    }
}
