/*
 * Defers a fragment's data load until it is both visible and has its view, and loads at most once.
 * Visibility arrives through setUserVisibleHint and view creation through the onCreateView hook,
 * in either order, and whichever comes second triggers lazyLoadData. Subclasses build their views
 * in onCreateViewLazy.
 */
package com.valbelia.fundo.btnotification.newui.base;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;

public class MyLazyFragment extends BaseFragment
{
    /**
     * Argument flag that, when true, loads the data as soon as the view is built, without waiting
     * for visibility.
     */
    public final static String BUNDLE_IS_FIRST_LOAD = "bundle_is_first_load";
    public boolean isVisible = false;
    public boolean isHaveLoadOnce = false;
    public boolean isPrepare = false;
    public boolean isFirstLoad = false;
    public boolean isCanLazyLoad = false;
    Bundle savedInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            this.isFirstLoad = getArguments().getBoolean(BUNDLE_IS_FIRST_LOAD, isFirstLoad);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser)
        {
            isVisible = true;
            onVisible();
        }
        else
        {
            isVisible = false;
            onInvisible();
        }


    }


    private void onVisible()
    {
        this.lazyLoad();
    }

    private void lazyLoad()
    {
        // For example, if a true hint arrives before the view exists, isPrepare is false and
        // isCanLazyLoad is set; onCreateView later sees the flag and loads.
        if (isVisible && !isHaveLoadOnce)
        {
            if (isPrepare)
            {
                lazyLoadData();
            }
            else
            {
                this.isCanLazyLoad = true;
            }
        }
    }


    @Override
    protected void onCreateView(Bundle savedInstanceState)
    {
        super.onCreateView(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        if (this.getContentView() == null)
        {
            this.isPrepare = false;
            this.isHaveLoadOnce = false;
        }
        this.onCreateViewLazy(savedInstanceState);
        // Set only after onCreateViewLazy, so a load never runs against a half-built view.
        isPrepare = true;


        if (isFirstLoad && !isHaveLoadOnce)
        {
            isFirstLoad = false;
            this.lazyLoadData();
        }
        else if (isCanLazyLoad && !isHaveLoadOnce)
        {
            isCanLazyLoad = false;
            this.lazyLoadData();
        }
    }

    protected void onCreateViewLazy(Bundle savedInstanceState)
    {
    }


    protected void lazyLoadData()
    {
        // Overrides must call super, or every later visibility change loads again.
        this.isHaveLoadOnce = true;
    }

    private void onInvisible()
    {
    }
    @Override
    public boolean isRegisterEventBus() {
        return true;
    }

    protected void showAnimation(View view)
    {
        ObjectAnimator.ofFloat(view,"alpha",0,1).setDuration(1000).start();
    }
    protected void showAnimation(View view, Animator.AnimatorListener listener)
    {
        ObjectAnimator obj=ObjectAnimator.ofFloat(view,"alpha",0,1).setDuration(1000);
        obj.addListener(listener);
        obj.start();
    }
}
