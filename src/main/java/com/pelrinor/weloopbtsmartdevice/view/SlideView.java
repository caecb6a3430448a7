/*
 * Implements a slide-to-unlock control: a hint text painted with a moving gradient, and a slider
 * bitmap that the user drags to the right. A Handler loop shifts the gradient every 50 ms to make
 * the shimmer. The loop pauses during a drag and restarts on release, reset or attach. Touch
 * events move the slider and fade the text. On release, a ValueAnimator either carries the slider
 * to the end and then calls SlideListener.onDone, or springs it back to the start. reset, which
 * unlock also calls, puts the slider back and restarts the shimmer.
 */
package com.pelrinor.weloopbtsmartdevice.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.R;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

public class SlideView extends View {

    private String mText;// 提示文本

    private int mTextSize;// 提示文本大小

    private int mTextLeft;// 提示文本距离左侧距离

    private int mTextTop;// 提示文本距离顶部距离

    /**
     * Resource id of the slider drawable, decoded once into mSliderBitmap in the constructor.
     */
    private int mSlider;

    /**
     * The attribute value is only used until onSizeChanged replaces it with the width left after
     * the bitmap and both side margins.
     */
    private int mSlidableLength;// 提示条可滑动长度(像素)

    private int mSliderLeft;// 提示条距离左侧边缘的距离

    private int mSliderTop;// 提示条距离顶部距离

    private int mEffectiveLength;// 滑动有效长度(像素)

    /**
     * Compared with the VelocityTracker reading in pixels per second, and also used as the minimum
     * speed when computing the animation duration.
     */
    private float mEffectiveVelocity;// 滑动有效速度(像素)

    private int mMaxVelocity;// 最大可识别的手势操作速度(像素)
    private Interpolator mInterpolator;// 效果插值器

    private int[] mGradientColors;// 颜色渐变数组

    private LinearGradient mGradient;// 颜色渐变类

    private Paint mPaint;

    private Matrix mMatrix;

    /**
     * Advanced by STEP_LENGTH * density on each tick. Because the field is an int, the increment
     * is truncated; for example, at density 1.5 each step adds 7, not 7.5.
     */
    private int mGradientIndex;// 颜色改变的偏移量(像素)

    private static final int STEP_LENGTH = 5;

    /**
     * Fixed at the slider's rest position. A touch is handled as a drag only when its down point
     * falls inside this rectangle.
     */
    private Rect mSliderRect;// 滑块的矩阵区域

    private Bitmap mSliderBitmap;// 滑块图片

    private float mStartX;
    private float mStartY;

    /**
     * Horizontal offset added to mSliderLeft when drawing the bitmap, ranging from 0 up to
     * mSlidableLength.
     */
    private float mMoveX;// 滑块往右滑动的距离

    private float mDensity;// 屏幕密度

    private float mLastX;// 滑动中最后的X轴位置

    private ValueAnimator mValueAnimator;// 动画绘制类

    private VelocityTracker mVelocityTracker;// 获取滑动速度类

