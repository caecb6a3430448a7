/*
 * Wraps ViewPager with a flag. When the flag is false, both touch hooks return false without
 * calling ViewPager, so the pager neither intercepts nor drags.
 */
package com.valbelia.fundo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping between pages can be switched off (pages then change only through
 * setCurrentItem, e.g. from the tab strip).
 */
public class CustomViewPager extends ViewPager {
    private boolean isScrollable = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        this.isScrollable = scrollable;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isScrollable && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled the pager never intercepts, so touches stay with the pages' children and
        // taps and inner scrolling still work.
        return isScrollable && super.onInterceptTouchEvent(ev);
    }
}
