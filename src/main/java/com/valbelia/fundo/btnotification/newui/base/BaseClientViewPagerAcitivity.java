/*
 * Abstract base activity that shows a CustomViewPager of fragments under a MagicIndicator tab
 * strip. onCreate sets the layout, takes titles and fragments from subclass hooks, finds the
 * views, attaches a ViewPagerFragmentPagerAdapter, and only then calls setTabStyle. At that point
 * the pager exists, so any of the three indicator builders can bind to it. Each builder makes a
 * CommonNavigator whose tab count is the fragment count, reads colours from theme attributes with
 * white as the fallback, and makes a tab tap select its page. Each one also binds the indicator to
 * the pager, so swiping and tapping stay in step.
 */
package com.valbelia.fundo.btnotification.newui.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obvelio.fundo.activity.BaseActivity;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge.BadgePagerTitleView;

public abstract class BaseClientViewPagerAcitivity extends BaseActivity {


    public ViewPagerFragmentPagerAdapter mAdapter;
    public CustomViewPager mViewPager;
    public MagicIndicator mIndicator;
    /**
     * Read by tab index, so it needs at least as many entries as mFragments has; fewer entries
     * make building a title throw.
     */
    public String[] mTitles;
    /**
     * Never null once initData has run; its size sets the tab count in every navigator adapter.
     */
    public List<Fragment> mFragments;
    protected LinearLayout ll_sub_parent;
    public RelativeLayout rl_indicator_layout;
    /**
     * Found in initView but not inflated by this class.
     */
    public ViewStub vsTop, vsBottom;
    protected boolean isScrollable = true;
    /**
     * Toggled by showDivider and hideDivider, which therefore work only after onCreate has run
     * initView.
     */
    private View divider;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initView looks up any view.
        setContentView(getLayoutId());
        // Titles and fragments are gathered before initView, because the pager adapter is built
        // from them.
        initData();
        initView();
        initEvent();
        // Runs last, because the indicator builders read mFragments and bind to mViewPager.
        setTabStyle();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initData() {
        mTitles = getTitles();
        mFragments = getFragments();
        // A null list from getFragments becomes empty, so the size calls in the navigator adapters
        // give zero tabs instead of throwing.
        if (mFragments == null) {
            mFragments = new ArrayList<>();
        }
    }

    private void initView() {
        ll_sub_parent=(LinearLayout)findViewById(R.id.ll_sub_parent);
        mIndicator = findViewById(R.id.magic_indicator);
        // A layout from getLayoutId must have view_pager as a CustomViewPager, or the cast or the
        // setAdapter call below fails.
        mViewPager = (CustomViewPager) findViewById(R.id.view_pager);
        vsTop = (ViewStub)findViewById(R.id.vs_top);
        vsBottom = (ViewStub)findViewById(R.id.vs_bottom);
        rl_indicator_layout = (RelativeLayout) findViewById(R.id.rl_indicator_layout);
        this.divider = findViewById(R.id.divider);
        mAdapter = new ViewPagerFragmentPagerAdapter(getSupportFragmentManager(), mTitles, mFragments);
        mViewPager.setAdapter(mAdapter);
    }

    public void showDivider() {
        divider.setVisibility(View.VISIBLE);
    }

    public void hideDivider() {
        divider.setVisibility(View.GONE);
    }

    private void initEvent() {

    }

