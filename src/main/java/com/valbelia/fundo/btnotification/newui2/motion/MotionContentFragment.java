/*
 * Supplies two pages (workout types and sport records) and their tab titles to the view-pager
 * base, and relays page lifecycle events. Leaving a page tells it onHidden, and showing or
 * reloading tells the current page onLoadPage. Only pages that implement those listeners are told.
 */
package com.valbelia.fundo.btnotification.newui2.motion;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.BaseClientViewPagerFragment;
import com.valbelia.fundo.btnotification.newui.base.OnHiddenPageListener;
import com.valbelia.fundo.btnotification.newui.base.OnLoadPageListener;
import com.valbelia.fundo.btnotification.newui2.sport.SportExpandableFragmentUI2;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's motion tab: the workouts to start and the sport records, as two pages. The
 * tab's load and hide notices go on to the page shown.
 */
public class MotionContentFragment extends BaseClientViewPagerFragment implements OnHiddenPageListener {
    private final List<Fragment> mPages = new ArrayList<>();

    public static MotionContentFragment newInstance() {
        return new MotionContentFragment();
    }

    @Override
    protected List<Fragment> getFragments() {
        // Cleared first so that calling this again does not double the pages; the order must match
        // motion_content_tab_array.
        mPages.clear();
        mPages.add(MotionTypeFragment.newInstance());
        mPages.add(SportExpandableFragmentUI2.newInstance());
        return mPages;
    }

    @Override
    protected String[] getTitles() {
        return getResources().getStringArray(R.array.motion_content_tab_array);
    }

    @Override
    protected void setTabStyle() {
        initDefaultMagicIndicator(true);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Index of the page shown before the change; it starts at 0, the first page.
            private int mPosition;

            @Override
            public void onPageSelected(int position) {
                // Example: going from page 0 to page 1 hides page 0, stores 1, and then onLoadPage
                // loads page 1, which is already the current item.
                Fragment left = mPages.get(mPosition);
                if (left instanceof OnHiddenPageListener) {
                    ((OnHiddenPageListener) left).onHidden();
                }
                mPosition = position;
                onLoadPage();
            }
        });
    }

    @Override
    public void onLoadPage() {
        // mViewPager is null until the pager is built, so earlier calls do nothing.
        if (mViewPager != null) {
            Fragment page = mPages.get(mViewPager.getCurrentItem());
            if (page instanceof OnLoadPageListener) {
                ((OnLoadPageListener) page).onLoadPage();
            }
        }
    }

    @Override
    public void onHidden() {
        if (mViewPager != null) {
            Fragment page = mPages.get(mViewPager.getCurrentItem());
            if (page instanceof OnHiddenPageListener) {
                ((OnHiddenPageListener) page).onHidden();
            }
        }
    }
}
