/*
 * Shows the user's stored sports records grouped into one ViewPager page per calendar year, with a
 * year title strip above the pages and an empty-state layout when there are no records. refreshUI
 * reads the database through queryAllDatas, fills mYearDatasMap, and rebuilds mTitles, the
 * fragments and the indicator together; MotionHistoryFragment pages receive their year through
 * KEY_YEAR and can reach the grouped records through getYearDatasMap. syncSportHistoryDatas asks
 * MainService to pull new records from the connected device, and EventBus events then trigger
 * refreshUI again or end the sync. stopSyncUI ends the pull-to-refresh and, one second later,
 * dismisses the loading dialog, both on the main-looper handler.
 */
package com.valbelia.fundo.btnotification.newui2.motion.history;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.BaseClientViewPagerAcitivity;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.utils.ToastUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.GpsPointDetailDataDao.Properties;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.LoadingDialog;
import com.valbelia.bluetooth.utils.Log;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class MotionHistoryActivity extends BaseClientViewPagerAcitivity {

    /**
     * Log tag for every message from this screen.
     */
    private static final String TAG = MotionHistoryActivity.class.getSimpleName();

    /**
     * Bundle key under which each page fragment receives its year string, such as "2024".
     */
    public static final String KEY_YEAR = "KEY_YEAR";

    SmartRefreshLayout refreshLayout;

    LinearLayout llTitleLayout;
    TextView tvLeft;
    TextView tvRight;
    TextView tvTitle;
    ImageView ivLeft;
    ImageView ivRight;
    LinearLayout llLeft;
    LinearLayout llRight;
    LinearLayout llMiddle;

    /**
     * Main-looper handler that runs the sync timeout and the delayed dialog dismissal; onDestroy
     * clears it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private RefreshTimeOutRunnable mRefreshTimeOutRunnable = new RefreshTimeOutRunnable();
    private DelayDismissRunnable mDelayDismissRunnable = new DelayDismissRunnable();
    /**
     * After a manual pull-to-refresh, the sync is treated as failed if no finished-sync event
     * arrives within these 30,000 ms.
     */
    private static final int SYNC_DATA_TIME_OUT = 30 * 1000;

    //每年运动历史数据map
    private Map<String, List<GpsPointDetailData>> mYearDatasMap;

    /**
     * Order matters: init creates the map that refreshUI fills, and initView finds refreshLayout
     * and llLeft before initEvent attaches listeners to them. Local records are shown first, then
     * the loading dialog stays up until stopSyncUI dismisses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        initView();
        initEvent();
        refreshUI();
        showLoadingDialog();
        syncSportHistoryDatas();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ui3_motion_history_viewpager_layout;
    }

    @Override
    protected String[] getTitles() {
        return mTitles;
    }

    @Override
    protected List<Fragment> getFragments() {
        return mFragments;
    }

    /**
     * Drops pending timeout and dismiss runnables so they cannot run against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void setTabStyle() {
        initMagicIndicator(false);
    }

    /**
     * A units change only re-renders from the database; no device sync is started.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMeasurementUnit(MessageEvent.MeasurementUnit ev){
        if(ev != null){
            Log.d(TAG,"onMeasurementUnit: ev.getLength() = "+ev.getLength()+",ev.getTemperature() = "+ev.getTemperature());
            refreshUI();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onSyncSportsStatus(MessageEvent.SyncSportsStatus ev){
        if(ev != null){
            Log.d(TAG, "onSyncSportsStatus: ev.syncing = " + ev.syncing);
            // Only the end of a sync is handled, and it is shown as a successful refresh.
            if(!ev.syncing){
                stopSyncUI(true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onSportsDataUpdated(MessageEvent.SportsDataUpdated ev) {
        if (ev != null) {
            Log.d(TAG, "onSportsDataUpdated");
            refreshUI();
        }
    }

    public Map<String, List<GpsPointDetailData>> getYearDatasMap() {
        return mYearDatasMap;
    }

    /**
     * Creates the map only if absent, so it is a LinkedHashMap whose key order follows first
     * insertion.
     */
    private void init() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(BTNotificationApplication.getInstance());
        }

        if (mYearDatasMap == null) {
            mYearDatasMap = new LinkedHashMap<>();
        }
    }

    /**
     * Selects records that are not deleted and whose start time is not later than now, newest
     * first. With a saved device address it keeps that device's records plus every DeviceType "1"
     * record; with no address only DeviceType "1" records. The descending order is what
     * refreshUI's year grouping relies on.
     */
    private void queryAllDatas() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(BTNotificationApplication.getInstance());
        }

        QueryBuilder<GpsPointDetailData> builder = dbHelper.getGpsPointDetailDao().queryBuilder();

        String bAddr = SharedPreUtil.getDeviceAddress(this);

        WhereCondition whereCondition = null;

        if (TextUtils.isEmpty(bAddr)) {
            whereCondition = Properties.DeviceType.eq("1");
        } else {
            whereCondition = builder.or(Properties.Mac.eq(bAddr),
                    Properties.DeviceType.eq("1"));  // 只显示当前mac的运动数据和设备类型为1的数据
        }

        allList = builder
                .where(Properties.Deleted.eq(false))
                .where(whereCondition)
                .where(Properties.StartTime.le(new Date()))    // 当前时间之后的数据不显示
                .orderDesc(Properties.StartTime)
                .list();
    }

    private DBHelper dbHelper;
    private List<GpsPointDetailData> allList;

    /**
     * The vsTop parent check makes the title bar inflate only once.
     */
    private void initView() {
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_layout);
        vsTop.setLayoutResource(R.layout.base_title_layout);
        if (vsTop != null && vsTop.getParent() != null) {
            View inflated = vsTop.inflate();
            initTopView(inflated);
        }
        mViewPager.setScrollable(isScrollable);
    }

    private void initTopView(View mTopView) {
        llTitleLayout = (LinearLayout) mTopView.findViewById(R.id.ll_title_layout);
        tvLeft = (TextView) mTopView.findViewById(R.id.tv_left);
        tvRight = (TextView) mTopView.findViewById(R.id.tv_right);
        tvTitle = (TextView) mTopView.findViewById(R.id.tv_title);
        ivLeft = (ImageView) mTopView.findViewById(R.id.iv_left);
        ivRight = (ImageView) mTopView.findViewById(R.id.iv_right);
        llLeft = (LinearLayout) mTopView.findViewById(R.id.ll_left);
        llRight = (LinearLayout) mTopView.findViewById(R.id.ll_right);
        llMiddle = (LinearLayout) mTopView.findViewById(R.id.ll_middle);

        llMiddle.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.sports_history));
        ivLeft.setVisibility(View.VISIBLE);
    }

    private void initEvent() {
        llLeft.setOnClickListener(clickListener);

        // A refresh starts a sync only when the connectivity state is 2; otherwise the spinner is
        // ended as failed after 2000 ms and a not-connected toast is shown.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                MessageEvent.DeviceConnectivity con = MainService.getDeviceConnectivity(MotionHistoryActivity.this);
                if (con.state == 2) {
                    Log.d(TAG, "onRefresh: syncSportHistoryDatas");
                    syncSportHistoryDatas();
                    // Removing before posting keeps one timeout pending even if the user pulls
                    // repeatedly.
                    mHandler.removeCallbacks(mRefreshTimeOutRunnable);
                    mHandler.postDelayed(mRefreshTimeOutRunnable, SYNC_DATA_TIME_OUT);
                } else {
                    refreshLayout.finishRefresh(2000, false, Boolean.valueOf(false));//传入false表示刷新失败
                    ToastUtils.showShort(mContext, getResources().getString(R.string.not_connected));
                }
            }
        });
    }

    /**
     * Rebuilds the page set from the database. allList is replaced by an empty list when the query
     * yields null, so the loops below can run without null checks.
     */
    private void refreshUI() {
        queryAllDatas();
        if (allList == null) {
            allList = new ArrayList<>();
        }

        List<GpsPointDetailData> tempList = null;
        // Year 0 never equals a real record year, so the first dated record always opens a new
        // list.
        int tempYear = 0;
        GpsPointDetailData pointDetailData;
        for (int i = 0; i < allList.size(); i++) {
            pointDetailData = allList.get(i);
            if (pointDetailData != null) {
                Date startTime = pointDetailData.getStartTime();
                Calendar ca = Calendar.getInstance();
                if (startTime != null) {
                    ca.setTime(startTime);
                    int currentYear = ca.get(Calendar.YEAR);
                    // Because records arrive newest first, same-year records are consecutive and
                    // one change of year opens a new list. Example: records dated March 2024,
                    // January 2024 and December 2023 give {"2024": [first two], "2023": [third]}.
                    // Records without a start time are skipped.
                    if (tempYear != currentYear) {
                        tempList = new ArrayList<>();
                        tempList.add(pointDetailData);
                        // Putting under an existing key replaces that year's list but keeps its
                        // original position in the LinkedHashMap.
                        mYearDatasMap.put(String.valueOf(currentYear), tempList);
                        tempYear = currentYear;
                    } else {
                        if (tempList != null) {
                            tempList.add(pointDetailData);
                        }
                    }
                }
            }
        }

        // Titles follow the map's key order, so with one build from descending records the newest
        // year becomes the first page.
        List<String> titleList = new ArrayList<>();
        for (Map.Entry<String, List<GpsPointDetailData>> map : mYearDatasMap.entrySet()) {
            if (map != null) {
                titleList.add(map.getKey());
            }
        }

        mTitles = new String[titleList.size()];
        for (int i = 0; i < titleList.size(); i++) {
            mTitles[i] = titleList.get(i);
        }

        // Exactly one fragment per title is made, which keeps mFragments.size() equal to
        // mTitles.length; the indicator adapter counts fragments but indexes titles.
        mFragments = new ArrayList<>();
        if (mTitles != null) {
            for (int i = 0; i < mTitles.length; i++) {
                Fragment fragment = MotionHistoryFragment.newInstance();
                Bundle bundle = new Bundle();
                // Only the first page is flagged as the first to load.
                if (i == 0) {
                    bundle.putBoolean("bundle_is_first_load", true);
                }
                bundle.putString(KEY_YEAR, mTitles[i]);
                fragment.setArguments(bundle);
                mFragments.add(fragment);
            }
        }
        // The adapter and the title strip are both rebuilt from the new arrays so that they match.
        mAdapter.setDatas(mTitles, mFragments);
        mAdapter.notifyDataSetChanged();
        initMagicIndicator(false);
        refreshContent();
    }

    /**
     * With records, the pager and year strip are shown and the bottom area shrinks to wrap content
     * or hides its empty-state view. Without records, both are hidden and the bottom area fills
     * the screen with the empty-state layout. A non-null parent means the bottom stub has not been
     * inflated yet; otherwise it is only hidden or shown.
     */
    private void refreshContent() {
        if (allList != null && allList.size() > 0) {
            rl_indicator_layout.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.VISIBLE);
            if (vsBottom != null && vsBottom.getParent() != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vsBottom.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                vsBottom.setLayoutParams(params);
            } else if (vsBottom != null) {
                vsBottom.setVisibility(View.GONE);
            }
        } else {
            rl_indicator_layout.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
            if (vsBottom != null && vsBottom.getParent() != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vsBottom.getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                vsBottom.setLayoutParams(params);
                vsBottom.setLayoutResource(R.layout.ui3_motion_layout_no_history_data);
                vsBottom.inflate();
            } else if (vsBottom != null) {
                vsBottom.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the year title strip as a CommonNavigator bound to mViewPager. The adjust flag
     * decides whether titles share the width evenly; both callers pass false, so titles keep their
     * own width and are aligned to the start.
     */
    private void initMagicIndicator(boolean adjust) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mIndicator.getLayoutParams();
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        mIndicator.setLayoutParams(layoutParams);

        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdjustMode(adjust);   //平分
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                // Each title is the year followed by the localized year word, drawn at 20sp in
                // fake bold, fading between the two colors from getIndicatorTextColors; tapping it
                // jumps to that page.
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);

                final int[] colors = getIndicatorTextColors();
                simplePagerTitleView.setNormalColor(colors[0]);
                simplePagerTitleView.setSelectedColor(colors[1]);

                simplePagerTitleView.setText(mTitles[index]+" "+mContext.getResources().getString(R.string.year));

                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                simplePagerTitleView.getPaint().setFakeBoldText(true);
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewPager.setCurrentItem(index);
                    }
                });
                simplePagerTitleView.setBackgroundResource(R.drawable.view_click_ripple_effect_circle_40dp);
                return simplePagerTitleView;
            }


            // Returning null draws no indicator line under the selected title; only the text color
            // marks it.
            @Override
            public IPagerIndicator getIndicator(Context context) {
                return null;
            }
        });
        mIndicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(mIndicator, mViewPager);
    }

    /**
     * Both colors default to white and are replaced by the theme's style_sub_text_color for normal
     * titles and global_text_color for the selected one; index 0 and 1 follow the attribute
     * array's order.
     */
    @Override
    protected int[] getIndicatorTextColors() {
        final int[] colors = {Color.parseColor("#ffffff"), Color.parseColor("#ffffff")};
        TypedArray typedArray = obtainStyledAttributes(new int[]{R.attr.style_sub_text_color, R.attr.global_text_color});
        if (typedArray != null) {
            colors[0] = typedArray.getColor(0, colors[0]);
            colors[1] = typedArray.getColor(1, colors[1]);
            typedArray.recycle();
        }
        return colors;
    }

    /**
     * Chooses a sync call by the connected device's type. Type 2 devices named in the list below
     * get a not-supported toast and a local refresh; other type 2 devices use syncSportsMtk. Types
     * 3 and 1 resume from the newest stored record. When the device is not bound, missing or not
     * in state 2, a not-connected toast is shown and only local data is refreshed. Any exception
     * is only logged.
     */
    private void syncSportHistoryDatas() {
        Log.d(TAG, "syncSportHistoryDatas");

        try {
            MessageEvent.DeviceConnectivity con = MainService.getDeviceConnectivity(this);
            //已连接
            if (con.bounded && con.leDevice != null && con.state == 2) {
                BluetoothLeDevice leDevice = con.leDevice;
                if (leDevice.getDeviceType() == 2) {
                    if ("K3".equals(leDevice.getName()) || "PH-F3".equals(leDevice.getName()) || "PH-F3_LE".equals(leDevice.getName())
                            || "PH-W5A".equals(leDevice.getName()) || "THCHWATCH M3".equals(leDevice.getName()) || "K3_LE".equals(leDevice.getName())
                            || "MTS036".equals(leDevice.getName())) {
                        Toast.makeText(this, getString(R.string.device_not_support), Toast.LENGTH_SHORT).show();
                        stopSyncUI(false);
                        refreshUI();
                    } else {
                        MainService.syncSportsMtk(null);
                    }
                } else if (leDevice.getDeviceType() == 3) { //07运动
                    // When MainService.SPORT is false no device call is made; the screen just
                    // refreshes locally and reports success.
                    if (!MainService.SPORT) {
                        stopSyncUI(false);
                        refreshUI();
                        Toast.makeText(getApplicationContext(), getString(R.string.data_refresh_success), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (dbHelper == null) {
                        dbHelper = DBHelper.getInstance(BTNotificationApplication.getInstance());
                    }
                    // Looks up this device's newest DeviceType "2" record; its start time is
                    // passed on, or null when none exists. Example: a newest record started on 5
                    // June gives a Calendar set to that moment.
                    List<GpsPointDetailData> gpsData = dbHelper.getGpsPointDetailDao().queryBuilder()
                            .where(Properties.Mac.eq(leDevice.getAddress()))
                            .where(Properties.DeviceType.eq("2"))
                            .orderDesc(Properties.StartTime).limit(1).build().list();
                    Calendar time = null;
                    if (!gpsData.isEmpty()) {
                        time = Calendar.getInstance();
                        time.setTime(gpsData.get(0).getStartTime());
                    }
                    MainService.syncSports07(time);
                } else if (leDevice.getDeviceType() == 1) { // 0A运动
                    if (dbHelper == null) {
                        dbHelper = DBHelper.getInstance(BTNotificationApplication.getInstance());
                    }
                    List<GpsPointDetailData> gpsData = dbHelper.getGpsPointDetailDao().queryBuilder()
                            .where(Properties.Mac.eq(leDevice.getAddress()))
                            .where(Properties.DeviceType.eq("2"))
                            .orderDesc(Properties.StartTime).limit(1).build().list();
                    Calendar time = null;
                    if (!gpsData.isEmpty()) {
                        time = Calendar.getInstance();
                        time.setTime(gpsData.get(0).getStartTime());
                    }
                    MainService.syncSports0A(time);
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.ble_not_connected), Toast.LENGTH_LONG).show();
                stopSyncUI(false);
                refreshUI();
            }
        } catch (Exception e) {
            Log.e(TAG, "syncSportHistoryDatas: error", e);
        }
    }

    /**
     * The refresh spinner ends at once, but the loading dialog is dismissed a second later;
     * re-posting resets that one-second delay when calls overlap.
     */
    private void stopSyncUI(boolean isSuccessToast) {
        refreshLayout.finishRefresh(isSuccessToast);
        mHandler.removeCallbacks(mDelayDismissRunnable);
        mHandler.postDelayed(mDelayDismissRunnable, 1000);
    }

    /**
     * Posted only by the manual-refresh path, to end the spinner as failed after
     * SYNC_DATA_TIME_OUT.
     */
    private class RefreshTimeOutRunnable implements Runnable {

        @Override
        public void run() {
            stopSyncUI(false);
        }
    }

    private class DelayDismissRunnable implements Runnable {

        @Override
        public void run() {
            dismissLoadingDialog();
        }
    }

    LoadingDialog mLoadingDialog;

    /**
     * Reuses an existing dialog and only changes its text, so repeated calls never stack dialogs.
     * Back can cancel it, but touches outside cannot.
     */
    public void showLoadingDialog(String msg) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this, R.style.Custom_Progress, msg);
        } else {
            mLoadingDialog.setText(msg);
        }
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    public void showLoadingDialog() {
        showLoadingDialog(getString(R.string.xsearch_loading));
    }

    /**
     * Nulling the field makes the next show create a new dialog, and makes a second dismiss do
     * nothing.
     */
    public void dismissLoadingDialog() {
        if (mLoadingDialog == null) return;
        mLoadingDialog.cancel();
        mLoadingDialog = null;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rapid repeat taps are ignored before the id is checked, so the back action runs
            // once.
            if (ButtonUtils.isFastDoubleClick()){
                return;
            }
            switch (v.getId()) {
                case R.id.ll_left:
                    finish();
                    break;
            }
        }
    };
}
