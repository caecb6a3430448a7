/*
 * Item click listener for an AdapterView that ignores a repeat click on the same position within
 * the interval (800 ms by default) and forwards the rest to onDebouncedItemClick.
 */
package com.obvelio.base.listener;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

public abstract class DebouncedOnItemClickListener implements AdapterView.OnItemClickListener {

    private final long minimumInterval;

    /**
     * Starts at 0, so a first click on position 0 is compared with a last time of 0 and still
     * passes.
     */
    private int lastClickPosition;
    private long lastClickTime;

    public DebouncedOnItemClickListener() {
        this(800);
    }

    public DebouncedOnItemClickListener(long minimumInterval) {
        this.minimumInterval = minimumInterval;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Keyed on position alone, not on the AdapterView, so one listener shared by two lists
        // treats the same position in each as one item; a new position compares against 0 and
        // passes at once.
        long lastClickTime = position == lastClickPosition ? this.lastClickTime : 0;
        long currentClickTime = SystemClock.elapsedRealtime();
        if (currentClickTime - lastClickTime > minimumInterval) {
            lastClickPosition = position;
            this.lastClickTime = currentClickTime;
            onDebouncedItemClick(parent, view, position, id);
        }
    }

    public abstract void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id);
}
