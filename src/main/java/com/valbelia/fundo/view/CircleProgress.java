/*
 * The constructor builds two 8 dp stroke paints, the reached one a copy with round caps.
 * setProgress stores the value and invalidates the view. onDraw draws the full track, then the
 * reached arc, inside a square centred in the view.
 */
package com.valbelia.fundo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valbelia.fundo.btnotification.R;

import net.lucode.hackware.magicindicator.buildins.UIUtil;

/**
 * The ring of the step card: the whole ring in the unreached colour and, from the top clockwise,
 * the share of the goal reached (a whole percentage; above 100 the ring is full).
 */
public class CircleProgress extends View {
    /**
     * Canvas angles start at three o'clock and grow clockwise, so 270 is the top of the ring.
     */
    private static final int START_ANGLE = 270;
    private Paint mUnreachedPaint;
    private Paint mReachedPaint;
    private RectF mRectF = new RectF();
    private int mProgress;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float strokeWidth = UIUtil.dip2px(context, 8);
        mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnreachedPaint.setStyle(Paint.Style.STROKE);
        mUnreachedPaint.setStrokeWidth(strokeWidth);
        mUnreachedPaint.setColor(context.getResources().getColor(R.color.step_home_progress_unreached_color));
        // Copied from the unreached paint so both share the stroke style and width.
        mReachedPaint = new Paint(mUnreachedPaint);
        mReachedPaint.setStrokeCap(Paint.Cap.ROUND);
        mReachedPaint.setColor(context.getResources().getColor(R.color.step_home_progress_reached_color));
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The square is inset by half the stroke, because a stroke is centred on its path and
        // would otherwise be clipped at the edges. Example: a 200 by 160 view with an 8 px stroke
        // gives half 4 and an oval from (24, 4) to (176, 156).
        float half = mUnreachedPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        mRectF.set(left, top, left + size - 2 * half, top + size - 2 * half);
        canvas.drawArc(mRectF, 0, 360, false, mUnreachedPaint);
        // Clamped to 0 through 100: 25 sweeps 90 degrees, and 0 draws the track only.
        int progress = Math.max(0, Math.min(100, mProgress));
        if (progress > 0) {
            canvas.drawArc(mRectF, START_ANGLE, 360f * progress / 100, false, mReachedPaint);
        }
    }
}
