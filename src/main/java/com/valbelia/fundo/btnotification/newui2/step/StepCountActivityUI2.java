/*
 * Loads the page titles from resources and lets the base class build the pager from them and from
 * getFragments. It then inflates the stubbed title bar, makes the back control close the screen
 * and applies theme colours to the title bar, indicator strip, system bars and title text.
 * getFragments makes one fragment per title and tells each its page index through TYPE_DATA; only
 * the first is flagged as first to load.
 */
package com.valbelia.fundo.btnotification.newui2.step;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.BaseClientViewPagerAcitivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 步数详情: day, week, month and year pages of StepCountFragmentUI2Modify, as the other detail
 * screens; the theme has no step-specific title colours, so the default title bar ones are used.
 */
public class StepCountActivityUI2 extends BaseClientViewPagerAcitivity {

    /**
     * Set only by initTopView, once the top stub has been inflated.
     */
    TextView tvTitle;
    ImageView ivLeft;
    LinearLayout llLeft;
    LinearLayout llMiddle;
    LinearLayout llTitleLayout;

    @Override
    protected boolean isSetStatusBar() {
        // The status bar is left to the ImmersionBar setup in initTopView.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The titles must be there before super.onCreate builds the pager from them.
        mTitles = getResources().getStringArray(R.array.page_titles);
        super.onCreate(savedInstanceState);

        // A ViewStub inflates only once and loses its parent when it does, so the parent check
        // keeps it from being inflated twice.
        if (vsTop != null && vsTop.getParent() != null) {
            vsTop.setLayoutResource(R.layout.base_title_layout);
            initTopView(vsTop.inflate());
        }
        // The back control closes the screen.
        llLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // isScrollable comes from the base class and decides whether swiping changes the page.
        mViewPager.setScrollable(isScrollable);
    }

    private void initTopView(View view) {
        llTitleLayout = view.findViewById(R.id.ll_title_layout);
        tvTitle = view.findViewById(R.id.tv_title);
        ivLeft = view.findViewById(R.id.iv_left);
        llLeft = view.findViewById(R.id.ll_left);
        llMiddle = view.findViewById(R.id.ll_middle);
        llMiddle.setVisibility(View.VISIBLE);
        ivLeft.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.steps_text));

        // The indexes 0, 1 and 2 read below follow the order of this array.
        TypedArray typedArray = obtainStyledAttributes(new int[]{
                R.attr.style_default_title_bar_color, R.attr.style_default_navigation_bar_color, R.attr.global_text_color});
        if (typedArray != null) {
            // White when the theme lacks the attribute.
            int titleBackgroundColor = typedArray.getColor(0, Color.parseColor("#ffffff"));
            llTitleLayout.setBackgroundColor(titleBackgroundColor);
            // The indicator strip takes the title colour, so the two read as one bar.
            rl_indicator_layout.setBackgroundColor(titleBackgroundColor);
            // titleBar pads the title layout below the status bar, and the navigation bar icons
            // turn dark on light colours.
            ImmersionBar.with(this)
                    .titleBar(llTitleLayout)
                    .navigationBarColorInt(typedArray.getColor(1, Color.parseColor("#ffffff")))
                    .autoNavigationBarDarkModeEnable(true)
                    .init();
            // Dark grey when the theme gives no text colour.
            tvTitle.setTextColor(typedArray.getColor(2, Color.parseColor("#333333")));
            // Recycled only after the last read.
            typedArray.recycle();
        }
    }

    @Override
    protected String[] getTitles() {
        return mTitles;
    }

    @Override
    protected List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        // With no titles the list is empty and the pager has no pages.
        if (mTitles != null) {
            for (int i = 0; i < mTitles.length; i++) {
                Fragment fragment = StepCountFragmentUI2Modify.newInstance();
                Bundle bundle = new Bundle();
                // Only page 0 gets bundle_is_first_load; the other pages leave it unset.
                if (i == 0) {
                    bundle.putBoolean("bundle_is_first_load", true);
                }
                // "0" day, "1" week, "2" month, "3" year.
                bundle.putString("TYPE_DATA", String.valueOf(i));
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }
        }
        return fragments;
    }

    @Override
    protected void setTabStyle() {
        // Uses the base class's default indicator, passing true as given.
        initDefaultMagicIndicator(true);
    }
}
