/*
 * Draws a circular progress indicator made of three layers: a filled wave clipped to a circle, an
 * outline circle, and an arc whose sweep follows the progress value. Attributes are read once in
 * the constructor, and paints and paths are built in init. onMeasure forces a square size and
 * works out the radius, arc bounds and inner diameter that every draw step uses. onDraw paints the
 * wave first so the circle and arc sit over it, and setProgress keeps the value between 0 and the
 * maximum, then asks for a redraw. When the wave is not fixed, the first draw starts an endless
 * animator that slides the wave sideways.
 */
package com.valbelia.fundo.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.util.UIUtil;

public class WaveProgress extends View {
    private Context mContext;
    /**
     * Hold the init defaults until onMeasure overwrites them, and keep those defaults when a
     * measure mode is UNSPECIFIED.
     */
    private int mWidth;
    private int mHeight;

    private int mCircleColor;
    private int mProgressColor;
    private int mWaveColor;
    private int mTextColor;
    private int mTextSize;

    //进度条开始的位置,默认都是从圆的正上方位置270度开始
    private int mStartAngle;
    //当前进度
    private float mProgress;
    //最大进度
    private int mProgressMax;
    //进度条绘制方向
    private boolean mRightToLeft = true;

    //半径
    private int mRadius;

    private float mCircleStrokeWidth;
    private float mProgressStrokeWidth;
    /**
     * Vertical offset of each quadratic control point, so a crest or trough of the drawn curve
     * rises or falls by half this value.
     */
    private float mWaveHeight;

    /**
     * Inner diameter inside both strokes, set in onMeasure. The wave uses mProgressHeight as one
     * full wavelength and as its full fill depth.
     */
    private float mProgressWidth;
    private float mProgressHeight;

    private Paint mCirclePaint;
    private Paint mProgressPaint;
    private Paint mWavePaint;
    private Paint mTextPaint;

    private RectF mRectF;
    private Path mProgressPath;
    private Path mCirclePath;
    /**
     * Rebuilt on every draw as three wavelengths of curve, closed down to the bottom of the inner
     * square to form the filled water shape.
     */
    private Path mBerzierPath;
    /**
     * Circle just inside both strokes, used to clip the wave to a round shape.
     */
    private Path mClipPath;

    //水波移动的X轴距离
    private int mMoveX = 0;
    /**
     * Only created by startAnimation, and it repeats forever once started.
     */
    private ValueAnimator mAnimator;
    //标识动画是否已经启动
    private boolean isStartAnimation = false;
    //是否隐藏文字
    private boolean isHideText = true;
    //是否固定水波高度
    private boolean isFixedWave = true;

    //默认的宽高
    private static final int DEFAULT_WIDTH = 60;//dp
    private static final int DEFAULT_HEIGHT = 60;
    //默认进度条开始的角度
    private static final int DEFAULT_START_ANGLE = 270;
    //默认最大进度
    private static final int DEFAULT_PROGRESS_MAX = 100;
    //水波其实也是一批贝塞尔曲线组成的，这里默认一个曲线高度(其实就是一个波峰的高度1/2)
    private static final int DEFAULT_WAVE_HEIGHT = 5;//dp

    public WaveProgress(Context context) {
        this(context,null);
    }

    public WaveProgress(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public WaveProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // Attributes must be read before init, because init copies the colors, stroke widths and
        // text size into the paints.
        initAttrs(context,attrs,defStyleAttr);
        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void initAttrs(Context context, AttributeSet attrs,  int defStyleAttr){
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.WaveProgress,defStyleAttr,0);
        if (array!=null){
            mProgressColor = array.getColor(R.styleable.WaveProgress_progress_color, context.getResources().getColor(com.jinyichen.healthday.R.color.oxygen_home_progress_reached_color));
            mCircleColor = array.getColor(R.styleable.WaveProgress_circle_color,context.getResources().getColor(com.jinyichen.healthday.R.color.oxygen_home_circle_bg_color));
            mWaveColor = array.getColor(R.styleable.WaveProgress_wave_color,context.getResources().getColor(com.jinyichen.healthday.R.color.oxygen_home_wave_color));
            mTextColor = array.getColor(R.styleable.WaveProgress_text_color,context.getResources().getColor(com.jinyichen.healthday.R.color.common_text_color_white));

            mCircleStrokeWidth = array.getDimensionPixelSize(R.styleable.WaveProgress_circle_stroke_width, UIUtil.dip2px(mContext,5));
            mProgressStrokeWidth = array.getDimensionPixelSize(R.styleable.WaveProgress_progress_stroke_width, UIUtil.dip2px(mContext,5));

            mWaveHeight = array.getDimensionPixelSize(R.styleable.WaveProgress_wave_height, UIUtil.dip2px(mContext,DEFAULT_WAVE_HEIGHT));
            mTextSize = array.getDimensionPixelSize(R.styleable.WaveProgress_text_size,UIUtil.sp2px(mContext, 12));

            mProgress = array.getFloat(R.styleable.WaveProgress_progress, 0.0f);
            mProgressMax = array.getInteger(R.styleable.WaveProgress_progress_max, DEFAULT_PROGRESS_MAX);

            // A maximum of zero or less falls back to 100, which keeps the divisions in
            // drawProgress, getWaveY and getFixedWaveY from using zero.
            if(mProgressMax <=0 ){
                mProgressMax = DEFAULT_PROGRESS_MAX;
            }

            array.recycle();
        }
    }

