/*
 * A round press-and-hold button view. Pressing for 100 ms shrinks the inner disc and fills an
 * outer ring clockwise over the progress duration. Releasing runs both animations backwards from
 * where they stand. A listener fires when the ring is full, and the view returns to its idle look
 * when the ring drains to 0. Every step runs as a Runnable that reposts itself on a main-looper
 * Handler. They share the progress, scale and elapsed-time fields, so any direction change calls
 * cancelAllRunnable first, so that two loops never write those fields at once.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.util.UIUtil;

/**
 * 按压控件
 */
public class PressView extends View
{
    private static final String TAG = PressView.class.getSimpleName();

    /**
     * Fallback content size in dp, used by init and onMeasure when the parent does not fix the
     * size; padding is added on top.
     */
    private static final int DEFAULT_WIDTH = 32;

    private static final int DEFAULT_HEIGHT = 32;

    /**
     * Idle: the disc and the normal icon are drawn without a ring.
     */
    private static final int STATE_NORMAL = 0;

    /**
     * Held: progress and shrink run forward until the ring is full.
     */
    private static final int STATE_LONG_PRESS_P = 1;

    /**
     * Released after a hold: progress and scale run backwards until progress reaches 0, which
     * returns the view to STATE_NORMAL.
     */
    private static final int STATE_LONG_PRESS_N = 2;

    private Context mContext;

    // 自定义属性
    private int mNormalBgColor;

    private int mPressBgColor;

    private int mProgressReachedColor;

    private int mProgressUnreachedColor;

    private int mNormalImgResId;

    private int mPressingImgResId;

    private int mProgressDuration;

    private int mAnimateDuration;

    private float mOriginalStartScale;

    private float mOriginalEndScale;

    private int mIconWidth;

    private int mIconHeight;

    private float mProgressReachedStrokeWidth;

    private float mProgressUnreachedStrokeWidth;

    private float mIntervalWidth;

    private boolean mIsCustomPressEnabled;

    private int mViewWidth;

    private int mViewHeight;

    private Paint mNormalPaint;

    private Paint mPressPaint;

    private Paint mOuterProgressUnreachedPaint;

    private Paint mOuterProgressReachedPaint;

    private Paint mIconPaint;

    private int mState = STATE_NORMAL;

    /**
     * Subtracted from the elapsed time on every tick; it stays 0 in the shown code.
     */
    private int mProgressStartTimeOffset = 0; // 时间偏移，单位毫秒

    /**
     * Stop flag for the progress loop; a start method clears it, and the loop stops reposting on
     * the tick after it is set.
     */
    private boolean mIsProgressEnd = false;

    private int mAnimateStartTimeOffset = 0; // 时间偏移，单位毫秒

    private boolean mIsAnimateEnd = false;

    /**
     * Touch events and all posted runnables run on the main thread, so the shared fields are only
     * ever changed there.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private PressRunnable mPressRunnable;

    // 刷新进度正序的任务
    private RefreshProgressPositiveRunnable mRefreshProgressPositiveRunnable;

    // 正序缩小的任务
    private AnimatePositiveRunnable mAnimatePositiveRunnable;

    // 刷新进度逆序的任务
    private RefreshProgressNegativeRunnable mRefreshProgressNegativeRunnable;

    // 逆序放大的任务
    private AnimateNegativeRunnable mAnimateNegativeRunnable;

    // 进度，取值范围：0~100
    private int mProgress;

    // 起始进度的时间戳，单位毫秒
    private long mProgressStartTime;

    // 进度持续时间，单位毫秒
    private int mProgressCostTime;

    // 缩放动画的起始时间戳，单位毫秒
    private long mAnimateStartTime;

    // 缩放动画的当前时间，单位毫秒
    private int mAnimateCostTime;

    // 动画缩放的起始比例
    private float mStartScale;

    // 动画缩放的结束比例
    private float mEndScale;

    // 当前比例
    private float mCurrentScale;

    /**
     * Both rings are inset by the wider of the two strokes, so neither is clipped at the view edge
     * and both share one radius.
     */
    private float mProgressStrokeWidth;

    // 触摸阈值时间，单位毫秒，达到该时间即认定为长按。
    private int mThresholdTime;

    // 每次刷新的时间间隔，单位毫秒。
    private int mRefreshTime;

    /**
     * Called once each time forward progress reaches 100; the view stays held until the touch
     * ends.
     */
    private OnCompleteListener mOnCompleteListener;

