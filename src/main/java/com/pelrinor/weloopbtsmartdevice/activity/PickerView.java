/*
 * Draws up to five rows of text centred on the selected index, and turns vertical drags into
 * whole-row steps. mSelected is the only selection state. setData clamps it, onTouchEvent moves
 * it, and onDraw reads it. mLastY follows the drag, so any movement short of a full row carries
 * over to the next move event.
 */
package com.pelrinor.weloopbtsmartdevice.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.UIUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker of strings: the selected one in the middle, larger, with its neighbours
 * above and below. Dragging moves the selection one row per row height; the listener hears the
 * selected text when the finger lifts after a change.
 */
public class PickerView extends View {
    /**
     * This many rows are drawn on each side of the selection, so the height is divided into 2 × 2
     * + 1 = 5 rows.
     */
    private static final int SHOWN_NEIGHBOURS = 2;
    private List<String> mData = new ArrayList<>();
    private int mSelected;
    private Paint mPaint;
    private int mColor = Color.BLACK;
    private float mTextSize;
    /**
     * mLastY holds the y position at which the last whole-row step was counted, not the last raw
     * touch position.
     */
    private float mLastY;
    /**
     * mMoved records whether this gesture changed the selection. A plain tap reports nothing.
     */
    private boolean mMoved;
    private OnSelectListener mSelectListener;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextSize = UIUtil.dip2px(context, 18);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public interface OnSelectListener {
        void onSelect(String text);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mSelectListener = listener;
    }

    public void setData(List<String> data, int selected) {
        mData = data == null ? new ArrayList<String>() : data;
        // The index is clamped into range. For an empty list, min(selected, -1) is at most -1, and
        // max(0, …) turns that into 0.
        mSelected = Math.max(0, Math.min(selected, mData.size() - 1));
        invalidate();
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public int getSelected() {
        return mSelected;
    }

    public String getSelectedText() {
        return mData.isEmpty() ? null : mData.get(mSelected);
    }

    private float rowHeight() {
        // The row height is height / 5, at least 1 px, so the division in onTouchEvent is never by
        // 0 before layout. A 250 px view gives 50 px rows.
        return Math.max(1f, getHeight() / (2f * SHOWN_NEIGHBOURS + 1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                mMoved = false;
                // This keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The int cast truncates toward zero. A 120 px upward move with 50 px rows gives 2
                // rows, while 40 px gives 0 and changes nothing yet.
                int rows = (int) ((mLastY - event.getY()) / rowHeight());
                if (rows != 0) {
                    // Only whole rows are subtracted, so in the 120 px example 20 px carries over
                    // into the next move.
                    mLastY -= rows * rowHeight();
                    // A finger moving up brings the rows below into the middle.
                    int next = Math.max(0, Math.min(mData.size() - 1, mSelected + rows));
                    if (next != mSelected) {
                        mSelected = next;
                        mMoved = true;
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The listener also fires on ACTION_CANCEL when the selection changed, so a
                // cancelled drag still reports its final text.
                if (mMoved && mSelectListener != null) {
                    mSelectListener.onSelect(mData.get(mSelected));
                }
                mMoved = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float rowHeight = rowHeight();
        float centerY = getHeight() / 2f;
        for (int offset = -SHOWN_NEIGHBOURS; offset <= SHOWN_NEIGHBOURS; offset++) {
            int position = mSelected + offset;
            // Near either end of the list, the rows that fall outside it are skipped, so fewer
            // neighbours are drawn.
            if (position < 0 || position >= mData.size()) {
                continue;
            }
            float scale = offset == 0 ? 1f : 0.7f;
            mPaint.setTextSize(mTextSize * scale);
            mPaint.setColor(mColor);
            // Neighbours fade with distance: offset ±1 gets alpha 255 / 2 = 127 and ±2 gets 255 /
            // 3 = 85. Alpha is set after the colour, because setColor also sets the alpha.
            mPaint.setAlpha(offset == 0 ? 255 : 255 / (Math.abs(offset) + 1));
            // ascent is negative, so subtracting (descent + ascent) / 2 moves the baseline down
            // until the text's vertical middle sits on the row centre.
            float baseline = centerY + offset * rowHeight - (mPaint.descent() + mPaint.ascent()) / 2;
            canvas.drawText(mData.get(position), getWidth() / 2f, baseline, mPaint);
        }
    }
}
