/*
 * Shows the stored sport records of the bound device as an expandable list grouped by month, with
 * a header holding the total distance, and starts sport syncs from the device. On first load the
 * page content is inflated from a ViewStub. Records are then read from the database for the saved
 * device address, deduplicated, summed into minimum, maximum and total distance, grouped by month
 * and handed to the adapter. EventBus subscriptions drive most later work: connectivity events
 * clear or reload the list, and a stage counter advanced by connectivity, firmware and
 * adaptive-info events decides when an automatic sync runs. A sync started by the sync button or
 * by pull-to-refresh spins the sync icon until a sync-status event, the 30-second refresh timeout
 * or a three-minute fallback stops it.
 */
package com.valbelia.fundo.btnotification.newui2.sport;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.BaseFragment;
import com.valbelia.fundo.btnotification.newui.base.OnHiddenPageListener;
import com.valbelia.fundo.btnotification.newui.home.SportGroupItemEntity;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.utils.DateUtils;
import com.valbelia.utils.TextSizeUtils;
import com.valbelia.utils.ToastUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.pelrinor.map.dialog.AlertDialog;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.GpsPointDetailDataDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.valbelia.bluetooth.utils.Log;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;
import com.pelrinor.weloopbtsmartdevice.view.CustomProgress;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.greendao.query.QueryBuilder;

public class SportExpandableFragmentUI2 extends BaseFragment implements OnHiddenPageListener {

    /**
     * Posted on the main handler each time a pull-to-refresh starts a sync. It is removed before
     * each repost, so at most one copy is pending.
     */
    RefreshTimeOutRunnable refreshTimeOutRunnable = new RefreshTimeOutRunnable();

    private final static String TAG = SportExpandableFragmentUI2.class.getSimpleName();
    RxPermissions mRxPermissions;

    Context mContext;

    private DBHelper dbHelper;

    private List<GpsPointDetailData> allList;//数据库返回的原始数据
    private List<GpsPointDetailData> allListOkLast;//去重后最终展示的数据

    private List<MultiItemEntity> mDatas;//recyclerview真正需要列示的数据
    /**
     * Recomputed by queryAllDatas and calculateDistance. Only records whose sport type passes
     * SportUtils.isShowDistance count toward any of the three, and each starts at zero before a
     * recompute.
     */
    private Double maxDistance=0D,minDistance=0D,totalDistance=0D;
    /**
     * Goes from 0 to 3. 1 is set when state 2 is reported, 2 once firmware info exists, and 3 once
     * adaptive info exists. An automatic sync can only run at stage 3.
     */
    private int deviceStage;
    /**
     * Set by onHidden and cleared by onPageShow. While it is true, a sync that stage 3 would start
     * is kept pending in shouldDoSync instead.
     */
    private boolean isPageHidden;
    /**
     * Previous connectivity event, compared with each new one in onDeviceConnectivity to detect
     * changes in bound and state.
     */
    private MessageEvent.DeviceConnectivity deviceConnectivity;
    ImageView ivBg;
    ImageView ivCustomLogo;
    RelativeLayout rlTitleLayout;
    TextView tvSubTitle;
    TextView tvTitle;
    View dataSynchronizationIconLayout;
    ImageView dataSynchronizationIcon;
    Animation operatingAnim;
    TextView dataSynchronizationText;
    TextView tvLoading;
    ViewStub vsContent;
    SmartRefreshLayout refreshLayout;

    RecyclerView rvSportHistory;
    private SportExpandableHistoryAdapterUI2 mAdapter;
    private LinearLayoutManager mLayoutManager;
    TextView tvTotalDistance;
    TextView tvDistanceUnit;
    TextView tvTotalDistanceDescribe;
    RelativeLayout rlSportHeader;
    ImageView ivSportHeader;


    LinearLayout llNoData;
    ImageView ivNoData;
    TextView tvTotalDistanceNoData;
    TextView tvDistanceUnitNoData;
    TextView tvTotalDistanceDescribeNoData;
    RelativeLayout rlSportHeaderNoData;
    ImageView ivSportHeaderNoData;

    private static final int MSG_QUERY_DATA=0x0b;

    private BluetoothAdapter mBluetoothAdapter = null;

    public Dialog dialogLoading;

    /**
     * Set when state changes to 2 from another value. Cleared only after syncDatas actually runs
     * from stage 3 or from onPageShow.
     */
    private boolean shouldDoSync;

    /**
     * Milliseconds before a pull-to-refresh spinner that is still running is ended as failed.
     */
    private static final int SYNC_DATA_TIME_OUT = 30000;

