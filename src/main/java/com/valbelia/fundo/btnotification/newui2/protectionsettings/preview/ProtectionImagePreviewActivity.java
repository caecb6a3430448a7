/*
 * Full-screen, zoomable preview of several guide images, paged sideways with a dot indicator and
 * an "n/total" counter. onCreate only looks up the views. The pager, adapter and indicator are
 * built when a sticky carousel event arrives, which supplies the image list and clamps the start
 * index. showUI, showTitle and the indicator all read mDatas and mCurrentSelected, so both must be
 * set before showUI runs. Tapping any image closes the activity.
 */
package com.valbelia.fundo.btnotification.newui2.protectionsettings.preview;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obvelio.fundo.activity.BaseActivity;
import com.gyf.immersionbar.ImmersionBar;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.view.CustomViewPager;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.circlenavigator.CircleNavigator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 后台保护图片缩放预览（多张）
 */
@SuppressWarnings("all")
public class ProtectionImagePreviewActivity extends BaseActivity {

    private static final String TAG = ProtectionImagePreviewActivity.class.getSimpleName();
    TextView tvTitle;
    CustomViewPager vpPreview;
    MagicIndicator indicator;

    ProtectionPreviewPagerAdapter mAdapter;
    List<String> mDatas;
    int mCurrentSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_aty_protection_preview);
        // Hides the status bar and fills the screen; the title's top margin is set separately in
        // showUI.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.CENTER);
        initData();
        initView();
        initEvent();

        // Kept after initView: the carousel subscriber calls showUI, which uses tvTitle, vpPreview
        // and indicator.
        registerEventBus();
    }

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected boolean isSetStatusBar() {
        return false;
    }

    private void setCustomStatusBar() {
        ImmersionBar
                .with(this)
                .init();
    }

    private void initData() {
        if (mDatas == null) {
            mDatas = new ArrayList<>();
        }
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_title);
        vpPreview = findViewById(R.id.vp_preview);
        indicator = findViewById(R.id.indicator);
    }

    private void initEvent() {
        vpPreview.addOnPageChangeListener(mPageChangeListener);
    }

    // 指示器
    private void initIndicator() {
        // One circle per image; tapping a circle moves the pager to that page, and
        // ViewPagerHelper.bind keeps the highlighted circle in step with swipes.
        CircleNavigator circleNavigator = new CircleNavigator(this);
        circleNavigator.setCircleCount(mDatas.size());
        circleNavigator.setCircleColor(Color.WHITE);
        circleNavigator.setCircleClickListener(new CircleNavigator.OnCircleClickListener() {
            @Override
            public void onClick(int index) {
                vpPreview.setCurrentItem(index);
            }
        });
        indicator.setNavigator(circleNavigator);
        ViewPagerHelper.bind(indicator, vpPreview);
    }

    private void showUI() {
        // Lowers the counter by the status bar height.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
        lp.topMargin = getStatusBarHeight();
        tvTitle.setLayoutParams(lp);

        mAdapter = new ProtectionPreviewPagerAdapter(mDatas);
        vpPreview.setAdapter(mAdapter);

        initIndicator();

        // Called directly because no page-change callback is guaranteed when the pager simply
        // starts on page 0.
        showTitle(mCurrentSelected);

        // Skipped for an empty list, where the clamped index is 0 but no page exists.
        if (mDatas.size() > 0 && mCurrentSelected < mDatas.size()) {
            vpPreview.setCurrentItem(mCurrentSelected);
        }

        mAdapter.setItemClickListener(new ProtectionPreviewPagerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                finish();
            }
        });
    }

    private int getStatusBarHeight() {
        // Reads the platform's own status_bar_height dimension, in pixels, through the system
        // resources.
        Resources resources = Resources.getSystem();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    private void showTitle(int position) {
        // Converts the 0-based page to a 1-based counter: page 0 of 3 gives "1/3", an index of 3
        // is capped to "3/3", and an empty list gives a hidden "0/0".
        int pagePos = mDatas.size() > 0 ? position + 1 : 0;
        if (pagePos > mDatas.size()) {
            pagePos = mDatas.size();
        }
        tvTitle.setText(pagePos + "/" + mDatas.size());
        tvTitle.setVisibility(mDatas.size() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener added in initEvent.
        vpPreview.removeOnPageChangeListener(mPageChangeListener);
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            showTitle(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Sticky delivery on the main thread lets the image list be posted before this activity
     * starts.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onProtectionCarouselEvent(MessageEvent.ProtectionCarouselEvent event) {
        CarouselEntity entity = event.carouselEntity;
        mCurrentSelected = entity.currentSelected;
        mDatas = entity.srcArr;
        if (mDatas == null) {
            mDatas = new ArrayList<>();
        }
        // Clamps the start index into the list: index 5 with three images becomes 2; with no
        // images it becomes -1, and the next check raises it to 0.
        if (mCurrentSelected >= mDatas.size()) {
            mCurrentSelected = mDatas.size() - 1;
        }
        if (mCurrentSelected < 0) {
            mCurrentSelected = 0;
        }
        showUI();
    }
}
