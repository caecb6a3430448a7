/*
 * Draws a circular countdown dial. The outer ring has 60 short tick arcs. The inner ring is split
 * into a gray arc and a colored arc, with a round dot where they meet. setCurrentCount turns a
 * consumed amount into the number of gray units and asks for a redraw, and onDraw splits both
 * rings at that number. onMeasure must run before onDraw, because the two bounding rectangles are
 * only built there from the measured size.
 */
package com.pelrinor.weloopbtsmartdevice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

public class Sleepprogreessview extends View {
    private int mWidth;
    private int mHeight;
    private Paint mPaint;
    private Context mContext;
    private Paint m2Paint;
    private  Paint nPaint;
    private Paint n2Paint;
    private Paint aPaint;

    public Sleepprogreessview(Context context) {
        this(context, null);
    }

    public Sleepprogreessview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Sleepprogreessview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(context);
    }

    /**
     * Builds the five paints once. The themed color comes from the home_cent_text_color attribute,
     * and falls back to #37EEEA when the theme does not define it. The two tick paints use an 11dp
     * stroke, so the ticks scale with screen density. The inner-ring paints use fixed pixel
     * widths.
     */
    private void init(Context context) {
        TypedArray array = mContext.obtainStyledAttributes(new int[] {R.attr.home_cent_text_color});
        mPaint=new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(Utils.dip2pxfloat(context,11f));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(array.getColor(0, Color.parseColor("#37EEEA")));

        m2Paint=new Paint();
        m2Paint.setAntiAlias(true);
        m2Paint.setStrokeWidth(Utils.dip2pxfloat(context,11f));
        m2Paint.setStyle(Paint.Style.STROKE);
        m2Paint.setColor(Color.parseColor("#6A7179"));

        nPaint=new Paint();
        nPaint.setAntiAlias(true);
        //设置内外发光效果
        BlurMaskFilter filter1 = new BlurMaskFilter(4f, BlurMaskFilter.Blur.SOLID);
        nPaint.setMaskFilter(filter1);
        nPaint.setColor(array.getColor(0, Color.parseColor("#37EEEA")));
        nPaint.setStrokeWidth(6f);
        nPaint.setStyle(Paint.Style.STROKE);

        n2Paint=new Paint();
        n2Paint.setAntiAlias(true);
        n2Paint.setColor(Color.parseColor("#6A7179"));
        n2Paint.setStrokeWidth(6f);
        n2Paint.setStyle(Paint.Style.STROKE);

        aPaint=new Paint();
        aPaint.setAntiAlias(true);
        BlurMaskFilter filter = new BlurMaskFilter(2f, BlurMaskFilter.Blur.SOLID);
        aPaint.setMaskFilter(filter);
        aPaint.setColor(array.getColor(0, Color.parseColor("#37EEEA")));
        // The 18px round-capped stroke turns the 0.1-degree arc drawn in onDraw into a dot that is
        // wider than the 6px inner ring.
        aPaint.setStrokeWidth(18f);
        aPaint.setStyle(Paint.Style.STROKE);
        aPaint.setStrokeCap(Paint.Cap.ROUND);//把边的端点设置成圆角形状

    }

    /**
     * Sweep of each tick arc, in degrees. With a 0.4-degree sweep and an 11dp stroke, each tick
     * renders as a short bar across the ring.
     */
    final float mBarWidth  = 0.4f;
    final float nPaintWidth  = 6.0f;
    RectF rectBlackBg;
    RectF nrectBlackBg;

    /**
     * Both start at 60, so until setCurrentCount is called, every tick and the whole inner ring
     * are gray.
     */
    private float maxCount = 60f;
    private float currentCount = 60f;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Canvas angles run clockwise from 3 o'clock, so subtracting 90 starts the dial at 12
        // o'clock. Ticks are 6 degrees apart; for example, tick 15 sits at 15*6-90 = 0 degrees,
        // the 3 o'clock position.
        float dotCount = 60;
        for (int i = 0; i< dotCount; i++){
            // Ticks with an index below currentCount are gray and the rest use the themed color.
            // With currentCount 40, ticks 0 to 39 are gray and ticks 40 to 59 are colored.
            if (i < currentCount){
                canvas.drawArc(rectBlackBg, i  * (360 / dotCount) - 90 , mBarWidth, false, m2Paint);
            }else {
                canvas.drawArc(rectBlackBg, i  * (360 / dotCount) - 90 , mBarWidth, false, mPaint);
            }
        }

        //内环灰
        canvas.drawArc(nrectBlackBg, -90 , currentCount  * (360 / dotCount), false, n2Paint);

        //内环浅蓝
        canvas.drawArc(nrectBlackBg, currentCount  * (360 / dotCount) - 90, (dotCount - currentCount) * (360 / dotCount), false, nPaint);

        //内环蓝
        canvas.drawArc(nrectBlackBg, currentCount  * (360 / dotCount) - 90 , 0.1f, false, aPaint);

    }

    public float getMaxCount() {
        return maxCount;
    }

    public float getCurrentCount() {
        return currentCount;
    }

    public void setMaxCount(float maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * 设置睡眠个数，显示为剩余个数（最大值减去该值）
     * @param currentCount 超过最大值时按最大值计
     */
    public void setCurrentCount(float currentCount) {
        // Stores the remainder, not the given value. With maxCount 60, an input of 20 stores 40,
        // and any input above 60 is clamped so the stored value is 0.
        this.currentCount = (maxCount - (currentCount > maxCount ? maxCount : currentCount));
        invalidate();
    }

    /**
     * Width takes the spec size for EXACTLY and AT_MOST, and is 0 when unspecified. Height is
     * fixed at 15px unless the spec is EXACTLY. The rectangles use fixed pixel insets of 20 and
     * 60, so the inner ring sits 40px inside the tick ring on every side.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int specsizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int specsizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (specModeWidth == MeasureSpec.EXACTLY || specModeWidth == MeasureSpec.AT_MOST) {
            mWidth = specsizeWidth;
        } else {
            mWidth = 0;
        }
        if (specModeHeight == MeasureSpec.AT_MOST || specModeHeight == MeasureSpec.UNSPECIFIED) {
            //wrap_content
            mHeight = 15;
        } else {
            mHeight = specsizeHeight;
        }
        //保存测量结果
        setMeasuredDimension(mWidth, mHeight);
        rectBlackBg = new RectF(20, 20, mWidth-20, mHeight-20);
        nrectBlackBg = new RectF(60, 60, mWidth - 60, mHeight - 60);
    }

}
