/*
 * Hosts the app's four-tab main screen and acts as the hub for device, permission and update
 * prompts that arrive as EventBus events. onCreate builds the fragments, pager and badge tab bar,
 * then starts work that only runs once per process: notification setup, the background service,
 * reading device adaption tables, and the app version check. Update checks post sticky remind
 * events, and the matching subscribers here turn remind levels into tab badges and dialogs.
 * Permission requests chain one after another: all runtime permissions, then the
 * notification-listener prompt, then the overlay permission. A one-shot AMap location fix stores
 * coordinates, city and altitude for weather and picks the map type.
 */
package com.valbelia.fundo.btnotification.newui.home;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.obvelio.fundo.FunDo;
import com.obvelio.fundo.activity.BaseActivity;
import com.obvelio.fundo.proto.series.SeriesNumberAdapt;
import com.valbelia.bluetooth.utils.Log;
import com.obvelio.utils.NotificationListenerUtils;
import com.obvelio.utils.PermissionUtils;
import com.obvelio.utils.PhoneCallUtils;
import com.obvelio.utils.UniId;
import com.obvelio.utils.VersionUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jwsd.libzxing.QRCodeManager;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.conn.Cmd;
import com.valbelia.bluetooth.conn.Conn;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.OnHiddenPageListener;
import com.valbelia.fundo.btnotification.newui.base.OnLoadPageListener;
import com.valbelia.fundo.btnotification.newui.base.ViewPagerFragmentPagerAdapter;
import com.valbelia.fundo.btnotification.newui2.device.DeviceFragmentUI2;
import com.valbelia.fundo.btnotification.newui2.device.DeviceScanActivity;
import com.valbelia.fundo.btnotification.newui2.device.DfuActivity;
import com.valbelia.fundo.btnotification.newui2.home.HomeFragmentUI2;
import com.valbelia.fundo.btnotification.newui2.home.MineFragmentUI2;
import com.valbelia.fundo.btnotification.newui2.motion.MotionContentFragment;
import com.valbelia.fundo.btnotification.newui2.motion.service.MotionGpsAssistService;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.ProtectionSettingsWebActivity;
import com.valbelia.fundo.dialog.MyDialogUI2;
import com.valbelia.fundo.entity.AppVersionModel;
import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.entity.FirmwareInfoEntity;
import com.valbelia.fundo.entity.MsgEntity;
import com.valbelia.fundo.net.subapi.AppVersionCheckApi;
import com.valbelia.fundo.net.subapi.FirmwareApi;
import com.valbelia.fundo.net.subapi.MessageCenterApi;
import com.valbelia.fundo.netmanager.NetManager;
import com.valbelia.fundo.netmanager.interfaces.NetWorkInterface;
import com.valbelia.fundo.util.ParameterHelper;
import com.valbelia.utils.PtrCLog;
import com.valbelia.utils.SystemUtil;
import com.valbelia.utils.ToastUtils;
import com.valbelia.utils.permision.FloatPermission;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.exception.CustomException;
import com.mediatek.ctrl.notification.NotificationController;
import com.mediatek.ctrl.notification.NotificationData;
import com.jalrarel.app.notification.NotificationReceiver19;
import com.jalrarel.app.notification.SmsService;
import com.pelrinor.bluetoothgyl.Bluttoothbroadcast;
import com.pelrinor.bluetoothgyl.L2Send;
import com.pelrinor.map.utils.PositionUtil;
import com.pelrinor.weloopbtsmartdevice.activity.CalibrationActivity;
import com.pelrinor.weloopbtsmartdevice.data.BaseEntity;
import com.pelrinor.weloopbtsmartdevice.data.WatchInfoData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.WatchInfoDataDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.main.PrivacyProtocolDialog;
import com.pelrinor.weloopbtsmartdevice.main.WeatherManager;
import com.pelrinor.weloopbtsmartdevice.net.HTTPController;
import com.pelrinor.weloopbtsmartdevice.net.NetWorkUtils;
import com.pelrinor.weloopbtsmartdevice.net.RetrofitFactory;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.NumberBytes;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.UTIL;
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

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge.BadgeAnchor;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge.BadgePagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge.BadgeRule;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Implements AMapLocationListener so the location client started in onLocationPermissionGranted
 * reports back through onLocationChanged. Most state lives in fields declared next to the methods
 * that use them, so one field can be touched from several distant methods.
 */
public class HomeActivity extends BaseActivity implements AMapLocationListener {

    private static final String TAG = HomeActivity.class.getSimpleName();
    public static final String UPDATE_BEAN = "update_bean";
    private static final String KEY_CURRENT_TABLE_INDEX = "KEY_CURRENT_TABLE_INDEX";
    private static final int DELAY_LIMIT_CONNECTION = 600000;
    private static final int MSG_SYNC_DATA_WATCH_2 = 11;
    private static final int REQ_FLOAT_WINDOW = 12;