    private void init(){
        // Default size is 60dp plus padding. For example, at a density of 2 and no padding this is
        // 120px.
        mWidth = UIUtil.dip2px(mContext, DEFAULT_WIDTH)+getPaddingStart()+getPaddingEnd();
        mHeight = UIUtil.dip2px(mContext,DEFAULT_HEIGHT)+getPaddingTop()+getPaddingBottom();
        mStartAngle = DEFAULT_START_ANGLE;

        mRectF = new RectF();

        //画大圆圈
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStrokeWidth(mCircleStrokeWidth);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setColor(mCircleColor);


        //画进度条
        mProgressPaint = new Paint();
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setStrokeWidth(mProgressStrokeWidth);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(mProgressColor);

        //画水波
        mWavePaint = new Paint();
        mWavePaint.setAntiAlias(true);
        mWavePaint.setStyle(Paint.Style.FILL);
        mWavePaint.setColor(mWaveColor);

        //画进度条中间的文字
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(mTextColor);

        mCirclePath = new Path();

        mProgressPath = new Path();

        mBerzierPath = new Path();

        mClipPath = new Path();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if(widthMode==MeasureSpec.EXACTLY){
            //对应match_parent或者具体的dp值
            mWidth = widthSize;
        }else{
            if(widthMode ==MeasureSpec.AT_MOST){
                 //对应的是wrap_content，此时需要在默认宽度和实际宽度中取一个最小值
                mWidth = Math.min(UIUtil.dip2px(mContext, DEFAULT_WIDTH)+getPaddingStart()+getPaddingEnd(),widthSize);
            }
        }

        if(heightMode==MeasureSpec.EXACTLY){
            //对应match_parent或者具体的dp值
            mHeight = heightSize;
        }else{
            if(heightMode ==MeasureSpec.AT_MOST){
                //对应的是wrap_content，此时需要在默认高度和实际高度中取一个最小值
                mHeight = Math.min(UIUtil.dip2px(mContext,DEFAULT_HEIGHT)+getPaddingTop()+getPaddingBottom(),heightSize);
            }
        }

        // The smaller side decides the size, and the view becomes a square of twice the integer
        // radius. For example, 121 by 200 gives a radius of 60 and a 120 by 120 view.
        mRadius = (int) (1.0f*Math.min(mWidth,mHeight)/2);
        mHeight=mWidth=mRadius*2;

        setMeasuredDimension(mWidth,mHeight);

        // Insetting by half the progress stroke keeps the arc's stroke inside the view, because a
        // stroke is centered on its path.
        mRectF.set(mProgressStrokeWidth/2,
                mProgressStrokeWidth/2,
                mWidth-mProgressStrokeWidth/2,
                mWidth-mProgressStrokeWidth/2);

        // Example: a width of 120 with both strokes at 10 gives an inner diameter of 80.
        mProgressWidth=mProgressHeight =  mWidth -2*mProgressStrokeWidth -2*mCircleStrokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The order matters: the wave is painted first, so the circle outline and progress arc
        // cover its edge.
        drawWave(canvas);
        drawCircle(canvas);
        drawProgress(canvas);
        if (!isHideText){
            drawText(canvas);
        }
    }

    private void drawCircle(Canvas canvas){
        mCirclePath.reset();
        // The circle's center radius leaves the outer band free for the progress arc, so the
        // circle stroke sits just inside it.
        mCirclePath.addCircle(mRadius,mRadius,
                mRadius-mProgressStrokeWidth-mCircleStrokeWidth/2,
                Path.Direction.CW);
        canvas.drawPath(mCirclePath,mCirclePaint);
    }

    private void drawProgress(Canvas canvas){
        mProgressPath.reset();
        // Example: progress 25 with a maximum of 100 gives 25 percent, so the sweep is 90 degrees.
        // Starting from 270, which is the top, a positive sweep runs clockwise, and mRightToLeft
        // false makes it negative to reverse the direction.
        float sweepPercent = mProgress*100/mProgressMax;
        float sweepValue;
        if(mRightToLeft){
            sweepValue = 360*sweepPercent/100;
        }else{
            sweepValue = -360*sweepPercent/100;
        }

        mProgressPath.addArc(mRectF,mStartAngle,sweepValue);
        canvas.drawPath(mProgressPath,mProgressPaint);
    }

