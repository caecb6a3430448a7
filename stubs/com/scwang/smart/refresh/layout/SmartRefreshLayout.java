/*
 * Stand-in for SmartRefreshLayout (com.scwang.smart.refresh.layout; the builds that Maven Central
 * serves are made on the old support library, which an AndroidX app cannot load): a pull-to-refresh
 * frame round one content view. Pulling the content down while it is at its top moves it down by
 * half the pull; let go past TRIGGER_DP and it stays there, refreshing, and the listener is told;
 * finishRefresh moves it back.
 */
package com.scwang.smart.refresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private static final int TRIGGER_DP = 64;
    private final float mTrigger;
    private final int mTouchSlop;
    private OnRefreshListener mRefreshListener;
    private boolean mRefreshing;
    private float mDownY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrigger = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TRIGGER_DP, getResources().getDisplayMetrics());
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public RefreshLayout finishRefresh() {
        return finishRefresh(0, true, Boolean.FALSE);
    }

    public RefreshLayout finishRefresh(boolean success) {
        return finishRefresh(0, success, Boolean.FALSE);
    }

    @Override
    public RefreshLayout finishRefresh(int delayed, boolean success, Boolean noMoreData) {
        // This stub ignores success and noMoreData; SmartRefreshLayout passes success to its
        // header when the refresh finishes and, when noMoreData is not null, sets its footer's
        // no-more-data state from it.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mRefreshing = false;
                View content = getContent();
                if (content != null) {
                    content.animate().translationY(0).start();
                }
            }
        }, Math.max(0, delayed));
        return this;
    }

    private View getContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View content = getContent();
        if (content == null || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Only a pull down on content already at its top becomes a refresh pull.
                return ev.getY() - mDownY > mTouchSlop && !content.canScrollVertically(-1);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getContent();
        if (content == null || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                content.setTranslationY(Math.max(0, (ev.getY() - mDownY) / 2));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (content.getTranslationY() >= mTrigger) {
                    mRefreshing = true;
                    content.setTranslationY(mTrigger);
                    if (mRefreshListener != null) {
                        mRefreshListener.onRefresh(this);
                    }
                } else {
                    content.animate().translationY(0).start();
                }
                return true;
            default:
                return true;
        }
    }
}