    public static final Intent ACCESSIBILITY_INTENT = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);

    public static final Intent NOTIFICATION_LISTENER_INTENT = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
    /**
     * Ten minutes expressed in milliseconds (10 × 60 × 1000 = 600000), used as the AMap request
     * interval; the client is normally torn down after the first valid fix anyway.
     */
    private static final int GPS_INTERVAL_TIME = 10 * 60 * 1000;
    private ViewPager view_pager;
    private MagicIndicator magic_indicator;
    private String[] tab_text_array;

    private Context mContext = this;
    /**
     * The nested Handler keeps only a weak reference to the activity. onDestroy clears all its
     * pending callbacks, including the delayed exit enable, page loads, the disconnect timeout and
     * the overlay request.
     */
    public android.os.Handler mHandler = new Handler(this);

    private LocationManager locationManager;
    /**
     * Non-null once onLocationChanged has accepted a fix. onResume checks it so the location
     * client is not started again after a valid position has been stored.
     */
    private AMapLocation validAMapLocation;
    private AMapLocationClient mLocationClient = null;

    private LimitConnectionRunnable limitConnectionRunnable = new LimitConnectionRunnable();

    /**
     * When the service flag says the device's connection is limited, shows the limit dialog
     * straight away if message text is already cached, or fetches the text first;
     * getLimitConnectMsg ends by showing the dialog either way.
     */
    private class LimitConnectionRunnable implements Runnable {
        @Override
        public void run() {
            if (MainService.LIMIT_CONNECTION) {
                if (!TextUtils.isEmpty(limitConnectionContent)) {
                    showLimitDialog();
                } else {
                    getLimitConnectMsg();
                }
            }
        }
    }

    private DisconnectTimeOutRunnable disconnectTimeOutRunnable = new DisconnectTimeOutRunnable();

    /**
     * Fires ten seconds after showLimitDialog unless the user confirms first. It clears watch
     * info, re-arms the limit flag and drops the link through MainService, so an unanswered dialog
     * still ends the connection.
     */
    private class DisconnectTimeOutRunnable implements Runnable {
        @Override
        public void run() {
            MainService.clearWatchInfo();
            MainService.LIMIT_CONNECTION = true;
            MainService.disconnect();
        }
    }

    /**
     * Server-provided limit message chosen by locale in doGetLimitConnectionMsg. It is never
     * reset, so text from an earlier fetch stays in use if a later fetch finds nothing.
     */
    private String limitConnectionContent;
    private MyDialogUI2 limitConnectionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 恢复前移除已保存的 SavedStateRegistry 状态
        if (savedInstanceState != null) {
            savedInstanceState.remove("androidx.lifecycle.BundlableSavedStateRegistry.key");
        }

        // The removal above must happen before super.onCreate, because that call is where the
        // saved state bundle is read.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent can pick the first tab; -1 means none. init() later overwrites this
            // with the saved-state index when the activity is being recreated.
            selectIndex = intent.getIntExtra("select_index", -1);
        }

        tab_text_array = getResources().getStringArray(R.array.tab_text_array);

        setContentView(R.layout.aty_home);
        //在启动后默认设置使用Google地图(仅对香港地区生效并且只生效一次)
        String savedMapType = SharedPreUtil.getParam(this, "USER", "TV_MOTIONSETTING_MAPTOWSETTING","");
        // The map type is chosen here only while no preference has been stored. Only locale
        // country "HK" with Utils.getisgooglemap true sets "1"; other cases leave it empty until
        // onLocationChanged decides.
        if(savedMapType.isEmpty()){
            String country = "";
            try {
                country = Locale.getDefault().getCountry();
            } catch (Throwable e) {
                Log.w(TAG, "Locale.getDefault().getCountry(): " + e, e);
            }

            boolean isGoogleMapAvailable = Utils.getisgooglemap(this);
            Log.i(TAG, "onCreate: Choose Map type: Locale.getDefault().getCountry()=" + country + ", isGoogleMapAvailable=" + isGoogleMapAvailable);
            if ("HK".equals(country)
                    && isGoogleMapAvailable) {
                Log.i(TAG, "onCreate: Choose Map type: type=GMap");
                SharedPreUtil.setParam(this, "USER", "TV_MOTIONSETTING_MAPTOWSETTING", "1");/*1：GMap*/
            }
        }
        // The order matters: init fetches the fragment manager and restored index, initData builds
        // the fragment list, initView needs both for the adapter, and setSelectByIndex needs the
        // pager. EventBus registration comes last, so sticky events are delivered only after the
        // views exist.
        init(savedInstanceState);
        initData();
        initView();
        initEvent();
        initSome();
        setSelectByIndex();
        registerEventBus();

        //初始化通知监听并启动蓝牙Service(仅执行一次)
        if (!BTNotificationApplication.getInstance().isInitNotification()) {
            // The application object keeps the flag, so the channel, the listener setup and
            // MainService.start run once per process, not once per activity creation.
            BTNotificationApplication.getInstance().createNotificationChannel();
            BTNotificationApplication.getInstance().initNotificationListener();
            BTNotificationApplication.getInstance().setInitNotification(true);

            MainService.start(this);
        }

        // With a device already bonded, the permission chain starts right away. The event is
        // MAIN_ORDERED, so it is queued and handled after onCreate returns.
        if (MainService.getDeviceConnectivity(this).bounded) {
            EventBus.getDefault().post(new MessageEvent.RequestAllPermissionOnMain());
        }

        // If the service already marked the connection as limited before this screen existed,
        // fetch the message and show the limit dialog now.
        if (MainService.LIMIT_CONNECTION) {
            getLimitConnectMsg();
        }

        // When the stored flag asks for it, shows the contacts tip on its own. With null arguments
        // the dialog has a single OK button that turns the flag off.
        if (SharedPreUtil.isShowContactsListPermissionTips(this)) {
            showContactsListTipDialog(null, null);
        }

        // 500 毫秒后启用返回键退出
        mHandler.postDelayed(() -> {
            // Back presses are swallowed for the first 500 ms (see dispatchKeyEvent), so a press
            // carried over from the previous screen does not arm or trigger exit.
            mCanExitApp = true;
        }, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing location-related starts until the privacy protocol has been accepted.
        if(!PrivacyProtocolDialog.isPrivacyProtocolAgreed(this)){
            return;
        }

        // Starts a fix only if none has been accepted yet, at least one location permission is
        // held, and the system location service is on. Otherwise the client is started later by a
        // permission grant.
        if (validAMapLocation == null && (PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                || PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))) {
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }
            if (PermissionUtils.isLocationServiceEnable(locationManager)) {
                onLocationPermissionGranted();
            }
        }
    }

    //根据获得的index 跳到相应的fragment
    private void setSelectByIndex() {
        // Falls back to the first tab for -1. Other values go to the pager unchecked, so callers
        // must pass 0–3.
        if (selectIndex != -1) {
            setCurrentItem(selectIndex);
        } else {
            setCurrentItem(0);
        }
    }

    private FragmentManager mSupportFragmentManager;

    /**
     * Runs before initData and setSelectByIndex. A saved tab index from a recreated activity wins
     * over the intent extra read in onCreate.
     */
    private void init(Bundle savedInstanceState) {
        mSupportFragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            selectIndex = savedInstanceState.getInt(KEY_CURRENT_TABLE_INDEX, -1);
        }
        mContext = this;
    }

    /**
     * Fragments are created only if their fields are null, but they are always appended. The list
     * therefore holds exactly four entries only while this runs once per activity instance. Tab
     * order is home, motion, device, mine, and the icon arrays and badge indices 2 and 3 depend on
     * it.
     */
    private void initData() {
        if (fragments == null) {
            fragments = new ArrayList<>();
        }
        if (fragmentOne == null) {
            fragmentOne = HomeFragmentUI2.newInstance();
        }
        if (fragmentTwo == null) {
            fragmentTwo = MotionContentFragment.newInstance();
        }
        if (fragmentThree == null) {
            fragmentThree = DeviceFragmentUI2.newInstance();
        }
        if (fragmentFour == null) {
            fragmentFour = MineFragmentUI2.newInstance();
        }

        fragments.add(fragmentOne);
        fragments.add(fragmentTwo);
        fragments.add(fragmentThree);
        fragments.add(fragmentFour);

        // Opens the shared HTTP controller with this activity and resets the force-update flag
        // before any update check runs.
        httpController = HTTPController.getInstance();
        httpController.open(this);
        isForceUpdate = false;
        rxPermission = new RxPermissions(this);
    }

    private void initView() {
        view_pager = findViewById(R.id.view_pager);
        view_pager.setVisibility(View.VISIBLE);
        // The pager is the live tab host. The fragment container used by addFirstFragment and
        // showOrHide stays hidden.
        findViewById(R.id.tabview_fragment_container).setVisibility(View.GONE);

        fragmentPagerAdapter = new ViewPagerFragmentPagerAdapter(mSupportFragmentManager, tab_text_array, fragments);
        view_pager.setAdapter(fragmentPagerAdapter);

        initCustomLayoutBadgeMagicIndicator();
    }

    private void initEvent() {
        view_pager.addOnPageChangeListener(onPageChangeListener);
    }

    /**
     * Delays the page's onLoadPage by 500 ms after a swipe, so a fast swipe past a page does not
     * load it. A tab tap or forceLoadNow loads it at once. Example: a tap sets isClickTab, so the
     * delay is 0 even when forceLoadNow is false.
     */
    private void onLoadPageByPosition(int position, boolean forceLoadNow) {
        int delayMillis = forceLoadNow ? 0 : 500;
        if (isClickTab) {
            delayMillis = 0;
        }
        mHandler.postDelayed(() -> {
            Fragment fragment = fragmentPagerAdapter.getItem(position);
            if (fragment != null) {
                if (fragment instanceof OnLoadPageListener) {
                    ((OnLoadPageListener) fragment).onLoadPage();
                }
            }
        }, delayMillis);
    }

    /**
     * position holds the previously selected page so that page can be told it is hidden before the
     * new one loads. It starts at Integer.MAX_VALUE to mean no page was selected yet.
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        private int position = Integer.MAX_VALUE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Tells the page being left that it is hidden. This must run before this.position is
            // overwritten below.
            Fragment fragment = fragmentPagerAdapter.getItem(this.position);
            if (fragment != null) {
                if (fragment instanceof OnHiddenPageListener) {
                    ((OnHiddenPageListener) fragment).onHidden();
                }
            }
            this.position = position;

            // Loads with the swipe delay unless the selection came from a tab tap.
            onLoadPageByPosition(position, false);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Starting a drag clears the tap flag, so a swipe after a tap gets the 500 ms delay
            // again.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                isClickTab = false;
            }

        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // An intent with KEY_EXIT true tears down the app through exit() and then ends the
            // process. Any other intent may only switch tabs.
            if (intent.hasExtra("KEY_EXIT")) {
                boolean isExit = intent.getBooleanExtra("KEY_EXIT", false);
                if (isExit) {
                    exit();
                    System.exit(0);
                }
            } else if (intent.hasExtra("select_index")) {
                selectIndex = intent.getIntExtra("select_index", -1);
                setSelectByIndex();
            }
        }
    }

    /**
     * Builds one custom title per tab in adjust mode, so tabs share the width. Each title wraps an
     * icon-and-text layout in a badge container. Binding to the pager keeps selection and
     * scrolling in step both ways.
     */
    private void initCustomLayoutBadgeMagicIndicator() {
        magic_indicator = findViewById(R.id.magic_indicator);
        final CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdjustMode(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return tab_text_array.length;
            }

            @Override
            public IPagerTitleView getTitleView(final Context context, final int index) {
                // BadgePagerTitleView is the outer view returned to the navigator. The
                // CommonPagerTitleView inside it does the selection styling.
                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);
                CommonPagerTitleView commonPagerTitleView = new CommonPagerTitleView(context);

                View customLayout = LayoutInflater.from(context).inflate(R.layout.aty_home_simple_pager_title_layout, null);
                final ImageView titleImg = customLayout.findViewById(R.id.title_img);
                final TextView titleText = customLayout.findViewById(R.id.title_text);

                // Titles start in the unselected style. tab_text_array must not have more entries
                // than the four icon arrays, or this indexing fails.
                titleImg.setImageResource(tab_unselect_icon_ids_white[index]);
                titleText.setText(tab_text_array[index]);

                commonPagerTitleView.setContentView(customLayout);
                commonPagerTitleView.setOnPagerTitleChangeListener(new CommonPagerTitleView.OnPagerTitleChangeListener() {

                    @Override
                    public void onSelected(int index, int totalCount) {
                        // Resolves the selected text colour and icon from the current theme
                        // attributes. Index 0 is the colour, with white as the fallback; index 1
                        // is the icon, falling back to the white selected drawable. The TypedArray
                        // is recycled after use.
                        TypedArray typedArray = obtainStyledAttributes(new int[]{R.attr.style_home_table_text_color_select_new, tab_select_icon_attrs[index]});
                        if (typedArray != null) {
                            int color = typedArray.getColor(0, Color.parseColor("#ffffff"));
                            titleText.setTextColor(color);

                            int resourceId = typedArray.getResourceId(1, tab_select_icon_ids_white[index]);
                            titleImg.setImageResource(resourceId);
                            typedArray.recycle();
                        }
                    }

                    @Override
                    public void onDeselected(int index, int totalCount) {
                        // Same lookup as onSelected, but with the unselected colour attribute and
                        // icons.
                        TypedArray typedArray = obtainStyledAttributes(new int[]{R.attr.style_home_table_text_color, tab_unselect_icon_attrs[index]});
                        if (typedArray != null) {
                            int color = typedArray.getColor(0, Color.parseColor("#ffffff"));
                            titleText.setTextColor(color);

                            int resourceId = typedArray.getResourceId(1, tab_unselect_icon_ids_white[index]);
                            titleImg.setImageResource(resourceId);
                            typedArray.recycle();
                        }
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
                    public void onClick(View v) {
                        // Marks the change as a tap so onLoadPageByPosition loads the page without
                        // delay, then switches the pager.
                        isClickTab = true;
                        setCurrentItem(index);
                    }
                });


                // Badges stay until addBadgeAt hides them; selecting a tab does not clear them.
                badgePagerTitleView.setAutoCancelBadge(false);
                badgePagerTitleView.setInnerPagerTitleView(commonPagerTitleView);

                View badgeLayout = LayoutInflater.from(context).inflate(R.layout.aty_home_badge_layout, null);
                TextView tvBadge = badgeLayout.findViewById(R.id.tv_badge);
                ImageView ivBadge = badgeLayout.findViewById(R.id.iv_badge);

                // Both badge views start hidden. Their position in the two lists matches the order
                // titles are created, and addBadgeAt relies on that order for its index.
                tvBadge.setVisibility(View.INVISIBLE);
                ivBadge.setVisibility(View.INVISIBLE);
                badageTextViews.add(tvBadge);
                badageImageViews.add(ivBadge);
                badgePagerTitleView.setBadgeView(badgeLayout);

                // Places the badge 6 dp right of the title's horizontal centre and 6 dp from the
                // content top.
                badgePagerTitleView.setXBadgeRule(new BadgeRule(BadgeAnchor.CENTER_X, UIUtil.dip2px(context, 6)));
                badgePagerTitleView.setYBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_TOP, UIUtil.dip2px(context, 6)));
                return badgePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // Returning null means no underline indicator is drawn; only the title styling
                // shows the selection.
                return null;
            }
        });
        magic_indicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(magic_indicator, view_pager);
    }

    /**
     * Filled by getTitleView, one entry per tab. addBadgeAt(2, …) and addBadgeAt(3, …) assume
     * index 2 is the device tab and index 3 the mine tab.
     */
    private List<TextView> badageTextViews = new ArrayList<>();

    private List<ImageView> badageImageViews = new ArrayList<>();
    private ViewPagerFragmentPagerAdapter fragmentPagerAdapter;

    /**
     * 图标顺序与 attrs.xml 中的样式属性一一对应
     */
    private int[] tab_unselect_icon_ids_white = {R.drawable.home_home_icon_white, R.drawable.home_sport_icon_white, R.drawable.home_device_icon_white, R.drawable.home_mine_icon_white};
    private int[] tab_select_icon_ids_white = {R.drawable.home_home_select_icon_white, R.drawable.home_sport_select_icon_white, R.drawable.home_device_select_icon_white, R.drawable.home_mine_select_icon_white};

    /**
     * Theme attributes tried before the white drawables above. Entry i must belong to the same tab
     * as entry i of the drawable arrays.
     */
    private int[] tab_unselect_icon_attrs = {R.attr.style_home_table_unselected_icon_1, R.attr.style_home_table_unselected_icon_2, R.attr.style_home_table_unselected_icon_3, R.attr.style_home_table_unselected_icon_4};
    private int[] tab_select_icon_attrs = {R.attr.style_home_table_selected_icon_1, R.attr.style_home_table_selected_icon_2, R.attr.style_home_table_selected_icon_3, R.attr.style_home_table_selected_icon_4};

    /**
     * Tab requested by intent or saved state; -1 means use the first tab.
     */
    private int selectIndex = -1;
    /**
     * Last selected tab, written by setCurrentItem and showOrHide, and saved in
     * onSaveInstanceState.
     */
    private int currentTabIndex = 0;
    private Fragment fragmentOne, fragmentTwo, fragmentThree, fragmentFour;
    private List<Fragment> fragments;
    private String[] tags = {"first", "second", "third", "fourth"};

    /**
     * Records the index together with moving the pager, so the saved state matches what is shown.
     */
    private void setCurrentItem(int currentTabIndex) {
        view_pager.setCurrentItem(currentTabIndex);
        this.currentTabIndex = currentTabIndex;
    }

    /**
     * Places the home fragment in the container view with tag "first". commitAllowingStateLoss
     * tolerates calls after state has been saved.
     */
    private void addFirstFragment() {
        mSupportFragmentManager.beginTransaction().add(R.id.tabview_fragment_container, fragmentOne, tags[0]).show(fragmentOne).commitAllowingStateLoss();
    }

    /**
     * Container-based switching: hides the current fragment, adds the target on first use with its
     * tag from tags, then shows it, all in one transaction. Selecting the current index again does
     * nothing.
     */
    private void showOrHide(int index) {
        if (currentTabIndex != index) {
            FragmentTransaction fragmentTransaction = mSupportFragmentManager.beginTransaction();
            fragmentTransaction.hide(fragments.get(currentTabIndex));
            if (!fragments.get(index).isAdded()) {
                fragmentTransaction.add(R.id.tabview_fragment_container, fragments.get(index), tags[index]);
            }
            fragmentTransaction.show(fragments.get(index)).commitAllowingStateLoss();
            this.currentTabIndex = index;
        }
    }

    /**
     * Only the image dot is toggled: any positive count shows it, zero or negative hides it. The
     * text badge stays invisible.
     */
    private void addBadgeAt(int index, int num) {
        if (num > 0) {
            badageImageViews.get(index).setVisibility(View.VISIBLE);
        } else {
            badageImageViews.get(index).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onRefresh(String action, Object object) {
        super.onRefresh(action, object);
    }

    private long mkeyTime;
    private boolean mCanExitApp;

    /**
     * Handles only the first ACTION_DOWN of Back; repeats and other keys fall through to the
     * default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        PtrCLog.d("dispatchKeyEvent:" + this.getClass());
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0)) {
            // Ignores Back during the 500 ms after onCreate, until the delayed task enables exit.
            if (!mCanExitApp) {
                Log.d(TAG, "dispatchKeyEvent: mCanExitApp is false");
                return true;
            }

            // Two presses within 2000 ms exit. Example: a press at time t shows the toast and
            // stores t; a second press at t+1500 calls exit(); a press at t+2500 only shows the
            // toast again and stores the new time.
            if ((System.currentTimeMillis() - mkeyTime) > 2000) {
                // 大于2000ms则认为是误操作，使用Toast进行提示 '再按一次退出程序'
                mkeyTime = System.currentTimeMillis();
                ToastUtils.showShort(this, getString(R.string.quit_app));
            } else {
                // 小于2000ms则认为是用户确实希望退出程序
                exit();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Registers receivers, then starts the adaption-table load and the app version check. Both run
     * asynchronously and report through EventBus.
     */
    private void initSome() {
        registerReceiver();
        initSetting();
        prepareAdaptionInfoData();
        checkUpdateForApp();
    }

    /**
     * Every call posts a weather query, but the AMap client is built only when none exists. The
     * lock is shared with onLocationChanged and onDestroy, which destroy the client and null the
     * field.
     */
    public void onLocationPermissionGranted() {
        //请求天气数据
        EventBus.getDefault().post(new WeatherManager.Event.QueryRequest(false, null));
        synchronized (this) {
            try {
                if (mLocationClient == null) {
                    mLocationClient = new AMapLocationClient(mContext.getApplicationContext());
                    //设置定位回调监听
                    mLocationClient.setLocationListener(this);

                    //初始化定位参数
                    AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
                    //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving低功耗模式，Device_Sensors仅设备模式
                    mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                    // Allows sensor use, prefers GPS, and requests an address so getCity is filled
                    // in the callback.
                    mLocationOption.setSensorEnable(true);
                    mLocationOption.setGpsFirst(true);
                    //设置定位间隔
                    mLocationOption.setInterval(GPS_INTERVAL_TIME);
                    mLocationOption.setNeedAddress(true);
                    //给定位客户端对象设置定位参数
                    mLocationClient.setLocationOption(mLocationOption);
                    //启动定位
                    Log.d(TAG, "开始定位...");
                    // AMap can throw at startup on some devices; the catch below logs it and
                    // leaves the client unchanged.
                    mLocationClient.startLocation();
                }
            } catch (Throwable e) {
                //部分机型启动高德定位时可能出错
                Log.i(TAG, "onLocationPermissionGranted: AMap error: ", e);
            }
        }
    }

    private PendingIntent pendingIntent;

    /**
     * Registers three receivers: theme changes, Bluetooth adapter state changes and the
     * "musicstart" action. onDestroy unregisters each receiver that is non-null.
     */
    private void registerReceiver() {

        setThemeReceiver = new SetThemeBroadcastReceiver();
        IntentFilter themeFilter = new IntentFilter();
        themeFilter.addAction("com.valbelia.ACTION_THEME_CHANGE");
        registerReceiver(setThemeReceiver, themeFilter);

        // 蓝牙开关广播
        bluetoothReceiver = new Bluttoothbroadcast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        registerReceiver(bluetoothReceiver, intentFilter);

        // 音乐广播
        musicReceiver = new MusicBroadcastReceiver();
        IntentFilter musicFilter = new IntentFilter();
        musicFilter.addAction("musicstart");
        registerReceiver(musicReceiver, musicFilter);

    }

    /**
     * Builds a launcher intent for a fixed music package and activity and stores it as the
     * PendingIntent that MusicBroadcastReceiver hands to Utils. It also gives the application a
     * reference to this activity.
     */
    private void addJumpToMusic() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        final String className = "com.android.music.activitymanagement.TopLevelActivity";
        final String packageName = "com.google.android.music";
        Log.e(TAG, "addJumpToMusic: startActivity: " + "className" + className + "packageName" + packageName);
        intent.setComponent(new ComponentName(packageName, className));
        // From API 31 a PendingIntent must declare mutability, so FLAG_MUTABLE is added there.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 0.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        BTNotificationApplication.setActivity(this);
    }

    public class MusicBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes the stored PendingIntent to Utils. It stays null unless addJumpToMusic has
            // run.
            Utils.doStartApplicationWithPackageName(context, "com.google.android.music", pendingIntent);
        }

    }

    class SetThemeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.valbelia.ACTION_THEME_CHANGE".equals(intent.getAction())) {
            }
        }
    }

    private SetThemeBroadcastReceiver setThemeReceiver;
    private Bluttoothbroadcast bluetoothReceiver;
    private MusicBroadcastReceiver musicReceiver;

    private HTTPController httpController;

    /**
     * Static, so it holds no implicit reference to the activity. The weak reference lets the
     * activity be collected while messages are still queued.
     */
    private static class Handler extends android.os.Handler {
        private WeakReference<HomeActivity> activityRef;

        private Handler(HomeActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops messages that arrive after the activity has been collected.
            HomeActivity activity = activityRef.get();
            if (activity == null) return;

            int msgType = msg.what;
        }
    }

    /**
     * isClickTab separates tab taps from swipes for page loading.
     */
    private boolean isClickTab, isForceUpdate;


    @Override
    protected void onRestart() {
        super.onRestart();
        // Sticky, so a subscriber that registers later still receives the refresh request.
        EventBus.getDefault().postSticky(new MessageEvent.RefreshView("REFRESH_TIME_UI"));
    }

    /**
     * Releases in order: location client, pager listener, receivers, handler tasks, Rx
     * subscriptions, then every dialog this activity created. Dropping the handler tasks also
     * cancels a pending disconnect timeout.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Same lock as onLocationPermissionGranted and onLocationChanged, so the client is not
        // destroyed while another path is creating or using it.
        synchronized (this) {
            if (mLocationClient != null) {
                //停止定位
                mLocationClient.stopLocation();

                //销毁定位客户端，同时销毁本地定位服务。
                mLocationClient.onDestroy();
                mLocationClient = null;
            }
        }
        view_pager.removeOnPageChangeListener(onPageChangeListener);

        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }

        if (musicReceiver != null) {
            unregisterReceiver(musicReceiver);
        }

        if (setThemeReceiver != null) {
            unregisterReceiver(setThemeReceiver);
            setThemeReceiver = null;
        }

        // Passing null removes every callback and message, including the disconnect timeout posted
        // by showLimitDialog.
        mHandler.removeCallbacksAndMessages(null);
        if (mCompositeDisposable != null) {
            // clear() disposes the permission and file-size subscriptions added to the composite.
            mCompositeDisposable.clear();
        }

        if (limitConnectionDialog != null) {
            limitConnectionDialog.dismiss();
            limitConnectionDialog = null;
        }

        if (mAppDownloadProgressDialog != null) {
            mAppDownloadProgressDialog.dismiss();
            mAppDownloadProgressDialog = null;
        }

        hideLinkDevicePermissionTipDialog();
        hideContactsListTipDialog();
    }

    /**
     * Accepts a fix only if it is in range and not at zero. It then stores latitude, longitude,
     * city and altitude for weather, picks the map type, and destroys the client, so at most one
     * fix is used per activity instance.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        Log.v(TAG, "onLocationChanged: " + aMapLocation);
        if (aMapLocation == null) {
            return;
        }

        Log.i(TAG, "onLocationChanged: altitude=" + aMapLocation.getAltitude());
        double latitude = aMapLocation.getLatitude(), longitude = aMapLocation.getLongitude();
        // Range checks reject impossible values. The 1e-6 checks also reject fixes at latitude 0
        // or longitude 0, which counts as no fix. Example: (22.3, 114.1) passes; (0.0, 114.1) is
        // ignored and the client keeps running.
        if (latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180 && Math.abs(latitude) > 1e-6 && Math.abs(longitude) > 1e-6) {
            validAMapLocation = aMapLocation;
            //保存经纬度信息pre
            UTIL.savePre(mContext, "weather", "Latitude", latitude + "");
            UTIL.savePre(mContext, "weather", "Longitude", longitude + "");

            // A null city is stored as an empty string, so readers of the "city" preference always
            // find a value.
            String city = aMapLocation.getCity();
            if (city == null) {
                city = "";
            }
            UTIL.savePre(mContext, "weather", "city", city);

            //同步高德地图海拔数据
            double altitude = aMapLocation.getAltitude();
            // Saves altitude only if it is non-zero beyond 0.001 and its string form differs from
            // the stored one, and only then posts the elevation event. Example: stored "35.0" and
            // new 35.0 post nothing; 36.2 saves and posts.
            if (Math.abs(altitude) > 0.001 && !(altitude + "").equals(UTIL.readPre(BTNotificationApplication.getInstance(), "weather", "altitude"))) {
                UTIL.savePre(mContext, "weather", "altitude", altitude + "");
                EventBus.getDefault().post(new WeatherManager.Event.OnElevationQueried(true));
            }

            //根据地区及位置选择地图类型
            String country = "";
            try {
                country = Locale.getDefault().getCountry();
            } catch (Throwable e) {
                Log.w(TAG, "Locale.getDefault().getCountry(): " + e, e);
            }
            boolean isGoogleMapAvailable = Utils.getisgooglemap(this);
            boolean locationInChina = PositionUtil.inChina(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            Log.i(TAG, "onLocationChanged: Choose Map type: Locale.getDefault().getCountry()=" + country + ", isGoogleMapAvailable=" + isGoogleMapAvailable + ", locationInChina=" + locationInChina);
            // Unlike onCreate this always overwrites the preference. Locale HK or a location
            // outside China gives "1" when Utils.getisgooglemap is true; anything else gives "0".
            // Example: a fix outside China with that check false gives "0".
            if ("HK".equals(country)
                    && isGoogleMapAvailable) {
                Log.i(TAG, "onLocationChanged: Choose Map type: type=GMap");
                SharedPreUtil.setParam(this, "USER", "TV_MOTIONSETTING_MAPTOWSETTING", "1");/*1：GMap*/
            } else if (!locationInChina && isGoogleMapAvailable) {
                Log.i(TAG, "onLocationChanged: Choose Map type: type=GMap");
                SharedPreUtil.setParam(this, "USER", "TV_MOTIONSETTING_MAPTOWSETTING", "1");/*1：GMap*/
            } else {
                Log.i(TAG, "onLocationChanged: Choose Map type: type=AMap");
                SharedPreUtil.setParam(this, "USER", "TV_MOTIONSETTING_MAPTOWSETTING", "0");/*0：AMap*/
            }

            // Stops and destroys the client after the first accepted fix. Together with
            // validAMapLocation being set, this keeps onResume from starting it again.
            synchronized (this) {
                //停止定位
                if (mLocationClient != null) {
                    mLocationClient.stopLocation();

                    //销毁定位客户端，同时销毁本地定位服务。
                    mLocationClient.onDestroy();
                    mLocationClient = null;
                }
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartLinkDeviceActivity(MessageEvent.StartLinkDeviceActivity ev) {
        // Requires Bluetooth to be on, then gets the nearby-device permissions before opening the
        // scan screen. Its result comes back to onActivityResult as request code 1.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Toast.makeText(this, R.string.pls_switch_bt_on, Toast.LENGTH_SHORT).show();
            return;
        }

        requestNearbyDevicePermission(() -> startActivityForResult(new Intent(HomeActivity.this, DeviceScanActivity.class), ACTIVITY_REQUEST_CODE_scanDevice));
    }

    //校准指南针
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceEventMainThread(MessageEvent event) {
        if ("send_calibration".equals(event.getMessage())) {
            startActivity(new Intent(mContext, CalibrationActivity.class));
        } else if ("cancel_calibration".equals(event.getMessage())) {
            Toast.makeText(mContext, getResources().getString(R.string.pointing), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super so the index is saved together with the rest of the state. init
        // reads it back on recreation.
        outState.putInt(KEY_CURRENT_TABLE_INDEX, currentTabIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean isSwipeBackOn() {
        return false;
    }

    @Override
    protected boolean useEventBus() {
        return false;
    }

    private static final int ACTIVITY_REQUEST_CODE_scanDevice = 1;
    private static final int START_ACTIVITY_REQUEST_CODE_APP_NOTIFICATION_SETTINGS = 2;
    private static final int START_ACTIVITY_REQUEST_CODE_NOTIFICATION_LISTENER_SETTINGS = 3;
    private static final int ACTIVITY_REQUEST_CODE_all_permission = 4;
    private static final int ACTIVITY_REQUEST_CODE_request_permission = 5;
    private static final int START_ACTIVITY_REQUEST_CODE_KeepAliveSettings = 6;
    private static final int ACTIVITY_REQUEST_CODE_request_location_permission = 7;
    private static final int ACTIVITY_REQUEST_CODE_request_nearby_device_permission = 8;

    /**
     * Dispatches on request code. A successful scan continues to keep-alive or the permission
     * chain, the notification codes continue the notification chain, and codes not listed are
     * passed to QRCodeManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_scanDevice:
                if (resultCode != RESULT_OK) {
                    return;
                }
                // After a successful device scan, the keep-alive dialog is shown only until its
                // preference flag is set; after that the permission chain starts directly.
                if (SharedPreUtil.getParam(this, "USER", "APP_KEEP_ALIVE_HAS_BEEN_SET", false)) {
                    EventBus.getDefault().post(new MessageEvent.RequestAllPermissionOnMain());
                } else {
                    requestAppKeepAlive();
                }
                break;
            case START_ACTIVITY_REQUEST_CODE_APP_NOTIFICATION_SETTINGS:
                requestNotificationPermission();
                break;
            case START_ACTIVITY_REQUEST_CODE_NOTIFICATION_LISTENER_SETTINGS:
                // If the listener was enabled in settings, toggling the receiver makes the system
                // bind it again. requestNotificationListener then goes on to the overlay step, or
                // asks again if the listener is still disabled.
                if (NotificationListenerUtils.isEnabled(this)) {
                    // if user has already given permission
                    NotificationListenerUtils
                            .toggle(this, NotificationReceiver19.class);
                }
                //无论用户是否开启了通知监听，都再次请求通知监听
                requestNotificationListener();
                break;
            case ACTIVITY_REQUEST_CODE_all_permission:
                //在首页接收用户对 权限 授权的回调，并重新建立依赖于权限的被动状态
                EventBus.getDefault().post(new MessageEvent.RequestAllPermissionOnMain());
                break;
            case ACTIVITY_REQUEST_CODE_request_permission:
                break;
            case START_ACTIVITY_REQUEST_CODE_KeepAliveSettings:
                //从保活设置回来后强制重新请求权限
                EventBus.getDefault().post(new MessageEvent.RequestAllPermissionOnMain());
                // Unlike the other listed codes, the keep-alive result is also forwarded to
                // QRCodeManager.
                QRCodeManager.getInstance().with(this).onActivityResult(requestCode, resultCode, data);
                break;
            case ACTIVITY_REQUEST_CODE_request_location_permission:
                break;
            case ACTIVITY_REQUEST_CODE_request_nearby_device_permission:
                break;

            default:
                QRCodeManager.getInstance().with(this).onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The dialog cannot be cancelled. OK opens the protection settings screen for result code 6;
     * Cancel skips it and starts the permission chain at once. Both paths reach
     * RequestAllPermissionOnMain.
     */
    private void requestAppKeepAlive() {
        MyDialogUI2 myDialog = new MyDialogUI2(HomeActivity.this);
        myDialog.show();
        myDialog.setCancelable(false);
        myDialog.setTitle(R.string.app_open_keepalive);
        myDialog.setMessage(R.string.app_keepalive_dialog_message);
        myDialog.getTvMessage().setTextSize(16);
        myDialog.getTvMessage().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        myDialog.getIvVerDivider().setVisibility(View.GONE);
        myDialog.getTvLeft().setText(R.string.cancel);
        myDialog.getTvRight().setText(R.string.ok);
        myDialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {

            @Override
            public void rightClick(View v) {
                myDialog.dismiss();
                startActivityForResult(new Intent(HomeActivity.this, ProtectionSettingsWebActivity.class), START_ACTIVITY_REQUEST_CODE_KeepAliveSettings);
            }

            @Override
            public void leftClick(View v) {
                myDialog.dismiss();
                //在首页接收用户对授权的回调
                EventBus.getDefault().post(new MessageEvent.RequestAllPermissionOnMain());
            }
        });
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLimitConnection(MessageEvent.LimitConnection event) {
        getLimitConnectMsg();
    }

    /**
     * Offline, the dialog shows with any cached text or the default string; online, the text is
     * fetched first.
     */
    private void getLimitConnectMsg() {
        if (NetWorkUtils.isConnect(this)) {
            doGetLimitConnectionMsg();
        } else {
            showLimitDialog();
        }
    }

    private void doGetLimitConnectionMsg() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // Chinese locales send language plus country, while other locales send only the language.
        // Example: zh/TW becomes "zh-TW" and en/US becomes "en".
        if (language.contains("zh")) {
            language = locale.getLanguage() + "-" + locale.getCountry();
        }
        MessageCenterApi api = new MessageCenterApi();
        api.setParamsMap(new ParameterHelper.Builder()
                .addParameter("msgId", "limitConnection", true)
                .addParameter("language", language, true)
                .build()
                .toMap()
        );

        final String finalLanguage = language;
        NetManager.doHttp(api, new NetWorkInterface<BaseDialResponse<List<MsgEntity>>>() {
            @Override
            public void onPrepare() {

            }

            @Override
            public void onSuccess(BaseDialResponse<List<MsgEntity>> response) {
                List<MsgEntity> entities = response.getData();
                if (entities != null && entities.size() > 0) {
                    MsgEntity msgEntity = entities.get(0);
                    if (msgEntity != null) {
                        List<MsgEntity.ContentsBean> list = msgEntity.getContents();
                        if (list != null && list.size() > 0) {
                            int size = list.size();
                            String zhContent = "";
                            String enContent = "";
                            for (int i = 0; i < size; i++) {
                                MsgEntity.ContentsBean bean = list.get(i);
                                if (bean != null) {
                                    // Uses contains, not equals, and the last matching entry wins.
                                    // Example: with "zh-TW" requested and entries "zh-CN", "zh-TW"
                                    // and "en", the "zh-TW" text is chosen.
                                    if (bean.getLanguage().contains(finalLanguage)) {
                                        limitConnectionContent = bean.getContent();
                                    }
                                    if (bean.getLanguage().contains("en")) {
                                        enContent = bean.getContent();
                                    }
                                    // Collects English text and, for Chinese locales only, any
                                    // Chinese text. Both are fallbacks when no entry matches the
                                    // exact language.
                                    if (bean.getLanguage().contains("zh")) {
                                        if (finalLanguage.contains("zh")) {
                                            zhContent = bean.getContent();
                                        }
                                    }
                                }
                            }

                            // With no exact match, a Chinese locale uses the Chinese fallback and
                            // every other locale uses English. Example: "zh-HK" against entries
                            // "zh-CN" and "en" shows the "zh-CN" text.
                            if (TextUtils.isEmpty(limitConnectionContent)) {
                                if (finalLanguage.contains("zh") && !TextUtils.isEmpty(zhContent)) {
                                    limitConnectionContent = zhContent;
                                } else {
                                    limitConnectionContent = enContent;
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onCancel(Exception e) {

            }

            @Override
            public void onFinally() {
                // Runs on success and failure alike, so the dialog always appears after a fetch,
                // with the default string when no text was found.
                showLimitDialog();
            }
        });
    }

    private void sendMsgToDevice(int type, String content) {
        // Sends the text to the device without waiting for a response or parsing one; the
        // callbacks ignore every outcome.
        FunDo.with(this).setAdditionalText(type, content).waitResponse(false).doParseOnDone(false).enqueue(new com.obvelio.fundo.Callback<Boolean>() {
            @Override
            public void onDone(BluetoothLeDevice device, Conn conn, Cmd cmd, List<Pkt> pktList, Boolean parsed) {

            }

            @Override
            public void onFailure(BluetoothLeDevice device, Conn conn, Cmd cmd, Throwable exception) {

            }

            @Override
            public void onUnsupported(BluetoothLeDevice device, Conn conn, Cmd cmd, List<Pkt> pktList) {

            }
        });
    }

    /**
     * A non-null field means a dialog is already up, and a second call returns early. Example: the
     * sticky event and onCreate both asking for it produce one dialog, one reminder and one
     * timeout.
     */
    private void showLimitDialog() {
        if (limitConnectionDialog != null) {
            return;
        }

        String content = limitConnectionContent;
        if (TextUtils.isEmpty(content)) {
            content = getString(R.string.device_is_invalid);
        }
        // The watch gets the reminder before the dialog appears. The timeout is reset, so only one
        // disconnect is pending, and it runs after 10 s unless OK is tapped.
        sendRemindToDevice(content);//向手表发送文本提醒
        mHandler.removeCallbacks(disconnectTimeOutRunnable);
        mHandler.postDelayed(disconnectTimeOutRunnable, 10000);

        limitConnectionDialog = new MyDialogUI2(this);
        if (!limitConnectionDialog.isShowing()) {
            limitConnectionDialog.show();
            limitConnectionDialog.setCancelable(false);
            limitConnectionDialog.setTitle(getString(R.string.tip_tips));
            limitConnectionDialog.setMessage(content);
            limitConnectionDialog.getTvMessage().setTextSize(16);
            limitConnectionDialog.getTvMessage().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            limitConnectionDialog.getTvMessage().setMovementMethod(ScrollingMovementMethod.getInstance());
            limitConnectionDialog.getTvLeft().setVisibility(View.GONE);
            limitConnectionDialog.getIvVerDivider().setVisibility(View.GONE);
            limitConnectionDialog.getTvRight().setText(R.string.ok);

            limitConnectionDialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {

                @Override
                public void rightClick(View v) {
                    // Confirming clears the field so a later limit can show a new dialog. It
                    // unlinks the device, drops the sticky limit event so it is not delivered
                    // again, and cancels the pending timeout because unlinking replaces it.
                    limitConnectionDialog = null;
                    MainService.unlinkDevice();
                    EventBus.getDefault().removeStickyEvent(MessageEvent.LimitConnection.class);
                    mHandler.removeCallbacks(disconnectTimeOutRunnable);
                }

                @Override
                public void leftClick(View v) {
                    limitConnectionDialog = null;
                }
            });
        }
    }

    /**
     * 向手表发送提醒
     */
    private void sendRemindToDevice(String reminderMessage) {
        // Sends the text through the channel matching the stored watch type: 2 uses the KCT SDK
        // plus a FunDo text, 1 a hand-built packet over L2Send, and 3 a NotificationController
        // notification. Other types send nothing. Empty text falls back to the default string.
        String content = reminderMessage;
        if (TextUtils.isEmpty(content)) {
            content = getString(R.string.device_is_invalid);
        }
        int type = SharedPreUtil.getWatchType(BTNotificationApplication.getInstance());
        if (type == 2) {
            // 手表-设备提醒
            final int id = 10;
            // Fixed notification id 10 with this app's package; the result is only logged.
            KCTBluetoothManager.getInstance().sendNotification(id, getPackageName(), null, content,
                    (result) -> Log.d(TAG, "dealNotification: sendNotification " + id + ": success=" + result));

            sendMsgToDevice(3, content);
        } else if (type == 1) {
            // 手表-设备提醒
            byte[] setNotification_text;
            try {
                // UTF-8 is always supported, so the catch below cannot run in practice; if it did,
                // nothing would be sent.
                setNotification_text = content.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }

            String packname = getPackageName();
            int packnamelen = packname.getBytes().length;

            String appname = getString(R.string.app_name);
            int appnamelen = appname.getBytes().length;
            // Random message id in the range 1 to 1000000, included in the packet as 4 big-endian
            // bytes.
            int pid = (int) (Math.random() * 1000000) + 1;
            long currTimes = System.currentTimeMillis();

            int setNotification_len = setNotification_text.length;
            int setNotification_send_bag_length12 = 0;
            // 18 fixed bytes are added: a type byte, a package-length byte, a 4-byte id, two
            // 2-byte lengths and 8 bytes for the time. Example: a 20-byte package, 6-byte app name
            // and 30-byte text need 30 + 18 + 20 + 6 = 74 bytes.
            setNotification_send_bag_length12 = setNotification_len
                    + 18 + packnamelen + appnamelen;
            byte[] setNotification = new byte[setNotification_send_bag_length12];
            // The package length fits in one byte, so only lengths up to 255 are represented
            // exactly.
            setNotification[1] = (byte) packnamelen;
            System.arraycopy(packname.getBytes(), 0, setNotification, 2, packnamelen);
            // The id takes offsets p+2 to p+5, most significant byte first; in the 74-byte example
            // (p = 20) that is offsets 22–25.
            setNotification[packnamelen + 2] = (byte) (pid >> 24);
            setNotification[packnamelen + 3] = (byte) (pid >> 16);
            setNotification[packnamelen + 4] = (byte) (pid >> 8);
            setNotification[packnamelen + 5] = (byte) (pid);

            // App name length in two bytes at p+6 and p+7, followed by the name itself. In the
            // example that is offsets 26–27, then the name at 28–33.
            setNotification[packnamelen + 6] = (byte) (appnamelen >> 8);
            setNotification[packnamelen + 7] = (byte) (appnamelen);
            System.arraycopy(appname.getBytes(), 0, setNotification, packnamelen + 8, appnamelen);
            // Text length in two bytes, then the UTF-8 text. In the example the length is at 34–35
            // and the text at 36–65.
            setNotification[packnamelen + 8 + appnamelen] = (byte) (setNotification_len >> 8);
            setNotification[packnamelen + 9 + appnamelen] = (byte) (setNotification_len);
            System.arraycopy(setNotification_text, 0, setNotification, packnamelen + 10 + appnamelen, setNotification_len);

            // 长整型转换成byte[]
            byte[] longs = NumberBytes.longToBytes(currTimes);
            // The send time fills the remaining 8 bytes, 66–73 in the example, assuming
            // longToBytes returns 8 bytes as the buffer size expects.
            System.arraycopy(longs, 0, setNotification, packnamelen + 10 + appnamelen + setNotification_len, longs.length);

            // The type byte is written last, at offset 0, after every other field.
            setNotification[0] = (byte) 0x0A;
            L2Send.sendNotifyMsg(setNotification);
        } else if(type == 3) {
            NotificationData notificationData = new NotificationData();
            notificationData.setPackageName(getPackageName());
            notificationData.setMsgId((int) (Math.random() * 1000000) + 1);
            // The text list holds the same content twice, and the ticker text repeats it, so every
            // field the watch may show carries the reminder.
            notificationData.setTextList(new String[]{content,content});
            notificationData.setWhen(System.currentTimeMillis());
            notificationData.setTickerText(content);
            NotificationController.getInstance(this).sendNotfications(notificationData);
        }
    }

    private MyDialogUI2 mContactsListTipsDialog;

    /**
     * Sticky, so firmware info posted before registration still triggers a check. Bracelet types
     * -1, 2 and 3 are skipped here; type 2 is handled on network changes in onNetConnectivity.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDeviceFirmwareInfo(MessageEvent.DeviceFirmwareInfo event) {
        if (event.braceletType == -1 || event.braceletType == 2 || event.braceletType == 3) {
            return;
        }

        checkFirmwareUpdateShowBadge();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetConnectivity(MessageEvent.NetConnectivity event) {
        if (SharedPreUtil.getWatchType(getApplicationContext()) == 2) {
            if (event.valid) {
                checkFirmwareUpdateShowBadge();
            } else {
                EventBus.getDefault().post(new MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent(0));
            }
        }

        if (event.valid) {
            // When the network comes back during an in-app download that is still showing
            // progress, the task is paused and a new download of the same URL starts.
            if (mAppDownloadProgressDialog != null && mAppDownloadProgressDialog.isShowing() && mDownloadTask != null) {
                if (!TextUtils.isEmpty(mAppUpdateUrl)) {
                    mDownloadTask.pause();
                    downloadApk(mAppUpdateUrl);
                }
            }
        }
    }


    /**
     * Level 2 or more shows the device-tab badge; level 3 or more also shows the firmware dialog.
     * Lower levels clear both. Example: level 2 gives only the badge.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onFirmwareUpgradeRemind(MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent event) {
        if (event != null) {
            if (event.remindLevel >= 2) {
                addBadgeAt(2, 1);
            } else {
                addBadgeAt(2, 0);
            }

            if (event.remindLevel >= 3) {
                showFirmwareUpgradeDialog();
            } else {
                hideFirmwareUpgradeDialog();
            }
        }
    }

    /**
     * Same thresholds for the app update: the badge goes on the mine tab (index 3), and the dialog
     * uses the event's URL.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onAppUpgradeRemind(MessageEvent.OnUpgradeRemindEvent.OnAppEvent event) {
        if (event != null) {
            if (event.remindLevel >= 2) {
                addBadgeAt(3, 1);
            } else {
                addBadgeAt(3, 0);
            }

            if (event.remindLevel >= 3) {
                showAppUpgradeDialog(event.updateUrl);
            } else {
                hideAppUpgradeDialog();
            }
        }
    }

    /**
     * Shows the unfinished-upgrade dialog only for state 2 with a DFU-mode device. Any event
     * without such a device, or with state 0, dismisses it; other combinations leave it as it is.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDeviceConnectivity(MessageEvent.DeviceConnectivity event) {
        if (event.unfinishedDfuModeLeDevice != null && event.state == 2) {
            showUnfinishedDfuDialog();
        } else if (event.unfinishedDfuModeLeDevice == null || event.state == 0) {
            dismissUnfinishedDfuDialog();
        }
    }

    /**
     * Needs a known adaption number, a stored firmware version and connect state 2; otherwise it
     * returns without posting. The result is posted as a sticky OnFirmwareEvent that
     * onFirmwareUpgradeRemind turns into badge and dialog.
     */
    private void checkFirmwareUpdateShowBadge() {
        int bandChip = SharedPreUtil.getAdaptationNumber(BTNotificationApplication.getInstance());
        String fwVer = SharedPreUtil.getDeviceVersion(BTNotificationApplication.getInstance());
        if (bandChip == -1 || TextUtils.isEmpty(fwVer)) {
            return;
        }
        if (MainService.getDeviceConnectState(this) != 2) {
            return;
        }

        FirmwareApi api = new FirmwareApi();
        int adaptationNumber = SharedPreUtil.getAdaptationNumber(this);
        String deviceVersion = SharedPreUtil.getDeviceVersion(this);
        api.setParamsMap(new ParameterHelper.Builder()
                .addParameter("adaptiveNumber", adaptationNumber + "", true)
                .addParameter("deviceVersion", deviceVersion, true)
                .addParameter("applicationVersion", SystemUtil.getVersionName(this), true)
                .addParameter("applicationPackageName", getPackageName(), true)
                .addParameter("applicationPlatform", "ANDROID", true)
                .build()
                .toMap()
        );
        NetManager.doHttp(api, new NetWorkInterface<BaseDialResponse<FirmwareInfoEntity>>() {
            @Override
            public void onPrepare() {

            }

            @Override
            public void onSuccess(BaseDialResponse<FirmwareInfoEntity> response) {
                // An unsuccessful response, missing data or a network error stores an empty server
                // version and posts level 0, which clears any earlier reminder.
                if (response != null && response.getSuccess() != null && response.getSuccess()) {
                    FirmwareInfoEntity firmwareInfoEntity = response.getData();
                    if (firmwareInfoEntity != null) {
                        String remindLevelString = firmwareInfoEntity.getRemindLevel();
                        int remindLevel = 0;
                        if (!TextUtils.isEmpty(remindLevelString)) {
                            // A missing remind level counts as 0.
                            remindLevel = Integer.parseInt(remindLevelString);
                        }
                        String serverVersion = TextUtils.isEmpty(firmwareInfoEntity.getName()) ? "" : firmwareInfoEntity.getName();
                        SharedPreUtil.setParam(BTNotificationApplication.getInstance(), "USER", "FW_HAS_SERVER_VERSION", serverVersion);
                        // The server's remind level is posted only when versionCompare(fwVer,
                        // serverVersion) is negative. Example: a negative result with level "3"
                        // yields both the badge and the dialog. Any other result posts 0.
                        if (VersionUtils.versionCompare(fwVer, serverVersion) < 0) {
                            EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent(remindLevel));
                        } else {
                            EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent(0));
                        }
                    } else {
                        SharedPreUtil.setParam(BTNotificationApplication.getInstance(), "USER", "FW_HAS_SERVER_VERSION", "");
                        EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent(0));
                    }
                } else {
                    SharedPreUtil.setParam(BTNotificationApplication.getInstance(), "USER", "FW_HAS_SERVER_VERSION", "");
                    EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent(0));
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.w(TAG, "checkFirmwareUpdateShowBadge: onError: " + e, e);
                SharedPreUtil.setParam(BTNotificationApplication.getInstance(), "USER", "FW_HAS_SERVER_VERSION", "");
                EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent(0));
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onCancel(Exception e) {

            }

            @Override
            public void onFinally() {

            }
        });
    }

    /**
     * Same check as checkFirmwareUpdateShowBadge, but with a hand-built GET query through xUtils
     * with 15 s timeouts. The test flag in preferences chooses the host.
     */
    private void checkFirmwareUpdateShowBadgeOld() {
        final int bandChip = SharedPreUtil.getAdaptationNumber(BTNotificationApplication.getInstance());
        final String fwVer = SharedPreUtil.getDeviceVersion(BTNotificationApplication.getInstance());
        if (bandChip == -1 || TextUtils.isEmpty(fwVer)) {
            return;
        }
        if (MainService.getDeviceConnectState(this) != 2) {
            return;
        }

        // "1" in the test preference switches the base host.
        String key_is_test = SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "name_test", "key_is_test");
        int adaptationNumber = SharedPreUtil.getAdaptationNumber(this);
        String deviceVersion = SharedPreUtil.getDeviceVersion(this);
        ParameterHelper parameterHelper = new ParameterHelper.Builder()
                .addParameter("adaptiveNumber", adaptationNumber + "", true)
                .addParameter("deviceVersion", deviceVersion, true)
                .addParameter("applicationVersion", SystemUtil.getVersionName(this), true)
                .addParameter("applicationPackageName", getPackageName(), true)
                .addParameter("applicationPlatform", "ANDROID", true)
                .build();
        String getUpdateUrl = "uniapi/fundo_versions/fota?" + parameterHelper.mapToString(parameterHelper.toMap());
        final String url;
        if ("1".equals(key_is_test))
            url = "https://api-test.example/" + getUpdateUrl;
        else
            url = "https://api.example/" + getUpdateUrl;

        Log.i(TAG, "checkFirmwareUpdateShowBadge 请求固件url = " + url);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configTimeout(15000);
        httpUtils.configSoTimeout(15000);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<Object>() {
            @Override
            public void onSuccess(ResponseInfo<Object> responseInfo) {
                // A body of exactly "-1" means no firmware entry and clears the reminder.
                if (responseInfo.result.toString().equals("-1")) {
                    SharedPreUtil.setParam(BTNotificationApplication.getInstance(), "USER", "FW_HAS_SERVER_VERSION", "");
                    EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent(0));
                    return;
                }
                try {
                    String result = responseInfo.result.toString();
                    JSONObject jsonObject = new JSONObject(result);
                    Log.i(TAG, "checkFirmwareUpdateShowBadge 固件版本更新: " + jsonObject.toString());
                    boolean success = jsonObject.getBoolean("success");
                    String serverVersion = "";
                    int remindLevel = 0;
                    if (success) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data != null) {
                            serverVersion = data.getString("name");
                            String remindLevelString = data.getString("remindLevel");
                            if (!TextUtils.isEmpty(remindLevelString)) {
                                remindLevel = Integer.parseInt(remindLevelString);
                            }
                        }
                    }
                    SharedPreUtil.setParam(BTNotificationApplication.getInstance(), "USER", "FW_HAS_SERVER_VERSION", serverVersion);
                    if (VersionUtils.versionCompare(fwVer, serverVersion) < 0) {
                        EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent(remindLevel));
                    } else {
                        EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent(0));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "checkFirmwareUpdateShowBadge: httpUtils onSuccess parse error: " + e, e);
                    SharedPreUtil.setParam(BTNotificationApplication.getInstance(), "USER", "FW_HAS_SERVER_VERSION", "");
                    EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent(0));
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.w(TAG, "checkFirmwareUpdateShowBadge: httpUtils onFailure: " + s + ": " + com.valbelia.bluetooth.utils.Utils.getThrowableMessage(e));
                SharedPreUtil.setParam(BTNotificationApplication.getInstance(), "USER", "FW_HAS_SERVER_VERSION", "");
                EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent(0));
            }
        });
    }

    /**
     * Asks the server about this app's version. The result arrives as a sticky OnAppEvent that
     * drives the mine-tab badge and the update dialog; failures post level 0 with empty URL and
     * version.
     */
    public void checkUpdateForApp() {
        AppVersionCheckApi appVersionCheckApi = new AppVersionCheckApi();
        appVersionCheckApi.setParamsMap(new ParameterHelper.Builder()
                .addParameter("applicationPlatform", "ANDROID")
                .addParameter("applicationVersion", SystemUtil.getVersionName(this))
                .addParameter("applicationPackageName", getPackageName())
                .build()
                .toMap()
        );
        NetManager.doHttp(appVersionCheckApi, new NetWorkInterface<BaseDialResponse<AppVersionModel>>() {
            @Override
            public void onPrepare() {

            }

            @Override
            public void onSuccess(BaseDialResponse<AppVersionModel> response) {
                Log.d(TAG, "checkAppVersion  onSuccess=" + response.getData());

                if (response != null && response.getSuccess() != null && response.getSuccess() && response.getData() != null) {
                    // The numeric form strips dots and any V or v. Example: "V1.2.3" becomes 123.
                    int serverVersionCode = Integer.parseInt(response.getData().getBundleVersion().replace(".", "").replace("V", "").replace("v", ""));
                    String serverVersionName = response.getData().getBundleVersion();
                    String url = response.getData().getSoftwarePackageUrl();
                    String remindLevelString = response.getData().getRemindLevel();
                    int remindLevel = 0;
                    if (!TextUtils.isEmpty(remindLevelString)) {
                        remindLevel = Integer.parseInt(remindLevelString);
                    }

                    // The URL is kept so onNetConnectivity can restart a download after the
                    // network returns.
                    mAppUpdateUrl = url;
                    EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnAppEvent(remindLevel, url, serverVersionName));
                } else {
                    EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnAppEvent(0, "", ""));
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "checkAppVersion  onError" + e.toString());
                EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnAppEvent(0, "", ""));
            }

            @Override
            public void onCancel(Exception e) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onFinally() {

            }
        });
    }

    private AlertDialog mAppUpdateDialog;
    private String mAppUpdateUrl;

    /**
     * Without a URL or while finishing, nothing is shown. The dialog is built once and reused, so
     * later events with a different URL keep the click handler bound to the first URL.
     */
    private void showAppUpgradeDialog(final String updateUrl) {
        if (TextUtils.isEmpty(updateUrl)) {
            return;
        }
        if (this.isFinishing()) {
            return;
        }

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(R.string.no_or_update);
        if (mAppUpdateDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.software_updates);
            builder.setMessage(R.string.no_or_update);
            // Update first checks SystemUtil.isSignedByPrivateKey with the given string. If it
            // passes, the APK is downloaded in-app behind a progress dialog; in test mode the size
            // is fetched first. If it fails, the user is sent to the store instead.
            builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 检测apk签名
                    if (SystemUtil.isSignedByPrivateKey(HomeActivity.this, "9673cb3759868e1b8fd3faa54d868138e0f7c6cb")) {
                        showAppDownloadProgressDialog();
                        if ("1".equals(SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "name_test", "key_is_test"))) {
                            doGetFileSize(updateUrl);
                        } else {
                            downloadApk(updateUrl);
                        }
                    } else {
                        // 跳转Google Play商店
                        SystemUtil.gotoGoogleMarket(HomeActivity.this);
                    }
                }
            });
            builder.setNegativeButton(R.string.temporarily_not_update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mAppUpdateDialog = builder.create();
        }
        if (!mAppUpdateDialog.isShowing()) {
            mAppUpdateDialog.show();
        }
    }

    private void hideAppUpgradeDialog() {
        if (mAppUpdateDialog != null) {
            mAppUpdateDialog.dismiss();
        }
    }

    private ProgressDialog mAppDownloadProgressDialog;

    /**
     * Built once and reused. Cancel dismisses it, nulls the field so the next update builds a new
     * one, and pauses the running task.
     */
    private void showAppDownloadProgressDialog() {
        if (mAppDownloadProgressDialog == null) {
            mAppDownloadProgressDialog = new ProgressDialog(this);
            mAppDownloadProgressDialog.setTitle(getString(R.string.downloadingt_text));
            mAppDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mAppDownloadProgressDialog.setProgress(0);
            mAppDownloadProgressDialog.setCanceledOnTouchOutside(false);
            mAppDownloadProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mAppDownloadProgressDialog = null;
                    if (mDownloadTask != null) {
                        mDownloadTask.pause();
                    }
                }
            });
        }
        if (!mAppDownloadProgressDialog.isShowing()) {
            mAppDownloadProgressDialog.show();
        }
    }

    private BaseDownloadTask mDownloadTask;
    private int mTotalBytes;

    /**
     * Runs the HEAD request on Rx's single scheduler and starts the download on the main thread
     * afterwards. The size is stored in mTotalBytes for when the download reports no total.
     */
    private void doGetFileSize(String requestUrl) {
        Observable<Long> observable = Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                // A failed HEAD request still emits -1, so the download starts anyway; the cast to
                // int keeps the value for the progress fallback.
                long fileSize = getFileSize(requestUrl);
                mTotalBytes = (int) fileSize;
                emitter.onNext(fileSize);
            }
        });
        Observer<Long> observer = new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                mCompositeDisposable.add(d);
            }

            @Override
            public void onNext(Long aLong) {
                downloadApk(requestUrl);
            }

            @Override
            public void onError(Throwable e) {
                PtrCLog.d(TAG, "onError");
            }

            @Override
            public void onComplete() {
                PtrCLog.d(TAG, "onComplete");
            }
        };
        observable.subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * HEAD with identity encoding makes Content-Length describe the raw file, not a compressed
     * body. Returns -1 on any error or when the server sends no length, since getContentLength
     * reports -1 for that.
     */
    private long getFileSize(String requestUrl) {
        int length = -1;
        URL url = null;
        HttpURLConnection urlConn = null;
        try {
            url = new URL(requestUrl);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("HEAD");
            urlConn.setConnectTimeout(10000);
            urlConn.setReadTimeout(10000);
            urlConn.setRequestProperty("Accept-Encoding", "identity");
            urlConn.connect();
            length = urlConn.getContentLength();
            Log.d(TAG, "getContentLength=" + length);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (urlConn != null) {
                    urlConn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return length;
    }

    private void downloadApk(String url) {
        // Saves into the app's external cache folder (the true flag means the path is a directory)
        // and downloads again even if the file already exists. Progress callbacks come at most
        // once per second.
        mDownloadTask = FileDownloader.getImpl().create(url)
                .setPath(BTNotificationApplication.getInstance().getExternalCacheDir().getAbsolutePath(), true)
                .setForceReDownload(true)
                .setCallbackProgressMinInterval(1000)
                .setMinIntervalUpdateSpeed(1000)
                .setListener(new FileDownloadSampleListener() {

                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        PtrCLog.d(TAG, "download apk pending soFarBytes=" + soFarBytes + ",totalBytes=" + totalBytes);
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        PtrCLog.d(TAG, "download apk progress soFarBytes=" + soFarBytes + ",totalBytes=" + totalBytes);
                        PtrCLog.d(TAG, "download apk task path=" + task.getTargetFilePath());

                        // If the server reports no total, the HEAD result is used instead.
                        if (totalBytes <= 0) {
                            totalBytes = mTotalBytes;
                        }
                        // The percent is the ratio times 100, cut to an int. A zero total divides
                        // by -1, so the result goes negative and is clamped to 0. Example: 5242880
                        // of 10485760 bytes gives 0.5, so 50.
                        float num = (float) soFarBytes / (totalBytes == 0 ? -1 : (float) totalBytes);
                        int result = (int) (num * 100);

                        // Keeps the bar within 0–100 when the total is unknown or wrong.
                        if (result < 0) {
                            result = 0;
                        } else if (result > 100) {
                            result = 100;
                        }

                        if (mAppDownloadProgressDialog != null) {
                            mAppDownloadProgressDialog.setProgress(result);
                        }
                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) {
                        PtrCLog.d(TAG, "download apk blockComplete");
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        PtrCLog.d(TAG, "download apk completed,url=" + task.getUrl() + ",path=" + task.getTargetFilePath());
                        if (mAppDownloadProgressDialog != null) {
                            mAppDownloadProgressDialog.setProgress(100);
                            mAppDownloadProgressDialog.dismiss();
                            mAppDownloadProgressDialog = null;
                        }
                        // The downloaded APK is installed only if it carries this app's package
                        // name and signatures; otherwise it is deleted.
                        File apkFile = new File(task.getTargetFilePath());
                        if (!isSignedAsInstalledApp(apkFile)) {
                            PtrCLog.d(TAG, "download apk signature mismatch, path=" + task.getTargetFilePath());
                            apkFile.delete();
                            return;
                        }
                        SystemUtil.installApp(apkFile);
                        // Clears the app remind state after installation starts, so the badge and
                        // dialog go away.
                        EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnAppEvent(0, "", ""));
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        PtrCLog.d(TAG, "download apk paused soFarBytes=" + soFarBytes + ",totalBytes=" + totalBytes);
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        PtrCLog.d(TAG, "download apk error,url=" + task.getUrl(), e);
                        if (e instanceof CustomException) {
                            PtrCLog.d("customException=" + ((CustomException) e).message);
                        }
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        PtrCLog.d(TAG, "download apk warn");
                    }

                });
        mDownloadTask.start();
    }

    /**
     * Compares the archive's signatures with those of the installed package. Both must be
     * non-empty and equal element by element in the same order; any exception counts as not
     * signed.
     */
    private boolean isSignedAsInstalledApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSignatures = archiveInfo.signatures;
            Signature[] installedSignatures = installedInfo.signatures;
            return archiveSignatures != null && archiveSignatures.length > 0
                    && installedSignatures != null && installedSignatures.length > 0
                    && Arrays.equals(archiveSignatures, installedSignatures);
        } catch (Exception e) {
            Log.w(TAG, "isSignedAsInstalledApp: " + e, e);
            return false;
        }
    }

    private MyDialogUI2 mFirmwareUpgradeDialog;

    /**
     * One dialog instance is reused. Its title, text and buttons are set again each time it is
     * shown; while it is already showing, nothing changes.
     */
    private void showFirmwareUpgradeDialog() {
        if (mFirmwareUpgradeDialog == null) {
            mFirmwareUpgradeDialog = new MyDialogUI2(this);
        }
        if (!mFirmwareUpgradeDialog.isShowing()) {
            mFirmwareUpgradeDialog.show();
            mFirmwareUpgradeDialog.setCancelable(false);
            mFirmwareUpgradeDialog.setTitle(R.string.firmware_upgrade_remind_title);
            mFirmwareUpgradeDialog.setMessage(R.string.firmware_upgrade_remind_message);
            mFirmwareUpgradeDialog.getTvTitle().setTextSize(20);
            mFirmwareUpgradeDialog.getTvTitle().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mFirmwareUpgradeDialog.getTvMessage().setTextSize(16);
            mFirmwareUpgradeDialog.getTvMessage().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mFirmwareUpgradeDialog.getIvVerDivider().setVisibility(View.GONE);
            mFirmwareUpgradeDialog.getTvLeft().setText(R.string.cancel);
            mFirmwareUpgradeDialog.getTvRight().setText(R.string.ok);

            mFirmwareUpgradeDialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {

                @Override
                public void rightClick(View v) {
                    mFirmwareUpgradeDialog.dismiss();
                    // Opening the upgrade screen needs connect state 2; otherwise the user sees a
                    // not-connected toast.
                    if (MainService.getDeviceConnectState(BTNotificationApplication.getInstance()) == 2) {
                        startActivity(new Intent(HomeActivity.this, DfuActivity.class));
                    } else {
                        ToastUtils.showShort(HomeActivity.this, R.string.not_connected);
                    }
                }

                @Override
                public void leftClick(View v) {
                    mFirmwareUpgradeDialog.dismiss();
                }
            });
        }
    }

    private void hideFirmwareUpgradeDialog() {
        if (mFirmwareUpgradeDialog != null) {
            mFirmwareUpgradeDialog.dismiss();
        }
    }

    private MyDialogUI2 unfinishedDfuDialog;

    /**
     * Always dismisses any earlier instance and builds a new dialog, so repeated sticky events
     * never stack dialogs.
     */
    private void showUnfinishedDfuDialog() {
        dismissUnfinishedDfuDialog();
        unfinishedDfuDialog = new MyDialogUI2(this);
        unfinishedDfuDialog.show();
        unfinishedDfuDialog.setCancelable(false);
        unfinishedDfuDialog.setTitle(R.string.hardware_upgrade);
        unfinishedDfuDialog.setMessage(R.string.firmware_isnot_update_complete);
        unfinishedDfuDialog.getTvMessage().setTextSize(16);
        unfinishedDfuDialog.getTvMessage().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        unfinishedDfuDialog.getIvVerDivider().setVisibility(View.GONE);
        unfinishedDfuDialog.getTvLeft().setText(R.string.cancel);
        unfinishedDfuDialog.getTvRight().setText(R.string.ok);

        unfinishedDfuDialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {

            @Override
            public void rightClick(View v) {
                startActivity(new Intent(HomeActivity.this, DfuActivity.class));
                dismissUnfinishedDfuDialog();
            }

            @Override
            public void leftClick(View v) {
                // 放弃未完成的升级：清除升级标记，断开后延时重连
                SharedPreUtil.setFirmwareUpgrading(HomeActivity.this, false);
                // The upgrade flag is cleared first so the reconnect is not treated as resuming
                // the upgrade. The disconnect comes before the reconnect request, which asks for a
                // 2000 ms delay.
                FunDo.disconnect();

                EventBus.getDefault().post(new MessageEvent.DeviceReconnect(true, 2000L));
                dismissUnfinishedDfuDialog();
            }
        });
    }

    /**
     * Nulling the field lets showUnfinishedDfuDialog and onDeviceConnectivity call this safely at
     * any time.
     */
    private void dismissUnfinishedDfuDialog() {
        if (unfinishedDfuDialog != null) {
            unfinishedDfuDialog.dismiss();
            unfinishedDfuDialog = null;
        }
    }

    private RxPermissions rxPermission;
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Reads the newest stored UpdateTimes on the IO scheduler and passes it on, or "" when the
     * table is empty or the query fails. Callbacks also run on that background thread.
     */
    private void prepareAdaptionInfoData() {
        Observable.fromCallable(() -> {
            List<WatchInfoData> list = DBHelper.getInstance(mContext)
                    .getWatchInfoDataDao()
                    .queryBuilder()
                    .orderDesc(WatchInfoDataDao.Properties.UpdateTimes)
                    .limit(1)
                    .list();
            return list != null && !list.isEmpty() ? list.get(0).getUpdateTimes() : "";
        })
                .subscribeOn(Schedulers.io())
                .subscribe(s -> {
                    Log.i(TAG, "prepareAdaptionInfoData: lastUpdateTime=" + s);
                    getAdaptionInfoDataFromInsideApp(s);
                }, e -> {
                    Log.w(TAG, "prepareAdaptionInfoData: get lastUpdateTime from db: " + e, e);
                    getAdaptionInfoDataFromInsideApp("");
                });
    }

    private void getAdaptionInfoDataFromInsideApp(String lastUpdateTime) {
        // Empty input is replaced by the fixed default timestamp. Timestamps are compared as
        // strings, so they must share one zero-padded format for string order to match time order.
        String updateTime = !TextUtils.isEmpty(lastUpdateTime) ? lastUpdateTime : "2015-01-00 12:00:00";
        Observable.fromCallable(() -> {
                    Reader reader = null;
                    try {
                        reader = new InputStreamReader(getAssets().open("device_adaption_tab.json"));

                        Type type = new TypeToken<BaseEntity<List<WatchInfoData>>>() {
                        }.getType();
                        // Parses the bundled table with Gson into the same wrapper type the server
                        // uses. The reader is closed in finally, and errors on close are ignored.
                        return new Gson().<BaseEntity<List<WatchInfoData>>>fromJson(reader, type);
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(baseEntity -> {
                    String newestUpdateTime = updateTime;
                    Log.i(TAG, "getAdaptionInfoDataFromInsideApp: size="
                            + (baseEntity.getData() != null ? baseEntity.getData().size() : null));
                    if (baseEntity.isSuccess() && baseEntity.getData() != null) {
                        String latest = "";
                        for (WatchInfoData data : baseEntity.getData()) {
                            // Finds the largest UpdateTimes string in the bundled data.
                            if (data.getUpdateTimes().compareTo(latest) > 0) {
                                latest = data.getUpdateTimes();
                            }
                        }

                        // The bundled table replaces the stored one only if it is newer than what
                        // the database holds; the server is then asked only for changes after that
                        // time.
                        if (latest.compareTo(newestUpdateTime) > 0) {
                            DBHelper.getInstance(mContext).saveWatchInfoDataList(baseEntity.getData());

                            // 适配数据有更新时通知相关UI更新
                            EventBus.getDefault().post(new MessageEvent.AdaptionInfoDataUpdated(baseEntity.getData()));
                            newestUpdateTime = latest;
                        }
                    }

                    getAdaptionInfoDataFromServer(newestUpdateTime);

                }, e -> {
                    Log.w(TAG, "getAdaptionInfoDataFromInsideApp： read from device_adaption_tab.json： " + e, e);

                    // A failed asset read still falls through to the server request, using the
                    // database time.
                    getAdaptionInfoDataFromServer(updateTime);
                });
    }

    /**
     * Sends app, device and locale details with the last update time. A reply of type TAB replaces
     * the stored adaption table and is announced through EventBus; any other reply type is only
     * logged.
     */
    private void getAdaptionInfoDataFromServer(String updateTime) {
        String uuid = UniId.get(this);

        HashMap<String, Object> map = new HashMap<>();
        map.put("appName", 6);
        map.put("systemType", 1);
        map.put("appVersion", SystemUtil.getVersionName(this));
        map.put("uuid", uuid);
        map.put("updateTimes", TextUtils.isEmpty(updateTime) ? "2015-01-00 12:00:00" : updateTime);
        map.put("packageName", getPackageName());
        map.put("appBuild", Integer.toString(1488));
        map.put("osModel", Build.MODEL);
        map.put("osManufacturer", Build.MANUFACTURER);
        // From API 24 the first locale in the configuration list is used; older versions read the
        // single configuration locale. Example: en/US is sent as "en_US".
        Locale locale = Build.VERSION.SDK_INT >= 24
                ? getResources().getConfiguration().getLocales().get(0)
                : getResources().getConfiguration().locale;
        map.put("osLanguage", locale.getLanguage() + "_" + locale.getCountry());
        map.put("osVersion", Build.VERSION.RELEASE);
        map.put("osSdkInt", Integer.toString(Build.VERSION.SDK_INT));
        RetrofitFactory.getInstance()
                .seriesNumberAdapt(map)
                .subscribeOn(Schedulers.io())
                .subscribe(message -> {
                    if (message.getDataCase() != SeriesNumberAdapt.Message.DataCase.TAB) {
                        Log.i(TAG, "getAdaptionInfoDataFromServer: errcode=" + message.getErrcode() + " errmsg=" + message.getErrmsg() + ": data not item tab!");
                    } else {
                        SeriesNumberAdapt.Tab tab = message.getTab();
                        Log.i(TAG, "getAdaptionInfoDataFromServer: errcode=" + message.getErrcode() + " errmsg=" + message.getErrmsg() + ", size=" + tab.getItemsCount());

                        List<WatchInfoData> list = new ArrayList<>();
                        for (SeriesNumberAdapt.Item item : tab.getItemsList()) {
                            list.add(WatchInfoData.from(item));
                        }
                        // The save and the event happen on the IO thread; subscribers decide their
                        // own delivery thread.
                        DBHelper.getInstance(BTNotificationApplication.getInstance()).saveWatchInfoDataList(list);
                        EventBus.getDefault().post(new MessageEvent.AdaptionInfoDataUpdated(list));
                    }
                }, e -> Log.w(TAG, "getAdaptionInfoDataFromServer: " + e, e));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGPSAssistEvent(MessageEvent.MotionEvent.GPSAssistEvent event) {
        if (event != null) {
            reqGpsAssistPermissions();
        }
    }

    private void reqGpsAssistPermissions() {
        if (rxPermission == null) {
            rxPermission = new RxPermissions(this);
        }
        // The service starts only if both location permissions are granted. The subscription is
        // added to the composite so onDestroy disposes it.
        mCompositeDisposable.add(rxPermission
                .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            HomeActivity.this.startService(new Intent(HomeActivity.this, MotionGpsAssistService.class));
                        } else {
                            Log.d(TAG, "reqGpsAssistPermissions: permission denied");
                        }
                    }
                })
        );
    }

    private MyDialogUI2 mLinkDevicePermissionTipDialog;

    /**
     * Location already granted, or API 31 and up where the Bluetooth permissions apply, goes
     * straight to the request. Otherwise an explanation dialog appears first, and its right button
     * starts the request.
     */
    public void requestNearbyDevicePermission(Runnable onSuccess) {
        if (PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            doRequestNearbyDevicePermission(onSuccess);
        } else {
            showLinkDevicePermissionTipDialog(onSuccess);
        }
    }

    private void doRequestNearbyDevicePermission(Runnable onSuccess) {
        // On API 31 and up the callback runs only when scan and connect are both granted, right
        // after the KCT SDK is initialised with them. Older versions need location permission for
        // scanning instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] permissions = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
            requestPermissions(permissions, granted -> {
                if (granted != null && granted) {
                    BTNotificationApplication.kctSdkInit(HomeActivity.this);
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                } else {
                    // Both branches open the need-permission screen with code 8, whether or not
                    // the system would show a rationale.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)) {
                        PermissionUtils.showNeedPermission(this, ACTIVITY_REQUEST_CODE_request_nearby_device_permission, permissions);
                    } else {
                        showRequestNearbyDevicePermissionRationale(permissions);
                    }
                }
            });
        } else {
            requestLocationPermission(onSuccess);
        }
    }

    private void showRequestNearbyDevicePermissionRationale(String... permissions) {
        PermissionUtils.showNeedPermission(this, ACTIVITY_REQUEST_CODE_request_nearby_device_permission, permissions);
    }

    public void requestLocationPermission(Runnable onSuccess) {
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        requestPermissions(permissions, granted -> {
            if (granted != null && granted) {
                // A grant also starts the one-shot location fix before the caller's callback runs.
                onLocationPermissionGranted();
                if (onSuccess != null) {
                    onSuccess.run();
                }
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    PermissionUtils.showNeedPermission(this, ACTIVITY_REQUEST_CODE_request_location_permission, permissions);
                } else {
                    showRequestLocationPermissionRationale(permissions);
                }
            }
        });
    }

    private void showRequestLocationPermissionRationale(String... permissions) {
        PermissionUtils.showNeedPermission(this, ACTIVITY_REQUEST_CODE_request_location_permission, permissions);
    }

    /**
     * The dialog and its listener are created once, so the callback captured the first time is
     * reused on later calls; the texts and styles are reapplied each time it is shown.
     */
    private void showLinkDevicePermissionTipDialog(Runnable onSuccess) {
        if (mLinkDevicePermissionTipDialog == null) {
            mLinkDevicePermissionTipDialog = new MyDialogUI2(this);
            mLinkDevicePermissionTipDialog.setShowBottom(false);
            mLinkDevicePermissionTipDialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
                @Override
                public void leftClick(View v) {
                }

                @Override
                public void rightClick(View v) {
                    doRequestNearbyDevicePermission(onSuccess);
                }
            });
        }
        mLinkDevicePermissionTipDialog.show();
        mLinkDevicePermissionTipDialog.setTitle(R.string.prompt);
        mLinkDevicePermissionTipDialog.getTvTitle().setTypeface(Typeface.DEFAULT);
        mLinkDevicePermissionTipDialog.getTvTitle().setTextSize(14);
        mLinkDevicePermissionTipDialog.setMessage(R.string.permission_tips_link_device);
        mLinkDevicePermissionTipDialog.getTvMessage().setTypeface(Typeface.DEFAULT);
        mLinkDevicePermissionTipDialog.getTvMessage().setTextSize(16);
        mLinkDevicePermissionTipDialog.getTvMessage().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        mLinkDevicePermissionTipDialog.getTvRight().setTextSize(14);
        mLinkDevicePermissionTipDialog.getTvLeft().setTextSize(14);
    }

    /**
     * Cancels the dialog only if it is showing and then drops it, so the next call builds a new
     * one.
     */
    private void hideLinkDevicePermissionTipDialog() {
        if (mLinkDevicePermissionTipDialog != null && mLinkDevicePermissionTipDialog.isShowing()) {
            mLinkDevicePermissionTipDialog.cancel();
            mLinkDevicePermissionTipDialog = null;
        }
    }

    /**
     * When the listener is already enabled, the flow moves on to the overlay step. Otherwise a
     * dialog offers the settings screen, and returning from it comes back here through
     * onActivityResult. Cancel skips straight to the overlay step.
     */
    public void requestNotificationListener() {
        if (NotificationListenerUtils.isEnabled(getApplicationContext())) {
            requestNotificationPermission();
        } else {
            MyDialogUI2 myDialog = new MyDialogUI2(this);
            myDialog.show();
            myDialog.setCancelable(false);
            myDialog.setTitle(R.string.notificationlistener_prompt_title);
            myDialog.setMessage(R.string.notificationlistener_prompt_content);
            myDialog.getTvMessage().setTextSize(16);
            myDialog.getTvMessage().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            myDialog.getIvVerDivider().setVisibility(View.GONE);
            myDialog.getTvLeft().setText(R.string.cancel);
            myDialog.getTvRight().setText(R.string.ok);
            myDialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {

                @Override
                public void rightClick(View v) {
                    myDialog.dismiss();
                    startActivityForResult(NOTIFICATION_LISTENER_INTENT, START_ACTIVITY_REQUEST_CODE_NOTIFICATION_LISTENER_SETTINGS);
                }

                @Override
                public void leftClick(View v) {
                    myDialog.dismiss();
                    requestNotificationPermission();
                }


            });
        }
    }

    /**
     * The notification step currently only asks for the overlay permission.
     */
    public void requestNotificationPermission() {
        // 目前只引导悬浮窗权限
        requestOverlayPermission();
    }

    /**
     * Waits 1 s, then asks for the overlay permission only if FloatPermission reports it missing.
     */
    public void requestOverlayPermission() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!FloatPermission.checkPermission(HomeActivity.this)) {
                    FloatPermission.applyPermission(HomeActivity.this);
                }
            }
        }, 1000);
    }

    /**
     * MAIN_ORDERED queues the event on the main thread even when it is posted from there, so
     * posting it from onCreate or a dialog click does not run the chain re-entrantly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onRequestAllPermissionOnMain(MessageEvent.RequestAllPermissionOnMain ev) {
        List<String> permissionList = new ArrayList<>();
        boolean needsReconnect = false;
        // On API 31 and up, missing scan or connect permissions are added. If a device is already
        // linked, the chain also reconnects once they are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            if (MainService.getLinkedLeDevice(this) != null) {
                needsReconnect = true;
            }
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Call and SMS permissions come from their helpers; the order of the list is the order
        // shown to the user.
        permissionList.addAll(Arrays.asList(PhoneCallUtils.requiredPermissions()));
        permissionList.addAll(Arrays.asList(SmsService.requiredPermissions(this)));

        // If the list includes contacts and it is not yet granted, the contacts tip goes first and
        // then continues the chain.
        if (permissionList.contains(Manifest.permission.READ_CONTACTS)) {
            if (PermissionUtils.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
                doRequestAllPermission(needsReconnect, permissionList);
            } else {
                showContactsListTipDialog(needsReconnect, permissionList);
            }
        } else {
            doRequestAllPermission(needsReconnect, permissionList);
        }
    }

    /**
     * RxPermissions requests everything at once and emits true only if every permission is
     * granted. Bluetooth reconnect and location each check their own permissions, so they can
     * still run after a partial grant.
     */
    private void doRequestAllPermission(boolean shouldReconnect, List<String> permissionList) {
        String[] permissions = permissionList.toArray(new String[0]);
        Disposable disposable = new RxPermissions(this)
                .request(permissions)
                .subscribe(granted -> {
                    // Reconnects only when this chain found missing Bluetooth permissions with a
                    // linked device and both are now granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && shouldReconnect
                            && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        BTNotificationApplication.kctSdkInit(HomeActivity.this);
                        EventBus.getDefault().post(new MessageEvent.DeviceReconnect(true));
                    }

                    if (PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        onLocationPermissionGranted();
                    }
                    // A full grant starts the call and SMS services and moves to the
                    // notification-listener prompt. Otherwise the need-permission screen with code
                    // 4 appears, and onActivityResult restarts the chain.
                    if (granted != null && granted) {
                        MainService.startCallService();
                        SmsService.getInstance(this).start();
                        // 消息通知监听权限请求(通过弹框引导提醒，不做拒绝判断)
                        requestNotificationListener();
                    } else {
                        //单次请求完成，检查未全允许
                        PermissionUtils.showNeedPermission(this, ACTIVITY_REQUEST_CODE_all_permission, v -> {
                            // Continues to the notification-listener prompt from the
                            // need-permission screen's callback.
                            requestNotificationListener();
                        }, permissions);
                    }
                });
        mCompositeDisposable.add(disposable);
    }

    /**
     * Requests the permissions and opens the target activity on a full grant, with a result code
     * if one is given; on denial it shows the need-permission screen with code 5.
     */
    private void requestPermissions(String[] permissions, Class<? extends Activity> toActivity, Integer requestCode) {
        requestPermissions(permissions, granted -> {
            if (granted != null && granted) {
                if (toActivity != null) {
                    if (requestCode != null) {
                        startActivityForResult(new Intent(this, toActivity), requestCode);
                    } else {
                        startActivity(new Intent(this, toActivity));
                    }
                }
            } else {
                PermissionUtils.showNeedPermission(this, ACTIVITY_REQUEST_CODE_request_permission, permissions);
            }
        });
    }

    /**
     * Passes RxPermissions' combined result, true only when all are granted, to the consumer. The
     * subscription is not added to the composite.
     */
    private void requestPermissions(String[] permissions, Consumer<Boolean> onSuccess) {
        new RxPermissions(this)
                .request(permissions)
                .subscribe(onSuccess::accept);
    }

    /**
     * With both arguments set, the dialog is part of the permission chain: the left button skips
     * contacts and the right requests them, and both continue the chain. With null arguments it is
     * a standalone tip whose only OK button turns the tip off.
     */
    private void showContactsListTipDialog(Boolean shouldSendReconnectEv, List<String> permissionList) {
        mContactsListTipsDialog = new MyDialogUI2(this);
        mContactsListTipsDialog.setShowBottom(false);
        mContactsListTipsDialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void leftClick(View v) {
                // Removing READ_CONTACTS changes the caller's list, so the rest of the chain
                // requests everything else without it.
                if (shouldSendReconnectEv != null && permissionList != null) {
                    permissionList.remove(Manifest.permission.READ_CONTACTS);
                    doRequestAllPermission(shouldSendReconnectEv, permissionList);
                }
            }

            @Override
            public void rightClick(View v) {
                if (shouldSendReconnectEv != null && permissionList != null) {
                    RxPermissions rxPermissions = new RxPermissions(HomeActivity.this);
                    Disposable disposable = rxPermissions
                            .request(Manifest.permission.READ_CONTACTS)
                            .subscribe(granted -> {
                                // The chain continues whether or not contacts were granted.
                                doRequestAllPermission(shouldSendReconnectEv, permissionList);
                            });
                    mCompositeDisposable.add(disposable);
                } else {
                    // Standalone mode: the OK button is the only way to stop the tip showing at
                    // startup.
                    SharedPreUtil.setShowContactsListPermissionTips(HomeActivity.this, false);
                }
            }
        });
        mContactsListTipsDialog.show();
        mContactsListTipsDialog.setTitle(R.string.prompt);
        mContactsListTipsDialog.getTvTitle().setTypeface(Typeface.DEFAULT);
        mContactsListTipsDialog.getTvTitle().setTextSize(14);
        mContactsListTipsDialog.setMessage(R.string.contacts_list_permission_tips);
        mContactsListTipsDialog.getTvMessage().setTypeface(Typeface.DEFAULT);
        mContactsListTipsDialog.getTvMessage().setTextSize(16);
        mContactsListTipsDialog.getTvMessage().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        mContactsListTipsDialog.getTvRight().setTextSize(14);

        // Chain mode shows both buttons with the divider; standalone mode hides the left button
        // and the divider.
        if (shouldSendReconnectEv != null && permissionList != null) {
            mContactsListTipsDialog.getTvRight().setText(R.string.sure);
            mContactsListTipsDialog.getTvLeft().setTextSize(14);
            mContactsListTipsDialog.getTvLeft().setVisibility(View.VISIBLE);
            mContactsListTipsDialog.getIvVerDivider().setVisibility(View.VISIBLE);
        } else {
            mContactsListTipsDialog.getTvRight().setText(R.string.alert_ok);
            mContactsListTipsDialog.getTvLeft().setTextSize(14);
            mContactsListTipsDialog.getTvLeft().setVisibility(View.GONE);
            mContactsListTipsDialog.getIvVerDivider().setVisibility(View.GONE);
        }
    }

    /**
     * Cancels only a dialog that is showing and drops it; onDestroy uses this to avoid leaking the
     * window.
     */
    private void hideContactsListTipDialog() {
        if (mContactsListTipsDialog != null && mContactsListTipsDialog.isShowing()) {
            mContactsListTipsDialog.cancel();
            mContactsListTipsDialog = null;
        }
    }

    private void initSetting() {
    }

}
