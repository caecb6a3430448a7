/*
 * Draws a small line chart of HeartEntry points with a dot on each point and a horizontal line
 * across the middle of the value range. setValue stores the list and calls initValue to find the x
 * and y ranges. onMeasure fixes the view size and the draw area inside the margins. onDraw then
 * maps every entry to pixels with getPoints and draws the midline, the polyline and the dots in
 * that order. The drawing methods read mPoints, which only onDraw fills, so they depend on
 * getPoints having run first.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui2.home.HeartEntry;
import com.valbelia.fundo.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class HeartView extends View {


    private static final int DEFAULT_WIDTH = 120;

    private static final int DEFAULT_HEIGHT = 60;

    /**
     * View控件的宽度
     */
    private int mWidth;

    /**
     * View控件的高度
     */
    private int mHeight;

    /**
     * 折线颜色
     */
    private int mBrokenLineColor;

    /**
     * 平均线颜色
     */
    private int mAvgLineColor;

    /**
     * 点颜色
     */
    private int mPointColor;

    /**
     * Range state filled by initValue. Each interval is max minus min on its axis, and mAvgValueY
     * is the midpoint of the y range rather than the mean of the values.
     */
    private float mIntervalY;
    private float mIntervalX;
    private float mAvgValueY;
    private float mMinValueY;
    private float mMaxValueY;
    private float mMinValueX;
    private float mMaxValueX;

    /**
     * 折线宽度
     */
    private float mStrokeWidth = UIUtil.dip2px(getContext(), 1);
    /**
     * 平均线宽度
     */
    private float mAvgLineWidth = UIUtil.dip2px(getContext(), 1);
    /**
     * 点半径
     */
    private float mRadius = UIUtil.dip2px(getContext(), 3);

    /**
     * 折线左边距
     */
    private float mBrokenLineLeft = UIUtil.dip2px(getContext(), 4);

    /**
     * 折线右边距
     */
    private float mBrokenLineRight = UIUtil.dip2px(getContext(), 4);

    /**
     * 折线上边距
     */
    private float mBrokenLineTop = UIUtil.dip2px(getContext(), 4);

    /**
     * 折线下边距
     */
    private float mBrokenLineBottom = UIUtil.dip2px(getContext(), 4);

    /**
     * 画笔
     */
    private Paint mPaint;

    private List<HeartEntry> mValue = new ArrayList<>();

    /**
     * Map each rounded pixel coordinate to the data value drawn there; getPoints rebuilds both
     * maps. When points share a pixel, the last entry's value is kept.
     */
    private SparseArray<Float> mValuesX = new SparseArray<Float>();

    private SparseArray<Float> mValuesY = new SparseArray<Float>();

    /**
     * Pixel positions computed in onDraw and read by drawBrokenLine and drawBrokenLineCircle.
     */
    private Point[] mPoints;

    /**
     * 绘制折线的宽度
     */
    private float mDrawWidth;

    /**
     * 绘制折线的高度
     */
    private float mDrawHeight;

    private Context mContext;

    public HeartView(Context context) {
        this(context, null);
    }

    public HeartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initAttrs(context, attrs, defStyleAttr);
        init();
    }

    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HeartView, defStyleAttr, 0);
        if (ta != null) {
            mBrokenLineColor = ta.getColor(R.styleable.HeartView_lineColor,
                    context.getResources().getColor(com.jinyichen.healthday.R.color.heart_home_broken_line_color));
            mAvgLineColor = ta.getColor(R.styleable.HeartView_avgLineColor,
                    context.getResources().getColor(com.jinyichen.healthday.R.color.heart_home_line_color));
            mPointColor = ta.getColor(R.styleable.HeartView_pointColor,
                    context.getResources().getColor(com.jinyichen.healthday.R.color.heart_home_color));
            // Attribute dimensions override the dp defaults from the field initializers, and those
            // defaults are truncated to int for the fallback.
            mRadius = ta.getDimensionPixelSize(R.styleable.HeartView_pointRadius, (int) mRadius);
            mStrokeWidth = ta.getDimensionPixelSize(R.styleable.HeartView_strokeWidth, (int) mStrokeWidth);
            mAvgLineWidth = ta.getDimensionPixelSize(R.styleable.HeartView_avgLineWidth, (int) mAvgLineWidth);
            ta.recycle();
        }
    }

    private void init() {
        // Size used before the first measure: the default dp size plus padding.
        mWidth = UIUtil.dip2px(mContext, DEFAULT_WIDTH) + getPaddingStart() + getPaddingEnd();
        mHeight = UIUtil.dip2px(mContext, DEFAULT_HEIGHT) + getPaddingTop() + getPaddingBottom();

        // Each margin is raised to at least the larger of the point radius and the stroke width,
        // so dots and strokes at the extreme points are not clipped. This has to run after
        // initAttrs so attribute values are taken into account.
        mBrokenLineLeft = Math.max(mBrokenLineLeft, Math.max(mRadius, mStrokeWidth));
        mBrokenLineRight = Math.max(mBrokenLineRight, Math.max(mRadius, mStrokeWidth));
        mBrokenLineTop = Math.max(mBrokenLineTop, Math.max(mRadius, mStrokeWidth));
        mBrokenLineBottom = Math.max(mBrokenLineBottom, Math.max(mRadius, mStrokeWidth));

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(mStrokeWidth);
    }

    /**
     * 设置的值并重绘
     *
     * @param value 数据
     */
    public void setValue(List<HeartEntry> value) {
        mValue = value;
        if (value == null) {
            mValue = new ArrayList<HeartEntry>();
        }
        // Ranges are recomputed here, but the mapping to pixels waits until onDraw.
        initValue();
        invalidate();
    }

    private void initValue() {
        // An empty list leaves the y range at 0..0 and the x bounds at their previous values.
        // Nothing is drawn, because getPoints then returns an empty array.
        mMaxValueY = 0;
        mMinValueY = 0;
        if (mValue != null && mValue.size() > 0) {
            mMaxValueX = mValue.get(0).x;
            mMinValueX = mValue.get(0).x;
            mMaxValueY = mValue.get(0).y;
            mMinValueY = mValue.get(0).y;
            for (int i = 0; i < mValue.size(); i++) {

                if (mMinValueX > mValue.get(i).x) {
                    mMinValueX = mValue.get(i).x;
                }
                if (mMaxValueX < mValue.get(i).x) {
                    mMaxValueX = mValue.get(i).x;
                }
                if (mMinValueY > mValue.get(i).y) {
                    mMinValueY = mValue.get(i).y;
                }
                if (mMaxValueY < mValue.get(i).y) {
                    mMaxValueY = mValue.get(i).y;
                }
            }
        }

        mIntervalX = mMaxValueX - mMinValueX;
        mIntervalY = mMaxValueY - mMinValueY;
        // For example, y from 60 to 100 gives an interval of 40 and a midpoint of 80.
        mAvgValueY = (mIntervalY / 2 + mMinValueY);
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
        // The draw area depends on the measured size, so it is recomputed on every measure;
        // setValue does not change it.
        initNeedDrawWidthAndHeight();
    }

    private void initNeedDrawWidthAndHeight() {
        mDrawWidth = mWidth - mBrokenLineLeft - mBrokenLineRight;
        mDrawHeight = mHeight - mBrokenLineTop - mBrokenLineBottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Points are rebuilt on each draw from the current fields. The midline goes first and the
        // dots last, so the dots sit on top of the lines.
        mPoints = getPoints(mValue, mDrawWidth, mDrawHeight, mIntervalX, mMinValueX, mIntervalY, mMinValueY, mBrokenLineLeft, mBrokenLineTop);
        drawAvgLine(canvas);
        drawBrokenLine(canvas);
        drawBrokenLineCircle(canvas);
    }

    public void drawBrokenLine(Canvas canvas) {
        mPaint.setColor(mBrokenLineColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        // Segments connect the points in list order, not sorted by x.
        for (int i = 0; i < mPoints.length; i++) {
            Point p = mPoints[i];
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        canvas.drawPath(path, mPaint);
    }

    private void drawAvgLine(Canvas canvas) {
        mPaint.setColor(mAvgLineColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mAvgLineWidth);

        float dLineY = (mAvgValueY - mMinValueY);

        if (mIntervalY > 0) {
            // Because mAvgValueY is the midpoint, this works out to mBrokenLineTop + mDrawHeight /
            // 2. For example, a top of 10 and a height of 100 give y 60.
            int lineY = Math.round(mDrawHeight + mBrokenLineTop - dLineY * mDrawHeight / mIntervalY);
            canvas.drawLine(mBrokenLineLeft, lineY, mBrokenLineLeft + mDrawWidth, lineY, mPaint);
        } else {
            // With a flat range the line sits at (mDrawHeight - mAvgLineWidth) / 2. For example,
            // 100 and 3 give 48.5.
            canvas.drawLine(mBrokenLineLeft, (mDrawHeight - mAvgLineWidth) / 2f, mBrokenLineLeft + mDrawWidth, (mDrawHeight - mAvgLineWidth) / 2f, mPaint);
        }
    }

    public void drawBrokenLineCircle(Canvas canvas) {
        mPaint.setColor(mPointColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < mPoints.length; i++) {
            Point p = mPoints[i];
            canvas.drawCircle(p.x, p.y, mRadius, mPaint);
        }
    }

    /**
     * The parameters shadow the fields of the same names, and onDraw passes the fields themselves.
     */
    public Point[] getPoints(List<HeartEntry> value, float mDrawWidth, float mDrawHeight, float mIntervalX, float mMinValueX, float mIntervalY, float mMinValueY, float mBrokenLineLeft, float mBrokenLineTop) {
        Point[] points = new Point[value.size()];
        mValuesX.clear();
        mValuesY.clear();
        if (mValue != null) {
            for (int i = 0; i < value.size(); i++) {
                HeartEntry entry = value.get(i);
                // A null entry leaves its slot in the returned array null.
                if (entry != null) {

                    float trueX = entry.x - mMinValueX;
                    int ptX;
                    if (mIntervalX > 0) {
                        // x maps linearly, so mMinValueX lands on the left margin and the maximum
                        // lands on mBrokenLineLeft + mDrawWidth. When all x values are equal,
                        // every point goes to that right edge.
                        ptX = Math.round(trueX * mDrawWidth / mIntervalX + mBrokenLineLeft);
                    } else {
                        ptX = Math.round(mDrawWidth + mBrokenLineLeft);
                    }


                    float trueY = entry.y - mMinValueY;
                    int ptY;
                    if (mIntervalY > 0) {
                        // y is inverted because canvas y grows downward: the minimum lands at the
                        // bottom of the draw area and the maximum at mBrokenLineTop. For example,
                        // with a range of 60..100, a height of 100 and a top of 10, the value 80
                        // maps to 10 + 100 - 20*100/40 = 60.
                        ptY = Math.round(mDrawHeight + mBrokenLineTop - trueY * mDrawHeight / mIntervalY);
                    } else {
                        // When all y values are equal, every point lands on mBrokenLineTop.
                        ptY = Math.round(mDrawHeight + mBrokenLineTop - mDrawHeight);

                    }
                    points[i] = new Point(ptX, ptY);
                    mValuesX.put(ptX, entry.x);
                    mValuesY.put(ptY, entry.y);
                }
            }
        }
        return points;
    }
}
