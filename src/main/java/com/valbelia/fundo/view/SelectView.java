/*
 * Draws a vertical picker that places a list of strings on a scale, one entry every mGradationGap
 * pixels, and reports the entry that sits on the horizontal center line. A single scroll offset,
 * mCurrentDistance, drives it all: drags change it directly, flings and snaps change it through a
 * Scroller that computeScroll reads each frame, and onDraw shifts every entry up by it. Drags,
 * flings and the setters all end in code that picks an index inside the list and tells the
 * listener. Values come from setValues, and the center line height comes from onMeasure, so both
 * must be in place before drawing and touches line up.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.util.UIUtil;

import java.util.List;

public class SelectView extends View {
    private static final String TAG = SelectView.class.getSimpleName();

    /**
     * Only one listener is kept: a new call replaces the old one, and null stops notifications,
     * since every notify site checks for null.
     */
    public void setOnValueChangedListener(OnValueChangedListener valueChangedListener) {
        this.mValueChangedListener = valueChangedListener;
    }

    private OnValueChangedListener mValueChangedListener;

    /**
     * Receives the rounded index and its text. During a drag or a fling it fires on every move or
     * frame, not only when the index changes, so the same position can arrive many times in a row.
     */
    public interface OnValueChangedListener {
        void onValueChanged(int position, String value);
    }

    /**
     * The gradation paints draw every scale line and label. The indicator paints draw the fixed
     * center lines and the selected text over them. Both text paints share mTextSize.
     */
    private Paint mGradationPaint, mIndicatorPaint, mGradationTextPaint, mIndicatorTextPaint;
    /**
     * Animates flings and snaps on the y axis only. Its y value is the scroll offset, which
     * computeScroll copies back into mCurrentDistance.
     */
    private Scroller mScroller;

    /**
     * Held as the reference given to setValues; entry i sits at offset i * mGradationGap.
     */
    private List<String> mValues;

    //绘图相关尺寸
    //指示器宽度
    private float mIndicatorLineWidth;
    //指示线长度
    private int mIndicatorLineLen;
    //刻度线粗细
    private float mGradationLineWidth;
    //刻度线长度
    private int mGradationLineLen;
    //刻度线间距
    private float mGradationGap;
    //刻度值文字大小
    private float mTextSize;
    //文字区域宽度
    private int mTextLen;
    //SelectView的背景色
    private int mBackgroundColor;
    //刻度颜色
    private int mGradationLineColor;
    //刻度文字颜色
    private int mGradationTextColor;
    //指示器颜色
    private int mIndicatorLineColor;
    //选中值文字颜色
    private int mIndicatorTextColor;

    //SelectView宽度
    private int mViewWidth;
    //SelectView高度
    private int mViewHeight;
    //记录上一次touch点x
    private int mLastX;
    //记录上一次touch点y
    private int mLastY;
    //当前偏移距离，为0时候，索引文字为列表的第一个值
    private float mCurrentDistance;
    //控件高度的一半
    private int mHalfHeight;
    //总距离
    private float mTotalRangeDistance;
    //选中字符
    private String mSelectText;
    //是否选中,初始化的时候还没选中
    private boolean mIsSelected;
    //是否已经移动 -----------
    private boolean isMoved;
    //按下的坐标点 -----------
    private int mDownY;
    //是否平滑滚动
    private boolean mIsSmoothScroll;

    private Context mContext;

    /**
     * Default size in dp, used for any side the parent does not fix exactly.
     */
    private static final int DEFAULT_WIDTH = 80;
    private static final int DEFAULT_HEIGHT = 160;

    /**
     * Read from ViewConfiguration in the constructor, so they are scaled for the screen density.
     * The slop gates the start of a drag, and the two velocities, in pixels per second, bound
     * flings.
     */
    private final int TOUCH_SLOP;
    private final int MIN_FLING_VELOCITY;
    private final int MAX_FLING_VELOCITY;

    public SelectView(Context context) {
        this(context, null);
    }

    public SelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        TOUCH_SLOP = configuration.getScaledTouchSlop();
        MIN_FLING_VELOCITY = configuration.getScaledMinimumFlingVelocity();
        MAX_FLING_VELOCITY = configuration.getScaledMaximumFlingVelocity();
        // Attributes must be read before init, because init copies the widths, colors and text
        // size into the paints.
        initAttrs(mContext, attrs, defStyleAttr);
        init();
    }

    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        // Each dimension falls back to a dp or sp default converted to pixels.
        // getDimensionPixelSize returns whole pixels, so the float fields hold integer values.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SelectView,
                defStyleAttr, 0);
        if (typedArray != null) {
            mBackgroundColor = typedArray.getColor(0,
                    getResources().getColor(com.jinyichen.healthday.R.color.white));
            mGradationLineColor = typedArray.getColor(2,
                    getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));
            mIndicatorLineColor = typedArray.getColor(5, getResources().getColor(com.jinyichen.healthday.R.color.common_text_color_select_white));
            mGradationLineLen = typedArray.getDimensionPixelSize(3, UIUtil.dip2px(mContext, 30));
            mIndicatorLineLen = typedArray.getDimensionPixelSize(6, UIUtil.dip2px(mContext, 30));
            mGradationLineWidth = typedArray.getDimensionPixelSize(4, UIUtil.dip2px(mContext, 2));
            mIndicatorLineWidth = typedArray.getDimensionPixelSize(7, UIUtil.dip2px(mContext, 2));
            mGradationTextColor = typedArray.getColor(8, getResources().getColor(com.jinyichen.healthday.R.color.sub_text_color));
            mIndicatorTextColor = typedArray.getColor(9, getResources().getColor(com.jinyichen.healthday.R.color.common_text_color_select_white));
            mTextLen = typedArray.getDimensionPixelSize(11, UIUtil.dip2px(mContext, 100));
            mTextSize = typedArray.getDimensionPixelSize(10, UIUtil.sp2px(mContext, 24));
            mGradationGap = typedArray.getDimensionPixelSize(1, UIUtil.dip2px(mContext, 60));
            typedArray.recycle();
        }
    }

    private void init() {
        mSelectText = "";
        // Provisional size from the defaults plus padding; onMeasure replaces both values.
        mViewWidth = UIUtil.dip2px(mContext, DEFAULT_WIDTH) + getPaddingStart() + getPaddingEnd();
        mViewHeight = UIUtil.dip2px(mContext, DEFAULT_HEIGHT) + getPaddingTop() + getPaddingBottom();

        mGradationPaint = new Paint();
        mGradationPaint.setAntiAlias(true);
        mGradationPaint.setStyle(Paint.Style.FILL);
        mGradationPaint.setStrokeWidth(mGradationLineWidth);
        mGradationPaint.setColor(mGradationLineColor);

        mIndicatorPaint = new Paint();
        mIndicatorPaint.setAntiAlias(true);
        mIndicatorPaint.setStyle(Paint.Style.FILL);
        mIndicatorPaint.setStrokeWidth(mIndicatorLineWidth);
        mIndicatorPaint.setColor(mIndicatorLineColor);

        mGradationTextPaint = new Paint();
        mGradationTextPaint.setAntiAlias(true);
        mGradationTextPaint.setStyle(Paint.Style.FILL);
        mGradationTextPaint.setTextAlign(Paint.Align.CENTER);
        mGradationTextPaint.setTextSize(mTextSize);
        mGradationTextPaint.setFakeBoldText(true);
        mGradationTextPaint.setColor(mGradationTextColor);

        mIndicatorTextPaint = new Paint();
        mIndicatorTextPaint.setAntiAlias(true);
        mIndicatorTextPaint.setStyle(Paint.Style.FILL);
        mIndicatorTextPaint.setTextAlign(Paint.Align.CENTER);
        mIndicatorTextPaint.setFakeBoldText(true);
        mIndicatorTextPaint.setTextSize(mTextSize);
        mIndicatorTextPaint.setColor(mIndicatorTextColor);

        //初始化Scroller
        mScroller = new Scroller(mContext);

        if (mValues != null && mValues.size() > 0) {
            mTotalRangeDistance = (mValues.size() - 1) * mGradationGap;
        }
    }

    /**
     * Updates both text paints, so labels and the selected text keep the same size. No redraw or
     * layout is requested here.
     */
    public void setTextSize(float textSize) {
        this.mTextSize = textSize;
        mGradationTextPaint.setTextSize(mTextSize);
        mIndicatorTextPaint.setTextSize(mTextSize);
    }

    /**
     * Only stored. It takes effect in the next onDraw, where it sets the label column width and
     * pushes the outer lines apart.
     */
    public void setTextLen(int len) {
        this.mTextLen = len;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // EXACTLY takes the parent's size as is. Otherwise the size is the default plus padding,
        // capped by the parent for AT_MOST and left uncapped for UNSPECIFIED.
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
        // Drawing puts the selection line at this height, so nothing lines up until measure has
        // run.
        mHalfHeight = mViewHeight / 2;
    }

    private VelocityTracker mVelocityTracker;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // The tracker is created on the first touch and then reused for later gestures.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling or snap. It hides the selected text until scrolling
                // settles and lets a later snap start again.
                mIsSelected = false;
                mIsSmoothScroll = false;
                mScroller.forceFinished(true);
                mDownY = y;
                isMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // mLastY holds the previous event's y, set at the bottom for every action
                // including ACTION_DOWN, so deltaY is the step since the last event.
                int deltaY = y - mLastY;
                // Until a drag is accepted, mostly sideways moves and moves within TOUCH_SLOP of
                // the down point are consumed without scrolling. The last point is still updated,
                // so the first accepted step stays small.
                if (!isMoved) {
                    int deltaX = x - mLastX;
                    if (Math.abs(deltaY) < Math.abs(deltaX)) {
                        mLastX = x;
                        mLastY = y;
                        return true;
                    }
                    if (Math.abs(y - mDownY) < TOUCH_SLOP) {
                        mLastX = x;
                        mLastY = y;
                        return true;
                    }
                    isMoved = true;
                }
                //手指在向上移动,distance是变大的，手指向下，distance变小
                mCurrentDistance += -deltaY;
                //计算选中的是哪个刻度
                calculateValue();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //计算惯性，手指松开以后继续滑动
                mVelocityTracker.computeCurrentVelocity(1000, MAX_FLING_VELOCITY);
                int yVelocity = (int) mVelocityTracker.getYVelocity();
                Log.d(TAG, "yVelocity=" + yVelocity);
                // A release slower than MIN_FLING_VELOCITY snaps straight to the nearest entry. A
                // faster one flings within 0..mTotalRangeDistance, and computeScroll snaps where
                // the fling stops.
                if (Math.abs(yVelocity) >= MIN_FLING_VELOCITY) {
                    mScroller.fling(0, (int) mCurrentDistance, 0, -yVelocity, 0, 0, 0, (int) mTotalRangeDistance);
                    invalidate();
                } else {
                    //平滑滚动到刻度线位置
                    smoothScrollToGradation();
                }
                break;
        }

        mLastX = x;
        mLastY = y;
        return true;
    }

    /**
     * Clamps the offset to the list's range, rounds it to the nearest index and notifies the
     * listener. The offset itself is not snapped, so drags and animations stay smooth. Example:
     * gap 60 and offset 95 give 95 / 60 = 1.58, which rounds to item 2.
     */
    private void calculateValue() {
        if (mValues != null && mValues.size() > 0) {
            mCurrentDistance = Math.min(Math.max(mCurrentDistance, 0), mTotalRangeDistance);
            //计算当前项,四舍五入计算
            int currentItem = Math.round(mCurrentDistance / mGradationGap);
            mSelectText = "";
            if (currentItem >= 0 && currentItem < mValues.size()) {
                mSelectText = mValues.get(currentItem);
            }
            if (mValueChangedListener != null) {
                mValueChangedListener.onValueChanged(currentItem, mSelectText);
            }
            invalidate();
        }
    }

    /**
     * 根据当前距离调整，防止越界
     */
    private void scrollToGradation() {
        // Unlike the smooth version, this jumps straight to the nearest entry by setting the
        // offset to currentItem * gap, with no animation. Example: offset 95 with gap 60 becomes
        // 120.
        if (mValues != null && mValues.size() > 0) {
            mCurrentDistance = Math.min(Math.max(mCurrentDistance, 0), mTotalRangeDistance);
            //计算当前项
            int currentItem = Math.round(mCurrentDistance / mGradationGap);
            mCurrentDistance = currentItem * mGradationGap;
            mSelectText = "";
            if (currentItem >= 0 && currentItem < mValues.size()) {
                mSelectText = mValues.get(currentItem);
            }
            if (mValueChangedListener != null) {
                mValueChangedListener.onValueChanged(currentItem, mSelectText);
            }
            invalidate();
            Log.d(TAG, "scrollToGradation");
        }
    }

    /**
     * 平滑滚动到刻度
     */
    private void smoothScrollToGradation() {
        if (mValues != null && mValues.size() > 0) {
            // Only one snap starts until the next ACTION_DOWN clears the flag. While the flag is
            // set, computeScroll follows the Scroller as a snap rather than as a fling.
            if (mIsSmoothScroll) {
                return;
            }
            mIsSmoothScroll = true;
            mCurrentDistance = Math.min(Math.max(mCurrentDistance, 0), mTotalRangeDistance);
            //计算当前项
            int currentItem = Math.round(mCurrentDistance / mGradationGap);
            mSelectText = "";
            if (currentItem >= 0 && currentItem < mValues.size()) {
                mSelectText = mValues.get(currentItem);
            }
            //计算需要滚动多少距离
            int deltaY = (int) (currentItem * mGradationGap - mCurrentDistance);
            //滚动时间与滚动距离成正比，滚动一个刻度间距为2000ms
            int duration = Math.abs(deltaY * 2000 / (int) mGradationGap);
            // The Scroller only records the start and the target. computeScroll, triggered by the
            // invalidate below, moves the offset each frame.
            mScroller.startScroll(0, (int) mCurrentDistance, 0, deltaY, duration);
            // The listener learns the target entry now, before the animation reaches it.
            if (mValueChangedListener != null) {
                mValueChangedListener.onValueChanged(currentItem, mSelectText);
            }
            invalidate();
            Log.d(TAG, "smoothScrollToGradation");
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns true while a fling or snap runs, and once more on the frame
        // that reaches the end, where the current y equals the final y.
        if (mScroller.computeScrollOffset()) {
            // During a snap, each frame copies the Scroller's y and recomputes the item, and
            // calculateValue's invalidate brings the next frame. A fling is followed the same way
            // until its last frame, which starts the snap instead.
            if (mIsSmoothScroll) {
                //平滑滚动时候
                mCurrentDistance = mScroller.getCurrY();
                calculateValue();
            } else if (mScroller.getCurrY() != mScroller.getFinalY()) {
                //fling时候
                mCurrentDistance = mScroller.getCurrY();
                calculateValue();
            } else {
                //fling滚动结束时候
                smoothScrollToGradation();
            }
            // The selected text appears once the Scroller's current y has reached its final y,
            // which holds on the last frame of a snap.
            if (mScroller.getCurrY() == mScroller.getFinalY()) {
                mIsSelected = true;
                invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //绘制背景色
        canvas.drawColor(mBackgroundColor);
        // The scale is drawn first and the indicator over it, so the selected text covers its own
        // label on the center line.
        drawGradation(canvas);
        drawIndicator(canvas);
    }

    private void drawGradation(Canvas canvas) {
        float leftX = mViewWidth / 2 - this.mTextLen / 2 - this.mGradationLineLen;
        canvas.save();
        canvas.translate(leftX, 0);
        if (mValues != null) {
            Paint.FontMetrics fontMetrics = mGradationTextPaint.getFontMetrics();
            // Centers the text vertically on its line. Example: top -30 and bottom 8 give an
            // offset of 11, so the glyph box spans -19..19 around the line.
            float baseLineOffset = -(fontMetrics.bottom + fontMetrics.top) / 2;
            for (int i = 0; i < mValues.size(); i++) {
                String text = mValues.get(i);
                //绘制刻度线和刻度值
                canvas.drawLine(0, -mCurrentDistance + i * mGradationGap + mHalfHeight, mGradationLineLen, -mCurrentDistance + i * mGradationGap + mHalfHeight, mGradationPaint);
                canvas.drawText(text, this.mGradationLineLen + this.mTextLen / 2, -mCurrentDistance + i * mGradationGap + mHalfHeight + baseLineOffset, mGradationTextPaint);
                canvas.drawLine((float) (this.mGradationLineLen + this.mTextLen), -mCurrentDistance + i * mGradationGap + mHalfHeight, (float) (this.mTextLen + this.mGradationLineLen + this.mGradationLineLen), -mCurrentDistance + i * mGradationGap + mHalfHeight, mGradationPaint);
            }
        }

        canvas.restore();

    }


    /**
     * 绘制中间的指示线和选中值
     */
    private void drawIndicator(Canvas canvas) {
        canvas.save();
        // Same centering as the scale but with the indicator line length, so the two line up when
        // both lengths are equal.
        float leftX = mViewWidth / 2 - this.mTextLen / 2 - this.mIndicatorLineLen;
        canvas.translate(leftX, 0);

        //绘制指示线
        Paint.FontMetrics fontMetrics = mGradationTextPaint.getFontMetrics();
        // The metrics come from the gradation text paint. Both text paints use mTextSize, so the
        // offset fits the indicator text too.
        float baseLineOffset = -(fontMetrics.bottom + fontMetrics.top) / 2;
        canvas.drawLine(0, mHalfHeight, mIndicatorLineLen, mHalfHeight, mIndicatorPaint);

        // Hidden while the user drags or the view scrolls. It is set true when scrolling settles
        // or when a value is set directly.
        if (mIsSelected) {
            canvas.drawText(mSelectText, this.mIndicatorLineLen + this.mTextLen / 2, (float) this.mHalfHeight + baseLineOffset, mIndicatorTextPaint);
        }
        canvas.drawLine((float) (this.mIndicatorLineLen + this.mTextLen), (float) this.mHalfHeight, (float) (this.mTextLen + this.mIndicatorLineLen + this.mIndicatorLineLen), (float) this.mHalfHeight, mIndicatorPaint);

        canvas.restore();
    }

    public void setCurrentValue(String value) {
        setCurrentValue(value, true);
    }

    /**
     * Picks the first entry equal to value. An empty or null value, an empty list, or a value not
     * in the list leaves everything unchanged. The offset jumps without animation and does not
     * stop a running Scroller.
     */
    public void setCurrentValue(String value, boolean invalidate) {
        if (!TextUtils.isEmpty(value) && mValues != null && mValues.size() > 0) {
            int itemPos = mValues.indexOf(value);
            if (itemPos != -1) {
                mCurrentDistance = itemPos * mGradationGap;
                mSelectText = mValues.get(itemPos);
                if (mValueChangedListener != null) {
                    mValueChangedListener.onValueChanged(itemPos, mValues.get(itemPos));
                }
                mIsSelected = true;
                if (invalidate) {
                    invalidate();
                }
            }
        }
    }

    public void setSelect(int itemPos) {
        setSelect(itemPos, true);
    }

    /**
     * Out-of-range positions are ignored. A valid one moves the offset to itemPos * gap, for
     * example 3 with gap 60 gives 180, and notifies the listener even if the index is unchanged.
     * With invalidate false, the caller must redraw.
     */
    public void setSelect(int itemPos, boolean invalidate) {
        if (mValues != null && mValues.size() > 0) {
            if (itemPos >= 0 && itemPos < mValues.size()) {
                mCurrentDistance = itemPos * mGradationGap;
                mSelectText = mValues.get(itemPos);
                if (mValueChangedListener != null) {
                    mValueChangedListener.onValueChanged(itemPos, mValues.get(itemPos));
                }
                mIsSelected = true;
                if (invalidate) {
                    invalidate();
                }
            }
        }
    }

    /**
     * Stores the list, sets the range to (count - 1) gaps and starts at the middle entry. Example:
     * 5 values with gap 60 give range 240 and index 2 at offset 120, and 4 values also pick index
     * 2. A null or empty list keeps the previous range and selected text.
     */
    public void setValues(List<String> values) {
        this.mValues = values;
        if (mValues != null && mValues.size() > 0) {
            mTotalRangeDistance = (mValues.size() - 1) * mGradationGap;
            setSelect(mValues.size() / 2, false);
        }
        invalidate();
    }

}
