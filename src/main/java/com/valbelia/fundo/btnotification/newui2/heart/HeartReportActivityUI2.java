/*
 * Hosts a tabbed heart-rate detail screen with one HeartReportFragmentUI2Modify per entry of the
 * page_titles string array. Each fragment receives its tab index, the last heart rate and the time
 * of that rate from the launching intent, and the first tab is also flagged for first load.
 * onCreate reads the titles and extras before calling the base onCreate, then inflates the title
 * bar into vsTop, themes it and the tab strip, and wires the back and tips buttons.
 */
package com.valbelia.fundo.btnotification.newui2.heart;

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
import com.valbelia.fundo.dialog.TipsDialog;
import com.valbelia.utils.ButtonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HeartReportActivityUI2 extends BaseClientViewPagerAcitivity {
    /**
     * The same keys name both the intent extras and the fragment arguments.
     */
    public static final String EXTRA_LAST_HEART_RATE="EXTRA_LAST_HEART_RATE";
    public static final String EXTRA_LAST_HEART_RATE_TIME="EXTRA_LAST_HEART_RATE_TIME";

    LinearLayout llTitleLayout;
    TextView tvLeft;
    TextView tvRight;
    TextView tvTitle;
    ImageView ivLeft;
    ImageView ivRight;
    LinearLayout llLeft;
    LinearLayout llRight;
    LinearLayout llMiddle;
    String lastHeartRate;
    Date lastHeartRateTime;

    /**
     * One listener serves both title-bar controls, and ButtonUtils drops a fast repeat click
     * before any dispatch.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ButtonUtils.isFastDoubleClick()) {
                return;
            }
            int vId = v.getId();
            if (vId==R.id.ll_left){ //返回
                finish();

            }else if (vId==R.id.iv_right) {
                showTipsDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The titles and extras are filled before super.onCreate, so they are already set if the
        // base class asks for titles or fragments there.
        this.mTitles = getResources().getStringArray(R.array.page_titles);
        Intent intent = getIntent();
        if (intent!=null){
            lastHeartRate = intent.getStringExtra(EXTRA_LAST_HEART_RATE);
            // The value is cast to Date, and an intent without this extra leaves the field null.
            lastHeartRateTime = (Date) intent.getSerializableExtra(EXTRA_LAST_HEART_RATE_TIME);
        }
        super.onCreate(savedInstanceState);
        // The stub gets the common title layout. A ViewStub removes itself from its parent when
        // inflated, so the parent check keeps it from being inflated a second time.
        vsTop.setLayoutResource(R.layout.base_title_layout);
        if (vsTop!=null&&vsTop.getParent()!=null) {
            View view = vsTop.inflate();
            initTopView(view);
        }
        initEvent();
        // isScrollable comes from the base class and decides whether the pager can be swiped.
        mViewPager.setScrollable(isScrollable);

    }

    private void initTopView(View view) {
        llTitleLayout = (LinearLayout) view.findViewById(R.id.ll_title_layout);
        tvLeft = view.findViewById(R.id.tv_left);
        tvRight = view.findViewById(R.id.tv_right);
        tvTitle = view.findViewById(R.id.tv_title);
        ivLeft = view.findViewById(R.id.iv_left);
        ivRight = view.findViewById(R.id.iv_right);
        llLeft = view.findViewById(R.id.ll_left);
        llRight = view.findViewById(R.id.ll_right);
        llMiddle = view.findViewById(R.id.ll_middle);
        llMiddle.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.heart_rate_detail));

        ivLeft.setVisibility(View.VISIBLE);
        llRight.setVisibility(View.VISIBLE);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setImageResource(R.drawable.btn_tips_text);

        // Indices match the reads below: 0 background, 1 navigation bar, 2 title text, 3 back
        // icon.
        TypedArray typedArray = obtainStyledAttributes(new int[]{
                R.attr.style_heart_rate_detail_title_bg_color,
                R.attr.style_default_navigation_bar_color,
                R.attr.style_heart_rate_detail_title_text_color,
                R.attr.style_heart_rate_detail_title_return_back
        });
        if (typedArray!=null) {
            int bgColor = typedArray.getColor(0, Color.parseColor("#ffffff"));
            llTitleLayout.setBackgroundColor(bgColor);
            // The tab indicator strip gets the same background so it matches the title bar.
            rl_indicator_layout.setBackgroundColor(bgColor);

            int navigationColor = typedArray.getColor(1, Color.parseColor("#ffffff"));
            ImmersionBar.with(this)
                    .titleBar(llTitleLayout)
                    .navigationBarColorInt(navigationColor)
                    .autoNavigationBarDarkModeEnable(true)
                    .init();

            int textColor = typedArray.getColor(2, Color.parseColor("#ffffff"));
            tvTitle.setTextColor(textColor);

            int drawableId = typedArray.getResourceId(3, 0);
            ivLeft.setImageResource(drawableId);
            typedArray.recycle();
        }
    }


    private void initEvent() {
        llLeft.setOnClickListener(clickListener);
        ivRight.setOnClickListener(clickListener);
    }

    private void showTipsDialog() {
        TipsDialog tipsDialog = new TipsDialog();
        Bundle bundle = new Bundle();
        // The dialog is given a string resource id, not text, under KEY_TIPS.
        bundle.putInt("KEY_TIPS", R.string.health_card_heart_tips);
        tipsDialog.setArguments(bundle);
        tipsDialog.show(getSupportFragmentManager(), "oxygen tips");
    }

    @Override
    protected String[] getTitles() {
        return mTitles;
    }

    @Override
    protected List<Fragment> getFragments() {
        // For example, with three titles the fragments get TYPE_DATA "0", "1" and "2", and only
        // the first gets bundle_is_first_load true. A null mTitles gives an empty list.
        List<Fragment> fragments = new ArrayList<>();
        if (mTitles != null) {
            for (int i = 0; i < mTitles.length; i++) {
                Fragment fragment = HeartReportFragmentUI2Modify.newInstance();
                Bundle bundle = new Bundle();
                if (i == 0) {
                    bundle.putBoolean("bundle_is_first_load", true);
                }
                bundle.putString(EXTRA_LAST_HEART_RATE,lastHeartRate);
                bundle.putSerializable(EXTRA_LAST_HEART_RATE_TIME,lastHeartRateTime);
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
        // Index 0 is the normal tab text colour and 1 is the selected colour. Both stay white
        // unless the theme defines them.
        int[] colors = new int[]{Color.parseColor("#ffffff"), Color.parseColor("#ffffff")};
        TypedArray array = obtainStyledAttributes(new int[]{
                R.attr.style_heart_rate_detail_indicator_text_normal_color,
                R.attr.style_heart_rate_detail_indicator_text_selected_color
        });
        if (array != null) {
            colors[0] = array.getColor(0, colors[0]);
            colors[1] = array.getColor(1, colors[1]);
            array.recycle();
        }

        return colors;
    }

    @Override
    protected int getIndicatorColor() {
        // White is kept as the tab indicator colour when the theme lacks the attribute.
        int indicatorColor = Color.parseColor("#ffffff");
        TypedArray array = obtainStyledAttributes(new int[]{
                R.attr.style_heart_rate_detail_indicator_color
        });
        if (array != null) {
            indicatorColor = array.getColor(0, indicatorColor);
            array.recycle();
        }
        return indicatorColor;
    }

    @Override
    protected boolean isSetStatusBar() {
        return false;
    }

}
