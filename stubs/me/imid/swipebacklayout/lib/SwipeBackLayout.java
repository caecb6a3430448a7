/*
 * Stand-in for SwipeBackLayout (me.imid.swipebacklayout.lib; no registry serves the library): the
 * frame put around an activity's content; a drag that starts at the left edge moves the content
 * with the finger and, released past a third of the width, finishes the activity.
 */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
    private static final float SCROLL_THRESHOLD = 0.3f;

    private Activity mActivity;
    private View mContentView;
    private boolean mEnable = true;
    private int mEdgeSize;
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mTracking;
    private boolean mDragging;

    public SwipeBackLayout(Context context) {
        super(context);
        mEdgeSize = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * A higher sensitivity starts the drag after a shorter move.
     */
    public void setSensitivity(Context context, float sensitivity) {
        mTouchSlop = (int) (ViewConfiguration.get(context).getScaledTouchSlop() * (1 / Math.max(sensitivity, 0.01f)));
    }

    public void setEdgeSize(int size) {
        mEdgeSize = size;
    }

    public void setEnableGesture(boolean enable) {
        mEnable = enable;
    }

    /**
     * Moves the content out to the right and finishes the activity.
     */
    public void scrollToFinishActivity() {
        // The content jumps off screen at once here, whereas SwipeBackLayout slides it out with an
        // animation before the activity finishes.
        if (mContentView != null) {
            mContentView.setTranslationX(getWidth());
        }
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.finish();
            mActivity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Takes the activity's content out of the decor view, wraps it and puts itself in its place;
     * the content gets the window background, the window itself having none.
     */
    public void attachToActivity(Activity activity) {
        mActivity = activity;
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        if (background != 0) {
            decorChild.setBackgroundResource(background);
        }
        decor.removeView(decorChild);
        addView(decorChild);
        mContentView = decorChild;
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mEnable || mContentView == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mTracking = mDownX <= mEdgeSize;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                if (mTracking && dx > mTouchSlop && dx > Math.abs(event.getY() - mDownY)) {
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnable || mContentView == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch.
                return onInterceptTouchEvent(event) || mTracking;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    onInterceptTouchEvent(event);
                }
                if (mDragging) {
                    mContentView.setTranslationX(Math.max(0, event.getX() - mDownX));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only the release distance decides here, whereas SwipeBackLayout also finishes
                // the activity on a fast enough fling to the right.
                if (mDragging && event.getActionMasked() == MotionEvent.ACTION_UP
                        && mContentView.getTranslationX() > getWidth() * SCROLL_THRESHOLD) {
                    scrollToFinishActivity();
                } else {
                    mContentView.setTranslationX(0);
                }
                mDragging = false;
                mTracking = false;
                return true;
        }
        return true;
    }
}
