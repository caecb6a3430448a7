/*
 * Draws a horizontal thermometer: a circle joined to a pill-shaped track across the view, a
 * thinner reached-colour bar inside it whose length follows the temperature, and a tick with a
 * number above the track marking a reference temperature. The constructor reads sizes and colours
 * from XML, then init corrects inconsistent sizes and works out the space above the track and a
 * default height. Callers pass Celsius readings to setValue and choose the scale with setUnitType;
 * each redraws only when its flag is true. onMeasure overwrites mWidth, which the draw methods use
 * as the right edge.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.util.UIUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

public class TemperatureView extends View {

    private static final String TAG = TemperatureView.class.getSimpleName();

    private Context mContext;

    private Paint mBgPaint;
    private Paint mValuePaint;
    private Paint mTextPaint;
    private Paint mIndicatorPaint;

    private int mUnreachedColor;
    private int mReachedColor;

    public static final int UNIT_C = 0;// 单位C
    public static final int UNIT_F = 1;// 单位F

    /**
     * Celsius scale: 34 sits at the bar's midpoint, 42 at its end, and the tick is drawn at 36.
     */
    public static final int LOW_TEMPERATURE_UNIT_C = 34;
    public static final int HIGH_TEMPERATURE_UNIT_C = 42;
    public static final int INDICATE_TEMPERATURE_UNIT_C = 36;

    /**
     * Fahrenheit counterparts, spanning 15 degrees instead of 8.
     */
    public static final int LOW_TEMPERATURE_UNIT_F = 93;
    public static final int HIGH_TEMPERATURE_UNIT_F = 108;
    public static final int INDICATE_TEMPERATURE_UNIT_F = 97;

    // 外圆的高度
    private float mOuterHeight;
    // 内圆的高度
    private float mInnerHeight;
    // 整个View的内边距
    private float mPadding = 0;

    /**
     * init makes each radius exceed half its bar's height and keeps the outer radius at least the
     * inner one.
     */
    private float mOuterCircleRadius;
    private float mInnerCircleRadius;

    // 当前温度值（摄氏），及未截断的原始值
    private double mCurrentValue;
    private double mOriginCurrentValue;

    private int mIndicatorTextColor;
    private float mIndicatorTextSize;
    private float mIndicatorWidth;
    private float mIndicatorHeight;

    // 间距和偏移量
    private float mOffset = 3;
    /**
     * Vertical room above the circle for the tick and its label; onDraw shifts the canvas down by
     * this amount.
     */
    private float mReservedHeight;

    private int mUnitType;
    /**
     * Set by refreshValue from mUnitType; the draw methods map values between these bounds.
     */
    private int mLowValue;
    private int mHighValue;
    private int mIndicatorValue;

    /**
     * Starts as the screen width and is replaced in onMeasure.
     */
    private int mWidth;
    private int mHeight;

    public TemperatureView(Context context) {
        this(context, null);
    }

    public TemperatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TemperatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
        initAttrs(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shifting down by mReservedHeight keeps the tick and text, drawn above the circle's top,
        // inside the view; restore undoes the shift. Readings of 0 or below, including the initial
        // 0, show only the empty track.
        canvas.save();
        canvas.translate(0, mReservedHeight);
        drawBackground(canvas);
        if (mCurrentValue > 0) {
            drawProgress(canvas);
            drawIndicatorAndText(canvas);
        }
        canvas.restore();
    }

    /**
     * 获取xml中配置的属性
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    private void initAttrs(Context context, AttributeSet attrs, int defStyle) {
        // Attributes are read by index within the styleable array, each with a dp or sp fallback;
        // after recycle the array must not be read.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TemperatureView, defStyle, 0);
        if (ta != null) {
            mUnreachedColor = ta.getColor(9,
                    context.getResources().getColor(com.jinyichen.healthday.R.color.temperature_home_unreached_color));
            mReachedColor = ta.getColor(8,
                    context.getResources().getColor(com.jinyichen.healthday.R.color.temperature_home_reached_color));
            mOuterHeight = ta.getDimensionPixelSize(6, UIUtil.dip2px(mContext, 10));
            mInnerHeight = ta.getDimensionPixelSize(4, UIUtil.dip2px(mContext, 5));
            mOuterCircleRadius = ta.getDimensionPixelSize(7, UIUtil.dip2px(mContext, 10));
            mInnerCircleRadius = ta.getDimensionPixelSize(5, UIUtil.dip2px(mContext, 8));
            mIndicatorTextColor = ta.getColor(1, context.getResources().getColor(com.jinyichen.healthday.R.color.common_sub_text_color_white));
            mIndicatorTextSize = ta.getDimensionPixelSize(2, UIUtil.sp2px(mContext, 10));
            mIndicatorWidth = ta.getDimensionPixelSize(3, UIUtil.dip2px(mContext, 2));
            mIndicatorHeight = ta.getDimensionPixelSize(0, UIUtil.dip2px(mContext, 8));
            mUnitType = ta.getInteger(10, UNIT_C);
            ta.recycle();
        }
    }

    private void init() {
        // 背景画笔
        mBgPaint = new Paint();
        mBgPaint.setStyle(Paint.Style.FILL);
        mBgPaint.setColor(mUnreachedColor);
        mBgPaint.setAntiAlias(true);
        // 数值画笔
        mValuePaint = new Paint();
        mValuePaint.setStyle(Paint.Style.FILL);
        mValuePaint.setColor(mReachedColor);
        mValuePaint.setAntiAlias(true);
        // 指示文字画笔
        mTextPaint = new Paint();
        mTextPaint.setTextSize(mIndicatorTextSize);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(mIndicatorTextColor);
        mTextPaint.setAntiAlias(true);
        // 指示线的画笔
        mIndicatorPaint = new Paint();
        mIndicatorPaint.setColor(mReachedColor);
        mIndicatorPaint.setStrokeWidth(mIndicatorWidth);
        mIndicatorPaint.setAntiAlias(true);

        // Must run after initAttrs so the XML unit picks the range.
        refreshValue();

        // Order matters: bar heights first, then each circle against its bar, then outer against
        // inner. The defaults (10 dp and 5 dp heights, 10 dp and 8 dp radii) pass every check
        // unchanged.
        if (mOuterHeight <= mInnerHeight) {
            mOuterHeight = mInnerHeight + UIUtil.dip2px(mContext, 4);
        }

        if (2 * mOuterCircleRadius <= mOuterHeight) {
            mOuterCircleRadius = mOuterHeight / 2 + UIUtil.dip2px(mContext, 4);
        }

        if (2 * mInnerCircleRadius <= mInnerHeight) {
            mInnerCircleRadius = mInnerHeight / 2 + UIUtil.dip2px(mContext, 4);
        }

        if (mOuterCircleRadius < mInnerCircleRadius) {
            mOuterCircleRadius = mInnerCircleRadius + UIUtil.dip2px(mContext, 2);
        }

        // The circle already overhangs the track top by (2R - outerHeight) / 2, so that overhang
        // is subtracted; mOffset is in raw pixels, not dp.
        mReservedHeight = mIndicatorHeight + (mTextPaint.descent() - mTextPaint.ascent()) + mOffset *
                2 - (mOuterCircleRadius * 2 - mOuterHeight) / 2;

        mWidth = Utils.getScreenWidth(mContext);
        // Circle diameter plus reserved space plus vertical padding; mPadding stays 0 here, so its
        // terms add nothing.
        mHeight = (int) Math.round(mPadding * 2 + mOuterCircleRadius * 2 + mReservedHeight)
                + this.getPaddingTop() + this.getPaddingBottom();
    }

    /**
     * Expects Celsius; readings above 42 are capped for drawing while the raw value is kept, and
     * nothing caps them from below.
     */
    public void setValue(double value, boolean invalidate) {
        mCurrentValue = mOriginCurrentValue = value;
        if (value > HIGH_TEMPERATURE_UNIT_C) {
            mCurrentValue = HIGH_TEMPERATURE_UNIT_C;
        }
        if (invalidate)
            invalidate();
    }

    public void setUnitType(int unitType, boolean invalidate) {
        mUnitType = unitType;
        refreshValue();
        if (invalidate)
            invalidate();
    }

    /**
     * Any unit other than UNIT_C selects the Fahrenheit bounds.
     */
    private void refreshValue() {
        if (mUnitType == UNIT_C) {
            mLowValue = LOW_TEMPERATURE_UNIT_C;
            mHighValue = HIGH_TEMPERATURE_UNIT_C;
            mIndicatorValue = INDICATE_TEMPERATURE_UNIT_C;
        } else {
            mLowValue = LOW_TEMPERATURE_UNIT_F;
            mHighValue = HIGH_TEMPERATURE_UNIT_F;
            mIndicatorValue = INDICATE_TEMPERATURE_UNIT_F;
        }
    }

    /**
     * 绘制背景
     *
     * @param canvas
     */
    private void drawBackground(Canvas canvas) {
        // 一个圆加一个圆角矩形，筑成一个“椭圆”
        canvas.drawCircle(mOuterCircleRadius + mPadding + getPaddingStart(),
                mOuterCircleRadius + mPadding + getPaddingTop(), mOuterCircleRadius -
                        mBgPaint.getStrokeWidth() / 2, mBgPaint);
        // The rectangle starts at the circle's centre, so its left end is hidden under the circle;
        // corner radii of half its height round the right end into a pill.
        RectF downRect = new RectF();
        downRect.left = mOuterCircleRadius + mPadding + mBgPaint.getStrokeWidth() / 2 + getPaddingStart();
        downRect.top = mOuterCircleRadius + mPadding - mOuterHeight / 2 +
                mBgPaint.getStrokeWidth() / 2 + getPaddingTop();
        downRect.right = mWidth - mBgPaint.getStrokeWidth() / 2 - mPadding - getPaddingEnd();
        downRect.bottom = downRect.top + mOuterHeight;
        canvas.drawRoundRect(downRect, mOuterHeight / 2, mOuterHeight / 2, mBgPaint);
    }

    /**
     * 绘制当前数值
     *
     * @param canvas
     */
    private void drawProgress(Canvas canvas) {
        // Span of the current scale: 8 in Celsius, 15 in Fahrenheit.
        float valuePost = mHighValue - mLowValue;
        double actuallyValue = mCurrentValue;
        // F单位时将摄氏温度转换为华氏温度
        if (mUnitType == UNIT_F) {
            // Example: 37.5 °C becomes 99.5 °F.
            actuallyValue = actuallyValue * 1.8f + 32;
            double originActuallyValue = mOriginCurrentValue * 1.8f + 32;
            // Uses the uncapped reading, so 43 °C (109.4 °F) fills to 108, whereas the capped 42
            // °C would give only 107.6.
            if (originActuallyValue > HIGH_TEMPERATURE_UNIT_F) {
                actuallyValue = HIGH_TEMPERATURE_UNIT_F;
            }else {
                actuallyValue = originActuallyValue > actuallyValue ? originActuallyValue : actuallyValue;
            }
        }
        // Fraction of the span above the low bound: 37.5 °C gives (37.5 - 34) / 8 = 0.4375, and
        // 99.5 °F gives 6.5 / 15 ≈ 0.433; readings below the low bound give 0.
        float percent = valuePost > 0 ? (actuallyValue >= mLowValue ? (float) ((actuallyValue - mLowValue) * 1.0 / valuePost) : 0) : 0;
        percent = percent > 1 ? 1 : percent;
        //左端圆圈
        canvas.drawCircle(mOuterCircleRadius + mPadding + getPaddingStart(),
                mOuterCircleRadius + mPadding + getPaddingTop(),
                mInnerCircleRadius - mValuePaint.getStrokeWidth() / 2, mValuePaint);
        //进度条长度
        float barWidth = (mWidth - getPaddingStart() - getPaddingEnd() - mOuterCircleRadius - (mOuterHeight - mInnerHeight) -mValuePaint .getStrokeWidth() - mPadding * 2) ;
        // With this barWidth, a full bar ends at mWidth - paddingEnd - (outerHeight - innerHeight)
        // / 2, so it sits inset by the same amount at both ends of the track.
        RectF downRect = new RectF();
        downRect.left = mOuterCircleRadius + mPadding + (mOuterHeight - mInnerHeight) / 2 + mValuePaint.getStrokeWidth() / 2 + getPaddingStart();
        downRect.top = mOuterCircleRadius + mPadding - mInnerHeight / 2
                + mValuePaint.getStrokeWidth() / 2 + getPaddingTop();
        // The bar always covers at least half its length: percent 0 fills half, 1 fills all, and
        // 0.4375 fills about 72%.
        downRect.right = downRect.left + barWidth / 2 + (percent * barWidth / 2);
        downRect.bottom = downRect.top + mInnerHeight;
        canvas.drawRoundRect(downRect, mInnerHeight / 2, mInnerHeight / 2, mValuePaint);
    }

    /**
     * 绘制指示线和指示的数值
     *
     * @param canvas
     */
    private void drawIndicatorAndText(Canvas canvas) {
        // Same length as in drawProgress, with the padding removed through radius; radius is half
        // the bar.
        float barWidth = (mWidth - getPaddingStart() - getPaddingEnd() - mOuterCircleRadius - (mOuterHeight - mInnerHeight) - mValuePaint.getStrokeWidth()) ;
        float startX = mOuterCircleRadius + mPadding + (mOuterHeight - mInnerHeight) / 2 + mValuePaint.getStrokeWidth() / 2 + getPaddingStart();
        float radius = (barWidth - mPadding * 2) / 2;
        float width = startX + radius;

        float part = mHighValue - mLowValue;
        if (part > 0) {
            // Uses the same half-plus-fraction mapping as drawProgress, so the tick lands where
            // the bar would end at the indicator value: in Celsius (36 - 34) / 8 = 0.25, placing
            // it at startX + 1.25 × radius.
            width = startX + radius * (1 + (mIndicatorValue - mLowValue) /
                    part);
        }
        // The tick starts mOffset above the track top and rises mIndicatorHeight; the label's
        // baseline sits another mOffset higher, centred on the tick by Align.CENTER.
        float newY = mOuterCircleRadius + mPadding - mOuterHeight / 2 - mOffset + getPaddingTop();
        float newY2 = newY - mIndicatorHeight;
        canvas.drawLine(width, newY, width, newY2, mIndicatorPaint);
        canvas.drawText(String.valueOf(mIndicatorValue), width, newY2 - mOffset, mTextPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // EXACTLY takes the spec size, AT_MOST caps the stored value, and UNSPECIFIED keeps it.
        // Because the result is stored back into mWidth and mHeight, a later AT_MOST pass compares
        // against the previous result rather than the initial defaults.
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthSpecMode == MeasureSpec.EXACTLY) {
            mWidth = widthSpecSize;
        } else {
            mWidth = widthSpecMode == MeasureSpec.AT_MOST ? Math.min(mWidth, widthSpecSize) :
                    mWidth;
        }

        if (heightSpecMode == MeasureSpec.EXACTLY) {
            mHeight = heightSpecSize;
        } else {
            mHeight = heightSpecMode == MeasureSpec.AT_MOST ? Math.min(mHeight, heightSpecSize) :
                    mHeight;
        }

        setMeasuredDimension(mWidth, mHeight);
    }
}