    protected void initDefaultMagicIndicator(boolean isAdjustMode) {
        // Looks up the same view as initView and stores it back into the field before setting its
        // navigator.
        final MagicIndicator mIndicator = findViewById(R.id.magic_indicator);
        this.mIndicator = mIndicator;
        CommonNavigator commonNavigator = new CommonNavigator(this);
        // The flag is passed straight to CommonNavigator.setAdjustMode.
        commonNavigator.setAdjustMode(isAdjustMode);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                // Colours are read for each title view: index 0 is the normal colour and index 1
                // is the selected colour.
                int[] indicatorTextColors = getIndicatorTextColors();
                simplePagerTitleView.setNormalColor(indicatorTextColors[0]);
                simplePagerTitleView.setSelectedColor(indicatorTextColors[1]);
                simplePagerTitleView.setText(mTitles[index]);
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a tab moves the pager, and the ViewPagerHelper binding below
                        // then moves the indicator to match.
                        mViewPager.setCurrentItem(index);
                    }
                });
                simplePagerTitleView.setBackgroundResource(R.drawable.view_click_ripple_effect_circle_40dp);
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // The line indicator comes from an overridable hook, so subclasses can restyle it
                // without rebuilding the navigator.
                return getDefaultStyleIndicator(context);
            }
        });
        mIndicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(mIndicator, mViewPager);
    }

    protected IPagerIndicator getDefaultStyleIndicator(Context context) {
        LinePagerIndicator indicator = new LinePagerIndicator(context);
        indicator.setMode(LinePagerIndicator.MODE_MATCH_EDGE);
        // The 1dp corner radius is converted to pixels for this device.
        indicator.setRoundRadius(UIUtil.dip2px(context, 1));
        indicator.setColors(getIndicatorColor());
        return indicator;
    }

    /**
     * Returns {normal, selected}. Each entry defaults to white and is replaced by the theme value
     * when the attribute resolves.
     */
    protected int[] getIndicatorTextColors() {
        int[] color = {Color.parseColor("#ffffff"), Color.parseColor("#ffffff")};
        TypedArray typedArray = obtainStyledAttributes(new int[]{R.attr.style_home_table_text_color, R.attr.style_home_table_text_color_select_new});
        if (typedArray != null) {
            color[0] = typedArray.getColor(0, color[0]);
            color[1] = typedArray.getColor(1, color[1]);
            // Recycled after both reads; the TypedArray must not be used after this call.
            typedArray.recycle();
        }
        return color;
    }

    protected int getIndicatorColor() {
        int color = Color.parseColor("#ffffff");
        // Uses the same attribute as the selected tab text, so in the default style the line
        // matches the selected title colour.
        TypedArray typedArray = obtainStyledAttributes(new int[]{R.attr.style_home_table_text_color_select_new});
        if (typedArray != null) {
            color = typedArray.getColor(0, color);
            typedArray.recycle();
        }
        return color;
    }

    protected void initCustomMagicIndicator(boolean isAdjustMode) {
        final MagicIndicator mIndicator = findViewById(R.id.magic_indicator);
        this.mIndicator = mIndicator;
        CommonNavigator commonNavigator = new CommonNavigator(this);
        // Adjust mode is set on here in every case.
        commonNavigator.setAdjustMode(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                // load custom layout
                CommonPagerTitleView commonPagerTitleView = new CommonPagerTitleView(context);
                // A fresh title layout is inflated for each tab; with a null parent, its root
                // layout params are not applied.
                View view = LayoutInflater.from(context).inflate(R.layout.layout_page_title, null);
                final TextView tvTitleText = view.findViewById(R.id.tv_title_text);
                tvTitleText.setText(mTitles[index]);
                commonPagerTitleView.setContentView(view);
                commonPagerTitleView.setOnPagerTitleChangeListener(new CommonPagerTitleView.OnPagerTitleChangeListener() {
                    @Override
                    public void onSelected(int index, int totalCount) {
                        // Both onSelected and onDeselected set the text from attribute 0, so the
                        // text colour does not change; selection shows only through the
                        // background.
                        TypedArray typedArray = obtainStyledAttributes(new int[]{R.attr.style_home_table_text_color, R.attr.style_home_table_text_color_select});
                        if (typedArray != null) {
                            int color = typedArray.getColor(0, Color.parseColor("#ffffff"));
                            tvTitleText.setTextColor(color);
                            typedArray.recycle();
                        }
                        tvTitleText.setBackgroundResource(R.drawable.shape_blood_pressure_dot);
                    }

                    @Override
                    public void onDeselected(int index, int totalCount) {
                        TypedArray typedArray = obtainStyledAttributes(new int[]{R.attr.style_home_table_text_color, R.attr.style_home_table_text_color_select});
                        if (typedArray != null) {
                            int color = typedArray.getColor(0, Color.parseColor("#ffffff"));
                            tvTitleText.setTextColor(color);
                            typedArray.recycle();
                        }
                        // Resource 0 removes the background that onSelected set.
                        tvTitleText.setBackgroundResource(0);

                    }

                    @Override
                    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {

                    }

                    @Override
                    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {

                    }
                });
                commonPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mViewPager.setCurrentItem(index);
                    }
                });

                return commonPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // With no indicator there is no line under the tabs; the selected background is
                // the only mark of the current tab.
                return null;
            }
        });
        mIndicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(mIndicator, mViewPager);
    }


    protected void initBadgeMagicIndicator(boolean is) {
        final MagicIndicator mIndicator = findViewById(R.id.magic_indicator);
        this.mIndicator = mIndicator;
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdjustMode(is);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                // Each title is wrapped in a BadgePagerTitleView; this code sets no badge on it.
                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                // Colours here come from style_home_table_text_color_select, while the default
                // style uses style_home_table_text_color_select_new for selected text.
                TypedArray typedArray = obtainStyledAttributes(new int[]{R.attr.style_home_table_text_color, R.attr.style_home_table_text_color_select});
                if (typedArray != null) {
                    int color = typedArray.getColor(0, Color.parseColor("#ffffff"));
                    int selectColor = typedArray.getColor(1, Color.parseColor("#ffffff"));
                    simplePagerTitleView.setNormalColor(color);
                    simplePagerTitleView.setSelectedColor(selectColor);
                    typedArray.recycle();
                }
                simplePagerTitleView.setText(mTitles[index]);
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mViewPager.setCurrentItem(index);
                    }
                });

                badgePagerTitleView.setInnerPagerTitleView(simplePagerTitleView);
                return badgePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                TypedArray typedArray = obtainStyledAttributes(new int[]{R.attr.style_home_table_text_color_select});
                if (typedArray != null) {
                    int color = typedArray.getColor(0, Color.parseColor("#ffffff"));
                    linePagerIndicator.setColors(color);
                    typedArray.recycle();
                }
                return linePagerIndicator;
            }
        });

        mIndicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(mIndicator, mViewPager);
    }

    /**
     * Called at the end of onCreate, once mViewPager and mFragments are ready, so the indicator
     * builders can be called from here.
     */
    protected abstract void setTabStyle();

    /**
     * May return null, which is treated as an empty list.
     */
    protected abstract List<Fragment> getFragments();

    /**
     * Must provide a title for every fragment index.
     */
    protected abstract String[] getTitles();

    /**
     * An override must supply a layout with every view id that initView looks up.
     */
    protected int getLayoutId() {
        return R.layout.base_viewpager_layout;
    }
}