    private void drawWave(Canvas canvas){
        float waveY;
        if (isFixedWave){
            // In fixed mode the horizontal shift is a set three quarters of the inner diameter,
            // less both strokes, instead of the animated value.
            mMoveX = (int) (mProgressHeight*3/4-mProgressStrokeWidth-mCircleStrokeWidth);
            waveY = getFixedWaveY();
        }else {
            waveY = getWaveY();
        }
        mBerzierPath.reset();
        // The path starts one wavelength to the left of the inner area, so three wavelengths still
        // cover it for any shift from 0 up to one wavelength.
        mBerzierPath.moveTo(0-mProgressHeight+mProgressStrokeWidth+mCircleStrokeWidth+mMoveX,waveY+mProgressStrokeWidth+mCircleStrokeWidth);

        //画一条静态的贝塞尔曲线 一共3条，只要下面区域大于实际X轴总长度即可,
        for (int i = 0; i < 3; i++) {
            //rQuadTo 中的坐标都是相对于当前点的偏移
            mBerzierPath.rQuadTo(mProgressHeight / 4, mWaveHeight, mProgressHeight / 2, 0);
            // Each loop adds one full wavelength of mProgressHeight, built from a trough half and
            // then a crest half, each mProgressHeight/2 wide.
            mBerzierPath.rQuadTo(mProgressHeight / 4, -mWaveHeight, mProgressHeight / 2, 0);
        }

        //闭合曲线
        mBerzierPath.lineTo(0+mProgressHeight+mProgressStrokeWidth+mCircleStrokeWidth,0+mProgressHeight+mProgressStrokeWidth+mCircleStrokeWidth);
        // These two lines run down to the bottom corners of the inner square, and close() then
        // joins back to the start so the area below the wave is filled.
        mBerzierPath.lineTo(0+mProgressStrokeWidth+mCircleStrokeWidth,0+mProgressHeight+mProgressStrokeWidth+mCircleStrokeWidth);
        mBerzierPath.close();
        // save and restore keep the circular clip to the wave only, and leave the later circle and
        // arc drawing unclipped.
        canvas.save();
        mClipPath.reset();
        // The extra 0.5px widens the clip slightly so no gap shows between the water and the
        // circle stroke.
        mClipPath.addCircle(mRadius,mRadius,mRadius-mProgressStrokeWidth-mCircleStrokeWidth+0.5f,Path.Direction.CW);
        //裁剪为一个圆形，由于贝塞尔曲线Path不能限制显示的区域，所以需要裁剪
        canvas.clipPath(mClipPath);
        canvas.drawPath(mBerzierPath,mWavePaint);
        canvas.restore();

        // The flag lets the animator start at most once, on the first draw, after onMeasure has
        // set mProgressHeight.
        if(!isStartAnimation){
            isStartAnimation = true;
            if (!isFixedWave){
                startAnimation();
            }
        }
    }

    private void drawText(Canvas canvas) {
        String text = String.valueOf(mProgress);
        mTextPaint.measureText(text);
        // Shifting the baseline down by a quarter of the text height places the text roughly at
        // the vertical center of the circle.
        float y = mTextPaint.descent() - mTextPaint.ascent();
        canvas.drawText(text,mRadius,mRadius+y/4,mTextPaint);
    }

    /**
     * 计算Y轴偏移量
     * @return
     */
    private float getWaveY(){
        // Example: progress 30 of 100 with an inner diameter of 80 gives 80 - 0.3*80 = 56, so the
        // wave line sits 56px below the top of the inner area. At or above the maximum it returns
        // 0, the top.
        float proportion = (mProgress*1.0f/mProgressMax*1.0f);
        if(proportion >=1){
            return 0;
        }
        //mProgressHeight最大值，水波移动距离也就是-mProgressHeight,因此水波Y轴方向最大偏移量也就是mProgressHeight
        return mProgressHeight-proportion*mProgressHeight;
    }

    private float getFixedWaveY(){
        // Uses 60 in place of the current progress. With a maximum of 100 the wave line sits at 40
        // percent of the inner diameter from the top.
        float proportion = (60*1.0f/mProgressMax*1.0f);
        if(proportion >=1){
            return 0;
        }
        //mProgressHeight最大值，水波移动距离也就是-mProgressHeight,因此水波Y轴方向最大偏移量也就是mProgressHeight
        return mProgressHeight-proportion*mProgressHeight;
    }

    private void startAnimation(){
        // Animating from 0 to one wavelength, with a linear speed and endless repeats, makes the
        // wave loop smoothly, because a shift of one wavelength looks the same as no shift.
        mAnimator = ValueAnimator.ofInt(0, (int) mProgressHeight);
        mAnimator.setDuration(2000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mMoveX = (int) animation.getAnimatedValue();
                // postInvalidate schedules the redraw, and drawWave then reads the new mMoveX.
                postInvalidate();
            }
        });

        mAnimator.start();
    }


    public void setProgress(float progress) {
        // The value is clamped to the range from 0 to mProgressMax, so the arc never sweeps past a
        // full circle or backwards. invalidate must be called on the UI thread.
        mProgress = progress;
        if( mProgress >mProgressMax){
            mProgress = mProgressMax;
        }
        if (mProgress<0){
            mProgress = 0;
        }
        invalidate();
    }
}
