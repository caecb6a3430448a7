/*
 * Hosts one MotionGoalSettingFragment per goal kind in a pager under a rounded tab bar, with a
 * title bar whose left icon closes the screen. onCreate sets mTitles and motionType before calling
 * super.onCreate, so getTitles and getFragments already see them whenever the base class calls
 * them. After that call it inflates the title bar, sizes the indicator and wires the back icon.
 * Each page receives its index as the goal type, together with the shared motion type.
 */
package com.valbelia.fundo.btnotification.newui2.motion.goals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.BaseClientViewPagerAcitivity;
import com.valbelia.utils.ButtonUtils;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * 目标设置
 */
public class MotionGoalSettingActivity extends BaseClientViewPagerAcitivity {
    /**
     * Bundle key for a page's goal type. It equals the page index and follows goalsItemResIds, so
     * it matches TYPE_GOALS_DISTANCE, DURATION and CALORIE.
     */
    public static final String KEY_GOALS_TYPE = "KEY_GOALS_TYPE";
    public static final String KEY_GOALS_VALUE = "KEY_GOALS_VALUE";
    /**
     * Tab titles in page order. The length decides how many goal pages getFragments creates.
     */
    public static final int[] goalsItemResIds = {
            R.string.distance,
            R.string.realtime_time,
            R.string.motion_goals_calorie//目标卡路里
    };
    ImageView ivLeft;
    LinearLayout llLeft;
    TextView tvLeft;
    ImageView ivRight;
    LinearLayout llRight;
    TextView tvRight;
    LinearLayout llTitleLayout;
    LinearLayout llMiddle;
    TextView tvTitle;
    
    /**
     * The motion type is -1 when the extra is missing. It stays 0 when the intent itself is null.
     */
    int motionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mTitles = getGoalsStringArray(); // 数据初始化
        Intent intent = getIntent();

        if (intent != null) {
            motionType = intent.getIntExtra("KEY_MOTION_TYPE", -1);
        }
        super.onCreate(savedInstanceState);

        vsTop.setLayoutResource(R.layout.base_title_layout);
        // initTopView runs only when vsTop is still attached and gets inflated. initEvent depends
        // on this, because it uses ivLeft, which initTopView assigns.
        if (vsTop != null && vsTop.getParent() != null) {
            View titleLayoutView = vsTop.inflate();
            initTopView(titleLayoutView);
        }