    /**
     * Ends the pull-to-refresh as failed when stopSyncUI has not already cancelled this runnable
     * within SYNC_DATA_TIME_OUT.
     */
    private class RefreshTimeOutRunnable implements Runnable {
        @Override
        public void run() {
            refreshLayout.finishRefresh(false);
        }
    }

    public static SportExpandableFragmentUI2 newInstance(){
        SportExpandableFragmentUI2 sportExpandableFragment = new SportExpandableFragmentUI2();
        return sportExpandableFragment;
    }


    /**
     * Runs on the main looper, so queryAllDatas and the adapter updates it triggers always happen
     * on the UI thread. Only MSG_QUERY_DATA is acted on.
     */
    Handler mHandler= new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==MSG_QUERY_DATA){
                queryAllDatas();
            }
        }

    };


    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        setContentView(R.layout.ui2_fragment_sport_expandable);
        ivBg = findViewById(R.id.iv_bg);
        tvLoading = findViewById(R.id.tv_loading);
        vsContent = findViewById(R.id.vs_content);
        mContext = getActivity();
    }

    @Override
    public void onLoadPage() {
        initPage();
    }

    /**
     * Waits 80 ms, then does the full setup only on the first load. A ViewStub keeps a parent only
     * until it is inflated, so every later load goes to onPageShow.
     */
    private void initPage(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(vsContent!=null&&vsContent.getParent()!=null) {
                    vsContent.inflate();
                    tvLoading.setVisibility(View.GONE);
                    // The order matters: initData creates mDatas before initView builds the
                    // adapter on it, initEvent needs mAdapter and refreshLayout from initView, and
                    // initSome creates dbHelper before onPageInitEnd queries.
                    init();
                    initData();
                    initView();
                    initEvent();
                    initSome();
                    onPageInitEnd();
                }else{
                    onPageShow();
                }
            }
        }, 80);
    }

    private void init(){
        initAnim();
    }

    private void initAnim(){
        // A linear interpolator keeps the rotation of the sync icon at an even speed instead of
        // easing at each turn.
        operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate359);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
    }

    /**
     * Each list is created only when it is null, so a repeated call keeps the same instances,
     * including the mDatas the adapter was built with.
     */
    private void initData(){
        if(allList==null){
            allList=new ArrayList<>();
        }
        if(allListOkLast==null){
            allListOkLast=new ArrayList<>();
        }
        if(mDatas==null){
            mDatas=new ArrayList<>();
        }
        mRxPermissions = new RxPermissions(getActivity());
    }

    private void initView(){
        rlTitleLayout = findViewById(R.id.rl_title_layout);

        tvSubTitle = findViewById(R.id.tv_sub_title);
        tvTitle = findViewById(R.id.tv_title);
        dataSynchronizationIconLayout = findViewById(R.id.data_synchronization_icon_layout);
        dataSynchronizationIcon = findViewById(R.id.data_synchronization_icon);
        dataSynchronizationText = findViewById(R.id.data_synchronization_text);
        ivCustomLogo = findViewById(R.id.iv_custom_logo);
        refreshLayout = findViewById(R.id.refresh_layout);

        rvSportHistory = findViewById(R.id.rv_sport_history);

        llNoData = findViewById(R.id.ll_no_data);
        ivNoData = findViewById(R.id.iv_no_data);
        // The no-data views are looked up in the page layout before initHeaderView runs, because
        // updateUI writes to them. They share ids with the header views, which initHeaderView
        // looks up in the separately inflated header instead.
        tvTotalDistanceNoData = findViewById(R.id.tv_total_distance);
        tvDistanceUnitNoData = findViewById(R.id.tv_distance_unit);
        tvTotalDistanceDescribeNoData = findViewById(R.id.tv_total_distance_describe);
        rlSportHeaderNoData = findViewById(R.id.rl_sport_header);
        ivSportHeaderNoData = findViewById(R.id.iv_sport_header);

        dataSynchronizationIcon.setImageResource(R.drawable.btn_tongbu);
        showTitleTime();
        tvTitle.setText(getResources().getString(R.string.sport_text));
        TextSizeUtils.setAdaptiveTextSize(tvTitle, 16);

        refreshDeviceConnectStatus();

        // Inflated with no parent; the adapter attaches it as the list header below.
        View headerList = LayoutInflater.from(getActivity()).inflate(R.layout.ui2_layout_sport_header, null);
        initHeaderView(headerList);

        mAdapter=new SportExpandableHistoryAdapterUI2(mDatas,maxDistance,minDistance);
        mLayoutManager = new LinearLayoutManager(getActivity());
        rvSportHistory.setLayoutManager(mLayoutManager);
        ((DefaultItemAnimator) rvSportHistory.getItemAnimator()).setSupportsChangeAnimations(false);
        //设置Adapter中header view,
        if (mAdapter.getHeaderLayoutCount()==0){
            mAdapter.addHeaderView(headerList);
        }
        rvSportHistory.setAdapter(mAdapter);

        //切换列表与无数据视图
        refreshContent();
        // In the custom-app branch, title and header backgrounds become transparent, the
        // decorative header images are hidden, the launcher logo is shown, and all title and
        // distance texts turn black.
        if(BTNotificationApplication.getInstance().mIsCustomApp) {
            loadBg();
            int parseColor = getResources().getColor(R.color.transparent);

            rlTitleLayout.setBackgroundColor(parseColor);
            rlSportHeaderNoData.setBackgroundColor(parseColor);
            ivSportHeaderNoData.setVisibility(View.GONE);
            ivNoData.setVisibility(View.GONE);

            rlSportHeader.setBackgroundColor(parseColor);
            ivSportHeader.setVisibility(View.GONE);
            ivCustomLogo.setImageResource(R.drawable.ic_launcher);
            ivCustomLogo.setVisibility(View.VISIBLE);
            tvTitle.setTextColor(mContext.getResources().getColor(R.color.common_text_color_black));
            tvSubTitle.setTextColor(mContext.getResources().getColor(R.color.common_text_color_black));
            tvTotalDistance.setTextColor(mContext.getResources().getColor(R.color.common_text_color_black));
            tvDistanceUnit.setTextColor(mContext.getResources().getColor(R.color.common_text_color_black));
            tvTotalDistanceDescribe.setTextColor(mContext.getResources().getColor(R.color.common_text_color_black));
            tvTotalDistanceNoData.setTextColor(mContext.getResources().getColor(R.color.common_text_color_black));
            tvDistanceUnitNoData.setTextColor(mContext.getResources().getColor(R.color.common_text_color_black));
            tvTotalDistanceDescribeNoData.setTextColor(mContext.getResources().getColor(R.color.common_text_color_black));

        }else {
            // The title bar and header take the theme's title-bar color, with white as the
            // fallback when the attribute has no value.
            TypedArray obtain = getActivity().obtainStyledAttributes(new int[]{R.attr.style_default_title_bar_color});
            if (obtain != null){
                int parseColor = obtain.getColor(0, Color.parseColor("#ffffff"));
                rlTitleLayout.setBackgroundColor(parseColor);
                rlSportHeader.setBackgroundColor(parseColor);
                obtain.recycle();
            }

            ivSportHeaderNoData.setVisibility(View.VISIBLE);
            ivNoData.setVisibility(View.VISIBLE);

            ivSportHeader.setVisibility(View.VISIBLE);
            ivCustomLogo.setVisibility(View.GONE);
        }

    }

    private void refreshDeviceConnectStatus() {
        // When a device is bound, the button shows the sync icon and text; otherwise it shows the
        // add-device icon and text. Theme attributes 0 and 1 supply the icons, with built-in
        // drawables as fallbacks.
        boolean bounded = MainService.getDeviceConnectivity(getContext()).bounded;
        TypedArray obtain = mContext.obtainStyledAttributes(new int[]{R.attr.style_home_data_sync_icon, R.attr.style_home_add_device_icon});
        if (obtain != null){
            if (bounded){
                dataSynchronizationIcon.setImageResource(obtain.getResourceId(0,R.drawable.btn_tongbu));
                dataSynchronizationText.setText(R.string.data_synchronization);
            }else {
                dataSynchronizationIcon.setImageResource(obtain.getResourceId(1,R.drawable.btn_tianjia));
                dataSynchronizationText.setText(R.string.bind_equipment);
            }
            obtain.recycle();
        }
    }

    /**
     * Only the formateDateCommonUse result for the current time reaches the subtitle. The event
     * handler calls this again when it receives REFRESH_TIME_UI.
     */
    private void showTitleTime(){
        Calendar instance = Calendar.getInstance();
        DateUtils.getDayForWeek(getActivity(),instance.getTime());
        if(Utils.getLanguage().contains("zh")){
            DateUtils.formateDate_YearMonthDay(instance.getTime());
        }else{
            DateUtils.formateDate_YearMonthDay(instance.getTime());
        }
        tvSubTitle.setText(DateUtils.formateDateCommonUse(instance.getTime()));
    }

    /**
     * Stretches the default background drawable to fill ivBg, with Glide caching it on disk.
     */
    private void loadBg() {
        ivBg.setScaleType(ImageView.ScaleType.FIT_XY);
        RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL);
        Glide.with(mContext).
                load(R.drawable.shape_default_bg).
                apply(options).
                into(ivBg);
    }

    private void initHeaderView(View headerList){
        tvTotalDistance = headerList.findViewById(R.id.tv_total_distance);
        tvDistanceUnit = headerList.findViewById(R.id.tv_distance_unit);
        tvTotalDistanceDescribe = headerList.findViewById(R.id.tv_total_distance_describe);
        rlSportHeader = headerList.findViewById(R.id.rl_sport_header);
        ivSportHeader = headerList.findViewById(R.id.iv_sport_header);
        updateUI();
    }

    /**
     * Metric is used unless the stored USER/METRIC parameter is something other than "YES", which
     * is also its default. For example, totalDistance 9200 gives the string "9.2" for
     * Utils.setformat with precision 2, shown with "km". The no-data texts always show 0.00.
     */
    private void updateUI(){
        if ("YES".equals(SharedPreUtil.getParam(mContext, "USER", "METRIC", "YES"))){
            tvTotalDistance.setText(Utils.setformat(2, totalDistance / 1000 + ""));
            tvDistanceUnit.setText("km");
            tvTotalDistanceNoData.setText("0.00");
            tvDistanceUnitNoData.setText("km");
        }else {
            tvTotalDistance.setText(Utils.setformat(2, Utils.getUnit_km(totalDistance / 1000) + ""));
            tvDistanceUnit.setText("mile");
            tvTotalDistanceNoData.setText("0.00");
            tvDistanceUnitNoData.setText("mile");
        }
    }

    /**
     * A null or empty deduplicated list hides the list and shows the no-data layout; any record
     * reverses this.
     */
    private void refreshContent() {
        if(allListOkLast == null || allListOkLast.size() <= 0) {
            rvSportHistory.setVisibility(View.GONE);
            llNoData.setVisibility(View.VISIBLE);
        } else {
            rvSportHistory.setVisibility(View.VISIBLE);
            llNoData.setVisibility(View.GONE);
        }
    }

    private void initEvent(){
        dataSynchronizationIconLayout.setOnClickListener(clickListener);

        //点击进入详情，长按删除
        mAdapter.setChildClickListener(new SportExpandableHistoryAdapterUI2.OnChildClickListener() {
            @Override
            public void onItemClick(View view, int position, GpsPointDetailData gpsPointDetailData) {
                if(ButtonUtils.isFastDoubleClick()){
                    return;
                }
                // Only rows whose right arrow is visible open the detail screen; taps on other
                // rows are ignored.
                if (view.findViewById(R.id.iv_right_arrow).getVisibility()!=View.VISIBLE){
                    return;
                }
                Intent intent = new Intent();
                // The detail activity receives the whole record under the extra key "Vo".
                intent.putExtra("Vo",gpsPointDetailData);
                intent.setClass(mContext, SportDetailListActivity.class);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position, GpsPointDetailData gpsPointDetailData) {
                Log.e(TAG, "item长按效果");
                new AlertDialog(mContext).builder().setTitle(getString(R.string.prompt)).setMsg(getString(R.string.delete_history_data))
                        .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // The row is flagged as deleted in the database, and the on-screen
                                // list is then changed locally rather than re-queried.
                                long id = gpsPointDetailData.getId();
                                dbHelper.markDeleteGpsPointDetailData(id);
                                // If the record is not in allListOkLast, nothing on screen
                                // changes. The flagged row only disappears at the next query,
                                // since that query filters out deleted rows.
                                if(getRealPosition(gpsPointDetailData)!=-1){
                                    allListOkLast.remove(getRealPosition(gpsPointDetailData));
                                    calculateDistance();//重新计算距离和最大最小距离
                                    convertDatas();
                                    notifyDatas();
                                    updateUI();
                                    refreshContent();
                                }
                            }
                        }).setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                    }
                }).show();
            }
        });


        refreshLayout.setOnRefreshListener(new OnRefreshListener(){

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Only state 2 starts a sync and arms the 30-second timeout. Any other state ends
                // the refresh as failed after 2000 ms and shows the not-connected toast.
                int state = MainService.getDeviceConnectivity(getContext()).state;
                if (state == 2) {
                    syncDatas();
                    mHandler.removeCallbacks(refreshTimeOutRunnable);
                    mHandler.postDelayed(refreshTimeOutRunnable, SYNC_DATA_TIME_OUT);
                } else {
                    refreshLayout.finishRefresh(2000, false, false);
                    ToastUtils.showShort(mContext, getResources().getString(R.string.not_connected));
                }
            }
        });

    }


    /**
     * Linear search by id through the deduplicated list. Returns -1 when either the list or the
     * argument is null, or when no id matches.
     */
    private int getRealPosition(GpsPointDetailData gpsPointDetailData){
        int index=-1;
        if(allListOkLast!=null&&gpsPointDetailData!=null){
            for (int i = 0; i < allListOkLast.size(); i++) {
                GpsPointDetailData gpspointdetailVo=allListOkLast.get(i);
                if(gpspointdetailVo!=null&&gpspointdetailVo.getId()==gpsPointDetailData.getId()){
                    index=i;
                    break;
                }
            }
        }
        return index;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the sync button layout is handled; fast repeat taps are dropped.
            switch (v.getId()) {
                case R.id.data_synchronization_icon_layout:
                    if (ButtonUtils.isFastDoubleClick()) {
                        return;
                    }
                    clickRight();
                    break;
                default:
                    break;
            }
        }
    };

    private void clickRight() {
        // With a bound device the button syncs; otherwise it posts an event asking for the
        // device-linking screen.
        if (MainService.getDeviceConnectivity(getContext()).bounded) {
            syncDatas();
        } else {
            EventBus.getDefault().post(new MessageEvent.StartLinkDeviceActivity());
        }
    }

    private void initSome(){
        // The loading dialog is created here; showLoadingDialog and dismissLoadingDialog only act
        // on it if it is not null.
        dialogLoading = CustomProgress.show(getActivity(), getString(R.string.sync_datas), null);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(dbHelper==null){
            dbHelper=DBHelper.getInstance(BTNotificationApplication.getInstance());
        }
    }

    /**
     * Registration comes first so sticky events can reach the page. The list is loaded only when a
     * device has already been bound.
     */
    private void onPageInitEnd() {
        registerEventBus();

        showContent();

        if(SharedPreUtil.alreadyBoundDevice(getContext())) {
            queryAllDatas();
        }
    }
    /**
     * Rebuilds everything the list shows, from the database query through deduplication, distance
     * totals, month groups, adapter refresh, header text and the no-data switch.
     */
    private void queryAllDatas(){
        if(dbHelper==null){
            dbHelper=DBHelper.getInstance(BTNotificationApplication.getInstance());
        }
        QueryBuilder<GpsPointDetailData> queryBuilder=dbHelper.getGpsPointDetailDao().queryBuilder();
        // Keeps only rows for the saved device address that are not flagged deleted, with the
        // newest start time first.
        allList=queryBuilder.where(GpsPointDetailDataDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication
                        .getInstance())))
                .where(GpsPointDetailDataDao.Properties.Deleted.eq(false))
                .orderDesc(GpsPointDetailDataDao.Properties.StartTime)
                .list();

        // The outputs are reset so that a re-query replaces the previous list and totals instead
        // of adding to them.
        allListOkLast.clear();
        maxDistance=0D;
        minDistance=0D;
        totalDistance=0D;

        if(allList!=null){
            int eachCount=0;

            //按 mac + 日期 + 开始时间(秒) 去重，保留原有顺序
            List<GpsPointDetailData> keyUniqueList = new ArrayList<>();
            // A LinkedHashMap keeps the position where a key first appeared but stores the last
            // record seen for it. For example, records A and C with the same key and B with
            // another key in the order A, B, C give C, B.
            Map<String, GpsPointDetailData> map = new LinkedHashMap<>();
            for (GpsPointDetailData gpsPointDetailData : allList) {
                // Start time is cut to whole seconds, so two records with the same mac and date
                // whose start times fall in the same second count as one.
                String constantKey = gpsPointDetailData.getMac() + gpsPointDetailData.getDate() + gpsPointDetailData.getStartTime().getTime() / 1000;
                map.put(constantKey, gpsPointDetailData);
            }
            Set<Map.Entry<String, GpsPointDetailData>> entries = map.entrySet();
            for (Map.Entry<String, GpsPointDetailData> entry : entries) {
                keyUniqueList.add(entry.getValue());
            }

            for (int i = 0; i < keyUniqueList.size(); i++) {
                GpsPointDetailData gpsPointDetailData= keyUniqueList.get(i);
                allListOkLast.add(gpsPointDetailData);
                if(SportUtils.isShowDistance(Utils.toint(gpsPointDetailData.getSportType()))) {
                    // eachCount makes the first distance-showing record seed minDistance. Without
                    // it, the minimum would stay at its starting zero for non-negative distances.
                    // Distances 3000, 1200 and 5000 give min 1200, max 5000 and total 9200.
                    if (eachCount == 0) {
                        minDistance = gpsPointDetailData.getDistance();
                        eachCount = 1;
                    }
                    if (gpsPointDetailData.getDistance() > maxDistance) {
                        maxDistance = gpsPointDetailData.getDistance();
                    }
                    if (gpsPointDetailData.getDistance() < minDistance) {
                        minDistance = gpsPointDetailData.getDistance();
                    }
                    totalDistance += gpsPointDetailData.getDistance();
                }
            }
        }

        convertDatas();
        notifyDatas();
        updateUI();
        refreshContent();
    }

    /**
     * Applies the same distance rules as queryAllDatas to the current deduplicated list, skipping
     * null entries. It is used after a local deletion so the totals match the remaining rows
     * without a new query.
     */
    private void calculateDistance(){

        maxDistance=0D;
        minDistance=0D;
        totalDistance=0D;

        if(allListOkLast!=null&&allListOkLast.size()>0){
            int eachCount=0;
            for (int i = 0; i < allListOkLast.size(); i++) {
                GpsPointDetailData gpsPointDetailData= allListOkLast.get(i);
                if(gpsPointDetailData!=null){
                    if(SportUtils.isShowDistance(Utils.toint(gpsPointDetailData.getSportType()))) {
                        if (eachCount == 0) {
                            minDistance = gpsPointDetailData.getDistance();
                            eachCount = 1;
                        }
                        if (gpsPointDetailData.getDistance() > maxDistance) {
                            maxDistance = gpsPointDetailData.getDistance();
                        }
                        if (gpsPointDetailData.getDistance() < minDistance) {
                            minDistance = gpsPointDetailData.getDistance();
                        }
                        totalDistance += gpsPointDetailData.getDistance();
                    }
                }
            }
        }

    }

    /**
     * Passes the rebuilt groups to the adapter, expands every group so all records are visible,
     * and rebinds the whole list.
     */
    private void notifyDatas(){
        mAdapter.setDatas(mDatas);
        mAdapter.expandAll();
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Builds the groups from runs of consecutive records that share the first seven characters of
     * their date string. A new group starts whenever that prefix changes, and its groupPosition
     * counts up from 0.
     */
    private void convertDatas(){
        mDatas.clear();
        if(allListOkLast!=null&&allListOkLast.size()>0){
            SportGroupItemEntity sportGroupItem=null;
            int count=0;
            String yearMonth;
            yearMonth="";
            for (int i = 0; i < allListOkLast.size(); i++) {
                GpsPointDetailData gpsPointDetailData= allListOkLast.get(i);
                if(gpsPointDetailData!=null){
                    //根据年月份进行盛放组数据
                    String selectDate=gpsPointDetailData.getDate().substring(0, 7);
                    // Prefixes X, X, Y produce two groups: position 0 with two records and
                    // position 1 with one. A prefix that reappears after a different one starts
                    // another group.
                    if(!yearMonth.equals(selectDate)){
                        yearMonth =selectDate;
                        sportGroupItem=new SportGroupItemEntity();
                        sportGroupItem.groupPosition=count++;
                        sportGroupItem.sportDate=DateUtils.formateDate_YearMonth(yearMonth);
                        sportGroupItem.addSubItem(gpsPointDetailData);
                        mDatas.add(sportGroupItem);
                    }else {
                        sportGroupItem.addSubItem(gpsPointDetailData);
                    }
                }
            }

        }
    }


    /**
     * Stops the sync animation if nothing else has stopped it within the three-minute window set
     * in startSync.
     */
    private Runnable failSyncRunnable = new Runnable() {
        @Override
        public void run() {
            stopSyncUI();
        }
    };

    private void startSync() {
        startSyncUI();

        /**
         * 超时后停止同步动画
         */
        mHandler.removeCallbacks(failSyncRunnable);
        // 3 * 60 * 1000 = 180000 ms. The earlier copy is removed first, so each new sync restarts
        // the full window.
        mHandler.postDelayed(failSyncRunnable, 3 * 60 * 1000);
    }

    /**
     * 同步运动数据提示
     */
    private void startSyncUI() {
        // Starting only when no animation is attached avoids restarting the spin on repeated
        // status events. The button stays unclickable while the icon spins.
        if (dataSynchronizationIcon.getAnimation() == null) {
            dataSynchronizationIconLayout.setClickable(false);
            dataSynchronizationIcon.startAnimation(operatingAnim);
        }
    }

    private void stopSyncUI() {
        // Re-enables the button, cancels the pull-to-refresh timeout and ends any running refresh
        // as finished.
        dataSynchronizationIconLayout.setClickable(true);
        dataSynchronizationIcon.clearAnimation();
        mHandler.removeCallbacks(refreshTimeOutRunnable);
        refreshLayout.finishRefresh();
    }

    /**
     * 同步数据
     */
    private void syncDatas(){
        // Needs a bound device with a non-null leDevice and state 2; otherwise it shows a toast
        // and returns. Device types 2, 3 and 1 each use a different MainService call, and any
        // other type does nothing.
        try {
            MessageEvent.DeviceConnectivity deviceConnectivity = MainService.getDeviceConnectivity(getContext());
            if (!deviceConnectivity.bounded || deviceConnectivity.leDevice == null || deviceConnectivity.state != 2) {
                Toast.makeText(getApplicationContext(), getString(R.string.ble_not_connected), Toast.LENGTH_LONG).show();
                return;
            }
            BluetoothLeDevice leDevice = deviceConnectivity.leDevice;
            if (leDevice.getDeviceType() == 2) {
                    // The listed device names get a not-supported toast and a reload of local data
                    // instead of a sync.
                    if (  "K3".equals(leDevice.getName()) //过滤K3
                            || "PH-F3".equals(leDevice.getName()) //过滤PH-F3
                            || "PH-F3_LE".equals(leDevice.getName()) //过滤PH-F3_LE
                            || "PH-W5A".equals(leDevice.getName())
                            || "THCHWATCH M3".equals(leDevice.getName()) //过滤M3
                            || "K3_LE".equals(leDevice.getName()) //K3_LE
                            || "MTS036".equals(leDevice.getName())) //MTS036

                    {
                        Toast.makeText(getActivity(), getString(R.string.device_not_support), Toast.LENGTH_SHORT).show();
                        queryAllDatas();
                        return;
                    }
                MainService.syncSportsMtk(null);
                startSync();
            } else if (leDevice.getDeviceType() == 3) {
                // When MainService.SPORT is false, no device sync happens. The local list is
                // reloaded, the animation is stopped and a success toast is shown.
                if (!MainService.SPORT) {
                    queryAllDatas();
                    stopSyncUI();
                    Toast.makeText(getApplicationContext(), getString(R.string.data_refresh_success), Toast.LENGTH_LONG).show();
                    return;
                }
                Calendar calendar = null;
                if (dbHelper == null) {
                    dbHelper = DBHelper.getInstance(getContext());
                }
                // Uses the start time of the newest record for this address as the sync starting
                // point, or null when there is none. This query does not filter out rows flagged
                // deleted.
                List<GpsPointDetailData> list = dbHelper.getGpsPointDetailDao().queryBuilder().where(GpsPointDetailDataDao.Properties.Mac.eq(leDevice.getAddress())).orderDesc(GpsPointDetailDataDao.Properties.StartTime).limit(1).build().list();
                if (!list.isEmpty()) {
                    calendar = Calendar.getInstance();
                    calendar.setTime(list.get(0).getStartTime());
                }
                MainService.syncSports07(calendar);
                startSync();
            } else if (leDevice.getDeviceType() == 1) {
                // Same starting-point lookup as for type 3, passed to syncSports0A.
                if (dbHelper == null) {
                    dbHelper = DBHelper.getInstance(getContext());
                }
                List<GpsPointDetailData> list = dbHelper.getGpsPointDetailDao().queryBuilder().where(GpsPointDetailDataDao.Properties.Mac.eq(leDevice.getAddress())).orderDesc(GpsPointDetailDataDao.Properties.StartTime).limit(1).build().list();
                Calendar calendar = null;
                if (!list.isEmpty()) {
                    calendar = Calendar.getInstance();
                    calendar.setTime(list.get(0).getStartTime());
                }
                MainService.syncSports0A(calendar);
                startSync();
            }
        } catch (Exception e) {
            // Any exception in the sync path is logged and swallowed, so the caller's UI state is
            // left as it was.
            Log.e(TAG, "syncDatas: error", e);
        }
    }


    /**
     * Also called by initPage on every load after the first. It runs a sync that stage 3 left
     * pending while the page was hidden.
     */
    public void onPageShow(){
        isPageHidden = false;
        if(shouldDoSync && deviceStage == 3){
            syncDatas();
            shouldDoSync = false;
        }
    }

    @Override
    public void onHidden() {
        // Only records the flag; a sync that is already running continues.
        isPageHidden = true;
    }

    private void showContent(){
        tvLoading.setVisibility(View.GONE);
    }

    /**
     * Queues the database reload on the handler instead of running it inside the event callback.
     */
    private void sendMsgQueryDayta(){
        Message message=Message.obtain();
        message.what = MSG_QUERY_DATA;
        mHandler.sendMessage(message);
    }


    @Override
    public boolean isRegisterEventBus() {
        return false;
    }

    @Override
    public void onDestroy() {
        // Removes the three-minute fallback so stopSyncUI cannot run after the fragment is
        // destroyed.
        mHandler.removeCallbacks(failSyncRunnable);
        super.onDestroy();
    }

    private void  showLoadingDialog(){
        // Shows the dialog only when it exists and is not already showing.
        if(dialogLoading!=null&&!dialogLoading.isShowing()){
            dialogLoading.show();
        }
    }

    private void  dismissLoadingDialog(){
        if(dialogLoading!=null){
            dialogLoading.dismiss();
        }
    }

    /**
     * Reloads so that updateUI redraws the total with the current unit setting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED )public void onMeasurementUnit(MessageEvent.MeasurementUnit event) {
        queryAllDatas();
    }
    //------------刷新界面----------------------------------
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED) public void onServiceEventMainThreadRefreshViewSticky(MessageEvent.RefreshView event){
        // The index is 0 only when the name's hash matches the constant and the name equals
        // "REFRESH_TIME_UI"; every other name falls to the default and is ignored.
        String name = event.getName();
        int i = name.hashCode();
        int  index=i==-913838142&&name.equals("REFRESH_TIME_UI")?0:-1;
        switch (index){
            case 0:
                showTitleTime();
                break;
            default:
                break;
        }
    }

    //------------运动数据同步中和完成的状态----------------------------------
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN_ORDERED) public void onSyncSportsStatus(MessageEvent.SyncSportsStatus event){
        // As a sticky subscriber, the page receives the latest sync status when it registers, so a
        // sync already running shows as spinning on entry.
        if (event.syncing) {
            startSyncUI();
        } else {
            stopSyncUI();
        }
    }

    //------------后台的运动数据改变了----------------------------------
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED) public void onSportsDataUpdated(MessageEvent.SportsDataUpdated event){
        // Background changes to sport data trigger a full reload through the handler.
        sendMsgQueryDayta();
    }

    //------------设备连接状态----------------------------------
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED) public void onDeviceConnectivity(MessageEvent.DeviceConnectivity data){
        // Any state other than 2 cancels the refresh timeout and ends a running pull-to-refresh as
        // failed.
        int state = data.state;
        if (state != 2) {
            mHandler.removeCallbacks(refreshTimeOutRunnable);
            refreshLayout.finishRefresh(false);
        }

        refreshDeviceConnectStatus();
        // Before the first event, the previous state counts as unbound with state 0, so the first
        // bound event reloads data and a first state 2 marks a sync as pending.
        MessageEvent.DeviceConnectivity last = deviceConnectivity==null? new MessageEvent.DeviceConnectivity(false, null, 0, 0) : deviceConnectivity;
        this.deviceConnectivity = data;
        // Unbinding resets the stage and empties every list, then refreshes the adapter, header
        // and no-data view and stops the sync animation.
        if(!data.bounded){
            deviceStage = 0;
            allList.clear();
            allListOkLast.clear();
            mDatas.clear();
            notifyDatas();
            updateUI();
            refreshContent();
            stopSyncUI();
            return;
        }
        // A change from unbound to bound reloads the records for the new device address.
        if(!last.bounded){
            queryAllDatas();
        }
        // Each state-2 event restarts the stage chain at 1. Only a change to 2 from another state
        // queues a sync.
        if(data.state == 2){
            if(last.state != 2){
                shouldDoSync = true;
            }
            onDeviceStage(1);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED) public void onDeviceFirmwareInfo(MessageEvent.DeviceFirmwareInfo data){
        // Both handlers share a name but take different event types, and EventBus delivers by
        // parameter type. Each one only advances a stage that is already waiting for it.
        if(deviceStage == 1){
            onDeviceStage(2);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED) public void onDeviceFirmwareInfo(MessageEvent.DeviceAdaptiveInfo data){
        if(deviceStage == 2){
            onDeviceStage(3);
        }
    }

    /**
     * Each stage checks whether its prerequisite is already available as a sticky event and moves
     * straight to the next stage when it is. Otherwise the matching event handler advances it
     * later.
     */
    private void onDeviceStage(int stage) {
        deviceStage = stage;
        switch (stage){
            case 0:
                if(MainService.getDeviceConnectivity(getContext()).state == 2){
                    onDeviceStage(1);
                }
                break;
            case 1:
                MessageEvent.DeviceFirmwareInfo firmwareInfo = EventBus.getDefault().getStickyEvent(MessageEvent.DeviceFirmwareInfo.class);
                if(firmwareInfo != null){
                    onDeviceStage(2);
                }
                break;
            case 2:
                MessageEvent.DeviceAdaptiveInfo deviceAdaptiveInfo = EventBus.getDefault().getStickyEvent(MessageEvent.DeviceAdaptiveInfo.class);
                if(deviceAdaptiveInfo != null){
                    onDeviceStage(3);
                }
                break;
            case 3:
                // Syncs only when a sync is pending and no sticky sync status says one is already
                // running. If the page is hidden, the flag stays set for onPageShow.
                if(shouldDoSync){
                    MessageEvent.SyncSportsStatus sync = EventBus.getDefault().getStickyEvent(MessageEvent.SyncSportsStatus.class);
                    if(sync == null || !sync.syncing){
                        if(isPageHidden){
                            shouldDoSync = true;
                        }else{
                            syncDatas();
                            shouldDoSync = false;
                        }
                    }
                }
                break;
        }
    }

}