    // 周期性平移文字的渐变色，形成流光效果
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message posts the next one after DRAW_INTERVAL, so one posted message keeps the
            // loop running. Callers remove pending messages before posting, so that two loops do
            // not run together.
            if (msg.what == MSG_REDRAW) {
                mMatrix.setTranslate(mGradientIndex, 0);
                mGradient.setLocalMatrix(mMatrix);
                invalidate();
                mGradientIndex += STEP_LENGTH * mDensity;
                // 偏移超出范围后回到初始位置
                if (mGradientIndex > mSlidableLength - mSliderBitmap.getWidth() - mSliderLeft * 2) {
                    mGradientIndex = 0;
                }
                mHandler.sendEmptyMessageDelayed(MSG_REDRAW, DRAW_INTERVAL);
            }
        }
    };

    private static final int MSG_REDRAW = 0x1;

    private static final int DRAW_INTERVAL = 50;// 屏幕刷新间隔

    private SlideListener mSlideListener;// 完成滑动时的监听器

    /**
     * 方法描述：得知完成滑动的监听器
     *
     * @see SlideListener
     */
    public void setSlideListener(SlideListener listener) {
        mSlideListener = listener;
    }

    /**
     * Implemented by the host to learn that a slide reached the end. onDone runs only when the
     * forward animation ends.
     */
    public interface SlideListener {

        void onDone();
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fling velocity cap in pixels per second, used to clamp the tracker's reading on release.
        mMaxVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        mInterpolator = new AccelerateDecelerateInterpolator();
        mDensity = getResources().getDisplayMetrics().density;
        // The view is clickable, so super.onTouchEvent reports the gesture as consumed and the
        // view keeps receiving MOVE and UP events after DOWN.
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.SlideView);
        mText = typeArray.getString(R.styleable.SlideView_maskText);
        // When the attribute is missing, the fallback is the pixel size of the matching dimen
        // resource. The same applies to the following defaults.
        mTextSize = typeArray.getDimensionPixelSize(R.styleable.SlideView_maskTextSizeDimen,
                getResources().getDimensionPixelSize(com.jinyichen.healthday.R.dimen.slider_margin_left));
        mTextLeft = typeArray.getDimensionPixelSize(R.styleable.SlideView_maskTextMarginLeft,
                getResources().getDimensionPixelSize(com.jinyichen.healthday.R.dimen.mask_text_margin_left));
        mTextTop = typeArray.getDimensionPixelSize(R.styleable.SlideView_maskTextMarginTop,
                getResources().getDimensionPixelSize(com.jinyichen.healthday.R.dimen.mask_text_margin_top));
        mSlider = typeArray.getResourceId(R.styleable.SlideView_slider, com.jinyichen.healthday.R.drawable.ic_launcher);
        mSliderLeft = typeArray.getDimensionPixelSize(R.styleable.SlideView_sliderMarginLeft, getResources().getDimensionPixelSize(com.jinyichen.healthday.R.dimen.slider_margin_left));
        mSliderTop = typeArray.getDimensionPixelSize(R.styleable.SlideView_sliderMarginTop, getResources().getDimensionPixelSize(com.jinyichen.healthday.R.dimen.slider_margin_top));
        // The bitmap size sets both the touch rectangle and the slidable length, so a different
        // slider drawable changes both.
        mSliderBitmap = BitmapFactory.decodeResource(getResources(), mSlider);
        mSliderRect = new Rect(mSliderLeft, mSliderTop, mSliderLeft + mSliderBitmap.getWidth(), mSliderTop
                + mSliderBitmap.getHeight());
        mSlidableLength = typeArray.getDimensionPixelSize(R.styleable.SlideView_slidableLength, getResources().getDimensionPixelSize(com.jinyichen.healthday.R.dimen.slidable_length));
        Log.e("mSlidableLength", mSlidableLength + "");
        mEffectiveLength = typeArray.getDimensionPixelSize(R.styleable.SlideView_effectiveLength, getResources().getDimensionPixelSize(com.jinyichen.healthday.R.dimen.effective_length));
        // Read as a dimension, so the speed threshold scales with density just like the lengths
        // do.
        mEffectiveVelocity = typeArray.getDimensionPixelSize(R.styleable.SlideView_effectiveVelocity,
                getResources().getDimensionPixelSize(com.jinyichen.healthday.R.dimen.effective_velocity));
        typeArray.recycle();

        // 系统未更换主题颜色，默认颜色或选定白色主题
        mGradientColors = new int[] {
                Color.argb(0xff, 120, 120, 120), Color.argb(0xff, 120, 120, 120), Color.argb(0xff, 255, 255, 255)
        };
        // When the stored theme value is "0", the gray shimmer colors become blue. Any other
        // stored value keeps the gray set.
        if(SharedPreUtil.readPre(context,"USER","THEME_WHITE").equals("0")){//更换过黑色主题
            mGradientColors = new int[] {
                    Color.argb(0xff, 58, 144, 214), Color.argb(0xff, 58, 144, 214), Color.argb(0xff, 255, 255, 255)
            };
        }

        // @formatter:off
        mGradient = new LinearGradient(
                0, 0,// 坐标原点(x0,y0)
                100 * mDensity, 0,// 终点坐标(x1,y1)
                mGradientColors,// 颜色组
                new float[] {
                        0, 0.7f, 1
                },// 颜色所在位置
                Shader.TileMode.MIRROR);// 渐变效果
        // @formatter:on
        mGradientIndex = 0;
        mPaint = new Paint();
        mMatrix = new Matrix();
        mPaint.setTextSize(mTextSize);
        // CENTER alignment makes the x passed to drawText the middle of the text, so onDraw
        // centers the text on the view.
        mPaint.setTextAlign(Paint.Align.CENTER);

        // Starts the shimmer loop. onAttachedToWindow removes this pending message before posting
        // again, so a single loop runs.
        mHandler.sendEmptyMessageDelayed(MSG_REDRAW, DRAW_INTERVAL);

    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, a width of 600, a 100 px bitmap and a 20 px margin give 600 - 100 - 40 =
        // 460 px of travel. At full travel the slider's right edge sits at 580, one margin from
        // the view's right edge.
        mSlidableLength = w - mSliderBitmap.getWidth() - mSliderLeft * 2;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mHandler.removeMessages(MSG_REDRAW);
        mHandler.sendEmptyMessageDelayed(MSG_REDRAW, DRAW_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so the Handler keeps no posted messages for a detached view.
        mHandler.removeMessages(MSG_REDRAW);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setShader(mGradient);
        // mTextTop is the y of the text baseline. The paint's alpha, lowered while dragging, fades
        // the text.
        canvas.drawText(mText, getWidth() / 2, mTextTop, mPaint);
        canvas.drawBitmap(mSliderBitmap, mSliderLeft + mMoveX, mSliderTop, null);
    }

    /**
     * 方法描述：重置控件
     */
    public void reset() {
        // Cancelling stops the animator from moving mMoveX further. ValueAnimator also calls
        // onAnimationEnd after a cancel, so a reset during a completion animation still reaches
        // onDone.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }

        mMoveX = 0;
        mPaint.setAlpha(0xff);
        mHandler.removeMessages(MSG_REDRAW);
        // Posted with no delay so the shimmer resumes at once. The removal just before keeps a
        // single loop.
        mHandler.sendEmptyMessage(MSG_REDRAW);
    }

    /**
     * 方法描述：处理滑块的拖动与释放
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // mStartX and mStartY hold the last DOWN point. Every later event of a gesture that began
        // off the slider goes straight to super, and on UP or CANCEL the shimmer that DOWN stopped
        // is restarted.
        if (event.getAction() != MotionEvent.ACTION_DOWN && !mSliderRect.contains((int) mStartX, (int) mStartY)) {// 触摸点不在滑块上
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                mHandler.sendEmptyMessageDelayed(MSG_REDRAW, DRAW_INTERVAL);
            }
            return super.onTouchEvent(event);
        }
        acquireVelocityTrackerAndAddMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = event.getX();
                mStartY = event.getY();
                mLastX = mStartX;
                // DOWN always reaches this branch, so the shimmer pauses for every gesture.
                mHandler.removeMessages(MSG_REDRAW);
                break;
            case MotionEvent.ACTION_MOVE:
                mLastX = event.getX();
                // Only rightward drags move the slider. Dragging left of the start point pins the
                // slider at 0.
                if (mLastX > mStartX) {
                    // The text fades by 3 alpha units per dp of drag. At density 2, a 50 px drag
                    // gives 255 - 75 = 180, and a 170 px drag reaches 0.
                    int alpha = (int) (255 - (mLastX - mStartX) * 3 / mDensity);
                    if (alpha > 1) {
                        mPaint.setAlpha(alpha);
                    } else {
                        mPaint.setAlpha(0x00);
                    }
                    // mLastX is clamped too, so the release distance, and with it the animation
                    // start, stays at the end of the track.
                    if (mLastX - mStartX > mSlidableLength) {
                        mLastX = mStartX + mSlidableLength;
                        mMoveX = mSlidableLength;
                    } else {
                        mMoveX = (int) (mLastX - mStartX);
                    }
                } else {
                    mLastX = mStartX;
                    mMoveX = 0;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is in pixels per second, capped at the system fling maximum. Leftward
                // flings give negative values, which never pass the speed test.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
                float velocity = mVelocityTracker.getXVelocity();
                // Either a long enough drag or a fast enough fling completes the slide. A failed
                // slide springs back and restarts the shimmer. A completed slide leaves the
                // shimmer stopped until reset, unlock or reattachment.
                if (mLastX - mStartX > mEffectiveLength || velocity > mEffectiveVelocity) {
                    startAnimator(mLastX - mStartX, mSlidableLength, velocity, true);
                } else {
                    startAnimator(mLastX - mStartX, 0, velocity, false);
                    mHandler.sendEmptyMessageDelayed(MSG_REDRAW, DRAW_INTERVAL);
                }
                // The tracker is recycled after each gesture and obtained again at the next
                // handled event.
                releaseVelocityTracker();
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 方法描述：滑块回弹动画绘制以及完成滑动后效果处理
     *
     * @param start 起点
     * @param end 终点
     * @param velocity 手指抬起滑块时的速度
     * @param notify 是否完成滑动
     */
    private void startAnimator(float start, float end, float velocity, final boolean notify) {
        // Duration is distance divided by speed, where the speed is at least mEffectiveVelocity.
        // For example, 300 px released at 500 px/s, with a 1000 px/s threshold, takes 1000 * 300 /
        // 1000 = 300 ms. A zero distance gives a zero duration.
        int duration = (int) (1000 * Math.abs(end - start) / (velocity < mEffectiveVelocity ? mEffectiveVelocity : velocity));
        mValueAnimator = ValueAnimator.ofFloat(start, end);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mMoveX = (Float) animator.getAnimatedValue();
                // Uses the same fade as during the drag, so the text alpha follows the slider as
                // it moves back or forward.
                int alpha = (int) (255 - mMoveX * 3 / mDensity);
                if (alpha > 1) {
                    mPaint.setAlpha(alpha);
                } else {
                    mPaint.setAlpha(0x00);
                }
                invalidate();
            }
        });
        mValueAnimator.setDuration(duration);
        mValueAnimator.setInterpolator(mInterpolator);
        // Only the forward animation gets this listener, so springing back never reports
        // completion.
        if (notify) {
            mValueAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mSlideListener != null) {
                        mSlideListener.onDone();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
        mValueAnimator.start();
    }

    /**
     * 方法描述：获取滑动速度并添加一个滑动事件
     *
     * @param event
     */
    private void acquireVelocityTrackerAndAddMovement(MotionEvent event) {
        // Created lazily on the first event that passes the slider check.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    /**
     * 方法描述：释放获取滑动速度的资源
     */
    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    public void unlock() {
        reset();
    }
}