        initView();
        initEvent();
        mViewPager.setScrollable(isScrollable);
    }


    private String[] getGoalsStringArray() {
        String[] goalsStringArray = new String[goalsItemResIds.length];
        for (int i = 0; i < goalsItemResIds.length; ++i) {
            // Strings are resolved through the current resources, so the tab titles follow the
            // device language.
            goalsStringArray[i] = getResources().getString(goalsItemResIds[i]);
        }
        return goalsStringArray;
    }

    private void initView() {
        // The cast assumes mIndicator sits in a LinearLayout. The 32 dp height matches the 32 dp
        // line height the tab block is inset from in initGoalSettingIndicator.
        LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) mIndicator
                .getLayoutParams();
        para.height = net.lucode.hackware.magicindicator.buildins.UIUtil.dip2px(mContext, 32);
        para.leftMargin = net.lucode.hackware.magicindicator.buildins.UIUtil.dip2px(mContext, 20);
        para.rightMargin = net.lucode.hackware.magicindicator.buildins.UIUtil.dip2px(mContext, 20);
        mIndicator.setLayoutParams(para);
    }

    private void initTopView(View view) {
        llTitleLayout = (LinearLayout) view.findViewById(R.id.ll_title_layout);
        tvLeft = (TextView) view.findViewById(R.id.tv_left);
        tvRight = (TextView) view.findViewById(R.id.tv_right);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        ivLeft = (ImageView) view.findViewById(R.id.iv_left);
        ivRight = (ImageView) view.findViewById(R.id.iv_right);
        llLeft = (LinearLayout) view.findViewById(R.id.ll_left);
        llRight = (LinearLayout) view.findViewById(R.id.ll_right);
        llMiddle = (LinearLayout) view.findViewById(R.id.ll_middle);

        llMiddle.setVisibility(View.VISIBLE);
        ivLeft.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.motion_set_goals));
    }

    private void initEvent() {
        ivLeft.setOnClickListener(clickListener);
    }

    @Override
    protected String[] getTitles() {
        return mTitles;
    }

    @Override
    protected List<Fragment> getFragments() {
        List<Fragment> fragmentList = new ArrayList<>();
        if (mTitles != null) {
            // With null titles no pages are made, and the navigator then reports a count of 0.
            for (int i = 0; i < mTitles.length; i++) {
                Fragment fragment = MotionGoalSettingFragment.newInstance();
                Bundle bundle = new Bundle();
                if (i == 0) {
                    // Only page 0 carries bundle_is_first_load = true. The other pages leave it
                    // unset.
                    bundle.putBoolean("bundle_is_first_load", true);
                }
                bundle.putInt(KEY_GOALS_TYPE, i);
                bundle.putInt("KEY_MOTION_TYPE", motionType);
                fragment.setArguments(bundle);
                fragmentList.add(fragment);
            }
        }
        return fragmentList;
    }

    @Override
    protected IPagerIndicator getDefaultStyleIndicator(Context context) {
        // A wrap-content line with rounded ends in the colours from getIndicatorColor. setTabStyle
        // here installs its own navigator and filled block.
        LinePagerIndicator indicator = new LinePagerIndicator((context));
        indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
        indicator.setRoundRadius(UIUtil.dip2px(context, 1));

        indicator.setColors(getIndicatorColor());
        return indicator;
    }

    @Override
    protected void setTabStyle() {
        initGoalSettingIndicator(true);
    }

    private void initGoalSettingIndicator(boolean isDivide) {
        mIndicator.setBackgroundResource(R.drawable.motion_goals_setting_title_shape);

        final CommonNavigator navigator = new CommonNavigator(MotionGoalSettingActivity.this);
        // Adjust mode true spreads the titles evenly across the bar instead of letting them
        // scroll.
        navigator.setAdjustMode(isDivide);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // The count follows mFragments, while getTitleView indexes mTitles. Both must have
                // the same length, and getFragments ensures this by making one page per title.
                return mFragments == null ? 0 : mFragments.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                // Normal and selected colours are the same white, so the selected tab shows only
                // through the block drawn behind it.
                simplePagerTitleView.setNormalColor(context.getResources().getColor(R.color.common_text_color_white));
                simplePagerTitleView.setSelectedColor(context.getResources().getColor(R.color.common_text_color_white));
                simplePagerTitleView.setText(mTitles[index]);
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewPager.setCurrentItem(index);
                    }
                });
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                linePagerIndicator.setMode(LinePagerIndicator.MODE_MATCH_EDGE);
                // The block is 32 dp minus 4 dp above and below, so 24 dp tall. It is offset 4 dp
                // from the bottom and inset 4 dp from each side, which leaves a 4 dp margin inside
                // the 32 dp bar set in initView.
                float lineHeight = UIUtil.dip2px(context, 32);
                float padding =  UIUtil.dip2px(context, 4);
                linePagerIndicator.setLineHeight(lineHeight - padding * 2);
                linePagerIndicator.setRoundRadius(UIUtil.dip2px(context, 8));
                linePagerIndicator.setYOffset(padding);
                linePagerIndicator.setXOffset(padding);
                linePagerIndicator.setColors(context.getResources().getColor(R.color.common_fill_text_color_white));
                return linePagerIndicator;
            }
        });
        mIndicator.setNavigator(navigator);
        // Binding forwards pager scrolling and selection to the indicator so the block follows
        // swipes. Title clicks work the other way, through setCurrentItem.
        ViewPagerHelper.bind(mIndicator, mViewPager);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps that ButtonUtils.isFastDoubleClick judges too quick are ignored, so a double
            // tap does not act twice.
            if (ButtonUtils.isFastDoubleClick()) {
                return;
            }

            // initEvent attaches this listener only to the left icon, and a tap on it finishes the
            // activity.
            if (v.getId() == R.id.iv_left) {//返回
                finish();
            }

        }
    };

}
