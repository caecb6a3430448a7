/*
 * Click listener that drops repeat clicks on the same view within the interval (800 ms by default)
 * and passes every other click to onDebouncedClick.
 */
package com.obvelio.base.listener;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedOnClickListener implements View.OnClickListener {

    private final long minimumInterval;

    private View lastClickView;// 上一次被点击的控件
    private long lastClickTime;

    public DebouncedOnClickListener() {
        this(800);
    }

    public DebouncedOnClickListener(long minimumInterval) {
        this.minimumInterval = minimumInterval;
    }

    @Override
    public final void onClick(View v) {
        // 不同的控件连续点击时，要连续响应；相同的控件连续点击时，要间隔一定时间才能响应
        long lastClickTime = v == lastClickView ? this.lastClickTime : 0;
        long currentClickTime = SystemClock.elapsedRealtime();
        // With 800 ms, a repeat at 500 ms is dropped and one at 801 ms passes; the time is
        // recorded only when a click passes, so dropped clicks don't extend the wait.
        if (currentClickTime - lastClickTime > minimumInterval) {
            lastClickView = v;
            this.lastClickTime = currentClickTime;
            onDebouncedClick(v);
        }
    }

    public abstract void onDebouncedClick(View v);
}
