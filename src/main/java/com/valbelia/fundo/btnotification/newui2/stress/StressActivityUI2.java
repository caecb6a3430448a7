/*
 * Shows stress detail as a tabbed pager on BaseClientViewPagerAcitivity, with one
 * StressFragmentUI2Modify page for each entry of R.array.page_titles. onCreate loads the titles
 * and runs the base setup. It then inflates the title bar stub, colors the title bar and indicator
 * strip from theme attributes, and wires the back button. The base class gets its pages and tab
 * colors through the overridden getters, and each page learns its position from the TYPE_DATA
 * argument.
 */
package com.valbelia.fundo.btnotification.newui2.stress;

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
 * 压力详情
 */
public class StressActivityUI2 extends BaseClientViewPagerAcitivity {

    TextView tvLeft;
    TextView tvRight;
    TextView tvTitle;
    ImageView ivLeft;
    ImageView ivRight;
    LinearLayout llLeft;
    LinearLayout llRight;
    LinearLayout llMiddle;
    LinearLayout llTitleLayout;


    /**
     * Returns false because the status bar spacing is done through ImmersionBar in initTopView.
     */
    @Override
    protected boolean isSetStatusBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The titles are loaded before super.onCreate, so getTitles and getFragments already see
        // them if the base class calls them during its own onCreate.
        mTitles = getResources().getStringArray(R.array.page_titles);
        super.onCreate(savedInstanceState);

        vsTop.setLayoutResource(R.layout.base_title_layout);
        // A ViewStub has a parent only until it is inflated, so this check keeps inflate from
        // running twice.
        if (vsTop != null && vsTop.getParent() != null)
            initTopView(vsTop.inflate());
        // initEvent relies on llLeft, which only initTopView sets.
        initEvent();

        mViewPager.setScrollable(isScrollable);
    }

    private void initTopView(View view) {
        llTitleLayout = view.findViewById(R.id.ll_title_layout);
        tvLeft = view.findViewById(R.id.tv_left);
        tvRight = view.findViewById(R.id.tv_right);
        tvTitle = view.findViewById(R.id.tv_title);
        ivLeft = view.findViewById(R.id.iv_left);
        ivRight = view.findViewById(R.id.iv_right);
        llLeft = view.findViewById(R.id.ll_left);
        llRight = view.findViewById(R.id.ll_right);
        llMiddle = view.findViewById(R.id.ll_middle);
        llMiddle.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.stress_detail_text));

        ivLeft.setVisibility(View.VISIBLE);


        // Values are read from the current theme, and each getter index below is the position in
        // this array.
        TypedArray typedArray = this.obtainStyledAttributes(new int[]{
                R.attr.style_stress_detail_title_bg_color, R.attr.style_default_navigation_bar_color, R.attr.style_stress_detail_title_text_color,
                R.attr.style_stress_detail_title_return_back,
        });
        if (typedArray == null) {
            return;
        }

        // A color the theme does not supply falls back to white. The title bar and the tab
        // indicator strip share this background, so they read as one block.
        int titleBackgroundColor = typedArray.getColor(0, Color.parseColor("#ffffff"));
        llTitleLayout.setBackgroundColor(titleBackgroundColor);
        rl_indicator_layout.setBackgroundColor(titleBackgroundColor);
        int navigationColor = typedArray.getColor(1, Color.parseColor("#ffffff"));
        // ImmersionBar keeps the title bar clear of the status bar and applies the navigation bar
        // color, switching its icons to dark automatically.
        ImmersionBar.with(this)
                .titleBar(llTitleLayout)
                .navigationBarColorInt(navigationColor)
                .autoNavigationBarDarkModeEnable(true)
                .init();
        int titleTextColor = typedArray.getColor(2, Color.parseColor("#ffffff"));
        tvTitle.setTextColor(titleTextColor);
        int titleReturnBack = typedArray.getResourceId(3, 0);
        ivLeft.setImageResource(titleReturnBack);
        // The array is recycled only after all four values are read, and it must not be used
        // afterwards.
        typedArray.recycle();
    }

    private void initEvent() {
        llLeft.setOnClickListener(clickListener);
    }

    /**
     * This is a field initializer, so the listener exists before onCreate attaches it. Only the
     * ll_left id is acted on.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.ll_left) {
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
        // Builds one fragment per title. For example, three titles give pages with TYPE_DATA "0",
        // "1" and "2". Only page 0 carries bundle_is_first_load true, and the others lack the key.
        // A null title array yields an empty list.
        List<Fragment> fragments = new ArrayList<>();
        if (mTitles != null) {
            for (int i = 0; i < mTitles.length; i++) {
                Fragment fragment = StressFragmentUI2Modify.newInstance();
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

        // Index 0 is the normal tab text color and index 1 the selected one. Each stays white
        // unless the theme sets it.
        int[] indicatorTextColors = new int[]{Color.parseColor("#ffffff"), Color.parseColor("#ffffff")};
        TypedArray typedArray = this.obtainStyledAttributes(new int[]{
                R.attr.style_stress_detail_indicator_text_normal_color, R.attr.style_stress_detail_indicator_text_selected_color
        });
        if (typedArray != null) {
            indicatorTextColors[0] = typedArray.getColor(0, indicatorTextColors[0]);
            indicatorTextColors[1] = typedArray.getColor(1, indicatorTextColors[1]);
            typedArray.recycle();
        }
        return indicatorTextColors;
    }

    @Override
    protected int getIndicatorColor() {
        // White unless the theme defines the stress indicator color.
        int indicatorColor = Color.parseColor("#ffffff");

        TypedArray typedArray = this.obtainStyledAttributes(new int[]{R.attr.style_stress_detail_indicator_color});
        if (typedArray != null) {
            indicatorColor = typedArray.getColor(0, indicatorColor);
            typedArray.recycle();
        }

        return indicatorColor;
    }
}