    /**
     * Only read at the start of onTouchEvent, so it affects later touch events; loops that are
     * already running carry on.
     */
    public void setCustomPressEnabled(boolean customPressEnabled) {
        mIsCustomPressEnabled = customPressEnabled;
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        mOnCompleteListener = onCompleteListener;
    }

    /**
     * Runs on the main thread from the forward progress loop.
     */
    public interface OnCompleteListener {
        void onComplete();
    }

    public PressView(Context context) {
        this(context, null);
    }

    public PressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initAttrs must run before init, because init copies the attribute colours, stroke widths and
     * scales into the paints and working fields.
     */
    public PressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initAttrs(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Reads styled attributes by index. The defaults are 600 ms of progress, a 200 ms scale
     * animation from 1 to 0.95, a 20 dp icon, 4 dp strokes, a 6 dp gap between the ring and the
     * disc, and custom press handling switched on.
     */
    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PressView, defStyleAttr, 0);
        if (array != null) {
            mNormalBgColor = array.getColor(7, getResources().getColor(com.jinyichen.healthday.R.color.lock_view_normal_color));
            mPressBgColor = array.getColor(9, getResources().getColor(com.jinyichen.healthday.R.color.lock_view_press_color));
            mProgressReachedColor = array.getColor(12, getResources().getColor(com.jinyichen.healthday.R.color.lock_view_progress_reached_color));
            mProgressUnreachedColor = array.getColor(14, getResources().getColor(com.jinyichen.healthday.R.color.lock_view_progress_unreached_color));
            mNormalImgResId = array.getResourceId(10, com.jinyichen.healthday.R.drawable.motion_lock_icon);
            mPressingImgResId = array.getResourceId(8, com.jinyichen.healthday.R.drawable.motion_unlock_icon);
            mProgressDuration = array.getInteger(11, 600);
            mAnimateDuration = array.getInteger(0, 200);
            mOriginalStartScale = array.getFloat(2, 1f);
            mOriginalEndScale = array.getFloat(1, 0.95f);
            mIconWidth = array.getDimensionPixelSize(5, UIUtil.dip2px(mContext, 20f));
            mIconHeight = array.getDimensionPixelSize(4, UIUtil.dip2px(mContext, 20f));
            mProgressReachedStrokeWidth = array.getDimensionPixelSize(13, UIUtil.dip2px(mContext, 4f));
            mProgressUnreachedStrokeWidth = array.getDimensionPixelSize(15, UIUtil.dip2px(mContext, 4f));
            mIntervalWidth = array.getDimensionPixelSize(6, UIUtil.dip2px(mContext, 6f));
            mIsCustomPressEnabled = array.getBoolean(3, true);
            array.recycle();
        }
    }

    /**
     * Sets the initial size, timing constants, runnables and paints; the fill paints take the
     * background colours and the stroke paints take the ring colours and widths.
     */
    private void init() {
        mViewWidth = UIUtil.dip2px(mContext, DEFAULT_WIDTH) + getPaddingStart() + getPaddingEnd();
        mViewHeight = UIUtil.dip2px(mContext, DEFAULT_HEIGHT) + getPaddingTop() + getPaddingBottom();

        mProgressStrokeWidth = Math.max(mProgressReachedStrokeWidth, mProgressUnreachedStrokeWidth);

        mStartScale = mOriginalStartScale;
        mEndScale = mOriginalEndScale;

        // Hold time in ms before a press counts as long; a release sooner than this cancels the
        // pending PressRunnable.
        mThresholdTime = 100;
        // A delay of 0 makes each loop repost itself straight away, so it ticks as often as the
        // main queue allows.
        mRefreshTime = 0;

        mPressRunnable = new PressRunnable();

        mRefreshProgressPositiveRunnable = new RefreshProgressPositiveRunnable();
        mAnimatePositiveRunnable = new AnimatePositiveRunnable();

        mRefreshProgressNegativeRunnable = new RefreshProgressNegativeRunnable();
        mAnimateNegativeRunnable = new AnimateNegativeRunnable();

        mNormalPaint = new Paint();
        mNormalPaint.setAntiAlias(true);
        mNormalPaint.setColor(mNormalBgColor);
        mNormalPaint.setStyle(Paint.Style.FILL);

        mPressPaint = new Paint();
        mPressPaint.setAntiAlias(true);
        mPressPaint.setColor(mPressBgColor);
        mPressPaint.setStyle(Paint.Style.FILL);

        mOuterProgressUnreachedPaint = new Paint();
        mOuterProgressUnreachedPaint.setAntiAlias(true);
        mOuterProgressUnreachedPaint.setColor(mProgressUnreachedColor);
        mOuterProgressUnreachedPaint.setStyle(Paint.Style.STROKE);
        mOuterProgressUnreachedPaint.setStrokeWidth(mProgressUnreachedStrokeWidth);

        mOuterProgressReachedPaint = new Paint();
        mOuterProgressReachedPaint.setAntiAlias(true);
        mOuterProgressReachedPaint.setColor(mProgressReachedColor);
        mOuterProgressReachedPaint.setStyle(Paint.Style.STROKE);
        mOuterProgressReachedPaint.setStrokeWidth(mProgressReachedStrokeWidth);

        mIconPaint = new Paint();
        mIconPaint.setAntiAlias(true);
        mIconPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * EXACTLY takes the parent's size; AT_MOST takes the default size plus padding, capped at the
     * limit; UNSPECIFIED takes the default size plus padding. Drawing derives every radius from
     * the width only, so a non-square size leaves the circles sized by the width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            mViewWidth = widthSize;
        } else {
            mViewWidth = UIUtil.dip2px(mContext, DEFAULT_WIDTH) + getPaddingStart() + getPaddingEnd();
            if (widthMode == MeasureSpec.AT_MOST) {
                mViewWidth = Math.min(mViewWidth, widthSize);
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            mViewHeight = heightSize;
        } else {
            mViewHeight = UIUtil.dip2px(mContext, DEFAULT_HEIGHT) + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                mViewHeight = Math.min(mViewHeight, heightSize);
            }
        }

        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    /**
     * Both held states draw the same picture; only the direction in which progress and scale move
     * differs.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        switch (mState) {
            case STATE_NORMAL:
                drawViewNormal(canvas);
                break;
            case STATE_LONG_PRESS_P:
            case STATE_LONG_PRESS_N:
                drawInnerContent(canvas);
                drawViewOuterProgress(canvas);
                break;
        }
    }

    /**
     * The disc radius is half the width minus half the ring stroke minus the gap. For example, a
     * 96 px width with a 12 px stroke and an 18 px gap gives 48 − 6 − 18 = 24.
     */
    private void drawViewNormal(Canvas canvas) {
        canvas.drawCircle(mViewWidth / 2, mViewHeight / 2, mViewWidth / 2 - mProgressStrokeWidth / 2f - mIntervalWidth, mNormalPaint);
        drawIcon(canvas, mNormalImgResId);
    }

    private void drawViewPress(Canvas canvas) {
        // 画外部总进度
        canvas.drawCircle(mViewWidth / 2, mViewHeight / 2, mViewWidth / 2 - mProgressStrokeWidth / 2f, mOuterProgressUnreachedPaint);
        // 画外部已达到进度
        RectF oval = new RectF();
        oval.left = mProgressStrokeWidth / 2f;
        oval.right = mViewWidth - mProgressStrokeWidth / 2f;
        oval.top = mProgressStrokeWidth / 2f;
        oval.bottom = mViewHeight - mProgressStrokeWidth / 2f;
        canvas.drawArc(oval, 270, mProgress * 360 / 100, false, mOuterProgressReachedPaint);

        // 画内部视图
        canvas.drawCircle(mViewWidth / 2, mViewHeight / 2, mViewWidth / 2 - mProgressStrokeWidth - mIntervalWidth, mPressPaint);
        drawIcon(canvas, mPressingImgResId);
    }

    /**
     * Draws the pressed disc and icon scaled by mCurrentScale about the centre.
     */
    private void drawInnerContent(Canvas canvas) {
        // save/restore confine the scale to the disc and icon, so the ring drawn afterwards keeps
        // its full size.
        canvas.save();
        canvas.scale(mCurrentScale, mCurrentScale, mViewWidth / 2, mViewHeight / 2);
        canvas.drawCircle(mViewWidth / 2, mViewHeight / 2, mViewWidth / 2 - mProgressStrokeWidth / 2f - mIntervalWidth, mPressPaint);
        drawIcon(canvas, mPressingImgResId);
        canvas.restore();
    }

    /**
     * Draws the full ring in the unreached colour, then the reached arc over it, both at the same
     * inset so they line up.
     */
    private void drawViewOuterProgress(Canvas canvas) {
        // 画外部总进度
        canvas.drawCircle(mViewWidth / 2, mViewHeight / 2, mViewWidth / 2 - mProgressStrokeWidth / 2f, mOuterProgressUnreachedPaint);
        // 画外部已达到进度
        RectF oval = new RectF();
        oval.left = mProgressStrokeWidth / 2f;
        oval.right = mViewWidth - mProgressStrokeWidth / 2f;
        oval.top = mProgressStrokeWidth / 2f;
        oval.bottom = mViewHeight - mProgressStrokeWidth / 2f;
        // Angle 270 is the top of the circle in Canvas terms, and the sweep uses integer maths:
        // progress 25 gives 25 * 360 / 100 = 90 degrees clockwise.
        canvas.drawArc(oval, 270, mProgress * 360 / 100, false, mOuterProgressReachedPaint);
    }

    /**
     * Decodes the resource on every call and draws it into a mIconWidth by mIconHeight box centred
     * in the view, with integer halving; the bitmap is recycled right after drawing.
     */
    private void drawIcon(Canvas canvas, int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        RectF dst = new RectF();
        dst.left = mViewWidth / 2 - mIconWidth / 2;
        dst.right = dst.left + mIconWidth;
        dst.top = mViewHeight / 2 - mIconHeight / 2;
        dst.bottom = dst.top + mIconHeight;
        canvas.drawBitmap(bitmap, null, dst, mIconPaint);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Returns true for every handled event, so this view keeps receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsCustomPressEnabled) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mState == STATE_NORMAL) {
                    cancelAllRunnable();
                    // The long press only starts if the finger stays down for mThresholdTime ms.
                    mHandler.postDelayed(mPressRunnable, mThresholdTime);
                } else if (mState == STATE_LONG_PRESS_N) {
                    // Pressing again while the ring drains turns it around from the current scale
                    // and elapsed time, so progress does not restart at 0.
                    cancelAllRunnable();
                    mState = STATE_LONG_PRESS_P;
                    startZoomOut();
                    startProgressForward();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mState == STATE_NORMAL) {
                    cancelAllRunnable();
                    // A release before the threshold clears the pending PressRunnable and any
                    // partial values.
                    reset();
                    invalidate();
                } else if (mState == STATE_LONG_PRESS_P) {
                    cancelAllRunnable();
                    // Releasing a hold, even after completion, drains the ring from the point it
                    // reached.
                    mState = STATE_LONG_PRESS_N;
                    startZoomIn();
                    startProgressBackup();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isOutOfRange(event)) {
                    // A finger leaving the bounds is rewritten to ACTION_CANCEL and handled again,
                    // so it follows the release path above.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return onTouchEvent(event);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The edges count as inside: x equal to 0 or to the width is in range.
     */
    private boolean isOutOfRange(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float width = getWidth();
        float height = getHeight();
        if ((x < 0) || (x > width) || (y < 0) || (y > height)) {
            return true;
        }
        return false;
    }

    /**
     * Continues forward progress. The runnable's base is the elapsed time already reached, so each
     * tick adds time since now to that base.
     */
    private void startProgressForward() {
        mIsProgressEnd = false;

        mProgressStartTime = SystemClock.uptimeMillis();
        mRefreshProgressPositiveRunnable.setProgressCostTime(mProgressCostTime);
        mHandler.postDelayed(mRefreshProgressPositiveRunnable, 0);
    }

    /**
     * Drains progress from the current elapsed time; each tick subtracts time since now from that
     * base.
     */
    private void startProgressBackup() {
        mIsProgressEnd = false;

        mProgressStartTime = SystemClock.uptimeMillis();
        mRefreshProgressNegativeRunnable.setProgressCostTime(mProgressCostTime);
        mHandler.postDelayed(mRefreshProgressNegativeRunnable, 0);
    }

    /**
     * Shrinks from whatever scale is shown now toward the configured end scale.
     */
    private void startZoomOut() {
        mIsAnimateEnd = false;
        mAnimateStartTime = SystemClock.uptimeMillis();
        mStartScale = mCurrentScale;
        mEndScale = mOriginalEndScale;
        mAnimatePositiveRunnable.setAnimateCostTime(mAnimateCostTime);
        mHandler.postDelayed(mAnimatePositiveRunnable, 0);
    }

    /**
     * Grows from the current scale back toward the configured start scale.
     */
    private void startZoomIn() {
        mIsAnimateEnd = false;

        mAnimateStartTime = SystemClock.uptimeMillis();
        mStartScale = mCurrentScale;
        mEndScale = mOriginalStartScale;
        mAnimateNegativeRunnable.setAnimateCostTime(mAnimateCostTime);
        mHandler.postDelayed(mAnimateNegativeRunnable, 0);
    }

    /**
     * Removes every pending loop, including one that is currently running and has just reposted
     * itself.
     */
    private void cancelAllRunnable() {
        mHandler.removeCallbacks(mPressRunnable);

        mHandler.removeCallbacks(mAnimateNegativeRunnable);
        mHandler.removeCallbacks(mRefreshProgressNegativeRunnable);

        mHandler.removeCallbacks(mAnimatePositiveRunnable);
        mHandler.removeCallbacks(mRefreshProgressPositiveRunnable);
    }

    /**
     * Zeroes both elapsed times so the next long press starts from an empty ring and full scale.
     */
    private void reset() {
        mProgress = 0;
        mProgressCostTime = 0;
        mAnimateCostTime = 0;
        mCurrentScale = mOriginalStartScale;
        mStartScale = mCurrentScale;
        mEndScale = mOriginalEndScale;
    }

    /**
     * Runs once the hold threshold passes and starts both forward loops from zero progress and the
     * original scales.
     */
    private class PressRunnable implements Runnable {
        @Override
        public void run() {
            cancelAllRunnable();
            // 按压的同时开始动画
            mState = STATE_LONG_PRESS_P;

            // 缩小的动画
            mIsAnimateEnd = false;
            // Uses the configured scales instead of mCurrentScale, which is 0 until reset first
            // runs.
            mStartScale = mOriginalStartScale;
            mEndScale = mOriginalEndScale;
            mAnimateStartTime = SystemClock.uptimeMillis();
            mAnimatePositiveRunnable.setAnimateCostTime(mAnimateCostTime);
            mHandler.postDelayed(mAnimatePositiveRunnable, 0);

            // 进度动画
            mIsProgressEnd = false;
            // The progress base comes from mProgressCostTime, which reset has set to 0 whenever an
            // earlier press ended.
            mProgress = 0;
            mProgressStartTime = SystemClock.uptimeMillis();
            mRefreshProgressPositiveRunnable.setProgressCostTime(mProgressCostTime);
            mHandler.postDelayed(mRefreshProgressPositiveRunnable, 0);
        }
    }

    /**
     * One tick of forward progress; it reposts itself until it has seen progress 100.
     */
    private class RefreshProgressPositiveRunnable implements Runnable {

        /**
         * Base elapsed time fixed at the start of the loop. mProgressCostTime changes on every
         * tick, so reading it as the base would count the same time again and again.
         */
        private int progressCostTime;

        public void setProgressCostTime(int progressCostTime) {
            this.progressCostTime = progressCostTime;
        }

        @Override
        public void run() {
            long currentTime = SystemClock.uptimeMillis();
            // For example, a base of 240 ms plus 60 ms since the start gives 300 ms.
            int costTime = (int) (progressCostTime + (currentTime - mProgressStartTime - mProgressStartTimeOffset));
            // With the 600 ms default, 300 ms gives 100 * 300 / 600 = 50; the result is clamped to
            // 0..100.
            mProgress = (int) (100 * costTime * 1.0f / mProgressDuration);
            if (mProgress < 0) {
                mProgress = 0;
            }
            if (mProgress > 100) {
                mProgress = 100;
            }

            mProgressCostTime = costTime;
            if (mProgressCostTime < 0) {
                mProgressCostTime = 0;
            }
            if (mProgressCostTime > mProgressDuration) {
                mProgressCostTime = mProgressDuration;
            }

            // The repost comes before the check, so the loop runs once more after reaching 100;
            // that extra tick sees the flag and does not repost.
            if (!mIsProgressEnd) {
                invalidate();
                mHandler.postDelayed(this, mRefreshTime);

                if (mProgress == 100) {
                    mIsProgressEnd = true;
                    if (mOnCompleteListener != null) {
                        mOnCompleteListener.onComplete();
                    }
                }
            }
        }
    }

    /**
     * One tick of the shrink animation: the fraction of mAnimateDuration elapsed, clamped to 0..1,
     * sets the scale between the start and end values.
     */
    private class AnimatePositiveRunnable implements Runnable {

        private int animateCostTime;

        public void setAnimateCostTime(int animateCostTime) {
            this.animateCostTime = animateCostTime;
        }

        @Override
        public void run() {
            long currentTime = SystemClock.uptimeMillis();
            // Base plus time since the start; for example 0 + 100 ms against 200 ms gives a
            // percent of 0.5 and a scale of 0.975 between 1 and 0.95.
            int costTime = (int) (animateCostTime + currentTime - mAnimateStartTime - mAnimateStartTimeOffset);
            float percent = costTime * 1.0f / mAnimateDuration;
            percent = Math.max(0f, Math.min(percent, 1f));

            if (0 <= percent && percent <= 1) {
                mCurrentScale = calculateScale(mStartScale, mEndScale, percent);
            }

            // Stored clamped to 0..mAnimateDuration, so a later reverse starts from the actual
            // point in the animation.
            mAnimateCostTime = costTime;
            if (mAnimateCostTime < 0) {
                mAnimateCostTime = 0;
            }
            if (mAnimateCostTime > mAnimateDuration) {
                mAnimateCostTime = mAnimateDuration;
            }

            if (!mIsAnimateEnd) {
                invalidate();
                mHandler.postDelayed(this, mRefreshTime);

                // As with progress, one more tick runs after percent reaches 1, and that tick
                // stops the loop.
                if (percent == 1) {
                    mIsAnimateEnd = true;
                }
            }
        }
    }

    /**
     * One tick of draining progress; on reaching 0 it ends the whole press and returns to
     * STATE_NORMAL.
     */
    private class RefreshProgressNegativeRunnable implements Runnable {

        private int progressCostTime;

        public void setProgressCostTime(int progressCostTime) {
            this.progressCostTime = progressCostTime;
        }

        @Override
        public void run() {
            long currentTime = SystemClock.uptimeMillis();
            // Time since the start is subtracted from the base; for example 300 − 150 = 150 ms
            // gives 25 with a 600 ms duration.
            int costTime = (int) (progressCostTime - (currentTime - mProgressStartTime - mProgressStartTimeOffset));
            mProgress = (int) (100 * costTime * 1.0f / mProgressDuration);
            if (mProgress < 0) {
                mProgress = 0;
            }
            if (mProgress > 100) {
                mProgress = 100;
            }

            mProgressCostTime = costTime;
            if (mProgressCostTime < 0) {
                mProgressCostTime = 0;
            }
            if (mProgressCostTime > mProgressDuration) {
                mProgressCostTime = mProgressDuration;
            }

            if (!mIsProgressEnd) {
                invalidate();
                mHandler.postDelayed(this, mRefreshTime);

                // The repost above is removed here by cancelAllRunnable, so the loop stops at
                // once; the other loops are stopped too.
                if (mProgress == 0) {
                    mIsProgressEnd = true;

                    // 重置按压状态
                    cancelAllRunnable();
                    reset();
                    mState = STATE_NORMAL;
                    invalidate();
                }
            }
        }
    }

    /**
     * One tick of the grow-back animation; percent falls from the base fraction toward 0.
     */
    private class AnimateNegativeRunnable implements Runnable {

        private int animateCostTime;

        public void setAnimateCostTime(int animateCostTime) {
            this.animateCostTime = animateCostTime;
        }

        @Override
        public void run() {
            long currentTime = SystemClock.uptimeMillis();
            // For example, a base of 200 ms after 50 ms gives 150 / 200 = 0.75.
            int costTime = (int) (animateCostTime - (currentTime - mAnimateStartTime - mAnimateStartTimeOffset));
            float percent = costTime * 1.0f / mAnimateDuration;
            percent = Math.max(0f, Math.min(percent, 1f));

            if (0 <= percent && percent <= 1) {
                // Interpolates with 1 − percent, so at the start the scale equals mStartScale and
                // it reaches mEndScale when percent hits 0.
                mCurrentScale = calculateScale(mStartScale, mEndScale, 1f - percent);
            }

            mAnimateCostTime = costTime;
            if (mAnimateCostTime < 0) {
                mAnimateCostTime = 0;
            }
            if (mAnimateCostTime > mAnimateDuration) {
                mAnimateCostTime = mAnimateDuration;
            }

            if (!mIsAnimateEnd) {
                invalidate();
                mHandler.postDelayed(this, mRefreshTime);

                // The loop stops on the tick after percent reaches 0.
                if (percent == 0) {
                    mIsAnimateEnd = true;
                }
            }
        }
    }

    /**
     * 根据起始点，终点，以及时间流逝百分比，计算出缩放比例
     *
     * @param start          起始点
     * @param end            终点
     * @param elapsedPercent 时间流逝百分比
     * @return 缩放比例
     */
    float calculateScale(float start, float end, float elapsedPercent) {
        // Linear interpolation: start 1, end 0.95 and 0.5 give 1 + (−0.05 * 0.5) = 0.975.
        return start + (end - start) * elapsedPercent;
    }
}
