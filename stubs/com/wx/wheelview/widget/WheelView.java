/*
 * Stand-in for wheelview's WheelView (com.wx.wheelview; no registry serves the library): a vertical
 * wheel of rows made by a BaseWheelAdapter, the middle row being the selection; dragging moves the
 * selection row by row and reports it to the listener.
 */
package com.wx.wheelview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wx.wheelview.adapter.BaseWheelAdapter;

import java.util.List;

public class WheelView<T> extends LinearLayout {
    /** Rows on show; the middle one is the selection. */
    private static final int VISIBLE_ROWS = 5;

    private BaseWheelAdapter<T> mAdapter;
    private WheelViewStyle mStyle = new WheelViewStyle();
    private Skin mSkin;
    private boolean mLoop;
    private int mSelection;
    private OnWheelItemSelectedListener<T> mListener;
    private float mLastY;
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setWheelAdapter(BaseWheelAdapter<T> adapter) {
        mAdapter = adapter;
        refresh();
    }

    public void setSkin(Skin skin) {
        mSkin = skin;
        invalidate();
    }

    public void setStyle(WheelViewStyle style) {
        mStyle = style;
        setBackgroundColor(style.backgroundColor);
        refresh();
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
        refresh();
    }

    public void setWheelData(List<T> data) {
        mAdapter.setData(data);
        mSelection = Math.max(0, Math.min(mSelection, data.size() - 1));
        refresh();
    }

    public void setSelection(int selection) {
        mSelection = selection;
        refresh();
    }

    public int getSelection() {
        return mSelection;
    }

    public int getCurrentPosition() {
        return mSelection;
    }

    public T getSelectionItem() {
        return mAdapter.getItem(mSelection);
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        mListener = listener;
    }

    /** Binds the rows around the selection; rows past the ends (no loop) keep their height, hidden. */
    private void refresh() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        if (count == 0) {
            removeAllViews();
            return;
        }
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int position = mSelection + row - VISIBLE_ROWS / 2;
            if (mLoop) {
                position = (position % count + count) % count;
            }
            boolean shown = position >= 0 && position < count;
            View old = row < getChildCount() ? getChildAt(row) : null;
            View view = mAdapter.getView(shown ? position : 0, old, this);
            if (view != old) {
                if (old != null) {
                    removeViewAt(row);
                }
                addView(view, row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.setVisibility(shown ? VISIBLE : INVISIBLE);
            applyStyle(view, row == VISIBLE_ROWS / 2);
        }
    }

    private void applyStyle(View row, boolean selected) {
        TextView text = findText(row);
        if (text == null) {
            return;
        }
        text.setTextColor(selected ? mStyle.selectedTextColor : mStyle.textColor);
        if (mStyle.textSize > 0) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mStyle.textSize * (selected ? mStyle.selectedTextZoom : 1f));
        }
    }

    private static TextView findText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView text = findText(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getChildCount() == 0) {
            return false;
        }
        float rowHeight = Math.max(1, getChildAt(0).getHeight());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only whole rows move here, with no fling or scrolling animation, unlike
                // WheelView, which scrolls as a ListView does.
                int rows = (int) ((event.getY() - mLastY) / rowHeight);
                if (rows != 0) {
                    mLastY += rows * rowHeight;
                    // A finger moving down brings the rows above into the middle.
                    moveBy(-rows);
                }
                return true;
            default:
                return true;
        }
    }

    private void moveBy(int rows) {
        int count = mAdapter.getCount();
        int next = mSelection + rows;
        next = mLoop ? (next % count + count) % count : Math.max(0, Math.min(count - 1, next));
        if (next != mSelection) {
            mSelection = next;
            refresh();
            if (mListener != null) {
                mListener.onItemSelected(mSelection, getSelectionItem());
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mSkin == Skin.Holo && getChildCount() > VISIBLE_ROWS / 2) {
            View middle = getChildAt(VISIBLE_ROWS / 2);
            mBorderPaint.setColor(mStyle.holoBorderColor);
            mBorderPaint.setStrokeWidth(2);
            canvas.drawLine(0, middle.getTop(), getWidth(), middle.getTop(), mBorderPaint);
            canvas.drawLine(0, middle.getBottom(), getWidth(), middle.getBottom(), mBorderPaint);
        }
    }

    public enum Skin {
        Holo
    }

    public static class WheelViewStyle {
        public int backgroundColor = Color.TRANSPARENT;
        public int textColor = Color.GRAY;
        public int selectedTextColor = Color.BLACK;
        public int holoBorderColor = Color.LTGRAY;
        /** In sp; 0 keeps the size the row's layout gives. */
        public float textSize;
        public float selectedTextZoom = 1f;
    }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T t);
    }
}
