/*
 * Hosts a set of child fragments in a ViewPager with a MagicIndicator tab strip, leaving the page
 * list, the titles and the tab style to subclasses. When the lazy base builds the view,
 * onCreateViewLazy inflates the shared layout and asks the subclass for titles and fragments. It
 * then wires them into a ViewPagerFragmentPagerAdapter on the child fragment manager, and only
 * after that calls setTabStyle. A subclass's setTabStyle can call initDefaultMagicIndicator or
 * initBadgeMagicIndicator. Each builds a navigator whose tab count is the fragment count and binds
 * it to the pager, so taps and swipes stay in step.
 */
package com.valbelia.fundo.btnotification.newui.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge.BadgePagerTitleView;

/**
 * 客户端放在ViewPager中的fragment的基类
 */
public abstract class BaseClientViewPagerFragment extends MyLazyFragment {

    /**
     * Pages shown by the pager. This is never null after initData, because a null result from
     * getFragments becomes an empty list, which gives zero tabs and zero pages.
     */
    private List<Fragment> mFragments;
    private ViewPagerFragmentPagerAdapter mAdapter;
    /**
     * These stubs are found in the shared layout but nothing here inflates them, so subclasses
     * decide whether to.
     */
    public ViewStub vsTop;
    public ViewStub vsBottom;
    public RelativeLayout rl_title_layout;
    protected CustomViewPager mViewPager;
    public MagicIndicator mIndicator;
    /**
     * Tab captions kept parallel to mFragments; tab i shows mTitles[i].
     */
    private String[] mTitles;
    private View divider;

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        // Must come before initView, because findViewById only searches the content view set here
        // and returns null until then.
        setContentView(R.layout.base_viewpager_layout);
        initData();
        initView();
        initEvent();
        // Runs last so that any indicator method it calls can bind to mViewPager and read
        // mFragments and mTitles, all of which are set just above.
        setTabStyle();
    }

    @Override
    protected void lazyLoadData() {
        super.lazyLoadData();

    }

    private void initData() {
        mTitles = getTitles();
        mFragments = getFragments();
        if (mFragments == null) {
            mFragments = new ArrayList<>();
        }
    }


    private void initView() {
        mIndicator = findViewById(R.id.magic_indicator);
        mViewPager = findViewById(R.id.view_pager);
        vsTop = (ViewStub) findViewById(R.id.vs_top);
        vsBottom = (ViewStub) findViewById(R.id.vs_bottom);
        rl_title_layout =findViewById(R.id.rl_indicator_layout);
        divider = findViewById(R.id.divider);
        // Uses the child fragment manager, so the pages belong to this fragment and follow its
        // lifecycle rather than the activity's.
        mAdapter = new ViewPagerFragmentPagerAdapter(getChildFragmentManager(), mTitles, mFragments);
        mViewPager.setAdapter(mAdapter);
    }

    /**
     * Both divider toggles need initView to have run first, since divider is only looked up there.
     */
    public void showDivider(){
        divider.setVisibility(View.VISIBLE);
    }

    public void hideDivider(){
        divider.setVisibility(View.GONE);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }


    /**
     * 设置tab切换风格
     */
    protected abstract void setTabStyle();

    /**
     * 获取fragments
     */
    protected abstract List<Fragment> getFragments();

    /**
     * 获取tablayout标题
     */
    protected abstract String[] getTitles();

    /**
     * 初始化事件
     */
    private void initEvent() {

    }

    /**
     * 设置默认的MagicIndicator样式
     * @param isEqual 是不是均分效果
     */
    protected void initDefaultMagicIndicator(boolean isEqual) {
        // Looks the indicator up again by the same id instead of reading mIndicator, so it gets
        // the same view and leaves the field as initView set it.
        MagicIndicator magicIndicator = findViewById(R.id.magic_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(baseActivity);
        // With isEqual true the navigator spreads the tabs evenly across the width. With false,
        // each tab takes its own text width and the strip can scroll.
        commonNavigator.setAdjustMode(isEqual);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // Read at call time, so the tab count follows mFragments. An empty list builds no
                // tabs.
                return mFragments.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                // Index 0 of the result is the normal text color and index 1 the selected color,
                // matching the order of the attribute ids. A theme that lacks either attribute
                // falls back to #ffffff.
                TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.style_home_table_text_color,R.attr.style_home_table_text_color_select});
                if (typedArray != null) {
                    int textColor = typedArray.getColor(0,Color.parseColor("#ffffff"));
                    int textColorSelect = typedArray.getColor(1,Color.parseColor("#ffffff"));
                    simplePagerTitleView.setNormalColor(textColor);
                    simplePagerTitleView.setSelectedColor(textColorSelect);
                    typedArray.recycle();
                }
                // Requires mTitles to have an entry at every index below mFragments.size().
                simplePagerTitleView.setText(mTitles[index]);
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                // Tapping a tab moves the pager to that page, and the indicator then follows
                // through the ViewPagerHelper binding below.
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
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(1);
                // The line is drawn in the selected text color, so it matches the active title.
                TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.style_home_table_text_color_select});
                if (typedArray!=null){
                    indicator.setColors(typedArray.getColor(0,Color.parseColor("#ffffff")));
                    typedArray.recycle();
                }
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Forwards the pager's scroll and selection callbacks to the indicator, so the line and
        // the title colors follow swipes and programmatic page changes.
        ViewPagerHelper.bind(magicIndicator, mViewPager);
    }


    /**
     * 带有badgeview功能的MagicIndicator
     * @param isEqual 是否需要均分
     */
    protected void initBadgeMagicIndicator(boolean isEqual){
        // Same build as initDefaultMagicIndicator, with two differences. Each title is wrapped in
        // a BadgePagerTitleView so a badge can be attached to it, and the line indicator keeps its
        // default mode. The indicator found here is also stored in mIndicator.
        mIndicator = findViewById(R.id.magic_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(baseActivity);
        commonNavigator.setAdjustMode(isEqual);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                //可以添加小红点
                BadgePagerTitleView titleView = new BadgePagerTitleView(context);
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);

                TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.style_home_table_text_color,R.attr.style_home_table_text_color_select});
                if (typedArray != null) {
                    int textColor = typedArray.getColor(0,Color.parseColor("#ffffff"));
                    int textColorSelect = typedArray.getColor(1,Color.parseColor("#ffffff"));
                    simplePagerTitleView.setNormalColor(textColor);
                    simplePagerTitleView.setSelectedColor(textColorSelect);
                    typedArray.recycle();
                }
                simplePagerTitleView.setText(mTitles[index]);
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewPager.setCurrentItem(index);
                    }
                });
                // The color-transition title becomes the badge view's inner content, and the
                // returned wrapper is what the navigator lays out.
                titleView.setInnerPagerTitleView(simplePagerTitleView);
                return titleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.style_home_table_text_color_select});
                if (typedArray!=null){
                    indicator.setColors(typedArray.getColor(0,Color.parseColor("#ffffff")));
                    typedArray.recycle();
                }
                return indicator;
            }
        });
        mIndicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(mIndicator, mViewPager);
    }
}
