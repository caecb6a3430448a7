/*
 * Shows sleep statistics as a pager, one SleepStatisticsFragmentUI2 page per entry of the
 * page_titles array, under a themed title bar whose back arrow closes the screen. onCreate loads
 * the titles, lets the base pager activity build itself, then inflates and styles the title bar
 * and wires the back arrow. The base class pulls titles, fragments, tab style and indicator colors
 * through the overridden hooks, and every theme color read here falls back to white.
 */
package com.valbelia.fundo.btnotification.newui2.sleep;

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
 * 详细睡眠统计
 */
public class SleepStatisticsActivityUI2 extends BaseClientViewPagerAcitivity {

    /**
     * Title-bar views, looked up in initTopView from the inflated base_title_layout; they stay
     * null until that runs.
     */
    TextView tvLeft;
    TextView tvRight;
    TextView tvTitle;
    ImageView ivLeft;
    ImageView ivRight;
    LinearLayout llLeft;
    LinearLayout llRight;
    LinearLayout llMiddle;
    private LinearLayout llTitleLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate, so mTitles is already set if getTitles or getFragments are
        // called from inside the base class's onCreate.
        mTitles = getResources().getStringArray(R.array.page_titles);
        super.onCreate(savedInstanceState);

        vsTop.setLayoutResource(R.layout.base_title_layout);
        // A ViewStub loses its parent once inflated and inflating it again throws, so the parent
        // check lets the title bar be inflated only once.
        if (vsTop != null && vsTop.getParent() != null) {
            View inflate = vsTop.inflate();
            initTopView(inflate);
        }
        // Must run after initTopView, which assigns the ivLeft this registers the listener on.
        initEvent();

        mViewPager.setScrollable(isScrollable);
    }

    private void initTopView(View topView) {
        llTitleLayout = topView.findViewById(R.id.ll_title_layout);
        tvLeft = topView.findViewById(R.id.tv_left);
        tvRight = topView.findViewById(R.id.tv_right);
        tvTitle = topView.findViewById(R.id.tv_title);
        ivLeft = topView.findViewById(R.id.iv_left);
        ivRight = topView.findViewById(R.id.iv_right);
        llLeft = topView.findViewById(R.id.ll_left);
        llRight = topView.findViewById(R.id.ll_right);
        llMiddle = topView.findViewById(R.id.ll_middle);
        llMiddle.setVisibility(View.VISIBLE);

        tvTitle.setText(getString(R.string.sleep_detail_text));
        ivLeft.setVisibility(View.VISIBLE);

        // Each attribute's position in this array is the index read back from the TypedArray
        // below: 0 title background, 1 navigation bar, 2 title text, 3 back icon.
        int[] attr = new int[]{R.attr.style_sleep_detail_title_bg_color, R.attr.style_default_navigation_bar_color,
                R.attr.style_sleep_detail_title_text_color,R.attr.style_sleep_detail_title_return_back};

        TypedArray typedArray = this.obtainStyledAttributes(attr);
        if (typedArray != null) {
            int style_battery_rank_background_color = typedArray.getColor(0, Color.parseColor("#ffffff"));
            llTitleLayout.setBackgroundColor(style_battery_rank_background_color);
            // The same color fills the tab indicator strip, so the title bar and the tabs share
            // one background.
            rl_indicator_layout.setBackgroundColor(style_battery_rank_background_color);

            int style_default_navigation_bar_color = typedArray.getColor(1, Color.parseColor("#ffffff"));
            // ImmersionBar offsets the title layout below the status bar and colors the navigation
            // bar; with auto dark mode on, the navigation bar icons follow that color's lightness.
            ImmersionBar.with(this)
                    .titleBar(llTitleLayout)
                    .navigationBarColorInt(style_default_navigation_bar_color)
                    .autoNavigationBarDarkModeEnable(true)
                    .init();

            int style_datepicker_title_text_color = typedArray.getColor(2, Color.parseColor("#ffffff"));
            tvTitle.setTextColor(style_datepicker_title_text_color);

            int left_back_icon = typedArray.getResourceId(3, 0);
            ivLeft.setImageResource(left_back_icon);

            // Recycled only after the last read; the array must not be touched afterwards.
            typedArray.recycle();
        }
    }

    private void initEvent() {
        ivLeft.setOnClickListener(clickListener);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.iv_left){
                finish();
            }
        }
    };

    @Override
    protected String[] getTitles() {
        return mTitles;
    }

    @Override
    protected List<Fragment> getFragments() {
        // Builds one fragment per title: with three titles the pages get TYPE_DATA "0", "1" and
        // "2", and only page 0 also gets bundle_is_first_load set to true. A null title array
        // yields an empty list.
        List<Fragment> fragments = new ArrayList<>();
        if (mTitles != null) {
            for (int i = 0; i < mTitles.length; i++) {
                Fragment fragment = SleepStatisticsFragmentUI2.newInstance();
                Bundle bundle = new Bundle();
                if (i == 0) {
                    bundle.putBoolean("bundle_is_first_load", true);
                }
                bundle.putString("TYPE_DATA", String.valueOf(i));
                fragment.setArguments(bundle);
                fragments.add(fragment);
            }
        }
        return fragments;
    }

    @Override
    protected void setTabStyle() {
        initDefaultMagicIndicator(true);
    }

    @Override
    protected int[] getIndicatorTextColors() {
        // Element 0 is the normal tab text color and element 1 the selected one; each stays white
        // when the theme does not define its attribute.
        int[] attachTextColor = new int[]{Color.parseColor("#ffffff"), Color.parseColor("#ffffff")};
        final TypedArray array = obtainStyledAttributes(new int[]{
                R.attr.style_sleep_detail_indicator_text_normal_color,
                R.attr.style_sleep_detail_indicator_text_selected_color
        });
        if (array != null) {
            attachTextColor[0] = array.getColor(0, attachTextColor[0]);
            attachTextColor[1] = array.getColor(1, attachTextColor[1]);
            array.recycle();
        }
        return attachTextColor;
    }

    @Override
    protected int getIndicatorColor() {
        int color = Color.parseColor("#ffffff");
        final TypedArray array = obtainStyledAttributes(new int[]{
                R.attr.style_sleep_detail_indicator_color
        });
        if (array != null) {
            color = array.getColor(0, color);
            array.recycle();
        }
        return color;
    }

    @Override
    protected boolean isSetStatusBar() {
        // Returns false to the base class; the bars of this screen are set up by the ImmersionBar
        // call in initTopView.
        return false;
    }
}
