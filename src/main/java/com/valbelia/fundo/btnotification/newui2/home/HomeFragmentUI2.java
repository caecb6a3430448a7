/*
 * Builds the home screen as a two-column grid of cards, one per health metric, and fills each card
 * from the local database and from shared preferences. Each card is a bean in homeAllDatas.
 * homeShowDatas is the subset the adapter shows, chosen by item type from the device's feature
 * flags, and both lists hold the same bean objects. Most queries run off the main thread: a worker
 * HandlerThread hands them to a thread pool or to an Rx scheduler. Each query changes its bean in
 * place and posts an MSG_UPDATE_* message to mHandler, which redraws only the adapter position of
 * that item type. EventBus events about connectivity, sync status and new measurements start these
 * queries, so setup must create the views, adapter and threads before the bus is registered.
 */
package com.valbelia.fundo.btnotification.newui2.home;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.amap.api.maps.model.LatLng;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.BaseFragment;
import com.valbelia.fundo.btnotification.newui.home.HomeActivity;
import com.valbelia.fundo.btnotification.newui2.bp.BloodPressureListActivityUI2Modify;
import com.valbelia.fundo.btnotification.newui2.heart.HeartReportActivityUI2;
import com.valbelia.fundo.btnotification.newui2.menstrual.MenstrualActivity;
import com.valbelia.fundo.btnotification.newui2.menstrual.MenstrualCalculate;
import com.valbelia.fundo.btnotification.newui2.menstrual.MenstrualSettingActivity;
import com.valbelia.fundo.btnotification.newui2.motion.MotionUtils;
import com.valbelia.fundo.btnotification.newui2.motion.history.MotionHistoryActivity;
import com.valbelia.fundo.btnotification.newui2.oxygen.OxygenListActivityUI2Modify;
import com.valbelia.fundo.btnotification.newui2.sleep.SleepStatisticsActivityUI2;
import com.valbelia.fundo.btnotification.newui2.sleep.SleepStatisticsFragmentUI2;
import com.valbelia.fundo.btnotification.newui2.sport.SportUtils;
import com.valbelia.fundo.btnotification.newui2.step.StepCountActivityUI2;
import com.valbelia.fundo.btnotification.newui2.stress.StressActivityUI2;
import com.valbelia.fundo.btnotification.newui2.temperature.TemperatureDetailActivityUI2;
import com.valbelia.fundo.view.menstrual.SchemeData;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.utils.DateUtils;
import com.valbelia.utils.SPUtils;
import com.valbelia.utils.TextSizeUtils;
import com.valbelia.utils.ToastUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Bloodpressure;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GPSInterconn;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.HearData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Oxygen;
import com.pelrinor.weloopbtsmartdevice.data.greendao.RunData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.SleepData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Stress;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Temperature;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.BloodpressureDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.GPSInterconnDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.GpsPointDetailDataDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.HearDataDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.OxygenDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.RunDataDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.StressDao;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.TemperatureDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.main.PrivacyProtocolDialog;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.StringUtils;
import com.pelrinor.weloopbtsmartdevice.util.ThreadPoolManager;
import com.pelrinor.weloopbtsmartdevice.util.Utils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class HomeFragmentUI2 extends BaseFragment {

    private static final String TAG = HomeFragmentUI2.class.getSimpleName();

    /**
     * Parses the start and end strings of sleep records in getSleepMin. Being static, it is one
     * formatter shared by every instance of the fragment.
     */
    private static final SimpleDateFormat sdfWithTime = Utils.setSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * String codes returned by SleepData.getSleeptype(). dealSleepTimeData maps them to stages 0
     * to 3 and skips any record whose code is none of these.
     */
    private static final String SLEEP_TYPE_AWAKE = "0";
    private static final String SLEEP_TYPE_LIGHT = "1";
    private static final String SLEEP_TYPE_DEEP = "2";
    private static final String SLEEP_TYPE_RAPID_EYE_MOVEMENT = "3";

    /**
     * What-codes for the two handlers. MSG_QUERY_DATA goes to the worker handler created in
     * init(); the handled codes below go to the main-thread handler created in the constructor.
     */
    private final int MSG_QUERY_DATA = 10;
    private final int MSG_SYNC_DATA_FAIL = 11;
    private final int MSG_SYNC_DATA_SUCCESS = 12;

    /**
     * Each MSG_UPDATE_* code stands for one card item type: run 1, sleep 2, heart 3, blood
     * pressure 4, oxygen 5, stress 6, temperature 7, menstrual 8. The main handler turns the code
     * into a redraw of that card's current position.
     */
    private final int MSG_UPDATE_RUN_INFO = 19;
    private final int MSG_UPDATE_SLEEP_INFO = 20;
    private final int MSG_UPDATE_HEART_INFO = 21;
    private final int MSG_UPDATE_BLOOD_PRESSURE_INFO = 22;
    private final int MSG_UPDATE_OXYGEN_INFO = 23;
    private final int MSG_UPDATE_STRESS_INFO = 24;
    private final int MSG_UPDATE_TEMPERATURE_INFO = 25;
    private final int MSG_UPDATE_MENSTRUAL_INFO = 33;

    /**
     * Each MSG_QUERY_* code re-runs the query for one metric from the main handler. The query
     * method then passes its database work to a background thread, so the main thread is never
     * blocked by it.
     */
    private final int MSG_QUERY_RUN_INFO = 26;
    private final int MSG_QUERY_SLEEP_INFO = 27;
    private final int MSG_QUERY_HEART_INFO = 28;
    private final int MSG_QUERY_BLOOD_PRESSURE_INFO = 29;
    private final int MSG_QUERY_OXYGEN_INFO = 30;
    private final int MSG_QUERY_STRESS_INFO = 31;
    private final int MSG_QUERY_TEMPERATURE_INFO = 32;

    /**
     * Created in the constructor and attached in initEvent. It only reacts to the sync or bind
     * button area.
     */
    private View.OnClickListener clickListener;

    /**
     * The hosting activity, captured in onCreateView. It is used for resources, toasts, intents
     * and receiver registration, so the deferred setup and every clear method depend on it being
     * set first.
     */
    private Context mContext;

    /**
     * Views inside the ViewStub content. They stay null until the deferred setup has inflated the
     * stub, which is why the EventBus handlers that touch them are only registered at the end of
     * that setup.
     */
    RelativeLayout rlTitleLayout;
    TextView tvSubTitle;
    TextView tvTitle;
    ImageView ivTitleBg;
    View dataSynchronizationIconLayout;
    ImageView dataSynchronizationIcon;
    TextView dataSynchronizationText;
    ImageView ivCustomLogo;

    SmartRefreshLayout refreshLayout;
    RecyclerView rvHomeList;
    HomeAdapter homeAdapter;
    StaggeredGridLayoutManager layoutManager;

    /**
     * Created on first registration and unregistered in onDestroy when it is not null.
     */
    private MyBroadcast mBroadcast = null;

    /**
     * yyyy-MM-dd day key that getNowDateString produces to match RunData rows and the watch dates
     * kept in preferences.
     */
    private SimpleDateFormat mSdf = Utils.setSimpleDateFormat("yyyy-MM-dd");
    RxPermissions mRxPermissions;
    /**
     * Becomes true once the content is inflated and set up. onResume and the REFRESH_TIME_UI event
     * skip their work until then, because they use views and beans that do not exist earlier.
     */
    boolean isInit = false;
    /**
     * A single instance, so it can be removed from mHandler before it is posted again and
     * cancelled when a sync ends or the connection drops.
     */
    RefreshTimeOutRunnable refreshTimeOutRunnable = new RefreshTimeOutRunnable();
    /**
     * Milliseconds a pull-to-refresh may spin after a sync request before RefreshTimeOutRunnable
     * finishes it as failed.
     */
    private static final int SYNC_DATA_TIME_OUT = 30000;

    /**
     * Blood pressure and oxygen rows keep the day and the time in separate string columns. These
     * formatters produce today's day and the current time in the same shapes, for the query
     * bounds.
     */
    SimpleDateFormat sdfYYYYMMdd = Utils.setSimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat sdfHHmmss = Utils.setSimpleDateFormat("HH:mm:ss");

    /**
     * The previous connectivity event seen by onDeviceConnectivity. The next event is compared
     * with it to detect a device that has just become bound.
     */
    private MessageEvent.DeviceConnectivity deviceConnectivity;

    /**
     * Collects the Rx subscription of each sport history query.
     */
    CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    private DBHelper db;
    /**
     * mHandler runs on the main looper and is made in the constructor, so it can be used before
     * any view exists. mHandlerThread and mThreadHandler are only created by init().
     */
    Handler mThreadHandler;
    HandlerThread mHandlerThread;
    Handler mHandler;

    /**
     * homeAllDatas holds one bean per item type 0 to 8 and is filled once in initData.
     * homeShowDatas is replaced whenever the card set is rebuilt, but it refers to the same bean
     * objects, so a query that updates a bean found through getItemByItemType changes what the
     * visible card draws after the next notify.
     */
    List<MultiItemEntity> homeAllDatas;
    List<MultiItemEntity> homeShowDatas;

    /**
     * Rotation played on the sync icon while a sync is running. It is loaded in initAnim with a
     * linear interpolator so it turns at a constant speed.
     */
    Animation operatingAnim;


    /**
     * Views of the top-level layout, which exist right after setContentView, unlike the content
     * inside the ViewStub.
     */
    ImageView ivBg;
    TextView tvLoading;
    ViewStub vsContent;

    /**
     * The handler and the click listener are built in the constructor so they exist before
     * onCreateView posts the deferred setup. The update cases translate an item type into its
     * current position, because hidden cards shift the positions. For example, with sleep hidden
     * the heart card (type 3) sits at position 2. A type that is not shown yields -1, and nothing
     * is redrawn.
     */
    public HomeFragmentUI2() {
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Posted one second after a sync ends (see onDataSyncStatus). It reloads every
                    // card from the database through the worker handler.
                    case MSG_SYNC_DATA_SUCCESS:
                        sendMsgQueryData();
                        break;

                    case MSG_UPDATE_RUN_INFO:
                        int position_1 = getPositionInShowDatas(1);
                        if(position_1 != -1) {
                            adapterNotifyDataSetChanged(position_1);
                        }
                        break;
                    case MSG_UPDATE_SLEEP_INFO:
                        int position_2 = getPositionInShowDatas(2);
                        if(position_2 != -1) {
                            adapterNotifyDataSetChanged(position_2);
                        }
                        break;
                    case MSG_UPDATE_HEART_INFO:
                        int position_3 = getPositionInShowDatas(3);
                        if(position_3 != -1) {
                            adapterNotifyDataSetChanged(position_3);
                        }
                        break;
                    case MSG_UPDATE_BLOOD_PRESSURE_INFO:
                        int position_4 = getPositionInShowDatas(4);
                        if(position_4 != -1) {
                            adapterNotifyDataSetChanged(position_4);
                        }
                        break;
                    case MSG_UPDATE_OXYGEN_INFO:
                        int position_5 = getPositionInShowDatas(5);
                        if(position_5 != -1) {
                            adapterNotifyDataSetChanged(position_5);
                        }
                        break;
                    case MSG_UPDATE_STRESS_INFO:
                        int position_6 = getPositionInShowDatas(6);
                        if(position_6 != -1) {
                            adapterNotifyDataSetChanged(position_6);
                        }
                        break;
                    case MSG_UPDATE_TEMPERATURE_INFO:
                        int position_7 = getPositionInShowDatas(7);
                        if(position_7 != -1) {
                            adapterNotifyDataSetChanged(position_7);
                        }
                        break;
                    case MSG_UPDATE_MENSTRUAL_INFO:
                        int position_8 = getPositionInShowDatas(8);
                        if(position_8 != -1) {
                            adapterNotifyDataSetChanged(position_8);
                        }
                        break;

                    // These messages come from EventBus handlers. Each query method passes its
                    // work to a background thread, and that work posts the matching MSG_UPDATE_*
                    // back to this handler.
                    case MSG_QUERY_RUN_INFO:
                        queryRunData();
                        break;
                    case MSG_QUERY_SLEEP_INFO:
                        querySleepData();
                        break;
                    case MSG_QUERY_HEART_INFO:
                        queryHeartRateData();
                        break;
                    case MSG_QUERY_BLOOD_PRESSURE_INFO:
                        queryBpData();
                        break;
                    case MSG_QUERY_OXYGEN_INFO:
                        queryOxygenData();
                        break;
                    case MSG_QUERY_STRESS_INFO:
                        queryStressData();
                        break;
                    case MSG_QUERY_TEMPERATURE_INFO:
                        queryTemperatureData();
                        break;
                }
            }
        };

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.data_synchronization_icon_layout:
                        // Returns early when ButtonUtils.isFastDoubleClick() reports a repeated
                        // tap, so one burst of taps starts at most one sync or bind flow.
                        if (ButtonUtils.isFastDoubleClick()) {
                            return;
                        }
                        clickRight();
                        break;
                }
            }
        };
    }

    /**
     * Chooses what the sync button does from a fresh connectivity snapshot. A bound and connected
     * device is asked to sync. A bound device that is not connected only gets a toast. With no
     * bound device, the user is led into the binding flow.
     */
    private void clickRight() {

        MessageEvent.DeviceConnectivity deviceConnectivity = MainService.getDeviceConnectivity(getContext());
        if(deviceConnectivity.bounded){
            // 2: connected
            if(deviceConnectivity.state == 2){
                // The sync status events that follow drive the spinning icon and, when the sync
                // ends, the full reload.
                MainService.syncData(true);
            }else {
                ToastUtils.showShort(mContext, getResources().getString(R.string.not_connected));
            }
        }else {
            tryBindDevice();
        }
    }

    /**
     * The request to open the device-linking screen is posted on EventBus only when the privacy
     * dialog callback reports agreement. Declining does nothing.
     */
    private void tryBindDevice() {
        PrivacyProtocolDialog.tryPrivacyProtocol(requireContext(), agreed -> {
            if( agreed) {
                EventBus.getDefault().post(new MessageEvent.StartLinkDeviceActivity());
            }
        });
    }

    public static HomeFragmentUI2 newInstance() {
        HomeFragmentUI2 fragment = new HomeFragmentUI2();
        return fragment;
    }

    /**
     * Shows the light top-level layout at once and defers the heavy setup by 30 ms on mHandler.
     * onLoadPage posts the same block. The setup order matters: initData builds the beans the
     * adapter in initView needs, initView creates the views that initEvent and clearUI use, and
     * registerEventBus comes last because sticky events are delivered at registration and their
     * handlers touch those views.
     */
    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);


        setContentView(R.layout.ui2_fragment_home);

        ivBg = (ImageView) findViewById(R.id.iv_bg);
        tvLoading = (TextView) findViewById(R.id.tv_loading);
        vsContent = (ViewStub) findViewById(R.id.vs_content);

        mContext = getActivity();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // ViewStub.inflate() removes the stub from its parent. Once one of the two posted
                // blocks has run, the other finds getParent() null and does nothing, so setup runs
                // once.
                if (vsContent != null && vsContent.getParent() != null) {

                    View contentView = vsContent.inflate();

                    tvLoading.setVisibility(View.GONE);

                    init();
                    initData();
                    initView(contentView);
                    initEvent();
                    registerReceiver();
                    isInit = true;
                    setGoalsStep();

                    clearUI();
                    registerEventBus();
                }
            }
        }, 30l);
    }

    /**
     * Posts the same deferred setup as onCreateView. Whichever block runs first inflates the stub,
     * and the parent check makes the other a no-op.
     */
    @Override
    public void onLoadPage() {

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (vsContent != null && vsContent.getParent() != null) {

                    View contentView = vsContent.inflate();

                    tvLoading.setVisibility(View.GONE);

                    init();
                    initData();
                    initView(contentView);
                    initEvent();
                    registerReceiver();
                    isInit = true;
                    setGoalsStep();

                    clearUI();
                    registerEventBus();
                }
            }
        }, 30l);

    }

    /**
     * Used only by custom app builds (see initView). It stretches the default background drawable
     * over the whole image view and loads it through Glide with full disk caching.
     */
    private void loadBg() {
        ivBg.setScaleType(ImageView.ScaleType.FIT_XY);
        RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL);
        Glide.with(mContext)
                .load(R.drawable.shape_default_bg)
                .apply(options)
                .into(ivBg);
    }

    /**
     * Gets the shared database helper and starts the worker thread. The worker handler only fans
     * out: MSG_QUERY_DATA calls every query method in turn, and each of them posts its reads to
     * the thread pool or to an Rx scheduler, so the worker is free again almost at once.
     */
    private void init() {
        db = DBHelper.getInstance(BTNotificationApplication.getInstance());

        mHandlerThread = new HandlerThread("mHandler_thread");
        mHandlerThread.start();
        mThreadHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case MSG_QUERY_DATA:

                        // The order here is only the order of submission. Results may arrive in
                        // any order, and each result redraws only its own card.
                        querySportHistoryData();
                        queryRunData();
                        querySleepData();
                        queryHeartRateData();
                        queryBpData();
                        queryOxygenData();
                        queryStressData();
                        queryTemperatureData();
                        queryMenstrualData();
                        break;
                }
            }
        };
        initAnim();
    }

    private void initAnim() {
        // 创建旋转动画
        operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate359);
        LinearInterpolator lin = new LinearInterpolator();//设置动画匀速运动
        operatingAnim.setInterpolator(lin);
    }

    /**
     * Builds the nine beans in item type order 0 to 8 and then picks the visible set from the
     * default config. With that config only the sport, step and heart cards show until a
     * connectivity event, a device-info event or onResume applies the device's real flags.
     */
    private void initData() {
        if(homeAllDatas == null) {
            homeAllDatas = new ArrayList<>();
        }

        mRxPermissions = new RxPermissions(getActivity());

        HomeSportHistoryBeanUI3 homeSportHistoryBean = getDefaultSportHistoryBean();
        HomeStepBean homeStepBean = getDefaultStepBean();
        HomeSleepBean homeSleepBean = getDefaultSleepBean();
        HomeHeartBean homeHeartBean = getDefaultHeartBean();
        HomeBpBean homeBpBean = getDefaultBpBean();
        HomeOxygenBean homeOxygenBean = getDefaultOxygenBean();
        HomeStressBean homeStressBean = getDefaultStressBean();
        HomeTemperatureBean homeTemperatureBean = getDefaultTemperatureBean();
        HomeMenstrualBean homeMenstrualBean = getDefaultMenstrualBean();

        homeAllDatas.add(homeSportHistoryBean);
        homeAllDatas.add(homeStepBean);
        homeAllDatas.add(homeSleepBean);
        homeAllDatas.add(homeHeartBean);
        homeAllDatas.add(homeBpBean);
        homeAllDatas.add(homeOxygenBean);
        homeAllDatas.add(homeStressBean);
        homeAllDatas.add(homeTemperatureBean);
        homeAllDatas.add(homeMenstrualBean);

        // isDefault true also hides the sleep card, because no device flags have been read yet at
        // this point.
        Map<Integer, Boolean> configMap = getConfigMap(true);
        homeShowDatas = getShowDatas(configMap);
    }




    // keys are item types: 0 sport, 1 step, 2 sleep, 3 heart rate, 4 blood pressure,
    // 5 oxygen, 6 stress, 7 temperature, 8 menstrual
    private Map<Integer, Boolean> getConfigMap(boolean isDefault) {
        // A LinkedHashMap keeps insertion order, and getShowDatas turns that order into the card
        // order. With isDefault true every optional card is off. Otherwise the flags come from
        // MainService static fields, and the menstrual card also needs MainService.isWoman() to be
        // true.
        Map<Integer, Boolean> configMap = new LinkedHashMap<>();
        configMap.put(0,true);

        configMap.put(1,true);

        if(isDefault) {
            configMap.put(2,false);
        } else {
            boolean sleepConfig = MainService.SLEEP;
            configMap.put(2,sleepConfig);
        }

        configMap.put(3,true);

        if(isDefault) {
            configMap.put(4,false);
            configMap.put(5,false);
            configMap.put(6,false);
            configMap.put(7,false);
            configMap.put(8,false);
        } else {
            boolean bpConfig = MainService.BLOOD_PRESSURE;
            configMap.put(4,bpConfig);

            boolean oxygenConfig = MainService.BLOOD_OXYGEN;
            configMap.put(5,oxygenConfig);

            boolean stressConfig = MainService.STRESS;
            configMap.put(6,stressConfig);

            boolean temperatureConfig = MainService.BODYTEMPERATURE;
            configMap.put(7,temperatureConfig);

            boolean menstrualConfig = MainService.MENSTRUAL_CYCLE && MainService.isWoman();
            configMap.put(8,menstrualConfig);
        }

        return configMap;
    }

    /**
     * Walks the config in insertion order and adds the shared bean of each type marked true.
     * Example: {0 true, 1 true, 2 false, 3 true, 4 true, others false} gives [sport, step, heart,
     * blood pressure]. A null map gives an empty list.
     */
    private List<MultiItemEntity> getShowDatas(Map<Integer, Boolean> configMap) {
        List<MultiItemEntity> showDatas = new ArrayList<>();
        if(configMap != null) {
            for(Map.Entry<Integer, Boolean> entry : configMap.entrySet()) {
                if(entry != null) {
                    boolean isShow = entry.getValue();
                    if(isShow) {
                        int itemType = entry.getKey();
                        MultiItemEntity data = getItemByItemType(itemType);
                        showDatas.add(data);
                    }
                }
            }
        }
        return showDatas;
    }

    /**
     * Linear search of the shown list by item type. It returns the first index, or -1 when the
     * card is hidden, and callers use -1 to skip the adapter notification.
     */
    private int getPositionInShowDatas(int itemType) {

        if(homeShowDatas != null) {
            for(int i=0; i<homeShowDatas.size(); i++) {
                MultiItemEntity data = homeShowDatas.get(i);
                if(data != null) {
                    if(data.getItemType() == itemType) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }
    /**
     * Searches homeAllDatas, so it also finds hidden cards, and queries keep their data current
     * while a card is not shown. The cast is unchecked: the caller's target type must match the
     * bean stored for that type, for example type 3 with HomeHeartBean, or a ClassCastException is
     * thrown at the caller. Returns null before initData has filled the list.
     */
    private <T extends BaseHomeBean> T getItemByItemType(int itemType) {

        if(homeAllDatas != null) {
            for(int i=0; i<homeAllDatas.size(); i++) {
                MultiItemEntity data = homeAllDatas.get(i);
                if(data != null) {
                    if(data.getItemType() == itemType) {
                        return (T)data;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the shown list from the current flags, gives it to the adapter and redraws
     * everything. A full redraw is needed because cards may have appeared or disappeared, so old
     * positions are no longer valid.
     */
    private void refreshItems(boolean isDefault) {

        Map<Integer, Boolean> configMap = getConfigMap(isDefault);
        homeShowDatas = getShowDatas(configMap);
        homeAdapter.setDatas(homeShowDatas);
        adapterNotifyDataSetChanged(-1);
    }

    /**
     * A position of 0 or more redraws that one card. Any negative value, such as the -1 passed by
     * refreshItems, redraws the whole list. Before the adapter exists, nothing happens.
     */
    private void adapterNotifyDataSetChanged(int position) {
        if(homeAdapter != null) {
            if(position >= 0) {
                homeAdapter.notifyItemChanged(position);
            } else {
                homeAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The sport card starts with only its name. refreshSportHistoryUI later fills its time,
     * distance and GPS flag.
     */
    private HomeSportHistoryBeanUI3 getDefaultSportHistoryBean() {

        HomeSportHistoryBeanUI3 homeSportHistoryBean = new HomeSportHistoryBeanUI3();
        homeSportHistoryBean.itemName = getResources().getString(R.string.motion_records);
        return homeSportHistoryBean;
    }

    private HomeStepBean getDefaultStepBean() {
        HomeStepBean homeStepBean = new HomeStepBean();

        // The icon is read from the current theme attribute, with the white drawable as the
        // fallback when the theme does not define one. Each default bean below follows the same
        // pattern and recycles the TypedArray after reading it.
        TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.style_home_step_icon});
        if(typedArray != null) {
            homeStepBean.itemResId = typedArray.getResourceId(0, R.drawable.home_page_step_icon_white);
            typedArray.recycle();
        }

        homeStepBean.itemName = getResources().getString(R.string.steps_text);
        homeStepBean.itemReminder = getResources().getString(R.string.today_step);
        return homeStepBean;
    }

    private HomeSleepBean getDefaultSleepBean() {
        HomeSleepBean homeSleepBean = new HomeSleepBean();

        TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.style_home_sleep_icon});
        if(typedArray != null) {
            homeSleepBean.itemResId = typedArray.getResourceId(0, R.drawable.home_page_sleep_icon_white);
            typedArray.recycle();
        }

        homeSleepBean.itemName = getResources().getString(R.string.data_sleep);
        homeSleepBean.itemReminder = getResources().getString(R.string.home_sleep_text);
        return homeSleepBean;
    }

    private HomeHeartBean getDefaultHeartBean() {
        HomeHeartBean homeHeartBean = new HomeHeartBean();

        TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.style_home_heart_icon});
        if(typedArray != null) {
            homeHeartBean.itemResId = typedArray.getResourceId(0, R.drawable.home_page_heart_icon_white);
            typedArray.recycle();
        }

        homeHeartBean.itemName = getResources().getString(R.string.heart_rate_text);
        homeHeartBean.itemReminder = getResources().getString(R.string.home_last_time);
        return homeHeartBean;
    }

    private HomeBpBean getDefaultBpBean() {
        HomeBpBean homeBpBean = new HomeBpBean();

        TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.style_home_bp_icon});
        if(typedArray != null) {
            homeBpBean.itemResId = typedArray.getResourceId(0, R.drawable.home_page_xueya_icon_white);
            typedArray.recycle();
        }

        homeBpBean.itemName = getResources().getString(R.string.blood_pressure);
        homeBpBean.itemReminder = getResources().getString(R.string.home_last_time);
        return homeBpBean;
    }

    private HomeOxygenBean getDefaultOxygenBean() {
        HomeOxygenBean homeOxygenBean = new HomeOxygenBean();

        TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.style_home_oxygen_icon});
        if(typedArray != null) {
            homeOxygenBean.itemResId = typedArray.getResourceId(0, R.drawable.home_page_oxygen_icon_white);
            typedArray.recycle();
        }

        homeOxygenBean.itemName = getResources().getString(R.string.Blood_oxygen);
        homeOxygenBean.itemReminder = getResources().getString(R.string.home_last_time);
        return homeOxygenBean;
    }

    private HomeStressBean getDefaultStressBean() {
        HomeStressBean homeStressBean = new HomeStressBean();

        TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.style_home_stress_icon});
        if(typedArray != null) {
            homeStressBean.itemResId = typedArray.getResourceId(0, R.drawable.home_page_stress_icon_white);
            typedArray.recycle();
        }

        homeStressBean.itemName = getResources().getString(R.string.stress_text);
        homeStressBean.itemReminder = getResources().getString(R.string.home_last_time);
        return homeStressBean;
    }

    private HomeTemperatureBean getDefaultTemperatureBean() {
        HomeTemperatureBean homeTemperatureBean = new HomeTemperatureBean();

        TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.style_home_temperature_icon});
        if(typedArray != null) {
            homeTemperatureBean.itemResId = typedArray.getResourceId(0, R.drawable.home_page_temperature_icon_white);
            typedArray.recycle();
        }

        homeTemperatureBean.itemName = getResources().getString(R.string.body_temperature);
        homeTemperatureBean.itemReminder = getResources().getString(R.string.home_last_time);
        return homeTemperatureBean;
    }

    /**
     * itemReminder is left empty here. The cycle text lives in periodReminder, which
     * doQueryMenstrualData and clearMenstrualData set.
     */
    private HomeMenstrualBean getDefaultMenstrualBean() {
        HomeMenstrualBean homeMenstrualBean = new HomeMenstrualBean();

        TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.style_home_menstrual_icon});
        if(typedArray != null) {
            homeMenstrualBean.itemResId = typedArray.getResourceId(0, R.drawable.home_icon_menses);
            typedArray.recycle();
        }

        homeMenstrualBean.itemName = getResources().getString(R.string.menstrual_text);
        homeMenstrualBean.itemReminder = "";
        return homeMenstrualBean;
    }

    /**
     * Binds the inflated content views and builds the list. The adapter receives homeShowDatas,
     * which is why initData must run before this method.
     */
    private void initView(View v) {

        rlTitleLayout = (RelativeLayout) v.findViewById(R.id.rl_title_layout);
        tvSubTitle = (TextView) v.findViewById(R.id.tv_sub_title);
        tvTitle = (TextView) v.findViewById(R.id.tv_title);
        ivTitleBg = (ImageView) v.findViewById(R.id.iv_title_bg);
        dataSynchronizationIconLayout = v.findViewById(R.id.data_synchronization_icon_layout);
        dataSynchronizationIcon = (ImageView) v.findViewById(R.id.data_synchronization_icon);
        dataSynchronizationText = (TextView) v.findViewById(R.id.data_synchronization_text);
        ivCustomLogo = (ImageView) v.findViewById(R.id.iv_custom_logo);


        refreshLayout = (SmartRefreshLayout) v.findViewById(R.id.refresh_layout);

        rvHomeList = (RecyclerView) v.findViewById(R.id.rv_home_list);
        homeAdapter = new HomeAdapter(homeShowDatas);
        layoutManager = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);//防止item交换顺序
        rvHomeList.setLayoutManager(layoutManager);
        // Change animations are turned off so that notifyItemChanged, which every query result
        // triggers, redraws a card in place instead of cross-fading it.
        rvHomeList.setItemAnimator(new DefaultItemAnimator());
        ((DefaultItemAnimator) rvHomeList.getItemAnimator()).setSupportsChangeAnimations(false);
        rvHomeList.setAdapter(homeAdapter);


        showTitleTime();
        tvTitle.setText(getResources().getString(R.string.home_title_text));
        TextSizeUtils.setAdaptiveTextSize(tvTitle, 16);

        dataSynchronizationText.setText(getResources().getString(R.string.data_synchronization));

        TypedArray typedArray = mContext.obtainStyledAttributes(new int[]{R.attr.style_home_title_img});
        if(typedArray != null) {
            ivTitleBg.setImageResource(typedArray.getResourceId(0,R.drawable.title_bg_white));
            ivTitleBg.setVisibility(View.VISIBLE);
            typedArray.recycle();
        }

        // Sets the button to sync or bind from MainService's current snapshot, before any
        // connectivity event has arrived.
        refreshDeviceConnectStatus();

        // Custom app builds get the full background image, a transparent title bar, the launcher
        // logo and dark title text. Other builds take the title bar colour from the theme, or
        // white when the theme does not define it, and hide the logo.
        if(BTNotificationApplication.getInstance().mIsCustomApp) {
            loadBg();
            rlTitleLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            ivCustomLogo.setImageResource(R.drawable.ic_launcher);
            ivCustomLogo.setVisibility(View.VISIBLE);
            tvTitle.setTextColor(mContext.getResources().getColor(R.color.common_text_color_black));
            tvSubTitle.setTextColor(mContext.getResources().getColor(R.color.common_text_color_black));
        } else {
            TypedArray typedArray1 = getActivity().obtainStyledAttributes(new int[]{R.attr.style_default_title_bar_color});
            if (typedArray1 != null) {
                int color = typedArray1.getColor(0, Color.parseColor("#ffffff"));
                rlTitleLayout.setBackgroundColor(color);
                typedArray1.recycle();
            }
            ivCustomLogo.setVisibility(View.GONE);
        }

    }

    /**
     * Writes the date from DateUtils.formateDateCommonUse into the subtitle. It is called again on
     * REFRESH_TIME_UI, so the subtitle follows a change of day.
     */
    private void showTitleTime() {

        Calendar calendar = Calendar.getInstance();

        Date todayDate = calendar.getTime();

        String todayDayOfWeek = DateUtils.getDayForWeek(getActivity(), todayDate);

        String zh = Utils.getLanguage();
        String yyyyMMdd = "";
        if (zh.contains("zh")) {
            yyyyMMdd = DateUtils.formateDate_YearMonthDay(todayDate);
        }else {
            yyyyMMdd = DateUtils.formateDate_YearMonthDay(todayDate);
        }

        String today = DateUtils.formateDateCommonUse(todayDate);
        tvSubTitle.setText(today);
    }

    /**
     * Reads IS_PERIOD_FIRST_SET from the NAME_PERIOD preferences, defaulting to true. A user with
     * no stored value is therefore sent to the cycle settings screen rather than the calendar.
     */
    private boolean isPeriodFirstSet() {
        return SPUtils.getBoolean(getActivity(),"NAME_PERIOD","IS_PERIOD_FIRST_SET",true);
    }

    private void initEvent() {
        dataSynchronizationIconLayout.setOnClickListener(clickListener);

        homeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (ButtonUtils.isFastDoubleClick()) {
                    return;
                }
                // Dispatches on item type, not on position, because a card's position depends on
                // which cards are shown. The heart and temperature screens receive the latest
                // values from their beans as extras; when the bean is missing, the screen is
                // opened without them.
                switch (homeShowDatas.get(position).getItemType()) {
                    case 0:  //运动记录
                        Intent intent = new Intent(mContext, MotionHistoryActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        startActivity(new Intent(mContext, StepCountActivityUI2.class));
                        break;
                    case 2:
                        Intent intent_sleep = new Intent(mContext, SleepStatisticsActivityUI2.class);
                        startActivity(intent_sleep);
                        break;
                    case 3:
                        Intent intent_heartrate = new Intent(mContext, HeartReportActivityUI2.class);
                        HomeHeartBean homeHeartBean = getItemByItemType(3);
                        if(homeHeartBean != null) {
                            intent_heartrate.putExtra("EXTRA_LAST_HEART_RATE", homeHeartBean.lastHeartRate);
                            intent_heartrate.putExtra("EXTRA_LAST_HEART_RATE_TIME", homeHeartBean.lastHeartRateTime);
                        }
                        startActivity(intent_heartrate);
                        break;
                    case 4:
                        startActivity(new Intent(mContext, BloodPressureListActivityUI2Modify.class));
                        break;
                    case 5:
                        startActivity(new Intent(mContext, OxygenListActivityUI2Modify.class));
                        break;
                    case 6:
                        startActivity(new Intent(mContext, StressActivityUI2.class));
                        break;
                    case 7:
                        Intent intent_temperature = new Intent(mContext, TemperatureDetailActivityUI2.class);
                        HomeTemperatureBean homeTemperatureBean = getItemByItemType(7);
                        if(homeTemperatureBean != null) {
                            intent_temperature.putExtra("EXTRA_LAST_TEMPERATURE", homeTemperatureBean.lastTemperature);
                            intent_temperature.putExtra("EXTRA_LAST_TEMPERATURE_SURFACE", homeTemperatureBean.lastTemperatureSurface);
                            intent_temperature.putExtra("EXTRA_LAST_MEASURE_TIME", homeTemperatureBean.lastMeasureTime);
                        }
                        startActivity(intent_temperature);
                        break;
                    case 8:
                            if(isPeriodFirstSet()) {
                                startActivity(new Intent(mContext, MenstrualSettingActivity.class));
                            } else {
                                startActivity(new Intent(mContext, MenstrualActivity.class));
                            }
                        break;
                }
            }
        });

        // When scrolling stops with adapter item 1 as the first fully visible item of either
        // column, the span assignments are recomputed so the staggered grid lays out its columns
        // again.
        rvHomeList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int[] firstVisibleItemPositions = new int[2];//2是grid的列数
                layoutManager.findFirstCompletelyVisibleItemPositions(firstVisibleItemPositions);
                if (newState == RecyclerView.SCROLL_STATE_IDLE){
                    if (firstVisibleItemPositions[0] == 1 || firstVisibleItemPositions[1] == 1){
                        layoutManager.invalidateSpanAssignments();
                    }
                }
            }
        });


        tvTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // Pull-to-refresh requests a sync only when the state is 2 (connected) and arms a 30
        // second fallback that finishes the spinner as failed if no sync-end event comes first.
        // The callback is removed before it is posted, so repeated pulls leave only one timer.
        // When not connected, the spinner finishes as failed after 2000 ms and a toast explains
        // why.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                MessageEvent.DeviceConnectivity deviceConnectivity = MainService.getDeviceConnectivity(getContext());
                if(deviceConnectivity.state == 2){
                    MainService.syncData(true);
                    mHandler.removeCallbacks(refreshTimeOutRunnable);
                    mHandler.postDelayed(refreshTimeOutRunnable, SYNC_DATA_TIME_OUT);
                }else {
                    refreshLayout.finishRefresh(2000,false, false);
                    ToastUtils.showShort(mContext, getResources().getString(R.string.not_connected));
                }
            }
        });
    }

    /**
     * Ends the pull-to-refresh as failed. It is posted with SYNC_DATA_TIME_OUT and cancelled by
     * onDataSyncStatus or onDeviceConnectivity when the sync ends or the connection drops.
     */
    private class RefreshTimeOutRunnable implements Runnable {
        @Override
        public void run() {
            refreshLayout.finishRefresh(false);
        }
    }

    private void startHomeActivity() {
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Listens for Bluetooth discovery results on the activity context. An existing receiver is
     * reused, and onDestroy unregisters it.
     */
    private void registerReceiver() {

        if (mBroadcast == null) {
            mBroadcast = new MyBroadcast();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);

        mContext.registerReceiver(mBroadcast, filter);
    }

    /**
     * On each discovery result it reads the found device and its RSSI, which defaults to
     * Short.MIN_VALUE when the extra is absent.
     */
    private class MyBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothDevice.ACTION_FOUND)) {

                //发现设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

            }
        }

    }

    /**
     * Result of doQuerySportHistoryData. When no matching record exists, its fields keep Java
     * defaults (null time, zero distance, no GPS data), and refreshSportHistoryUI writes these to
     * the card as they are.
     */
    private class QuerySportHistoryDataEntity {
        public Date lastSportTime;
        public double lastSportDistance;
        public boolean isHaveGpsData;
    }

    /**
     * Today's key in yyyy-MM-dd form, compared with RunData.Date and with the watch dates kept in
     * preferences.
     */
    private String getNowDateString() {
        Date date = new Date();
        return mSdf.format(date);
    }

    /**
     * Runs the database work on Rx's single shared thread, so overlapping requests run one after
     * another, and delivers the result on the main thread, where the bean is updated and its card
     * redrawn. A failure is logged and shown as an empty result, so the card does not keep stale
     * values. Each subscription is added to mCompositeDisposable.
     */
    private void querySportHistoryData() {

        Observable<QuerySportHistoryDataEntity> observable = Observable.create(new ObservableOnSubscribe<QuerySportHistoryDataEntity>() {
            @Override
            public void subscribe(ObservableEmitter<QuerySportHistoryDataEntity> emitter) throws Exception {

                try {
                    QuerySportHistoryDataEntity result = doQuerySportHistoryData();
                    emitter.onNext(result);
                } catch (Throwable tr) {
                    Log.d(TAG, "querySportHistoryData: error: ", tr);
                    emitter.onError(tr);
                }

            }
        });

        Observer<QuerySportHistoryDataEntity> observer = new Observer<QuerySportHistoryDataEntity>() {

            @Override
            public void onSubscribe(Disposable d) {
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(QuerySportHistoryDataEntity result) {
                Log.d(TAG, "querySportHistoryData: onNext: result=" + result);
                refreshSportHistoryUI(result);
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "querySportHistoryData: onError: ", e);
                refreshSportHistoryUI(null);
            }

            @Override
            public void onComplete() {
                Log.d(TAG, "querySportHistoryData: onComplete");
            }
        };

        observable.subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Finds the most recent sport session from two groups of sport types and reports its start
     * time, its distance and whether it has a GPS track. A session must match the bound device's
     * MAC or be phone-recorded, must not be deleted, must have started by now and must have a
     * distance above 1E-6, so zero-distance sessions never count.
     */
    private QuerySportHistoryDataEntity doQuerySportHistoryData() {
        QuerySportHistoryDataEntity result = new QuerySportHistoryDataEntity();

        QueryBuilder<GpsPointDetailData> builder = db.getGpsPointDetailDao().queryBuilder();
        WhereCondition whereCondition;

        // With no bound device only phone-recorded sessions match. Otherwise a session matches if
        // it is either the device's own or phone-recorded.
        String mac = SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance());
        if (TextUtils.isEmpty(mac)) {
            whereCondition = GpsPointDetailDataDao.Properties.DeviceType.eq("1"); // APP
        } else {
            whereCondition = builder.or(GpsPointDetailDataDao.Properties.Mac.eq(mac),
                    GpsPointDetailDataDao.Properties.DeviceType.eq("1")); // APP
        }

        // First candidate: the newest session whose type is in SportUtils' special list. It is
        // only kept if it turns out to have a track.
        List<String> sportTypeList = SportUtils.getSpecialSportTypeList();
        List<GpsPointDetailData> gpsPointDetailDataList = db.getGpsPointDetailDao().queryBuilder()
                .where(whereCondition)
                .where(GpsPointDetailDataDao.Properties.Deleted.eq(false))
                .where(GpsPointDetailDataDao.Properties.StartTime.le(new Date()))
                .where(GpsPointDetailDataDao.Properties.SportType.in(sportTypeList))
                .where(GpsPointDetailDataDao.Properties.Distance.gt(1E-6))
                .orderDesc(GpsPointDetailDataDao.Properties.StartTime).limit(1).build().list();
        GpsPointDetailData isGpsMotionOfLastTime = null;
        GpsPointDetailData lastTimeData = null;
        if (gpsPointDetailDataList != null && gpsPointDetailDataList.size() > 0) {
            lastTimeData = gpsPointDetailDataList.get(0);
            if (lastTimeData != null) {
                boolean isGPSMotion;
                String arrLat = lastTimeData.getArrLat().trim();
                String arrLng = lastTimeData.getArrLng().trim();
                // An empty, "0" or "&" coordinate string counts as no inline track. The session
                // then qualifies only if at least two interconnected points exist for its start
                // time. Their consecutive distances are summed and written into the record: points
                // A, B, C give distance(A,B) + distance(B,C). A single point, or none, drops this
                // candidate.
                if (TextUtils.isEmpty(arrLat) || "0".equals(arrLat)
                        || TextUtils.isEmpty(arrLng) || "0".equals(arrLng)
                        || "&".equals(arrLat) || "&".equals(arrLng)) {
                    Date startTime = lastTimeData.getStartTime();
                    List<GPSInterconn> list = db.getGpsInterconnDao().queryBuilder()
                            .where(
                                    GPSInterconnDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance())),
                                    GPSInterconnDao.Properties.SportStartTime.eq(startTime)
                            ).build().list();
                    if (list != null && list.size() > 1) {
                        double distance = 0;
                        for (int j = 0; j < list.size() - 1; j++) {
                            GPSInterconn interconn1 = list.get(j);
                            GPSInterconn interconn2 = list.get(j + 1);
                            if (interconn1 != null && interconn2 != null) {
                                distance += MotionUtils.getDistance(
                                        new LatLng(interconn1.getLatitude(),
                                                interconn1.getLongitude()),
                                        new LatLng(interconn2.getLatitude(),
                                                interconn2.getLongitude()));
                            }
                        }
                        lastTimeData.setDistance(distance);
                        isGPSMotion = true;
                    } else {
                        isGPSMotion = false;
                    }
                } else {
                    isGPSMotion = true;
                }
                if (isGPSMotion) {
                    isGpsMotionOfLastTime = lastTimeData;
                }
            }
        }

        // Second candidate: the newest session whose type is in the show-distance list, taken with
        // no track check.
        List<String> sportTypeList2 = SportUtils.getShowDistanceSportTypeList();
        List<GpsPointDetailData> gpsPointDetailDataList2 = db.getGpsPointDetailDao().queryBuilder()
                .where(whereCondition)
                .where(GpsPointDetailDataDao.Properties.Deleted.eq(false))
                .where(GpsPointDetailDataDao.Properties.StartTime.le(new Date()))
                .where(GpsPointDetailDataDao.Properties.SportType.in(sportTypeList2))
                .where(GpsPointDetailDataDao.Properties.Distance.gt(1E-6))
                .orderDesc(GpsPointDetailDataDao.Properties.StartTime).limit(1).build().list();
        GpsPointDetailData isDistanceMotionOfLastTime = null;
        if (gpsPointDetailDataList2 != null && gpsPointDetailDataList2.size() > 0) {
            isDistanceMotionOfLastTime = gpsPointDetailDataList2.get(0);
        }

        // The distance candidate wins when there is no GPS candidate or when it started strictly
        // later. On equal start times the GPS candidate is kept, and when neither exists the
        // result stays empty.
        GpsPointDetailData isMotionOfLastTime = null;
        if (isDistanceMotionOfLastTime != null) {
            if (isGpsMotionOfLastTime == null
                    || isGpsMotionOfLastTime != null && isDistanceMotionOfLastTime.getStartTime().after(isGpsMotionOfLastTime.getStartTime())) {
                isMotionOfLastTime = isDistanceMotionOfLastTime;
            }
        }
        if (isMotionOfLastTime == null) {
            isMotionOfLastTime = isGpsMotionOfLastTime;
        }

        if (isMotionOfLastTime != null) {
            result.lastSportTime = isMotionOfLastTime.getStartTime();
            result.lastSportDistance = isMotionOfLastTime.getDistance();
            boolean isHaveGpsData;
            // When the chosen record is the very object the first query returned, it is marked as
            // having GPS data with no further check. Any other record repeats the track test:
            // inline coordinates are enough; otherwise more than one interconnected point must
            // exist for its start time.
            if (isMotionOfLastTime == lastTimeData) {
                isHaveGpsData = true;
            } else {
                String arrLat = isMotionOfLastTime.getArrLat().trim();
                String arrLng = isMotionOfLastTime.getArrLng().trim();
                if (TextUtils.isEmpty(arrLat) || "0".equals(arrLat)
                        || TextUtils.isEmpty(arrLng) || "0".equals(arrLng)
                        || "&".equals(arrLat) || "&".equals(arrLng)) {
                    Date startTime = isMotionOfLastTime.getStartTime();
                    long gpsInterconnSize = db.getGpsInterconnDao().queryBuilder()
                            .where(
                                    GPSInterconnDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance())),
                                    GPSInterconnDao.Properties.SportStartTime.eq(startTime)
                            ).limit(2).count();
                    isHaveGpsData = gpsInterconnSize > 1;
                } else {
                    isHaveGpsData = true;
                }
            }
            result.isHaveGpsData = isHaveGpsData;
        }

        return result;
    }

    /**
     * Runs on the main thread. A null result, as passed by onError, resets the card to defaults
     * instead of leaving old values.
     */
    private void refreshSportHistoryUI(QuerySportHistoryDataEntity queryResult) {
        if(queryResult == null) {
            queryResult = new QuerySportHistoryDataEntity();
        }

        HomeSportHistoryBeanUI3 homeSportHistoryBean = getItemByItemType(0);
        if(homeSportHistoryBean != null) {
            homeSportHistoryBean.lastSportTime = queryResult.lastSportTime;
            homeSportHistoryBean.lastSportDistance = queryResult.lastSportDistance;
            homeSportHistoryBean.isHaveGpsData = queryResult.isHaveGpsData;
        }

        refreshUIByItemType(0);
    }

    /**
     * Same redraw as the MSG_UPDATE_* cases, for callers that are already on the main thread.
     */
    private void refreshUIByItemType(int itemType) {
        int position = getPositionInShowDatas(itemType);
        if(position != -1) {
            adapterNotifyDataSetChanged(position);
        }
    }

    /**
     * Passes the step query to the shared thread pool. doQueryRunData and the other synchronized
     * do* methods share this fragment's lock, so their database reads run one at a time even on
     * different pool threads.
     */
    private void queryRunData() {

        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                doQueryRunData();
            }
        });

    }

    /**
     * Computes today's step total by a rule that depends on the device type, stores it in the step
     * bean and posts MSG_UPDATE_RUN_INFO. Profile sex, height and weight (defaults true, 160, 60)
     * only feed the estimates used when a calorie or distance string cannot be parsed. Any
     * exception, such as a non-numeric step string, is logged and the card keeps its previous
     * value. Other device types change nothing.
     */
    private synchronized void doQueryRunData() {
        try {
            boolean sex = SharedPreUtil.getSex(getContext(), true);
            int height = SharedPreUtil.getHeight(getContext(), 160);
            int weight = SharedPreUtil.getWeight(getContext(), 60);

            String newDate = getNowDateString();
            int deviceType = SharedPreUtil.getWatchType(mContext);
            // Type 1 sums every row of today for the bound MAC. Example: rows with steps "1200"
            // and "800" give 2000. Only the step sum is stored on the bean, after checkRunData.
            if (deviceType == 1) {
                List<RunData> list = db.getRunDao().queryBuilder()
                        .where(
                                RunDataDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(mContext)),
                                RunDataDao.Properties.Date.eq(newDate))
                        .build().list();
                if (list != null && list.size() > 0) {
                    int step = 0;
                    double calorie = 0;
                    double distance = 0;
                    for (int i = 0; i < list.size(); i++) {
                        int itemStep = 0;
                        double itemCalorie = 0;
                        double itemDistance = 0;
                        RunData rd = list.get(i);
                        String itemStepString = rd.getStep();
                        itemStep = Integer.parseInt(itemStepString);
                        String itemCalorieString = rd.getCalorie();
                        try {
                            itemCalorie = Double.parseDouble(itemCalorieString);
                        } catch (Throwable tr) {
                            itemCalorie = Utils.calcConsumeBySteps(sex, height, weight, itemStep, 0) / 1000d;//千卡
                        }
                        String itemDistanceString = rd.getDistance();
                        try {
                            itemDistance = Double.parseDouble(itemDistanceString);
                        } catch (Throwable tr) {
                            itemDistance = Utils.calcDistanceBySteps(sex, height, weight, itemStep, 0) / 1000d;//公里
                        }
                        step += itemStep;
                        calorie += itemCalorie;
                        distance += itemDistance;
                    }

                    double[] stepInfo = checkRunData(step, distance, calorie);
                    int checkedStep = (int)stepInfo[0];

                    // getItemByItemType reads homeAllDatas, so the bean is updated even while the
                    // step card is hidden. The redraw then finds no position and does nothing.
                    HomeStepBean homeStepBean = getItemByItemType(1);
                    if(homeStepBean != null) {
                        homeStepBean.step = checkedStep;
                        homeStepBean.stepStr = String.valueOf(homeStepBean.step);

                        sendEmptyMessage(MSG_UPDATE_RUN_INFO);
                    }
                }
                else {
                    clearRunData();
                    sendEmptyMessage(MSG_UPDATE_RUN_INFO);
                }
            } else if (deviceType == 3) {
                List<RunData> list = db
                        .getRunDao()
                        .queryBuilder()
                        .where(
                                RunDataDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(mContext)),
                                RunDataDao.Properties.Date.eq(newDate),
                                RunDataDao.Properties.Step.eq("0")).build().list();
                if (list != null && list.size() > 0) {
                    int step = 0;
                    double calorie = 0.0;
                    double distance = 0.0;
                    for (int i = 0; i < list.size(); i++) {
                        int itemStep = 0;
                        double itemCalorie = 0;
                        double itemDistance = 0;
                        RunData rd = list.get(i);
                        String itemStepString = rd.getDayStep();
                        itemStep = Integer.parseInt(itemStepString);
                        String itemCalorieString = rd.getDayCalorie();
                        itemCalorie = Utils.toDouble(itemCalorieString);
                        String itemDistanceString = rd.getDayDistance();
                        itemDistance = Utils.toDouble(itemDistanceString);
                        step += itemStep;
                        calorie += itemCalorie;
                        distance += itemDistance;
                    }

                    double[] stepInfo = checkRunData(step, distance, calorie);
                    int checkedStep = (int)stepInfo[0];

                    HomeStepBean homeStepBean = getItemByItemType(1);
                    if(homeStepBean != null) {
                        homeStepBean.step = checkedStep;
                        homeStepBean.stepStr = String.valueOf(homeStepBean.step);

                        sendEmptyMessage(MSG_UPDATE_RUN_INFO);
                    }

                    Log.e(TAG, "step = " + checkedStep);
                } else {
                    clearRunData();
                    sendEmptyMessage(MSG_UPDATE_RUN_INFO);
                }
            }else if(deviceType == 2){
                // Type 2 with no bound address zeroes the card at once and stops.
                String deviceAddress = SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance());
                if(TextUtils.isEmpty(deviceAddress)) {
                    clearRunData();
                    sendEmptyMessage(MSG_UPDATE_RUN_INFO);
                    return;
                }
                    // WATCHTIME and WATCHSYNCTIME are dates kept in the BLEWATCHDATA preferences.
                    // A missing or empty value defaults to today.
                    String newDate2 = SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "BLEWATCHDATA", "WATCHTIME", newDate);
                    String newDate3 = SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "BLEWATCHDATA", "WATCHSYNCTIME", newDate);

                    if (TextUtils.isEmpty(newDate2)){
                        newDate2 = newDate;
                    }
                    if (TextUtils.isEmpty(newDate3)){
                        newDate3 = newDate;
                    }

                // When the watch date is today, steps come from preferences, not the database. If
                // the sync date is also today, the larger of SYNRUN and RUN wins along with its
                // own calorie and distance keys; for example, SYNRUN 4300 and RUN 4100 give 4300.
                // Equal values, or a sync date on another day, use RUN.
                if(newDate.equals(newDate2)){ // 固件返回的 和 当前日期相同
                    int synRunValue =
                            Integer.parseInt(SharedPreUtil.getParam(mContext, "BLEWATCHDATA", "SYNRUN", "0"));
                    int runValue =
                            Integer.parseInt(SharedPreUtil.getParam(mContext, "BLEWATCHDATA", "RUN", "0"));
                    double calorie = 0;
                    double distance = 0;
                    int step = 0;
                    if(newDate.equals(newDate3)){
                        if (synRunValue > runValue){
                            step = synRunValue;
                            calorie = Double.parseDouble(SharedPreUtil.getParam(mContext, "BLEWATCHDATA", "SYNCALORIE", "0"));
                            distance = Double.parseDouble(SharedPreUtil.getParam(mContext, "BLEWATCHDATA", "SYNDISTANCE", "0"));
                        }else {
                            step = runValue;
                            calorie = Double.parseDouble(SharedPreUtil.getParam(mContext, "BLEWATCHDATA", "CALORIE", "0"));
                            distance = Double.parseDouble(SharedPreUtil.getParam(mContext, "BLEWATCHDATA", "DISTANCE", "0"));
                        }
                    }else {
                        step = runValue;
                        calorie = Double.parseDouble(SharedPreUtil.getParam(mContext, "BLEWATCHDATA", "CALORIE", "0"));
                        distance = Double.parseDouble(SharedPreUtil.getParam(mContext, "BLEWATCHDATA", "DISTANCE", "0"));
                    }

                    double[] stepInfo = checkRunData(step, distance, calorie);
                    int checkedStep = (int)stepInfo[0];

                    HomeStepBean homeStepBean = getItemByItemType(1);
                    if(homeStepBean != null) {
                        homeStepBean.step = checkedStep;
                        homeStepBean.stepStr = String.valueOf(homeStepBean.step);

                        sendEmptyMessage(MSG_UPDATE_RUN_INFO);
                    }
                }else {

                    // Otherwise today's rows are read and reduced to one row per BinTime before
                    // summing. The LinkedHashMap keeps the position where a key first appeared but
                    // the value of its last row. Example: rows (A, 300), (A, 350), (B, 200) sum to
                    // 350 + 200 = 550.
                    List<RunData> list = db.getRunDao().queryBuilder()
                            .where(
                                    RunDataDao.Properties.Mac.eq(deviceAddress),
                                    RunDataDao.Properties.Date.eq(newDate)).build().list();


                    if (list != null && list.size() > 0) {
                        int step = 0;
                        double calorie = 0;
                        double distance = 0;
                        List<RunData> uniqueRunData = new ArrayList<>();
                        Map<String, RunData> map = new LinkedHashMap<>();
                        for (int i = 0; i < list.size(); i++) {
                            RunData temp = list.get(i);
                            map.put(temp.getBinTime(), temp);
                        }
                        Set<Map.Entry<String, RunData>> entrySet = map.entrySet();
                        for (Map.Entry<String, RunData> obj : entrySet) {
                            RunData rd = obj.getValue();
                            uniqueRunData.add(rd);
                        }
                        if (uniqueRunData.size() > 0) {
                            for (int i = 0; i < uniqueRunData.size(); i++) {
                                int itemStep = 0;
                                double itemCalorie = 0;
                                double itemDistance = 0;
                                RunData rd = uniqueRunData.get(i);
                                String itemStepString = rd.getStep();
                                itemStep = Integer.parseInt(itemStepString);
                                String itemCalorieString = rd.getCalorie();
                                try {
                                    itemCalorie = Double.parseDouble(itemCalorieString);
                                } catch (Throwable tr) {
                                    itemCalorie = Utils.calcConsumeBySteps(sex, height, weight, itemStep, 0) / 1000d;//千卡
                                }
                                String itemDistanceString = rd.getDistance();
                                try {
                                    itemDistance = Double.parseDouble(itemDistanceString);
                                } catch (Throwable tr) {
                                    itemDistance = Utils.calcDistanceBySteps(sex, height, weight, itemStep, 0) / 1000d;//公里
                                }
                                step += itemStep;
                                calorie += itemCalorie;
                                distance += itemDistance;
                            }
                        }
                        double[] stepInfo = checkRunData(step, distance, calorie);
                        int checkedStep = (int)stepInfo[0];

                        HomeStepBean homeStepBean = getItemByItemType(1);
                        if(homeStepBean != null) {
                            homeStepBean.step = checkedStep;
                            homeStepBean.stepStr = String.valueOf(homeStepBean.step);

                            sendEmptyMessage(MSG_UPDATE_RUN_INFO);
                        }
                    } else {
                        clearRunData();
                        sendEmptyMessage(MSG_UPDATE_RUN_INFO);
                    }

                }

            }
        } catch (Exception e) {
            Log.d(TAG, "doQueryRunData error");
        }



    }

    // implausible step counts are replaced by a fixed value with derived distance and calorie
    private double[] checkRunData(int step, double distance, double calorie) {
        // Returns {step, distance, calorie}. A count above 200000 is replaced by 52015: distance
        // becomes 52015 × 0.7 / 1000 = 36.4105, shown as 36.41, and calorie becomes weight ×
        // 36.4105 × 1.036, which is 2263.28 for the default weight 60. A negative count becomes
        // zero with zero distance and calorie. Any other input comes back unchanged.
        if(step > 200000) {
            step = 52015;
            double rawDistance = (step*0.7)/1000;
            distance = Double.valueOf(String.format(Locale.ENGLISH, "%.2f", rawDistance));
            String weight = SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "USER", "WEIGHT");
            int nWeight = 60;
            if(StringUtils.isEmpty(weight)) {
                nWeight = 60;
            } else {
                nWeight = Integer.valueOf(weight);
            }
            calorie = nWeight*rawDistance*1.036;
            calorie = Double.valueOf(String.format(Locale.ENGLISH, "%1$.2f", calorie));
        } else if(step < 0) {
            distance = 0;
            calorie = 0;
            step = 0;
        }

        double[] info = new double[3];
        info[0] = step;
        info[1] = distance;
        info[2] = calorie;
        return info;
    }

    private void querySleepData() {

        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                doQuerySleepData();
            }
        });
    }

    /**
     * Loads today's sleep records through SleepStatisticsFragmentUI2.getOneDayData, so the home
     * card uses the same day selection as that screen. An empty result or any exception clears the
     * card and posts the update.
     */
    private synchronized void doQuerySleepData() {

        try {
            Calendar startCalendar = Calendar.getInstance();
            List<SleepData> mListData = SleepStatisticsFragmentUI2.getOneDayData(getActivity(), db, startCalendar);
            boolean isHaveData = false;
            if (mListData != null && mListData.size() > 0) {
                isHaveData = true;
            }
            if (isHaveData) {
                dealSleepTimeData(mListData);
            } else {
                clearSleepData();
                sendEmptyMessage(MSG_UPDATE_SLEEP_INFO);
            }
        } catch (Exception e) {
            e.printStackTrace();
                clearSleepData();
                sendEmptyMessage(MSG_UPDATE_SLEEP_INFO);
        }
    }

    /**
     * Length of a record in whole minutes, computed from its end and start strings; the fraction
     * is cut off, so 30 minutes 30 seconds gives 30. An unparsable string gives 0. Only awake
     * records are measured this way.
     */
    private int getSleepMin(SleepData sleepData) {
        Date endTime = null;
        Date starttimesTime = null;
        try {
            endTime = sdfWithTime.parse(sleepData.getEndTime());
            starttimesTime = sdfWithTime.parse(sleepData.getStarttimes());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        long endTimeMillis = endTime.getTime();
        long starttimesTimeMillis = starttimesTime.getTime();
        long timeDiff = endTimeMillis - starttimesTimeMillis;
        float minF = timeDiff * 1F / 1000F / 60F;
        return (int) minF;
    }

    /**
     * Adds up minutes per sleep stage. Light, deep and REM minutes come from the record's
     * sleepmillisecond value (5400000 ms gives 90 minutes), while awake minutes come from the
     * start and end stamps. A type string outside "0" to "3" leaves finalType at -1, and the
     * record is skipped.
     */
    private void dealSleepTimeData(List<SleepData> mListData) {

        float totalSleepTime = 0f;
        float deepSleepTime = 0f;
        float lightSleepTime = 0f;
        float rapidEyeMovementTime = 0f;
        float wakeupTime = 0f;

        for (int i = 0; i < mListData.size(); i++) {

            SleepData sleepData = mListData.get(i);
            try {
                String type = sleepData.getSleeptype();
                int finalType = -1;
                switch (type) {
                    case SLEEP_TYPE_AWAKE:
                        finalType = 0;
                        break;
                    case SLEEP_TYPE_LIGHT:
                        finalType = 1;
                        break;
                    case SLEEP_TYPE_DEEP:
                        finalType = 2;
                        break;
                    case SLEEP_TYPE_RAPID_EYE_MOVEMENT:
                        finalType = 3;
                        break;
                }

                switch (finalType) {
                    case 0:// 清醒
                        float minF = getSleepMin(sleepData) * 1F;
                        wakeupTime += minF;
                        break;
                    case 1:// 浅睡
                        long sleepmillisecondLight = Long
                                .parseLong(sleepData.getSleepmillisecond() + "");
                        float lightSleepMin = sleepmillisecondLight * 1F / 1000F / 60F;
                        lightSleepTime += lightSleepMin;
                        break;
                    case 2://深睡
                        long sleepmillisecondDepp = Long.parseLong(sleepData.getSleepmillisecond()
                                + "");
                        float deepSleepMin = sleepmillisecondDepp * 1F / 1000F / 60F;
                        deepSleepTime += deepSleepMin;
                        break;
                    case 3://快速动眼
                        long sleepmillisecondREM = Long
                                .parseLong(sleepData.getSleepmillisecond() + "");
                        float rapidEyeMovementMin = sleepmillisecondREM * 1F / 1000F / 60F;
                        rapidEyeMovementTime += rapidEyeMovementMin;
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // an unreadable record discards the totals gathered so far
                deepSleepTime = 0f;
                lightSleepTime = 0f;
                rapidEyeMovementTime = 0f;
                wakeupTime = 0f;
            }
        }

        // Awake minutes are kept apart and not added to the total. Example: deep 90, light 200,
        // REM 60 and awake 15 give a total of 350.
        totalSleepTime = deepSleepTime + lightSleepTime + rapidEyeMovementTime;

        HomeSleepBean homeSleepBean = getItemByItemType(2);
        if(homeSleepBean != null) {
            homeSleepBean.totalSleepTime = totalSleepTime;
            // String.valueOf of a float, so the text reads like 350.0.
            homeSleepBean.totalSleepTimeStr = String.valueOf(homeSleepBean.totalSleepTime);
            homeSleepBean.deepSleepTime = deepSleepTime;
            homeSleepBean.lightSleepTime = lightSleepTime;
            homeSleepBean.rapidEyeMovementTime = rapidEyeMovementTime;
            homeSleepBean.wakeupTime = wakeupTime;
            sendEmptyMessage(MSG_UPDATE_SLEEP_INFO);
        }
    }

    private void queryHeartRateData() {

        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                doQueryHeartRateData();
            }
        });
    }

    /**
     * Fetches the six newest heart rate rows for the bound device, newest first, and ignores rows
     * stamped in the future. Both branches post the update. An exception, such as a non-numeric
     * heart beat, is swallowed and leaves the card as it was.
     */
    private synchronized void doQueryHeartRateData() {
        try {
            List<HearData> mListData = db.getHearDao().queryBuilder()
                    .where(HearDataDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance())))
                    .where(HearDataDao.Properties.Time.le(new Date()))
                    .orderDesc(HearDataDao.Properties.Time).limit(6).build().list();
            boolean isHaveData = false;
            if (mListData != null && mListData.size() > 0) {
                isHaveData = true;
            }
            if (isHaveData) {
                dealHeartRateData(mListData);
                sendEmptyMessage(MSG_UPDATE_HEART_INFO);
            } else {
                clearHeartData();
                sendEmptyMessage(MSG_UPDATE_HEART_INFO);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Posts to the main-thread handler, so background queries can ask for a card redraw without
     * touching the adapter themselves.
     */
    private void sendEmptyMessage(int message) {
        Message msg = mHandler.obtainMessage();
        msg.what = message;
        mHandler.sendMessage(msg);
    }

    private void sendEmptyMessageDelayed(int message,int delay) {
        Message msg = mHandler.obtainMessage();
        msg.what = message;
        mHandler.sendMessageDelayed(msg,delay);
    }

    /**
     * 发送查询数据指令
     */
    private void sendMsgQueryData() {
        Message msg = Message.obtain();
        msg.what = MSG_QUERY_DATA;
        // Targets the worker handler, which init() creates. Before init() has run mThreadHandler
        // is null and this call throws, so it must only be reached after setup.
        mThreadHandler.sendMessage(msg);
    }

    /**
     * Builds a six-point chart series running from the oldest point at x 0 to the newest at x 5,
     * padding missing points at the front with y 0. Example with four rows r0..r3, newest first: x
     * 0 and 1 are zero, and x 2 to 5 take r3, r2, r1, r0. The first row also gives the last value
     * and its time.
     */
    private void dealHeartRateData(List<HearData> mListData) {

        if (mListData != null && mListData.size() > 0) {
            List<HeartEntry> heartRateList = new ArrayList<>();
            String lastHeartRate = mListData.get(0).getHeartbeat();
            Date lastHeartRateTime = mListData.get(0).getTime();
            int nowListSize = mListData.size();
            for (int i = 0; i < 6 - nowListSize; i++) {
                HeartEntry emptyHeartRate = new HeartEntry();
                emptyHeartRate.x = i;
                emptyHeartRate.y = 0;
                heartRateList.add(emptyHeartRate);
            }
            int nowListSize2 = heartRateList.size();
            for (int i = 5, j = 0; i >= nowListSize2; i--, j++) {
                HeartEntry heartRate = new HeartEntry();
                heartRate.x = nowListSize2 + j;
                heartRate.y = Integer.parseInt(mListData.get(i - nowListSize2).getHeartbeat());
                heartRateList.add(heartRate);
            }

            HomeHeartBean homeHeartBean = getItemByItemType(3);
            if(homeHeartBean != null) {
                homeHeartBean.lastHeartRate = lastHeartRate;
                homeHeartBean.lastHeartRateTime = lastHeartRateTime;
                homeHeartBean.heartRateList = heartRateList;
            }
        }
    }

    private void queryBpData() {

        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                doQueryBpData();
            }
        });
    }

    /**
     * Picks the latest reading that is not in the future: a row from an earlier day, or from today
     * with a time not after now. Both bounds are compared as text, which orders correctly for
     * zero-padded yyyy-MM-dd and HH:mm:ss values. A reading at 14:30:00 today is excluded when it
     * is 09:05:00.
     */
    private synchronized void doQueryBpData() {
        try {
            Date todayDate = new Date();
            String today = sdfYYYYMMdd.format(todayDate);
            String now = sdfHHmmss.format(todayDate);

            QueryBuilder<Bloodpressure> builder = db.getBloodpressureDao().queryBuilder();
            List<Bloodpressure> mListData = builder
                    .where(BloodpressureDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance())))
                    .whereOr(
                            BloodpressureDao.Properties.Date.lt(today),
                            builder.and(
                                    BloodpressureDao.Properties.Date.eq(today),
                                    BloodpressureDao.Properties.Hour.le(now)
                            )
                    )
                    .orderDesc(BloodpressureDao.Properties.Date, BloodpressureDao.Properties.Hour)
                    .limit(1).build().list();
            boolean isHaveData = false;
            if (mListData != null && mListData.size() > 0) {
                isHaveData = true;
            }
            if (isHaveData) {
                Bloodpressure bloodpressure = mListData.get(0);
                HomeBpBean homeBpBean = getItemByItemType(4);
                if(homeBpBean != null) {
                    // The parsed numbers and the raw strings are both stored. A non-numeric value
                    // throws here, and since the exception is swallowed, the card keeps its
                    // previous reading.
                    homeBpBean.highBp = Integer.parseInt(bloodpressure.getHeightBlood());
                    homeBpBean.highBpStr = bloodpressure.getHeightBlood();
                    homeBpBean.lowBp = Integer.parseInt(bloodpressure.getMinBlood());
                    homeBpBean.lowBpStr = bloodpressure.getMinBlood();
                    sendEmptyMessage(MSG_UPDATE_BLOOD_PRESSURE_INFO);
                }
            } else {
                clearBpData();
                sendEmptyMessage(MSG_UPDATE_BLOOD_PRESSURE_INFO);
            }
        } catch (Exception e) {
        }

    }

    private void queryOxygenData() {

        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                doQueryOxygenData();
            }
        });
    }

    /**
     * Uses the same selection as the blood pressure query: the newest oxygen reading on an earlier
     * day or from earlier today, for the bound device.
     */
    private synchronized void doQueryOxygenData() {


        try {
            Date todayDate = new Date();
            String today = sdfYYYYMMdd.format(todayDate);
            String now = sdfHHmmss.format(todayDate);

            QueryBuilder<Oxygen> builder = db.getOxygenDao().queryBuilder();
            List<Oxygen> mListData = builder
                    .where(OxygenDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance())))
                    .whereOr(
                            OxygenDao.Properties.Date.lt(today),
                            builder.and(
                                    OxygenDao.Properties.Date.eq(today),
                                    OxygenDao.Properties.Hour.le(now)
                            )
                    )
                    .orderDesc(OxygenDao.Properties.Date, OxygenDao.Properties.Hour).limit(1).build().list();
            boolean isHaveData = false;
            if (mListData != null && mListData.size() > 0) {
                isHaveData = true;
            }
            if (isHaveData) {
                HomeOxygenBean homeOxygenBean = getItemByItemType(5);
                if(homeOxygenBean != null)  {
                    // A non-numeric oxygen string throws before the bean is changed, and the
                    // swallowed exception leaves the card as it was.
                    homeOxygenBean.lastOxygen = Integer.parseInt(mListData.get(0).getOxygen());
                    homeOxygenBean.lastOxygenStr = mListData.get(0).getOxygen();
                    sendEmptyMessage(MSG_UPDATE_OXYGEN_INFO);
                }
            } else {
                clearOxygenData();
                sendEmptyMessage(MSG_UPDATE_OXYGEN_INFO);
            }
        } catch (Exception e) {

        }
    }

    private void queryStressData() {

        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                doQueryStressData();
            }
        });
    }

    /**
     * Takes the newest stress row that is not in the future. If its raw array holds exactly 48
     * bytes, the array is scanned from the end for the last positive byte. Example: an array
     * ending ..., 42, 0, 0 shows 42. A missing row, any other array length, or no positive byte
     * clears the card.
     */
    private synchronized void doQueryStressData() {
        try {
            List<Stress> stressList = db.getStressDao().queryBuilder()
                    .where(StressDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance())))
                    .where(StressDao.Properties.TimeMillis.le(new Date()))
                    .orderDesc(StressDao.Properties.TimeMillis).limit(1).build().list();
            if (stressList != null && stressList.size() > 0) {
                Stress stress = stressList.get(0);
                byte value = -1;
                if (stress != null) {
                    byte[] stressBytes = stress.getStressRaw();
                    if (stressBytes != null && stressBytes.length == 48) {
                        for (int i = stressBytes.length - 1; i >= 0; i--) {
                            if (stressBytes[i] > 0) {
                                value = stressBytes[i];
                                break;
                            }
                        }
                    }
                }
                if(value > 0) {
                    HomeStressBean stressBean = getItemByItemType(6);
                    if(stressBean != null) {
                        stressBean.lastStress = value;
                        stressBean.lastStressStr = String.valueOf(stressBean.lastStress);
                        sendEmptyMessage(MSG_UPDATE_STRESS_INFO);
                    }
                } else {
                    clearStressData();
                    sendEmptyMessage(MSG_UPDATE_STRESS_INFO);
                }
            }  else {
                clearStressData();
                sendEmptyMessage(MSG_UPDATE_STRESS_INFO);
            }
        } catch (Exception e) {
            com.valbelia.bluetooth.utils.Log.d(TAG, "query stress error");
        }
    }

    private void queryTemperatureData() {

        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                doQueryTemperatureData();
            }
        });
    }

    /**
     * Uses the newest row for the bound device that is not in the future, has measure mode 0 or 1,
     * and has a body temperature. Only a value above 0 is shown; zero or a negative value clears
     * the card.
     */
    private void doQueryTemperatureData() {

        try {
            String mac = SharedPreUtil.getDeviceAddress(BTNotificationApplication.getInstance());
            List<Temperature> temperatureList = db.getTemperatureDao().queryBuilder()
                    .where(TemperatureDao.Properties.Mac.eq(mac))
                    .where(TemperatureDao.Properties.Time.le(new Date()))
                    .where(TemperatureDao.Properties.MeasureMode.in(0, 1))
                    .where(TemperatureDao.Properties.BodyTemperature.isNotNull())
                    .orderDesc(TemperatureDao.Properties.Time).limit(1).list();
            if (temperatureList != null && temperatureList.size() > 0) {

                HomeTemperatureBean homeTemperatureBean = getItemByItemType(7);
                if(homeTemperatureBean != null) {

                    homeTemperatureBean.lastTemperature = temperatureList.get(0).getBodyTemperature();
                    homeTemperatureBean.lastTemperatureSurface = temperatureList.get(0).getSurfaceTemperature();
                    homeTemperatureBean.lastMeasureTime = temperatureList.get(0).getTime();

                    if(homeTemperatureBean.lastTemperature > 0) {
                        // USER/UNIT_TEMPERATURE equal to "NO" selects Fahrenheit, and the default
                        // "YES" keeps Celsius. Example: 36.5 becomes 36.5 × 1.8 + 32 = 97.7,
                        // formatted with one decimal.
                        boolean isF = SharedPreUtil.getParam(mContext, "USER", "UNIT_TEMPERATURE", "YES").equals("NO");
                        if(isF) {
                            homeTemperatureBean.lastTemperatureStr = Utils.setformat(1, (homeTemperatureBean.lastTemperature*1.8f + 32));
                        } else {
                            homeTemperatureBean.lastTemperatureStr = Utils.setformat(1, homeTemperatureBean.lastTemperature);
                        }


                        sendEmptyMessage(MSG_UPDATE_TEMPERATURE_INFO);
                    } else {
                        clearTemperatureData();
                        sendEmptyMessage(MSG_UPDATE_TEMPERATURE_INFO);
                    }
                }
            } else {
                clearTemperatureData();
                sendEmptyMessage(MSG_UPDATE_TEMPERATURE_INFO);
            }
        } catch (Exception e) {
            Log.d(TAG, "query temperature error");
        }
    }




    /**
     * Any throwable from the calculation is logged as a warning, so it cannot escape into the pool
     * thread.
     */
    private void queryMenstrualData() {
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doQueryMenstrualData();
                } catch (Throwable tr) {
                    Log.w(TAG, "queryMenstrualData: doQueryMenstrualData: " + tr, tr);
                }
            }
        });
    }

    /**
     * Re-initialises MenstrualCalculate and, when it reports a valid cycle, writes today's phase
     * and reminder text into the menstrual card. An invalid cycle clears the card and posts the
     * update. onServiceEventMainThreadRefreshViewSticky also calls this directly on the main
     * thread, where it takes the same instance lock as the background queries.
     */
    private synchronized void doQueryMenstrualData() {

        Context context = BTNotificationApplication.getInstance();
        MenstrualCalculate.getInstance().init();

        if(MenstrualCalculate.getInstance().isValid()) {
            com.haibin.calendarview.Calendar nextPeriodCalendar = MenstrualCalculate.getInstance().getNextPeriodCalendar();
            Map<String, com.haibin.calendarview.Calendar> periodSchemeMap = MenstrualCalculate.getInstance().getPeriodSchemeMap();

            // Builds today as a calendar-view date. java.util.Calendar months start at 0, hence
            // the + 1, and the lookup below keys the scheme map on this object's toString().
            java.util.Calendar jCalendar = java.util.Calendar.getInstance();
            com.haibin.calendarview.Calendar todayCalendar = new com.haibin.calendarview.Calendar();
            todayCalendar.setYear(jCalendar.get(java.util.Calendar.YEAR));
            todayCalendar.setMonth(jCalendar.get(java.util.Calendar.MONTH) + 1);
            todayCalendar.setDay(jCalendar.get(java.util.Calendar.DAY_OF_MONTH));



            // The difference returned by nextPeriodCalendar.differ(todayCalendar), with negative
            // values clamped to 0. It is also 0 when there is no next-period date.
            int localCurrentDay = -1;
            if(nextPeriodCalendar != null) {
                localCurrentDay = nextPeriodCalendar.differ(todayCalendar);
            }

            if(localCurrentDay < 0) {
                localCurrentDay = 0;
            }

            int remainDay = MenstrualCalculate.getInstance().getPeriodLeftDays(periodSchemeMap);


            // If today has no entry in the scheme map, or the entry has no schemes, the method
            // returns without changing the card or posting an update, so the card keeps what it
            // showed before.
            com.haibin.calendarview.Calendar calendar = periodSchemeMap.get(todayCalendar.toString());
            if(calendar == null) {
                return;
            }

            List<com.haibin.calendarview.Calendar.Scheme> schemes = calendar.getSchemes();
            if(schemes == null || schemes.size() <= 0) {
                return;
            }

            for(int i=0; i<schemes.size(); i++) {
                com.haibin.calendarview.Calendar.Scheme scheme = schemes.get(i);

                if((scheme != null) && (scheme.getObj() != null) && (scheme.getObj() instanceof SchemeData == true)) {

                    SchemeData data = (SchemeData) scheme.getObj();
                    int schemeType = data.getSchemeType();

                    // only the first scheme of the day is used
                    HomeMenstrualBean homeMenstrualBean = getItemByItemType(8);
                    if(homeMenstrualBean != null) {
                        // Scheme types 1 and 2 set periodType 1 and fill the end reminder with
                        // remainDay. Type 4 sets 2, and type 3 sets 4 when isOvulation() is true
                        // and 3 otherwise; these fill the start reminder with localCurrentDay. Any
                        // other type keeps the previous values but still posts an update.
                        if (schemeType == 1 || schemeType == 2) {
                            homeMenstrualBean.periodType = 1;
                            homeMenstrualBean.periodReminder = String.format(Locale.ENGLISH, context.getString(R.string.reminder_next_period_end), remainDay);
                        } else if (schemeType == 4) {
                            homeMenstrualBean.periodType = 2;
                            homeMenstrualBean.periodReminder = String.format(Locale.ENGLISH, context.getString(R.string.reminder_next_period_start), localCurrentDay);
                        } else if (schemeType == 3) {
                            if(data.isOvulation() == true) {
                                homeMenstrualBean.periodType = 4;
                                homeMenstrualBean.periodReminder = String.format(Locale.ENGLISH, context.getString(R.string.reminder_next_period_start), localCurrentDay);
                            } else {
                                homeMenstrualBean.periodType = 3;
                                homeMenstrualBean.periodReminder = String.format(Locale.ENGLISH, context.getString(R.string.reminder_next_period_start), localCurrentDay);
                            }
                        }
                        sendEmptyMessage(MSG_UPDATE_MENSTRUAL_INFO);
                    }
                    return;
                }
            }

        } else {
            clearMenstrualData();
            sendEmptyMessage(MSG_UPDATE_MENSTRUAL_INFO);
            return;
        }
    }



    /**
     * Switches the button between sync and bind. A bound device shows the themed sync icon. An
     * unbound one shows the add icon, makes the button clickable again and stops any rotation.
     * Index 0 and 1 of the TypedArray follow the order of the two attributes requested.
     */
    private void refreshDeviceConnectStatus() {


        boolean state = MainService.getDeviceConnectivity(getContext()).bounded;

        TypedArray typedArray = mContext.obtainStyledAttributes(new int[]{R.attr.style_home_data_sync_icon,R.attr.style_home_add_device_icon});
        if(typedArray != null) {
            if(state){
                dataSynchronizationIcon.setImageResource(typedArray.getResourceId(0, R.drawable.btn_tongbu));
                dataSynchronizationText.setText(R.string.data_synchronization);
            }else {
                dataSynchronizationIconLayout.setClickable(true);
                dataSynchronizationIcon.clearAnimation();
                dataSynchronizationIcon.setImageResource(typedArray.getResourceId(1, R.drawable.btn_tianjia));
                dataSynchronizationText.setText(R.string.bind_equipment);
            }


            typedArray.recycle();
        }


    }

    /**
     * Sticky, so the latest connectivity is delivered right after registration. A state other than
     * 2 stops a pending pull-to-refresh. The new event is compared with the previous one, or with
     * an unbound placeholder on first delivery. An unbound device clears every card and returns to
     * the default card set, and a bound device reapplies its feature flags.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDeviceConnectivity(MessageEvent.DeviceConnectivity deviceConnectivity) {


        if(deviceConnectivity.state != 2){
            mHandler.removeCallbacks(refreshTimeOutRunnable);
            refreshLayout.finishRefresh(false);
        }


        MessageEvent.DeviceConnectivity lastConnectivity = this.deviceConnectivity;
        if(lastConnectivity == null) {
            lastConnectivity = new MessageEvent.DeviceConnectivity(false, null, 0,0);
        }
        this.deviceConnectivity = deviceConnectivity;

        boolean isBounded = deviceConnectivity.bounded;
        if(isBounded == false) {
            clearUI();
            refreshItems(true);

        } else {

            // Only a change from unbound to bound reloads every card. Further bound events with a
            // new state do not.
            if(lastConnectivity.bounded==false) {
                sendMsgQueryData();
            }

            // State 0 also resets the sync icon, the refresh timer and the spinner.
            if(deviceConnectivity.state == 0){
                dataSynchronizationIconLayout.setClickable(true);
                dataSynchronizationIcon.clearAnimation();
                mHandler.removeCallbacks(refreshTimeOutRunnable);
                refreshLayout.finishRefresh(false);
            }

            refreshItems(false);
        }

        refreshDeviceConnectStatus();
    }

    /**
     * The device's adaptive info has changed, so the visible card set is rebuilt from
     * MainService's current flags.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventDeviceAdaptiveInfo(MessageEvent.DeviceAdaptiveInfo deviceAdaptiveInfo) {

        refreshItems(false);
    }



    /**
     * While a sync runs on a connected device, the button is disabled and spins; the getAnimation
     * check keeps a repeated status from restarting the rotation. Any other status ends the sync
     * UI, cancels the refresh timeout and, one second later, posts MSG_SYNC_DATA_SUCCESS to reload
     * all cards. If the sticky status replayed at registration is not a running sync, a newly set
     * up fragment reloads its cards this way.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDataSyncStatus(MessageEvent.DataSync.SyncStatus syncStatus){
        if(syncStatus.inSyncing() && MainService.isDeviceConnected(BTNotificationApplication.getInstance())){
            if(dataSynchronizationIcon.getAnimation() == null) {
                dataSynchronizationIconLayout.setClickable(false);
                dataSynchronizationIcon.clearAnimation();
                dataSynchronizationIcon.startAnimation(operatingAnim);
            }
        } else {
            dataSynchronizationIconLayout.setClickable(true);
            dataSynchronizationIcon.clearAnimation();
            mHandler.removeCallbacks(refreshTimeOutRunnable);
            refreshLayout.finishRefresh();
            sendEmptyMessageDelayed(MSG_SYNC_DATA_SUCCESS, 1000);
        }
    }



    /**
     * Only REFRESH_TIME_UI is handled, and only after setup. The subtitle date and the menstrual
     * card are recomputed, the latter on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onServiceEventMainThreadRefreshViewSticky(MessageEvent.RefreshView event) {
        String name = event.getName();
        switch (name) {
            case "REFRESH_TIME_UI":
                if (isInit) {
                    showTitleTime();
                    doQueryMenstrualData();
                }
                break;
        }
    }

    /**
     * The step goal is read again and the card set is rebuilt from the current flags.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUserInfoPassive(MessageEvent.SyncSettingEvent.UpdateUserInfoPassive event) {
        setGoalsStep();

        refreshItems(false);
    }

    /**
     * Only the step goal is read again; the card set is left as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUserInfoPositive(MessageEvent.SyncSettingEvent.UpdateUserInfoPositive event) {
        setGoalsStep();
    }



    /**
     * A new stress result is re-read from the database by the query message rather than taken from
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceEventMainThreadStress(MessageEvent.Stress stress){//压力数据
        sendEmptyMessage(MSG_QUERY_STRESS_INFO);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceEventMainThreadMenstrual(MessageEvent.MenstrualEvent.OnHomeEvent event) {
        queryMenstrualData();
    }

    /**
     * Formats the stored temperature again in the newly chosen unit, with no query. When no device
     * is bound, the text becomes the no-value string instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMeasurementUnit(MessageEvent.MeasurementUnit measurementUnit){
        HomeTemperatureBean homeTemperatureBean = getItemByItemType(7);
        if(homeTemperatureBean != null) {
            boolean isF = SharedPreUtil.getParam(mContext, "USER", "UNIT_TEMPERATURE", "YES").equals("NO");
            boolean connected = MainService.getDeviceConnectivity(getContext()).bounded;
            if(connected){
                if(isF){
                    homeTemperatureBean.lastTemperatureStr = Utils.setformat(1, (homeTemperatureBean.lastTemperature*1.8f + 32));
                }else {
                    homeTemperatureBean.lastTemperatureStr = Utils.setformat(1, homeTemperatureBean.lastTemperature);
                }
            }else {
                homeTemperatureBean.lastTemperatureStr =  mContext.getResources().getString(R.string.no_value);
            }
        }
        sendEmptyMessage(MSG_UPDATE_TEMPERATURE_INFO);
    }

    /**
     * 体温  即时测量实时数据
     * @param onInstantMeasure
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTemperatureInstant(MessageEvent.BodyTemperature.OnInstantMeasure onInstantMeasure){
        // Applies a live reading only when a device is bound and the entity is valid, in measure
        // mode 0 or 1, with a non-null body temperature; otherwise the card keeps its stored
        // reading. The text is formatted with the same Celsius or Fahrenheit rule as
        // doQueryTemperatureData.
        HomeTemperatureBean homeTemperatureBean = getItemByItemType(7);
        if(homeTemperatureBean != null) {
            boolean isF = SharedPreUtil.getParam(mContext, "USER", "UNIT_TEMPERATURE", "YES").equals("NO");
            boolean connected = MainService.getDeviceConnectivity(getContext()).bounded;
            if(connected){
                if(onInstantMeasure != null && onInstantMeasure.entity != null && onInstantMeasure.entity.isValid() &&
                        (onInstantMeasure.entity.getMeasureMode() == 1
                                || onInstantMeasure.entity.getMeasureMode() == 0)) {
                    if(onInstantMeasure.entity.getBodyTemperature() != null) {
                        homeTemperatureBean.lastTemperature = onInstantMeasure.entity.getBodyTemperature();
                        homeTemperatureBean.lastTemperatureSurface = onInstantMeasure.entity.getSurfaceTemperature();
                        homeTemperatureBean.lastMeasureTime = onInstantMeasure.entity.getTime();
                        if(isF){
                            homeTemperatureBean.lastTemperatureStr = Utils.setformat(1, (homeTemperatureBean.lastTemperature*1.8f + 32));
                        }else {
                            homeTemperatureBean.lastTemperatureStr = Utils.setformat(1, homeTemperatureBean.lastTemperature);
                        }
                    }
                }
            }else {
                homeTemperatureBean.lastTemperatureStr =  mContext.getResources().getString(R.string.no_value);
            }
        }
        sendEmptyMessage(MSG_UPDATE_TEMPERATURE_INFO);
    }

    /**
     * A live step count only raises the card's value, so a count at or below the current one is
     * ignored. A lower value, as on a new day, can only arrive through doQueryRunData, which sets
     * the step outright.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStepDataEvent(MessageEvent.StepDataEvent stepDataEvent) {

        if(stepDataEvent != null) {
            HomeStepBean homeStepBean = getItemByItemType(1);
            if(homeStepBean != null) {
                int oldValue = homeStepBean.step;
                int eventValue = stepDataEvent.stepNumber;
                if(eventValue > oldValue) {
                    homeStepBean.step = stepDataEvent.stepNumber;
                    homeStepBean.stepStr = String.valueOf(homeStepBean.step);
                    sendEmptyMessage(MSG_UPDATE_RUN_INFO);
                }
            }
        }
    }

    /**
     * MAIN_ORDERED queues this behind the current main-thread work. It then asks the main handler
     * to re-read the newest oxygen row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onBloodOxygenDataUpdate(MessageEvent.OnBloodOxygenDataUpdate event) {
        sendEmptyMessage(MSG_QUERY_OXYGEN_INFO);
    }

    /**
     * Re-reads the newest blood pressure row through the main handler rather than using the
     * event's data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onBloodPressureDataUpdate(MessageEvent.OnBloodPressureDataUpdate bpData) {

        sendEmptyMessage(MSG_QUERY_BLOOD_PRESSURE_INFO);
    }

    /**
     * Reloads the sport card whenever stored sport sessions change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onSportsDataUpdated(MessageEvent.SportsDataUpdated event) {
        if(event != null) {
            Log.d(TAG, "onSportsDataUpdated");
            querySportHistoryData();
        }
    }

    /**
     * Reads the daily step goal from the goalstepfiles preferences (default 5000) into the step
     * bean and redraws the step card.
     */
    private void setGoalsStep() {
        SharedPreferences settings = getActivity().getSharedPreferences("goalstepfiles", 0);
        int goalstep = settings.getInt("setgoalstepcount", 5000);

        HomeStepBean homeStepBean = getItemByItemType(1);
        if(homeStepBean != null) {
            homeStepBean.goalStep = goalstep;
            homeStepBean.goalStepStr = String.valueOf(homeStepBean.goalStep);
            sendEmptyMessage(MSG_UPDATE_RUN_INFO);
        }
    }



    /**
     * Resets every metric card except the sport card to its empty state and redraws the list. It
     * calls the adapter without a null check, so it must run after initView.
     */
    private void clearUI() {
        clearRunData();
        clearSleepData();
        clearHeartData();
        clearBpData();
        clearOxygenData();
        clearStressData();
        clearTemperatureData();
        clearMenstrualData();

        homeAdapter.notifyDataSetChanged();
    }
    private void clearRunData() {
        HomeStepBean homeStepBean = getItemByItemType(1);
        if(homeStepBean != null) {
            homeStepBean.step = 0;
            homeStepBean.stepStr = "0";
        }
    }
    private void clearSleepData() {
        HomeSleepBean homeSleepBean = getItemByItemType(2);
        if(homeSleepBean != null) {
            homeSleepBean.totalSleepTime = 0;
            homeSleepBean.totalSleepTimeStr = "0";
            homeSleepBean.deepSleepTime = 0;
            homeSleepBean.lightSleepTime = 0;
            homeSleepBean.rapidEyeMovementTime = 0;
            homeSleepBean.wakeupTime = 0;
        }
    }
    private void clearHeartData() {
        HomeHeartBean homeHeartBean = getItemByItemType(3);
        if(homeHeartBean != null) {
            // The heart card shows the no-value string and drops its time and chart points.
            homeHeartBean.lastHeartRate = mContext.getResources().getString(R.string.no_value);
            homeHeartBean.lastHeartRateTime = null;
            homeHeartBean.heartRateList = null;
        }
    }
    private void clearBpData() {
        HomeBpBean homeBpBean = getItemByItemType(4);
        if(homeBpBean != null) {
            // -1 marks a missing blood pressure reading, while the strings show the no-value text.
            homeBpBean.highBp = -1;
            homeBpBean.highBpStr = mContext.getResources().getString(R.string.no_value);
            homeBpBean.lowBp = -1;
            homeBpBean.lowBpStr = mContext.getResources().getString(R.string.no_value);
        }
    }
    private void clearOxygenData() {
        HomeOxygenBean homeOxygenBean = getItemByItemType(5);
        if(homeOxygenBean != null) {
            homeOxygenBean.lastOxygen = 0;
            homeOxygenBean.lastOxygenStr = mContext.getResources().getString(R.string.no_value);
        }
    }

    private void clearStressData() {
        HomeStressBean homeStressBean = getItemByItemType(6);
        if(homeStressBean != null) {
            homeStressBean.lastStress = 0;
            homeStressBean.lastStressStr = mContext.getResources().getString(R.string.no_value);
        }
    }

    private void clearTemperatureData() {
        HomeTemperatureBean homeTemperatureBean = getItemByItemType(7);
        if(homeTemperatureBean != null) {
            homeTemperatureBean.lastTemperature = 0;
            homeTemperatureBean.lastTemperatureSurface = 0;
            homeTemperatureBean.lastMeasureTime = null;
            homeTemperatureBean.lastTemperatureStr = mContext.getResources().getString(R.string.no_value);
        }
    }

    private void clearMenstrualData() {
        HomeMenstrualBean homeMenstrualBean = getItemByItemType(8);
        if(homeMenstrualBean != null) {
            // periodType 0 together with the not-set prompt marks a missing cycle.
            homeMenstrualBean.periodType = 0;
            homeMenstrualBean.periodReminder = getString(R.string.not_set_menstrual_cycle);
        }
    }

   

    /**
     * After setup, every return to the fragment reapplies the device's feature flags and hides the
     * loading text.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(isInit) {
            refreshItems(false);
            showContent();
        }
    }

    private void showContent() {
        tvLoading.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Drops pending messages on both handlers, so no update or query runs after destruction. It
     * then stops the worker thread and unregisters the Bluetooth receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if(mThreadHandler != null) {
            mThreadHandler.removeCallbacksAndMessages(null);
        }

        if(mHandlerThread != null) {
            mHandlerThread.quit();
        }

        if(mBroadcast != null) {
            mContext.unregisterReceiver(mBroadcast);
        }
    }



    /**
     * Returns false. The fragment calls registerEventBus itself at the end of the deferred setup,
     * after its views exist.
     */
    @Override
    public boolean isRegisterEventBus() {
        return false;
    }

    /**
     * Each pedometer event re-runs the full step query rather than reading the event's data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onPedometerData(MessageEvent.PedometerData bt) {
        sendEmptyMessage(MSG_QUERY_RUN_INFO);

        Log.d(TAG, "onPedometerData MSG_QUERY_RUN_INFO ");
    }

    /**
     * Only events with isDayStep set trigger the step query; others are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMtkPedometerData(MessageEvent.MtkPedometerData bt) {

        if(bt.isDayStep) {
            sendEmptyMessage(MSG_QUERY_RUN_INFO);
        }
    }

    /**
     * The heart history is re-read only when the reported value is a positive number, so empty or
     * zero readings leave the card as it was.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeartMeasureInstant(MessageEvent.HeartMeasure.OnHeartMeasureInstant onInstant){

        if(onInstant != null) {
            String heart = onInstant.heart;

            if((!StringUtils.isEmpty(heart)) && Integer.valueOf(heart) > 0) {
                sendEmptyMessage(MSG_QUERY_HEART_INFO);
            }
        }
    }

    /**
     * Sticky, so a date change that happened before registration is also replayed. The step query
     * runs again so the card switches to the new day's rows.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void on(MessageEvent.DateChanged dateChanged){
        sendEmptyMessage(MSG_QUERY_RUN_INFO);
    }

}
