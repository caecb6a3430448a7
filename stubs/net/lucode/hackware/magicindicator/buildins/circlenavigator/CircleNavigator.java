/*
 * Stand-in for MagicIndicator's CircleNavigator (no registry serves the library): a row of small
 * circles, one per page, the current page's filled; a tap on a circle is reported to the listener.
 */
package net.lucode.hackware.magicindicator.buildins.circlenavigator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import net.lucode.hackware.magicindicator.abs.IPagerNavigator;
import net.lucode.hackware.magicindicator.buildins.UIUtil;

public class CircleNavigator extends View implements IPagerNavigator {
    private final int mRadius;
    private final int mSpacing;
    private int mCircleCount;
    private int mCurrentIndex;
    private OnCircleClickListener mCircleClickListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleNavigator(Context context) {
        super(context);
        mRadius = UIUtil.dip2px(context, 3);
        mSpacing = UIUtil.dip2px(context, 8);
        mPaint.setColor(Color.LTGRAY);
        mPaint.setStrokeWidth(UIUtil.dip2px(context, 1));
    }

    public void setCircleCount(int circleCount) {
        mCircleCount = circleCount;
        invalidate();
    }

    public void setCircleColor(int circleColor) {
        mPaint.setColor(circleColor);
        invalidate();
    }

    public void setCircleClickListener(OnCircleClickListener listener) {
        mCircleClickListener = listener;
    }

    /** Centre x of a circle; the row is centred in the view. */
    private float circleX(int index) {
        float rowWidth = mCircleCount * mRadius * 2 + (mCircleCount - 1) * mSpacing;
        return (getWidth() - rowWidth) / 2 + mRadius + index * (mRadius * 2 + mSpacing);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < mCircleCount; i++) {
            mPaint.setStyle(i == mCurrentIndex ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(circleX(i), getHeight() / 2f, mRadius, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCircleClickListener == null || mCircleCount == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int nearest = 0;
            for (int i = 1; i < mCircleCount; i++) {
                if (Math.abs(circleX(i) - event.getX()) < Math.abs(circleX(nearest) - event.getX())) {
                    nearest = i;
                }
            }
            mCircleClickListener.onClick(nearest);
        }
        return true;
    }

    @Override
    public void onAttachToMagicIndicator() {
        invalidate();
    }

    /**
     * Empty here, so the filled circle jumps on selection; by default the library's navigator
     * slides it between circles as the pager scrolls.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentIndex = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public interface OnCircleClickListener {
        void onClick(int index);
    }
}
