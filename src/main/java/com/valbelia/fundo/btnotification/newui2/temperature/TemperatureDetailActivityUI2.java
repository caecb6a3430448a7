/*
 * Shows body temperature detail as a tabbed pager, with one TemperatureDetailFragmentUI2Modify
 * page for each entry of R.array.page_titles. onCreate reads the last reading from the launching
 * intent: temperature, surface temperature and measure time. It then runs the base setup, inflates
 * and themes the title bar, and wires the back button. getFragments gives every page the same last
 * reading plus its position in TYPE_DATA, and the base class reads the tab titles and indicator
 * colors through the overridden getters.
 */
package com.valbelia.fundo.btnotification.newui2.temperature;

import android.content.Intent;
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
import java.util.Date;
import java.util.List;

/**
 * 体温详情
 */
public class TemperatureDetailActivityUI2 extends BaseClientViewPagerAcitivity {
    /**
     * These intent extra keys are reused as the fragment argument keys in getFragments.
     */
    public static final String EXTRA_LAST_TEMPERATURE = "EXTRA_LAST_TEMPERATURE";
    public static final String EXTRA_LAST_TEMPERATURE_SURFACE = "EXTRA_LAST_TEMPERATURE_SURFACE";
    public static final String EXTRA_LAST_MEASURE_TIME = "EXTRA_LAST_MEASURE_TIME";

    /**
     * The last reading taken from the intent. The values are 0 and null when the extras are
     * absent.
     */
    double lastTemperature;
    double lastTemperatureSurface;
    Date lastMeasureTime;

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
     * Returns false because the status bar spacing is handled through ImmersionBar in initTopView.
     */
    @Override
    protected boolean isSetStatusBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mTitles = getResources().getStringArray(R.array.page_titles);

        // The titles and the last reading are set before super.onCreate, so getFragments already
        // has them if the base class builds pages during its own onCreate.
        Intent intent = getIntent();
        if (intent != null) {
            lastTemperature = intent.getDoubleExtra(EXTRA_LAST_TEMPERATURE, 0d);
            lastTemperatureSurface = intent.getDoubleExtra(EXTRA_LAST_TEMPERATURE_SURFACE, 0d);
            // getSerializableExtra gives null when the extra is missing, and the cast then leaves
            // lastMeasureTime null.
            lastMeasureTime = (Date) intent.getSerializableExtra(EXTRA_LAST_MEASURE_TIME);
        }

        super.onCreate(savedInstanceState);
        vsTop.setLayoutResource(R.layout.base_title_layout);
        // A ViewStub keeps its parent only until it is inflated, so this check prevents a second
        // inflate.
        if (vsTop != null && vsTop.getParent() != null)
            initTopView(vsTop.inflate());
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
        tvTitle.setText(getString(R.string.body_temperature_detail));

        ivLeft.setVisibility(View.VISIBLE);


        // Values come from the current theme in this array's order, so getter index 0 is the title
        // background and index 3 is the back arrow drawable.
        TypedArray typedArray = this.obtainStyledAttributes(new int[]{
                R.attr.style_temperature_detail_title_bg_color, R.attr.style_default_navigation_bar_color, R.attr.style_temperature_detail_title_text_color,
                R.attr.style_temperature_detail_title_return_back,
        });
        if (typedArray == null) {
            return;
        }

        // Missing colors fall back to white. The title bar and the tab indicator strip share this
        // background.
        int titleBackgroundColor = typedArray.getColor(0, Color.parseColor("#ffffff"));
        llTitleLayout.setBackgroundColor(titleBackgroundColor);
        rl_indicator_layout.setBackgroundColor(titleBackgroundColor);
        int navigationColor = typedArray.getColor(1, Color.parseColor("#ffffff"));
        // ImmersionBar keeps the title bar clear of the status bar and sets the navigation bar
        // color, with dark icons chosen automatically.
        ImmersionBar.with(this)
                .titleBar(llTitleLayout)
                .navigationBarColorInt(navigationColor)
                .autoNavigationBarDarkModeEnable(true)
                .init();
        int titleTextColor = typedArray.getColor(2, Color.parseColor("#ffffff"));
        tvTitle.setTextColor(titleTextColor);
        int titleReturnBack = typedArray.getResourceId(3, 0);
        ivLeft.setImageResource(titleReturnBack);
        typedArray.recycle();
    }

    private void initEvent() {
        llLeft.setOnClickListener(clickListener);
    }

    /**
     * Created as a field initializer, so it exists before initEvent attaches it. Clicks on any
     * other id are ignored.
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
        // Each page gets its own Bundle holding the same last reading. With three titles,
        // TYPE_DATA runs "0", "1", "2". Only page 0 gets bundle_is_first_load true. A null title
        // array yields no pages.
        List<Fragment> fragments = new ArrayList<>();
        if (mTitles != null) {
            for (int i = 0; i < mTitles.length; i++) {
                Fragment fragment = TemperatureDetailFragmentUI2Modify.newInstance();
                Bundle bundle = new Bundle();
                if (i == 0) {
                    bundle.putBoolean("bundle_is_first_load", true);
                }
                bundle.putDouble(EXTRA_LAST_TEMPERATURE, lastTemperature);
                bundle.putDouble(EXTRA_LAST_TEMPERATURE_SURFACE, lastTemperatureSurface);
                bundle.putSerializable(EXTRA_LAST_MEASURE_TIME, lastMeasureTime);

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
                R.attr.style_temperature_detail_indicator_text_normal_color, R.attr.style_temperature_detail_indicator_text_selected_color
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
        // White unless the theme defines the temperature indicator color.
        int indicatorColor = Color.parseColor("#ffffff");

        TypedArray typedArray = this.obtainStyledAttributes(new int[]{R.attr.style_temperature_detail_indicator_color});
        if (typedArray != null) {
            indicatorColor = typedArray.getColor(0, indicatorColor);
            typedArray.recycle();
        }

        return indicatorColor;
    }
}
