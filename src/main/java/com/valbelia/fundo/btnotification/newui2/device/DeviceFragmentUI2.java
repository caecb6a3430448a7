package com.valbelia.fundo.btnotification.newui2.device;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.obvelio.base.adapter.RecyclerViewAdapter;
import com.obvelio.base.listener.DebouncedOnClickListener;
import com.obvelio.fundo.activity.BaseActivity;
import com.obvelio.fundo.bean.PhoneCard;
import com.obvelio.fundo.eSIM.GuotongEsimActivity;
import com.obvelio.utils.ImageCameraUtils;
import com.valbelia.bluetooth.utils.Log;
import com.obvelio.utils.NotificationListenerUtils;
import com.obvelio.utils.PermissionUtils;
import com.google.android.gms.common.util.Strings;
import com.jwsd.libzxing.OnQRCodeScanCallback;
import com.jwsd.libzxing.QRCodeManager;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui.base.BaseFragment;
import com.valbelia.fundo.btnotification.newui.home.DevicePowerBean;
import com.valbelia.fundo.btnotification.newui.home.HomeActivity;
import com.valbelia.fundo.btnotification.newui.wxsport.WeChatMovementActivity;
import com.valbelia.fundo.btnotification.newui2.TakePictures.ImageCameraActivity;
import com.valbelia.fundo.btnotification.newui2.contacts.CommonContactsActivity;
import com.valbelia.fundo.btnotification.newui2.dialpush.DialPushActivityUI3MixMtk;
import com.valbelia.fundo.btnotification.newui2.ecg.HeartEnterCheckActivityUI2;
import com.valbelia.fundo.btnotification.newui2.heart.setting.ContinuousHeartMonitoringActivity;
import com.valbelia.fundo.btnotification.newui2.protectionsettings.ProtectionSettingsWebActivity2;
import com.valbelia.fundo.btnotification.newui2.temperature.TemperatureActivityUI2;
import com.valbelia.fundo.btnotification.newui2.temperature.setting.TemperatureAutoCheckSettingActivity;
import com.valbelia.fundo.dialog.MyDialogUI2;
import com.valbelia.fundo.util.ParameterHelper;
import com.valbelia.fundo.view.CirclePointView;
import com.valbelia.utils.SystemUtil;
import com.valbelia.utils.TextSizeUtils;
import com.valbelia.utils.ToastUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.mediatek.leprofiles.PxpFmStatusRegister;
import com.jalrarel.app.bluetoothle.LocalPxpFmpController;
import com.jalrarel.app.notification.AppNotificationActivity;
import com.jalrarel.app.remotecamera.RemoteCamera;
import com.pelrinor.bluetoothgyl.BluetoothMtkChat;
import com.pelrinor.bluetoothgyl.L2Bean;
import com.pelrinor.bluetoothgyl.L2Send;
import com.pelrinor.weloopbtsmartdevice.activity.AlarmClockActivity;
import com.pelrinor.weloopbtsmartdevice.activity.AlarmModeActivity;
import com.pelrinor.weloopbtsmartdevice.activity.NewElectronicInvoiceActivity;
import com.pelrinor.weloopbtsmartdevice.activity.NoFazeModeActivity;
import com.pelrinor.weloopbtsmartdevice.activity.ReceivingCodeActivity;
import com.pelrinor.weloopbtsmartdevice.activity.UnitSettingActivity;
import com.valbelia.fundo.dialpushnew.DialPushActivityNew;
import com.pelrinor.weloopbtsmartdevice.main.AboutActivity;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.BtInputActivity;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.main.PrivacyProtocolDialog;
import com.pelrinor.weloopbtsmartdevice.main.SoscallActivity;
import com.pelrinor.weloopbtsmartdevice.main.Wifiactivity;
import com.pelrinor.weloopbtsmartdevice.net.HTTPController;
import com.pelrinor.weloopbtsmartdevice.net.NetWorkUtils;
import com.pelrinor.weloopbtsmartdevice.net.RetrofitFactory;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.LoadingDialog;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceFragmentUI2 extends BaseFragment {
    static final String TAG = DeviceFragmentUI2.class.getSimpleName();

    /**
     * Request code passed when the notification-listener settings screen is opened from
     * requestNotificationListener; onActivityResult here only delegates to super, so nothing
     * reacts to the result in this class.
     */
    private static final int START_ACTIVITY_REQUEST_CODE_NOTIFICATION_LISTENER_SETTINGS = 3;

    /**
     * Request code for the system accessibility settings screen opened from the right button of
     * showAccessibilitySettingsDialog.
     */
    private static final int ACTIVITY_REQUEST_CODE_ACCESSIBILITY_SETTINGS = 1;

    /**
     * Countdown that ends a find-device request; findDevice creates it lazily and
     * TimeCount.onFinish sets it back to null, so each new request builds a fresh timer.
     */
    private TimeCount timeCount;

    /**
     * The stub can be inflated only once; after inflation getParent() returns null, and the load
     * code uses that as its "already loaded" guard.
     */
    private ViewStub contentViewStub;

    private ImageView ivBg;
    private TextView loadingTextView;

    private View deviceHeadView;
    private ImageView ivTitleBg;
    private ImageView ivCustomLogo;
    private TextView deviceNameTextView;
    private TextView deviceAddressTextView;
    private TextView deviceConnectionStatusTextView;
    private ToggleButton deviceBindOrUnbindButton;
    private View dataSynchronizationView;
    private ImageView dataSynchronizationIcon;
    private View dataSynchronizationIconLayout;
    private RecyclerView functionsRecyclerView;

    /**
     * One rotate animation shared by every data-sync run; onDataSyncStatus starts it on the sync
     * icon and several handlers clear it again.
     */
    Animation operatingAnim;

    private Context mContext;
    private DBHelper dbHelper;

    private HTTPController hc;

    private BluetoothAdapter mBluetoothAdapter;

    private UUID mUUID;

    private BluetoothDevice mScanDevice;

    /**
     * True from the moment a find-device command is sent until the 1500 ms timer finishes or a
     * FindWatch event arrives; a tap on the row while it is true only clears it and sends nothing.
     */
    boolean isGetting;

    /**
     * Length in milliseconds of the find-device countdown; with the 1000 ms tick it fires onTick
     * once and then onFinish.
     */
    private static final long TIME_OUT = 1500;

    /**
     * Created and registered only in initSome, which runs after the content loads, so onDestroy
     * has to check for null when the page was never loaded.
     */
    DeviceBluetoothReceiver deviceReceiver;

    private MyDialogUI2 enableAccessibilityDialog;

    private MyDialogUI2 mContactsListTipsDialog;

    ProgressDialog mEsimProgress;

    private RxPermissions mRxPermissions;

    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Built in initView over mItemList; refreshItems later replaces its data with setData, and the
     * refreshItem* helpers call notify methods on it.
     */
    private RecyclerViewAdapter<DevicePageItemBean> mFunctionsAdapter;

    /**
     * Rows in display order; the row click listener indexes into it with the position stored as
     * the view tag, so it must match what the adapter currently shows.
     */
    private List<DevicePageItemBean> mItemList;

    /**
     * Keyed view of the same rows; while a bound watch has reported its info, refreshItems adds or
     * removes entries here and rebuilds mItemList from it.
     */
    private Map<DevicePageItemBean.Tag, DevicePageItemBean> mItemMap;

    /**
     * Latest pending eSIM timeout; the runnable compares itself with this field, so a timeout left
     * over from an earlier attempt does nothing once a newer one replaces it.
     */
    private eSIMEnterTimeoutRunnable eSIMTimeoutRunnable;

    /**
     * Set only after the stub has been inflated and initialised; resumeRefresh and onResume skip
     * their work until then, because the adapter and views are still null.
     */
    private boolean isInit;


    /**
     * Number of contacts sent to the watch per write; 23 contacts go out as blocks 0, 1 and 2
     * holding 10, 10 and 3 entries.
     */
    private static int contactsSyncSizeOfBlock = 10;
    /**
     * Index of the next contact block to send; reset to 0 when a sync starts or is cancelled and
     * increased after each write.
     */
    private int contactsSyncBlockIdx;
    /**
     * Cursor projection for the contact queries; the four *_INDEX constants below are the column
     * positions in this order.
     */
    private static final String[] PHONES_PROJECTION = new String[]{"display_name", "data1", "photo_id", "contact_id"};
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;
    private static final int PHONES_NUMBER_INDEX = 1;
    private static final int PHONES_PHOTO_ID_INDEX = 2;
    private static final int PHONES_CONTACT_ID_INDEX = 3;
    /**
     * Request code handed to PermissionUtils.showNeedPermission whenever a runtime permission
     * request is denied.
     */
    private static final int ACTIVITY_REQUEST_CODE_request_permission = 2;
    private static ArrayList<String> mContactsName = new ArrayList<String>();
    private static ArrayList<String> mContactsNumber = new ArrayList<String>();
    /**
     * Message codes handled by mHandler: the first two close the shared loadingDialog after
     * pointer calibration or a finished contacts sync.
     */
    private final int MSG_CALIBRATION_END = 17;
    private final int MSG_SYNC_CONTACTS_END = 18;
    public final int MSG_JOIN_US = 10086;

    /**
     * Contacts of the current sync run, replaced by each SyncConstants.Start event and cleared if
     * the user cancels the progress dialog.
     */
    private List<PhoneCard> contactsSyncList = new ArrayList<>();

    /**
     * Maps a firmware platformCode to the one firmware version that forces the update screen;
     * mForceFirmwareUpgradeIfNecessaryRunnable looks up the device's platformCode here and acts
     * only on an exact, case-insensitive version match.
     */
    private static final Map<Integer, String> sForceFirmwareUpgradeMap;
    static {
        sForceFirmwareUpgradeMap = new HashMap<>();
        sForceFirmwareUpgradeMap.put(564, "V1.1.8");
    }

    // Closes the loading dialog when pointer calibration or contacts sync ends
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only the two end codes act here; the dialog reference is cleared after dismissing so
            // that the next calibration or sync creates a fresh dialog, since onSyncConstantsStart
            // builds one only when the field is null.
            if ((msg.what == MSG_CALIBRATION_END || msg.what == MSG_SYNC_CONTACTS_END)
                    && loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadingDialog = null;
            }
        }
    };

    /**
     * Creates the fragment with no arguments bundle; all setup happens later in the lifecycle and
     * in onLoadPage.
     */
    public static DeviceFragmentUI2 newInstance() {
        DeviceFragmentUI2 fragment = new DeviceFragmentUI2();
        return fragment;
    }


    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        setContentView(R.layout.ui2_fragment_ui_device);
        ivBg = (ImageView) findViewById(R.id.iv_bg);
        loadingTextView = (TextView) findViewById(R.id.loading);
        contentViewStub = (ViewStub) findViewById(R.id.content);
        dbHelper = DBHelper.getInstance(getActivity());
        mContext = getActivity();
    }

    /**
     * Performs the same load sequence as onLoadPage, but at once instead of after a delay; the
     * getParent() check makes a second call a no-op.
     */
    private void inflateContent()
    {
        if (contentViewStub != null && contentViewStub.getParent()!=null) {
            View root = contentViewStub.inflate();
            loadingTextView.setVisibility(View.GONE);
            // Order matters: initData builds mItemList before initView hands it to the adapter,
            // initSome sets up the Bluetooth adapter and receiver, isInit must be true before
            // resumeRefresh will do anything, and registerEventBus comes last so sticky events
            // find ready views.
            initData();
            initView(root);
            initEvent();
            initSome();
            isInit = true;
            resumeRefresh(true, false);
            registerEventBus();
        }
    }

    @Override
    public void onLoadPage() {
        // Delays inflation by 80 ms on mHandler; onDestroy's removeCallbacksAndMessages drops this
        // post if the fragment is destroyed first.
        mHandler.postDelayed(() -> {
            if (contentViewStub != null && contentViewStub.getParent()!=null) {
                View root = contentViewStub.inflate();
                loadingTextView.setVisibility(View.GONE);
                initData();
                initView(root);
                initEvent();
                initSome();
                isInit = true;
                resumeRefresh(true, false);
                registerEventBus();
            }
        }, 80);
    }

    /**
     * Loads the default background shape into ivBg through Glide with full disk caching, stretched
     * with FIT_XY; called only for custom-app builds.
     */
    private void loadBg()
    {
        ivBg.setScaleType(ImageView.ScaleType.FIT_XY);
        RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL);
        Glide.with(mContext).load(R.drawable.shape_default_bg).apply(options).into(ivBg);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before the isInit check, but resumeRefresh itself returns early until the content
        // has loaded, so the first resume before onLoadPage changes nothing.
        resumeRefresh(true, false);
        if(isInit) {
            showContent();
        }
    }

    private void showContent()
    {
        // Hides the "loading" placeholder text once the content exists.
        loadingTextView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any pending forced-firmware check so the update screen is not opened while the
        // page is paused; the runnable also checks isResumed() in case it is already running.
        cancelCheckForceFirmwareUpgrade();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver exists only if initSome ran, which happens after the content loads.
        if (deviceReceiver != null) {
            getContext().unregisterReceiver(deviceReceiver);
        }
        unRegisterEventBus();
        // Releases RxJava subscriptions, stops any LE scan and its stop timer, removes every
        // pending runnable and message on mHandler (scan stop, calibration end, eSIM timeout,
        // firmware check), and closes the contacts tip dialog.
        mCompositeDisposable.dispose();
        scanDevice(false);
        mHandler.removeCallbacksAndMessages(null);
        hideContactsListTipDialog();
    }

    /**
     * How long an LE scan runs, in milliseconds, before mStopScanRunnable stops it and reports a
     * failure.
     */
    private static final int SCAN_PERIOD = 30000;

    private void initSome() {
        // Gets the adapter from BluetoothManager; it can be null on hardware without Bluetooth,
        // which checkIfCanScan and scanDevice handle.
        mBluetoothAdapter = ((BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        registerReceiver();
    }

    /**
     * Listens for bond-state changes and pairing requests; bond changes are only logged, while
     * pairing requests may lead to a toast in DeviceBluetoothReceiver.
     */
    private void registerReceiver() {
        deviceReceiver = new DeviceBluetoothReceiver();
        IntentFilter discoverIntentFilter = new IntentFilter();
        discoverIntentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        discoverIntentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        getContext().registerReceiver(deviceReceiver, discoverIntentFilter);
    }

    /**
     * Receives the bond and pairing broadcasts registered in registerReceiver while the page is
     * alive.
     */
    public class DeviceBluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action)) {
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
                Log.d(TAG, "onReceive " + action + ": device=" + device + ", bondState=" + bondState + ", previousBondState=" + previousBondState);
            } else if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(action)) {
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, "onReceive " + action + ": device=" + device);
                // Reacts only to a pairing request for mScanDevice; after 500 ms it checks that
                // the device is still bonding and the app is in front before telling the user to
                // accept the pairing from the notification.
                if (device.equals(mScanDevice)) {
                    ((BaseActivity) getActivity()).runOnMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (device.getBondState() == BluetoothDevice.BOND_BONDING && BaseActivity.isAppResumed()) {
                                ToastUtils.showShort(getContext(), R.string.please_open_bt_pair_request_in_notification);
                            }
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * Loads the rotate animation and sets a linear interpolator so the sync icon spins at a
     * constant speed with no easing at each turn.
     */
    private void initAnim() {
        operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate359);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
    }


    /**
     * RxPermissions is created only when an activity is attached; every permission helper below
     * returns silently while it is null.
     */
    private void initData() {
        if (getActivity() != null) {
            mRxPermissions = new RxPermissions(getActivity());
        }
        // Starts from the default row list and builds the keyed map from the same beans, so both
        // views share the same item objects.
        List<DevicePageItemBean> list = DevicePageItemBean.getDefaultList();
        mItemList = list;
        mItemMap = DevicePageItemBean.convListToMap(list);
        initAnim();
    }

    /**
     * Binds the header views and the row list; it must run after initData because the adapter is
     * created over mItemList.
     */
    private void initView(View view) {
        deviceHeadView = view.findViewById(R.id.device_head);
        ivTitleBg = (ImageView) view.findViewById(R.id.iv_title_bg);
        ivCustomLogo = (ImageView) view.findViewById(R.id.iv_custom_logo);
        deviceNameTextView = (TextView) view.findViewById(R.id.device_name);
        deviceAddressTextView = (TextView) view.findViewById(R.id.device_address);
        deviceConnectionStatusTextView = (TextView) view.findViewById(R.id.device_connection_status);
        deviceBindOrUnbindButton = (ToggleButton) view.findViewById(R.id.device_bind_unbind_button);
        dataSynchronizationView = view.findViewById(R.id.data_synchronization);
        dataSynchronizationIconLayout = view.findViewById(R.id.data_synchronization_icon_layout);
        dataSynchronizationIcon = (ImageView) view.findViewById(R.id.data_synchronization_icon);
        functionsRecyclerView = (RecyclerView) view.findViewById(R.id.items);

        // Makes the device name's text size adapt from a base of 16.
        TextSizeUtils.setAdaptiveTextSize(deviceNameTextView, 16);


        functionsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Each row's look comes entirely from its DevicePageItemBean, so changing a bean and then
        // notifying the adapter is how every refresh reaches the screen.
        mFunctionsAdapter = new RecyclerViewAdapter<DevicePageItemBean>(mItemList) {

            @Override
            public int getLayoutId(int viewType) {
                return R.layout.ui2_layout_device_item;
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, DevicePageItemBean item, int position) {
                ImageView itemIconImageView = (ImageView) holder.findViewById(R.id.item_icon);
                TextView contentTextView = (TextView) holder.findViewById(R.id.item_content_text);
                TextView remindTextView = (TextView) holder.findViewById(R.id.item_reminder_text);
                ToggleButton toggleButton = (ToggleButton) holder.findViewById(R.id.toggle_button);
                CirclePointView badgeView = (CirclePointView) holder.findViewById(R.id.badge);
                ImageView moreIndicateArrowView = (ImageView) holder.findViewById(R.id.item_more_indicate_arrow);
                View dividerView = holder.findViewById(R.id.divider);

                // The icon is a theme attribute, so it is resolved through the current theme into
                // a drawable; light and dark themes can supply different icons.
                TypedArray typedArray = itemIconImageView.getContext()
                        .getTheme()
                        .obtainStyledAttributes(new int[]{item.iconAttrId});
                Drawable icon = typedArray.getDrawable(0);
                itemIconImageView.setImageDrawable(icon);

                contentTextView.setText(item.contentStringId);

                String remindText = item.getReminderString(getActivity());
                remindTextView.setText(remindText);
                // An empty reminder string hides the secondary text, which is how disabled heart
                // or temperature intervals and an unknown firmware version disappear from a row.
                remindTextView.setVisibility(!TextUtils.isEmpty(remindText) ? View.VISIBLE : View.GONE);

                toggleButton.setVisibility(item.isShowToggle ? View.VISIBLE : View.GONE);
                toggleButton.setChecked(item.isToggleChecked);

                // INVISIBLE rather than GONE keeps the row layout steady when the badge or arrow
                // is toggled.
                badgeView.setVisibility(item.isShowRedBadge ? View.VISIBLE : View.INVISIBLE);

                moreIndicateArrowView.setVisibility(item.isShowMoreIndicateArrow ? View.VISIBLE : View.INVISIBLE);

                dividerView.setVisibility(item.dividerType != null ? View.VISIBLE : View.GONE);

                // The toggle carries its bean and the row carries its position;
                // mOnItemToggleButtonOnClickListener and mOnItemClickListener read these tags
                // back.
                toggleButton.setTag(item);
                toggleButton.setOnClickListener(mOnItemToggleButtonOnClickListener);

                holder.setTag(position);
                holder.setOnClickListener(mOnItemClickListener);
            }
        };
        functionsRecyclerView.setAdapter(mFunctionsAdapter);

        // Fills the firmware row's version text and badge from the sticky DeviceFirmwareInfo event
        // if one is already posted.
        refreshFirmwareVersionInfo(true);


        // Custom-app builds use a transparent header, the launcher icon and black text over the
        // Glide background; other builds tint the header from the theme's title bar color.
        if (BTNotificationApplication.getInstance().mIsCustomApp) {
            loadBg();

            deviceHeadView.setBackgroundColor(getResources().getColor(R.color.transparent));
            ivTitleBg.setVisibility(View.GONE);
            ivCustomLogo.setImageResource(R.drawable.ic_launcher);
            ivCustomLogo.setVisibility(View.VISIBLE);
            deviceConnectionStatusTextView.setTextColor(mContext.getResources().getColor(R.color.common_text_color_black));
            deviceNameTextView.setTextColor(mContext.getResources().getColor(R.color.common_text_color_black));
        } else {
            // Reads the style_default_title_bar_color attribute, falling back to white when the
            // theme does not set it, and recycles the TypedArray after use.
            TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.style_default_title_bar_color});
            if (typedArray != null) {
                int styleDefaultSplashBgColor = typedArray.getColor(0, Color.parseColor("#ffffff"));
                deviceHeadView.setBackgroundColor(styleDefaultSplashBgColor);
                typedArray.recycle();
            }
            ivTitleBg.setVisibility(View.VISIBLE);
            ivCustomLogo.setVisibility(View.GONE);
        }
    }


    /**
     * Handles taps on row toggles; by the time it runs the ToggleButton has already switched, so
     * isChecked() gives the new value.
     */
    private final View.OnClickListener mOnItemToggleButtonOnClickListener = (v) -> {
        if (!(v instanceof ToggleButton)) {
            return;
        }

        ToggleButton toggleButton = (ToggleButton) v;
        DevicePageItemBean item = (DevicePageItemBean) v.getTag();
        // Keeps the bean's checked flag in step with the button that just switched, so a later
        // rebind does not flip the switch back.
        item.isToggleChecked = !item.isToggleChecked;
        boolean status = toggleButton.isChecked();
        switch (item.tag) {
            case RAISE_HAND_SCREEN:
                sendCommandByToggleButton("RAISE_BRIGHT", status);
                break;
            case FIND_PHONE:
                if (status) {
                    // Find-phone is stored as the strings "1"/"0" through savePre, and
                    // restoreStatus reads it back with a default of "1".
                    SharedPreUtil.savePre(getContext(), "USER", "WATCH_ASSISTANT_FIND_PHONE", "1");
                } else {
                    SharedPreUtil.savePre(getContext(), "USER", "WATCH_ASSISTANT_FIND_PHONE", "0");
                }
                break;
            case CAMERA: {
                if (status) {
                    String[] needPermissions = ImageCameraUtils.requiredPermissions();
                    // Turning the camera on needs the camera permissions first; if they are
                    // denied, the switch is turned back off, the off command is sent, and the user
                    // is pointed to the permission screen.
                    requestPermissions(needPermissions, (granted) -> {
                        if (granted != null && granted) {
                            sendCommandByToggleButton("TB_CAMERA_NOTIFY", true);
                        } else {
                            PermissionUtils.showNeedPermission(this, ACTIVITY_REQUEST_CODE_request_permission, needPermissions);
                            toggleButton.setChecked(false);
                            sendCommandByToggleButton("TB_CAMERA_NOTIFY", false);
                        }
                    });
                } else {
                    sendCommandByToggleButton("TB_CAMERA_NOTIFY", false);
                }
                break;
            }
            case SIT_NOTIFY: {
                sitRemindSaveAndSend(status);
                break;
            }
            case DRINK_NOTIFY: {
                waterRemindSaveAndSend(status);
                break;
            }
            case GPS_INTERCONNECT: {
                sendCommandByToggleButton("TB_GPS_INTERCONNECT", status);
                break;
            }
        }
    };

    /**
     * Saves a fixed water reminder (every weekday mask "1111111", 09:00 to 18:00, every 60
     * minutes) with the given switch value, then sends it if the watch is connected; state 2 is
     * BluetoothProfile.STATE_CONNECTED.
     */
    private void waterRemindSaveAndSend(boolean status) {

            SharedPreUtil.setParam(BTNotificationApplication.getInstance(),"USER","DRINK_REPEAT_WEEK","1111111");
            SharedPreUtil.setParam(BTNotificationApplication.getInstance(),"USER","DRINK_SWITCH",status);
            SharedPreUtil.setParam(BTNotificationApplication.getInstance(),"USER","DRINK_START_TIME", 9);
            SharedPreUtil.setParam(BTNotificationApplication.getInstance(),"USER","DRINK_START_TIME_MIN", 0);
            SharedPreUtil.setParam(BTNotificationApplication.getInstance(),"USER","DRINK_STOP_TIME", 18);
        SharedPreUtil.setParam(BTNotificationApplication.getInstance(),"USER","DRINK_STOP_TIME_MIN", 0);
            SharedPreUtil.setParam(BTNotificationApplication.getInstance(),"USER","DRINK_FREQUENCY",60);
            int state = MainService.getDeviceConnectState(BTNotificationApplication.getInstance());
            if (state == 2) {
                int watchType = SharedPreUtil.getWatchType(BTNotificationApplication.getInstance());
                if (watchType == 3) {
                    // Hours and minutes are zero-padded with an English locale so digits stay
                    // ASCII whatever the phone language.
                    String startHour = String.format(Locale.ENGLISH, "%02d", 9);
                    String startMinute = String.format(Locale.ENGLISH, "%02d", 0);
                    String stopHour = String.format(Locale.ENGLISH, "%02d", 18);
                    String stopMinute = String.format(Locale.ENGLISH, "%02d", 0);
                    // For status true this builds "60|1|09:00|18:00"; the interval comes first,
                    // then the switch, then the start and stop times.
                    StringBuffer strDrinkBuffer = new StringBuffer().append(60)
                            .append("|").append(status ? 1 : 0)
                            .append("|").append(startHour).append(":").append(startMinute)
                            .append("|").append(stopHour).append(":").append(stopMinute);
                    BluetoothMtkChat.getInstance().synDrink(strDrinkBuffer.toString());
                } else if (watchType == 2) {
                    // The eight bytes repeat the values just saved: switch flag, 9, 0, 18, 0, the
                    // weekday byte from Utils.getFbyte("1111111"), then 60 and a zero byte, sent
                    // with command byte 40.
                    byte[] data = new byte[8];
                    data[0] = (byte) (status ? 1 : 0);
                    data[1] = (byte) 9;
                    data[2] = 0;
                    data[3] = (byte) 18;
                    data[4] = 0;
                    data[5] = Utils.getFbyte("1111111");
                    data[6] = 60;
                    data[7] = (byte) 0;
                    Log.e("[" + "WaterClockActivity" + "]", "byte[0] = " + (status ? 1 : 0)+ " ; byte[1] = " + 9 + " ; byte[2] = " + 0 + " ; byte[3] = " +
                            18 + " ; byte[4] = " + 0 + " ; byte[5] = " + Utils.getFbyte("1111111") + " ; byte[6]+byte[7] = " + 60);
                    L2Send.sendNotify((byte) 40, data);
                }
            }
    }

    /**
     * Saves a fixed sit reminder (all weekdays, 08:00 to 22:00, 60 minutes, step value 100) with
     * the given switch value and sends it only when the watch is connected.
     */
    private void sitRemindSaveAndSend(boolean status) {

            SharedPreUtil.setParam(BTNotificationApplication.getInstance(),"USER","SIT_REPEAT_WEEK","1111111");
            SharedPreUtil.setParam(BTNotificationApplication.getInstance(),"USER","SIT_SWITCH",status);
            SharedPreUtil.setParam(BTNotificationApplication.getInstance(),"USER","SIT_START_TIME", 8);
        SharedPreUtil.setParam(BTNotificationApplication.getInstance(),"USER","SIT_STOP_TIME", 22);

            SharedPreUtil.setParam(BTNotificationApplication.getInstance(),"USER","SIT_TIME",60);
            SharedPreUtil.setParam(BTNotificationApplication.getInstance(),"USER","SIT_STEP",100);

        int state = MainService.getDeviceConnectState(BTNotificationApplication.getInstance());
        if (state == 2) {
            int watchType = SharedPreUtil.getWatchType(BTNotificationApplication.getInstance());
            if (watchType == 3) {
                String startHour = String.format(Locale.ENGLISH, "%02d", 8);
                String stopHour = String.format(Locale.ENGLISH, "%02d", 22);
                StringBuffer strLongSitBuffer = new StringBuffer();
                // For status false this builds "60|0|08:00|22:00"; the minutes are fixed text
                // ":00".
                strLongSitBuffer.append(60)
                        .append("|")
                        .append(status ? 1 : 0)
                        .append("|")
                        .append(startHour)
                        .append(":00")
                        .append("|")
                        .append(stopHour)
                        .append(":00");
                BluetoothMtkChat.getInstance().synLongSit(strLongSitBuffer.toString());
            } else if (watchType == 2) {
                // Eight bytes mirroring the saved values: switch, 8, 22, the weekday byte, 60 and
                // 0, then 100 and 0, sent with command byte 37.
                byte[] data = new byte[8];
                data[0] = (byte) (status ? 1 : 0);
                data[1] = (byte) 8;
                data[2] = (byte) 22;
                data[3] = Utils.getFbyte("1111111");
                data[4] = (byte) 60;
                data[5] = 0;
                data[6] = (byte) 100;
                data[7] = 0;
                L2Send.sendNotify((byte) 37, data);
            }
        }
    }

    /**
     * Sends the watch command for one switch key, if that key has one, and then always saves
     * key=status as a boolean preference, including keys with no command branch.
     */
    private void sendCommandByToggleButton(String key, boolean status) {
        if ("TB_CALL_NOTIFY".equals(key)) {
            if (status) {
                // Call notification is handled on the phone side by starting or stopping
                // MainService's call service rather than by a watch packet.
                MainService.startCallService();
            } else {
                MainService.stopCallService();
            }
        } else if ("TB_SMS_NOTIFY".equals(key)) {
            // no command is sent for SMS notification, only the setting is saved
        } else if ("RAISE_BRIGHT".equals(key)) {
            int watchType = SharedPreUtil.getWatchType(BTNotificationApplication.getInstance());
            if (watchType == 3) {
                // For type 3 the raise-to-wake string also carries four other saved flags, so
                // changing this one switch resends all five.
                boolean isIncomingCall = SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "USER", "MUTE_INCOMING_CALL", false);
                boolean isAlarmClock = SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "USER", "MUTE_ALARM", false);
                boolean isScreenBottom = SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "USER", "MAIN_MENU_PAGE", false);
                boolean isAnswerCall = SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "USER", "ANSWER_CALL", false);
                StringBuffer strMtkBuffer = new StringBuffer();
                // With status on, mute-incoming-call off, mute-alarm off, main-menu-page on and
                // answer-call off, this gives "1|0|0|1|0".
                strMtkBuffer.append(status ? "1" : "0")
                        .append("|")
                        .append(isIncomingCall ? "1" : "0")
                        .append("|")
                        .append(isAlarmClock ? "1" : "0")
                        .append("|")
                        .append(isScreenBottom ? "1" : "0")
                        .append("|")
                        .append(isAnswerCall ? "1" : "0");
                BluetoothMtkChat.getInstance().synRaisingbright(strMtkBuffer.toString());
            } else if (watchType == 2) {
                // Type 2 sends three bytes, all 1 or all 0, with command bytes 4 and 74.
                byte[] data = new byte[3];
                if (status) {
                    data[0] = (byte) 1;
                    data[1] = (byte) 1;
                    data[2] = (byte) 1;
                } else {
                    data[0] = (byte) 0;
                    data[1] = (byte) 0;
                    data[2] = (byte) 0;
                }
                L2Send.sendNotify((byte) 4, (byte) 74, data);
            }
        } else if ("TB_GPS_INTERCONNECT".equals(key)) {
            // Turning GPS interconnect off posts CLOSE_GPS_INTERCONNECT on EventBus; turning it on
            // only saves the flag.
            if (!status) {
                EventBus.getDefault().post(new MessageEvent("CLOSE_GPS_INTERCONNECT"));
            }
        }
        SharedPreUtil.setParam(getContext(), "USER", key, status);
    }

    /**
     * Hooks up the bind/unbind toggle and the sync icon; the sync icon starts unclickable and
     * becomes clickable once onDataSyncStatus or onDeviceConnectivity reports that no sync is
     * running.
     */
    private void initEvent() {
        deviceBindOrUnbindButton.setOnClickListener(mOnClickListener);
        dataSynchronizationIconLayout.setOnClickListener(mOnClickListener);

        dataSynchronizationIconLayout.setClickable(false);
    }

    /**
     * Handles row taps after DebouncedOnClickListener has filtered rapid repeats; each case is
     * chosen by the row bean's tag.
     */
    private final DebouncedOnClickListener mOnItemClickListener = new DebouncedOnClickListener() {

        // Used only by the camera path for watch types 2 and 3 to ignore a second launch within
        // 2000 ms of the last one.
        private long lastClickTime = 0;

        private static final int MIN_CLICK_DELAY_TIME = 2000;

        @Override
        public void onDebouncedClick(View v) {
            // The row position stored by onBindViewHolder; it indexes mItemList, which must still
            // be the list the adapter shows.
            int itemIndex = (Integer) v.getTag();


            // Read from the clicked view's context on each tap, so a change of bound watch is
            // picked up without rebuilding the listener.
            int watchType = SharedPreUtil.getWatchType(v.getContext());

            DevicePageItemBean item = mItemList.get(itemIndex);
            switch (item.tag) {
                case MESSAGE_NOTIFY: {
                    requestNotificationListener();
                    break;
                }
                case PROTECTION_SETTINGS: {
                    startActivity(new Intent(getActivity(), ProtectionSettingsWebActivity2.class));
                    break;
                }
                case CAMERA: {
                    // For watch type 1 a row tap toggles the camera feature: if the notify service
                    // is already usable it is switched off, otherwise permissions are requested
                    // and it is switched on when they are granted.
                    if (watchType == 1) {
                        boolean isHasNotificationListenerService = ImageCameraUtils.isNotifyUsable(getContext());
                        String[] needPermissions = ImageCameraUtils.requiredPermissions();
                        if (isHasNotificationListenerService) {
                            sendCommandByToggleButton("TB_CAMERA_NOTIFY", false);
                            refreshItemToggleStatus(item, itemIndex, false, true);
                        } else {
                            requestPermissions(needPermissions, (granted) -> {
                                if (granted != null && granted) {
                                    sendCommandByToggleButton("TB_CAMERA_NOTIFY", true);
                                    refreshItemToggleStatus(item, itemIndex, true, true);
                                } else {
                                    PermissionUtils.showNeedPermission(DeviceFragmentUI2.this, ACTIVITY_REQUEST_CODE_request_permission, needPermissions);
                                    sendCommandByToggleButton("TB_CAMERA_NOTIFY", false);
                                    refreshItemToggleStatus(item, itemIndex, false, true);
                                }
                            });
                        }
                    }
                    else if(watchType == 2 || watchType ==3) {
                        String[] needPermissions = ImageCameraUtils.requiredPermissions();
                        // For types 2 and 3 a tap opens the remote camera; type 2 sends the
                        // take-photo packet, type 3 opens ImageCameraActivity and asks the watch
                        // to open its camera, and both require a connected watch.
                        requestPermissions(needPermissions, (granted) -> {
                            if (granted != null && granted) {
                                long currentTime = Calendar.getInstance().getTimeInMillis();
                                // Two taps less than 2000 ms apart end up here once, even if the
                                // permission dialog delays the callback.
                                if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                                    lastClickTime = currentTime;
                                    if (MainService.getDeviceConnectState(BTNotificationApplication.getInstance()) == BluetoothProfile.STATE_CONNECTED) {
                                        RemoteCamera.isSendExitTakephoto = false;
                                        if (watchType == 2){
                                            L2Send.sendTakephoto();
                                        }else if (watchType == 3){
                                            Intent intent = new Intent(getActivity(), ImageCameraActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                            BluetoothMtkChat.getInstance().sendOpenCamera();
                                        }
                                    } else {
                                        Toast.makeText(BTNotificationApplication.getInstance(), getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                PermissionUtils.showNeedPermission(DeviceFragmentUI2.this, ACTIVITY_REQUEST_CODE_request_permission, needPermissions);
                            }
                        });
                    }
                    break;
                }
                // Rows that carry a toggle forward a row tap to the toggle's performClick, so both
                // paths run through mOnItemToggleButtonOnClickListener and stay in step.
                case GPS_INTERCONNECT: {
                    View btnToggleView = v.findViewById(R.id.toggle_button);
                    btnToggleView.performClick();
                    break;
                }
                case FIND_DEVICE: {
                    findDevice();
                    break;
                }
                case SET_WIFI: {
                    // Wi-Fi setup needs a live connection; the early return skips the activity
                    // start.
                    int isConnect = MainService.getDeviceConnectState(BTNotificationApplication.getInstance());
                    if(isConnect!=BluetoothProfile.STATE_CONNECTED) {
                        Toast.makeText(getContext(), getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    startActivity(new Intent(getContext(), Wifiactivity.class));
                    break;
                }
                case HEART_CHECK: {
                    startActivity(new Intent(getContext(), ContinuousHeartMonitoringActivity.class));
                    break;
                }
                // With READ_CONTACTS already granted the sync starts at once; otherwise a tip
                // dialog explains why the permission is needed before asking for it.
                case SYNC_CONTACTS: {
                    String[] permissions = {Manifest.permission.READ_CONTACTS};
                    if (PermissionUtils.hasPermission(getActivity(), permissions)) {
                        SynchronizeContacts(getActivity());
                    } else {
                        showContactsListTipDialog(item.tag);
                    }
                    break;
                }
                case COMMON_CONTACTS: {
                    startActivity(new Intent(getActivity(), CommonContactsActivity.class));
                    break;
                }
                case RAISE_HAND_SCREEN: {
                    View btnToggleView = v.findViewById(R.id.toggle_button);
                    btnToggleView.performClick();
                    break;
                }
                case NOT_DISTURB: {
                    startActivity(new Intent(getContext(), NoFazeModeActivity.class));
                    break;
                }
                case ALARM_CLOCK: {
                    startActivity(new Intent(getContext(), AlarmClockActivity.class));
                    break;
                }
                case SIT_NOTIFY: {
                    View btnToggleView = v.findViewById(R.id.toggle_button);
                    btnToggleView.performClick();
                    break;
                }
                case DRINK_NOTIFY: {
                    View btnToggleView = v.findViewById(R.id.toggle_button);
                    btnToggleView.performClick();
                    break;
                }
                case REMIND_MOE: {
                    startActivity(new Intent(getContext(), AlarmModeActivity.class));
                    break;
                }
                case TEMPERATURE_CHECK_SETTING: {
                    startActivity(new Intent(getContext(), TemperatureAutoCheckSettingActivity.class));
                    break;
                }
                case TEMPERATURE_CHECK: {
                    startActivity(new Intent(getContext(), TemperatureActivityUI2.class));
                    break;
                }
                case UNIT_SETTING: {
                    startActivity(new Intent(getContext(), UnitSettingActivity.class));
                    break;
                }
                case DIAL_PUSH: {
                    // Dial push opens one of three screens: the mixed custom-dial screen when
                    // CUSTOM_CLOCK_DIAL_PUSH is set, otherwise DialPushActivityNew when DIAL_PUSH
                    // is set; it needs the network unless the hardware platform is 3.
                    if (MainService.checkBluetoothStatus()) {
                        if (MainService.CUSTOM_CLOCK_DIAL_PUSH) {
                            startActivity(new Intent(getContext(), DialPushActivityUI3MixMtk.class));
                        } else {
                            if (MainService.DIAL_PUSH) {
                                if (SharedPreUtil.getHardwarePlat(getActivity()) != 3) {
                                    if (NetWorkUtils.isNetConnected(BTNotificationApplication.getInstance())) {
                                        startActivity(new Intent(getContext(), DialPushActivityNew.class));
                                    } else {
                                        Toast.makeText(BTNotificationApplication.getInstance(), getString(R.string.net_error_tip),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    startActivity(new Intent(getContext(), DialPushActivityNew.class));
                                }
                            }
                        }
                    }
                    break;
                }
                case FIRMWARE_UPDATE: {
                    // The firmware screen is opened only with a network connection; otherwise a
                    // network-error toast is shown.
                    if (NetWorkUtils.isNetConnected(getActivity())) {
                        firmwareUpdate();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.net_error_tip), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case ASSIT_INPUT: {
                    startActivity(new Intent(getContext(), BtInputActivity.class));
                    break;
                }
                case FIND_PHONE: {
                    View btnToggleView = v.findViewById(R.id.toggle_button);
                    btnToggleView.performClick();
                    break;
                }
                case ELEC_INVOICE: {
                    startActivity(new Intent(getContext(), NewElectronicInvoiceActivity.class));
                    break;
                }
                case QR_CODE: {
                    startActivity(new Intent(getContext(), ReceivingCodeActivity.class));
                    break;
                }
                case SOS_CALL: {
                    startActivity(new Intent(getContext(), SoscallActivity.class));
                    break;
                }
                case ECG: {
                    startActivity(new Intent(getActivity(), HeartEnterCheckActivityUI2.class));
                    break;
                }
                case ABOUT: {
                    startActivity(new Intent(getContext(), AboutActivity.class));
                    break;
                }
                case WEIXIN_SPORT: {
                    // WeChat sport needs a saved device record; with none the row only shows "not
                    // connected".
                    if(SharedPreUtil.getDevice(getContext()) == null) {
                        Toast.makeText(getContext(), getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    startActivity(new Intent(getContext(), WeChatMovementActivity.class));
                    break;
                }
                case JOIN_US:
                    // Opens the HTTP helper with the activity and requests a string resource; the
                    // reply goes to mHandler under MSG_JOIN_US.
                    hc = HTTPController.getInstance();
                    hc.open(getActivity());
                    String conurl = "http://203.0.113.10:8080/app/content/activity/protal/guideType.do";
                    hc.getNetworkStringData(conurl, mHandler, MSG_JOIN_US);
                    break;
                case POINTER_CALIBRATION: {
                    // Starts pointer calibration on a connected watch and shows the shared
                    // loadingDialog; after 10 seconds MSG_CALIBRATION_END closes it whether or not
                    // the watch responded.
                    int deviceStatus = MainService.getDeviceConnectState(BTNotificationApplication.getInstance());
                    if (deviceStatus == BluetoothProfile.STATE_CONNECTED) {
                        L2Send.getCalibration();
                        loadingDialog = new LoadingDialog(getContext(), R.style.Custom_Progress, "");
                        loadingDialog.setCancelable(true);
                        loadingDialog.show();
                        mHandler.postDelayed(() -> {
                            Message msg = mHandler.obtainMessage(MSG_CALIBRATION_END);
                            mHandler.sendMessage(msg);

                        }, 10 * 1000);

                    } else {
                        Toast.makeText(BTNotificationApplication.getInstance(), getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // The eSIM entry needs Lollipop or later and a connect state of STATE_CONNECTED from
                // KCTBluetoothManager.
                case eSIM: {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        if(KCTBluetoothManager.getInstance().getConnectState() == KCTBluetoothManager.STATE_CONNECTED) {
                            eSIMEnterPage();
                        } else {
                            Toast.makeText(getContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(getContext(), R.string.not_supported_for_zn, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Click handler for the header controls; for the bind toggle, a checked state opens the unbind
     * confirmation and an unchecked state starts the bind flow.
     */
    private final View.OnClickListener mOnClickListener = (view) -> {
        int id = view.getId();
        switch (id) {
            case R.id.device_bind_unbind_button: {
                if (deviceBindOrUnbindButton.isChecked()) {
                    showUnbindDialog();
                } else {
                    tryBindDevice();
                }
                break;
            }
            case R.id.data_synchronization_icon_layout: {
                // Asks MainService to start a data sync; progress comes back through
                // onDataSyncStatus, which spins the icon and blocks further taps.
                MainService.syncData(true);
                break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Opens DfuActivity; used both by the firmware row and by the forced-upgrade check.
     */
    private void firmwareUpdate() {
        startActivity(new Intent(getContext(), DfuActivity.class));
    }

    /**
     * Uploads the app's error log with device and phone details as a multipart POST to the
     * "uniapi/log" path of RetrofitFactory's base URL; the outcome is only logged.
     */
    public void uploadDeviceLog(String deviceAdaptiveCode, String address, String bluetoothName) {
        // All five values must be non-blank, including the phone model and version from
        // SystemUtil; if any is missing the upload is skipped with an error log.
        if (Strings.isEmptyOrWhitespace(deviceAdaptiveCode) || Strings.isEmptyOrWhitespace(address) || Strings.isEmptyOrWhitespace(bluetoothName) || Strings.isEmptyOrWhitespace(SystemUtil.getSystemModel()) || Strings.isEmptyOrWhitespace(SystemUtil.getSystemVersion())) {
            Log.e(TAG, "uploadDeviceLog: some parameter error, interrupt upload");
            return;
        }
        ParameterHelper parameters = new ParameterHelper
                .Builder()
                .addParameter("appPackageName", BTNotificationApplication.getInstance().getPackageName(), true)
                .addParameter("appVersion", SystemUtil.getVersionName(BTNotificationApplication.getInstance()), true)
                .addParameter("deviceMac", address, true)
                .addParameter("deviceAdaptiveCode", deviceAdaptiveCode, true)
                .addParameter("deviceBluetoothName", bluetoothName, true)
                .addParameter("phoneModel", SystemUtil.getSystemModel(), true)
                .addParameter("phoneVersion", SystemUtil.getSystemVersion(), true)
                .build();
        HttpUtils utils = new HttpUtils();
        HttpRequest params = new HttpRequest(HttpRequest.HttpMethod.POST);
        RequestParams RequestParams = new RequestParams();
        // Each parameter from ParameterHelper becomes a body field, which with the file below
        // makes the request multipart.
        for (Map.Entry<String, String> entry : parameters.toMap().entrySet()) {
            RequestParams.addBodyParameter(entry.getKey(), entry.getValue());
        }
        // Attaches FunDoError.log from the app's external cache directory as the logFile part.
        RequestParams.addBodyParameter("logFile", new File(BTNotificationApplication.getInstance().getExternalCacheDir().getAbsolutePath() + File.separator + "FunDoError.log"));
        params.setRequestParams(RequestParams);
        utils.send(HttpRequest.HttpMethod.POST, RetrofitFactory.getUrl() + "uniapi/log", RequestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(final ResponseInfo<String> arg0) {
                Log.d(TAG, "uploadDeviceLog onSuccess=" + arg0.result);

            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                Log.d(TAG, "uploadDeviceLog onFailure=" + arg1);
            }
        });
    }

    /**
     * Progress dialog for pointer calibration and contacts sync; mHandler closes it. It is
     * separate from mLoadingDialog, which the show/dismiss helpers below manage.
     */
    private LoadingDialog loadingDialog = null;

    /**
     * Reuses mLoadingDialog and only changes its text if it already exists, so repeated calls
     * never stack dialogs; it can be cancelled with back but not by touching outside.
     */
    public void showLoadingDialog(String message) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(getContext(), R.style.Custom_Progress, message);
        } else {
            mLoadingDialog.setText(message);
        }
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.show();
    }

    public void showLoadingDialog() {
        showLoadingDialog(getString(R.string.xsearch_loading));
    }

    /**
     * Cancels and forgets only mLoadingDialog; the calibration and contacts loadingDialog is not
     * affected.
     */
    public void dismissLoadingDialog() {
        if (mLoadingDialog == null) {
            return;
        }
        mLoadingDialog.cancel();
        mLoadingDialog = null;
    }


    /**
     * Sends a find-device request when connected (state 2 is STATE_CONNECTED); a tap while a
     * request is active only clears isGetting, and a disconnected watch gets a toast.
     */
    private void findDevice() {
        int state = MainService.getDeviceConnectivity(getContext()).state;
        if (state == 2) {
            if (!isGetting) {
                if (SharedPreUtil.getWatchType(getActivity()) == 3) {
                    // For watch type 3 the local find-me controller is driven first, with argument
                    // 0 when PxpFmStatusRegister reports find-me status 2 and 2 otherwise, then
                    // the watch is told to start ringing.
                    if (PxpFmStatusRegister.getInstance().getFindMeStatus() == 2) {
                        LocalPxpFmpController.findTargetDevice(0);
                    } else {
                        LocalPxpFmpController.findTargetDevice(2);
                    }

                    BluetoothMtkChat.getInstance().sendFindWatchOn();
                    isGetting = true;
                    if (timeCount == null) {
                        timeCount = new TimeCount(TIME_OUT, 1000);// 构造CountDownTimer对象
                    }
                    timeCount.start();
                } else {
                    // Other watch types get a single L2 packet with command bytes 5 and 80 and no
                    // payload, written through MainService.
                    MainService.writeToDevice(new L2Bean().L2Pack((byte) 5, (byte) 80, null), true);
                    isGetting = true;
                    if (timeCount == null) {
                        timeCount = new TimeCount(TIME_OUT, 1000);// 构造CountDownTimer对象
                    }
                    timeCount.start();
                }
            } else {
                isGetting = false;
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Countdown that ends a find-device request; onTick does nothing, and only the finish matters.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // Clearing isGetting allows a new request, and nulling timeCount makes findDevice
            // build a new timer next time.
            isGetting = false;
            if (timeCount != null) {
                timeCount.cancel();
                timeCount = null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    /**
     * Opens the app notification settings if the notification listener is enabled; otherwise it
     * shows a non-cancellable prompt whose OK button opens the system listener settings.
     */
    public void requestNotificationListener() {
        if (NotificationListenerUtils.isEnabled(getApplicationContext())) {
            startActivity(new Intent(getActivity(), AppNotificationActivity.class));
        }  else {
            MyDialogUI2 dialog = new MyDialogUI2(getActivity());
            dialog.show();
            dialog.setCancelable(false);
            dialog.setTitle(R.string.notificationlistener_prompt_title);
            dialog.setMessage(R.string.notificationlistener_prompt_content);
            dialog.getTvMessage().setTextSize(16);
            dialog.getTvMessage().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            dialog.getIvVerDivider().setVisibility(View.GONE);
            dialog.getTvLeft().setText(R.string.cancel);
            dialog.getTvRight().setText(R.string.ok);
            dialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
                @Override
                public void leftClick(View view) {
                    dialog.dismiss();
                }

                @Override
                public void rightClick(View view) {
                    dialog.dismiss();
                    // Started from the fragment so that any result is routed to this fragment's
                    // onActivityResult under request code 3.
                    DeviceFragmentUI2.this.startActivityForResult(HomeActivity.NOTIFICATION_LISTENER_INTENT, START_ACTIVITY_REQUEST_CODE_NOTIFICATION_LISTENER_SETTINGS);
                }
            });
        }
    }


    /**
     * Reuses one dialog instance and shows it only if it is not already visible; the left button
     * opens the app notification screen, and the right opens system accessibility settings.
     */
    private void showAccessibilitySettingsDialog() {
        if (enableAccessibilityDialog == null) {
            enableAccessibilityDialog = new MyDialogUI2(getContext());
        }
        if (enableAccessibilityDialog != null && !enableAccessibilityDialog.isShowing()) {
            enableAccessibilityDialog.show();
            enableAccessibilityDialog.setTitle(getString(R.string.sweet_warn));
            enableAccessibilityDialog.setMessage(getString(R.string.necessary_to_open));
            enableAccessibilityDialog.getTvMessage().setTextSize(16);
            enableAccessibilityDialog.getTvMessage().setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            enableAccessibilityDialog.getTvLeft().setVisibility(View.VISIBLE);
            enableAccessibilityDialog.getIvVerDivider().setVisibility(View.VISIBLE);
            enableAccessibilityDialog.getTvRight().setText(R.string.ok);
            enableAccessibilityDialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
                @Override
                public void leftClick(View view) {
                    startActivity(new Intent(getContext(), AppNotificationActivity.class));
                }

                @Override
                public void rightClick(View view) {
                    startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), ACTIVITY_REQUEST_CODE_ACCESSIBILITY_SETTINGS);
                }
            });

        }
    }

    /**
     * Binding is gated by the privacy protocol dialog; only after consent is a
     * StartLinkDeviceActivity event posted for another component to open the link screen.
     */
    private void tryBindDevice() {
        Context context = requireContext();
        PrivacyProtocolDialog.tryPrivacyProtocol(context, granted -> {
            if (granted) {
                EventBus.getDefault().post(new MessageEvent.StartLinkDeviceActivity());
            }
        });
    }

    /**
     * Confirms before unbinding; on OK the device is unlinked, the header is reset to "not bound",
     * the saved switch values are reset, and the rows are rebuilt without restoring status.
     */
    private void showUnbindDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sweet_warn);
        builder.setMessage(R.string.issure_unbind_device);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            MainService.unlinkDevice();

            showDeviceBoundStatus(null);
            clearItemStatusData();
            refreshItems(false, false);
            Toast.makeText(getContext(), R.string.unbind_success, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Resets the per-device switch preferences to their defaults (raise-to-wake off, find-phone
     * "1", camera on, sit, drink and GPS off), clears the saved server firmware version, and drops
     * the firmware reminder.
     */
    private void clearItemStatusData() {
        SharedPreUtil.setParam(getContext(), "USER", "RAISE_BRIGHT", false);
        SharedPreUtil.savePre(getContext(), "USER", "WATCH_ASSISTANT_FIND_PHONE", "1");
        SharedPreUtil.setParam(getContext(), "USER", "TB_CAMERA_NOTIFY", true);
        SharedPreUtil.setParam(getContext(), "USER", "SIT_SWITCH", false);
        SharedPreUtil.setParam(getContext(), "USER", "DRINK_SWITCH", false);
        SharedPreUtil.setParam(getContext(), "USER", "TB_GPS_INTERCONNECT", false);
        SharedPreUtil.setParam(getContext(), "USER", "FW_HAS_SERVER_VERSION", "");
        clearFirmwareRemind();
    }

    /**
     * Replaces the sticky firmware-reminder event with one at level 0, so this page and any other
     * subscriber of that sticky event see no pending upgrade.
     */
    private void clearFirmwareRemind() {
        EventBus.getDefault().removeStickyEvent(MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent.class);
        mIsCanShowBadge = false;
        EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent(0));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceEventMainThread(MessageEvent event) {
        if ("device_power".equals(event.getMessage())) {
            DevicePowerBean bean = (DevicePowerBean) event.getObject();
        } else if ("update_view".equals(event.getMessage()) || "BLUETOOTH_STATE_ON".equals(event.getMessage())) {
        } else if ("unBond".equals(event.getMessage())) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFindWatch(MessageEvent.FindWatch findWatch) {
        isGetting = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventDeviceAdaptiveInfo(MessageEvent.DeviceAdaptiveInfo messageEvent) {
        int connectStatus = MainService.getDeviceConnectState(BTNotificationApplication.getInstance());
        int watchType = SharedPreUtil.getWatchType(BTNotificationApplication.getInstance());
        if(connectStatus == 2 && (watchType == 1||watchType == 2)) {
            checkForceFirmwareUpgrade(2000);
        }
          refreshItems(true, false);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDeviceConnectivity(MessageEvent.DeviceConnectivity connectivity) {
        showDeviceBoundStatus(connectivity);

        int status = connectivity.state;
        // A watch connected in an unfinished DFU mode shows only its header and leaves the rows
        // and dialogs as they are.
        if (connectivity.unfinishedDfuModeLeDevice != null && connectivity.state == BluetoothProfile.STATE_CONNECTED) {
            return;
        }
        BluetoothLeDevice unfinishedDfuModeLeDevice = connectivity.unfinishedDfuModeLeDevice;
        // Not bound: the sync icon becomes clickable and stops spinning, and the rows fall back to
        // the default list for no watch type.
        if (!connectivity.bounded) {
            dataSynchronizationIconLayout.setClickable(true);
            dataSynchronizationIcon.clearAnimation();
            refreshItems(false, false);
        } else if (connectivity.state == BluetoothProfile.STATE_DISCONNECTED) {
            if (isESIMProgressShowing()) {
                dismissESIMProgress();
                Toast.makeText(getContext(), R.string.esim_device_disconnected, Toast.LENGTH_SHORT).show();
            }
            dismissLoadingDialog();
            mHandler.removeCallbacks(mFailConnectRunnable);
            refreshItemRedPointStatus(DevicePageItemBean.get(DevicePageItemBean.Tag.FIRMWARE_UPDATE), -1, canShowNewFirmwareRedBadge(), true);
            dataSynchronizationIconLayout.setClickable(true);
            dataSynchronizationIcon.clearAnimation();
        } else if (connectivity.state == BluetoothProfile.STATE_CONNECTED) {
            mHandler.removeCallbacks(disconnectedRunnable);
            mHandler.removeCallbacks(connectingRunnable);
            dismissLoadingDialog();
            mHandler.removeCallbacks(mFailConnectRunnable);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceSyncSettingMainThread(MessageEvent.SyncSettingEvent messageEvent) {
        refreshItems(true, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceGestureEventMainThread(MessageEvent.GestureEvent gestureEvent) {
        restoreStatus(true, false);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDeviceFirmwareInfo(MessageEvent.DeviceFirmwareInfo messageEvent) {
        Log.i(TAG, "onDeviceFirmwareInfo");
        showFirmwareVersionInfo(messageEvent.version, true);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDataSyncStatus(MessageEvent.DataSync.SyncStatus status) {
        if (status.inSyncing() && MainService.isDeviceConnected(BTNotificationApplication.getInstance())) {
            // Checking for an existing animation avoids restarting the rotation from zero on each
            // repeated status event.
            if (dataSynchronizationIcon.getAnimation() == null) {
                dataSynchronizationIconLayout.setClickable(false);
                if (dataSynchronizationIcon.getAnimation() == null)
                    dataSynchronizationIcon.startAnimation(operatingAnim);
            }
        } else {
            dataSynchronizationIconLayout.setClickable(true);
            dataSynchronizationIcon.clearAnimation();
        }
    }

    /**
     * Dialog used by showLoadingDialog and dismissLoadingDialog, for example while connecting
     * after a QR scan.
     */
    private LoadingDialog mLoadingDialog;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncConstantsStart(MessageEvent.SyncConstants.Start start) {
        contactsSyncList = start.contacts;
        contactsSyncBlockIdx = 0;

        if (contactsSyncList.isEmpty()) {
            return;
        }

        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext(), R.style.Custom_Progress, getString(R.string.userdata_synchronize));
            // Cancelling clears the list and index, so the next Response event finds no payload
            // and no dialog and does nothing.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.e(TAG, "loading cancel");
                    contactsSyncList.clear();
                    contactsSyncBlockIdx = 0;
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            });
            loadingDialog.show();
        }
        // Sends the first block right away; later blocks are sent one per Response event from the
        // watch.
        onSyncConstantsResponse(new MessageEvent.SyncConstants.Response());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncConstantsResponse(MessageEvent.SyncConstants.Response response) {
        String payload = makeSyncContactsPayload(contactsSyncList, contactsSyncBlockIdx);

        if (!TextUtils.isEmpty(payload)) {
            // Each block is written as the payload's bytes with command bytes 0x04 and 0x4b, using
            // the platform default charset of getBytes().
            MainService.writeToDevice(new L2Bean().L2Pack((byte) 0x04, (byte) 0x4b, payload.getBytes()), false);

            if (loadingDialog != null) {
                // Progress counts blocks already sent before this one: with 23 contacts, blocks 0,
                // 1 and 2 show 0%, 10*100/23 = 43% and 20*100/23 = 86%; the list is non-empty
                // here, so the divisor is never 0.
                int process = Math.min(contactsSyncSizeOfBlock * contactsSyncBlockIdx, contactsSyncList.size()) * 100 / contactsSyncList.size();
                loadingDialog.setText(getString(R.string.constants_load) + process + '%');
            }

            // Moves to the next block only after a write, so each Response from the watch triggers
            // exactly one new block.
            ++contactsSyncBlockIdx;
        } else if (loadingDialog != null) {
            loadingDialog.setText(getString(R.string.userdata_synchronize_success));

            Message message = new Message();
            message.what = MSG_SYNC_CONTACTS_END;
            // Leaves the success text up for one second before MSG_SYNC_CONTACTS_END closes the
            // dialog; an emptied list closes it with no delay.
            mHandler.sendMessageDelayed(message, contactsSyncList.isEmpty() ? 0 : 1000);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBodyTemperatureMonitoringConf(MessageEvent.BodyTemperature.MonitoringConf messageEvent) {
        refreshItemReminder(
                DevicePageItemBean.get(DevicePageItemBean.Tag.TEMPERATURE_CHECK_SETTING),
                -1,
                getAutoTemperatureCheckInterval(),
                true
        );
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onFirmwareUpgradeRemind(MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent event) {
        if (event != null) {
            mIsCanShowBadge = event.remindLevel >= 1;
            refreshItemRedPointStatus(DevicePageItemBean.get(DevicePageItemBean.Tag.FIRMWARE_UPDATE), -1, canShowNewFirmwareRedBadge(), true);
        }
    }

    //监听抬手亮屏
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSyncRaiseBright(MessageEvent.SyncSettingEvent.OnRaiseBright event) {
        // The sticky raise-to-wake update is applied to the row and then removed, so it is not
        // delivered again on the next registration.
        refreshItemToggleStatus(DevicePageItemBean.get(DevicePageItemBean.Tag.RAISE_HAND_SCREEN), -1, event.status, true);
        EventBus.getDefault().removeStickyEvent(MessageEvent.SyncSettingEvent.OnRaiseBright.class);
    }

    /**
     * Joins block nth of the contact list as "name|number" pairs separated by "^"; with 23
     * contacts, nth 2 covers indexes 20 to 22 and gives three pairs, and nth 3 starts at 30, past
     * the end, and returns "".
     */
    private String makeSyncContactsPayload(List<PhoneCard> contacts, int nth) {
        int startIdx = nth * contactsSyncSizeOfBlock;
        if (startIdx >= contacts.size()) {
            return "";
        }
        String payload;
        {
            int endIdx = Math.min(startIdx + contactsSyncSizeOfBlock, contacts.size());
            StringBuilder sb = new StringBuilder();
            String delimit = "";
            int index = startIdx;
            while (index < endIdx) {
                PhoneCard contact = contacts.get(index);
                sb.append(delimit);
                sb.append(contact.name);
                sb.append("|");
                sb.append(contact.number);
                ++index;
                delimit = "^";
            }
            payload = sb.toString();
        }
        return payload;
    }

    private boolean mIsCanShowBadge;

    /**
     * Rebuilds the visible rows; with isRecovery the saved switch values are copied back into the
     * beans, and isAsync is passed on to restoreStatus as its isPostDelay value.
     */
    private void refreshItems(boolean isRecovery, boolean isAsync) {
        boolean isBound = SharedPreUtil.alreadyBoundDevice(getContext());
        // Unbound gives -1, which matches no type below and falls to the plain default list.
        int watchType = isBound ? SharedPreUtil.getWatchType(getContext()) : -1;
        // The ternary binds after the ||: types 3 and 1 need only MainService.CAMEAR, while any
        // other type also needs SHOW_CAMERA.
        boolean isLocalCameraSupport = watchType == 3 || watchType == 1 ? MainService.CAMEAR : MainService.CAMEAR && MainService.SHOW_CAMERA;
        // Once a bound watch has synced its info, each row is kept or dropped according to a
        // MainService feature flag; otherwise a fixed list per watch type is used.
        if (isBound && MainService.ISSYNWATCHINFO) {
            // Find-device is always shown for type 3; other types show it only when the
            // "key_is_test" preference is "1".
            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.FIND_DEVICE,
                    watchType == 3 ? true : "1".equals(SharedPreUtil.getParam(mContext, "name_test", "key_is_test", "")));
            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.FIRMWARE_UPDATE, MainService.FIRMWARE_SUPPORT);

            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.HEART_CHECK, MainService.AUTO_HEART);
            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.TEMPERATURE_CHECK_SETTING, MainService.BODYTEMPERATURE);

            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.ECG, MainService.ECG);
            // Temperature-check and Bluetooth-phone rows are always removed in this branch.
            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.TEMPERATURE_CHECK, false);

            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.MESSAGE_NOTIFY, MainService.MESSAGE_PUSH);


            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.SIT_NOTIFY, MainService.SEDENTARY_CLOCK);
            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.DRINK_NOTIFY, MainService.WATER_CLOCK);
            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.ALARM_CLOCK, MainService.ALARM_CLOCK);
            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.NOT_DISTURB, MainService.FAZE_MODE);

            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.BLUETOOTH_PHONE, false);
            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.CAMERA, isLocalCameraSupport);
            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.RAISE_HAND_SCREEN, MainService.GESTURE_CONTROL);

            // WeChat sport appears only if the watch supports it and the app language is zh, hk or
            // tw.
            if (MainService.WECHAT_SPORT) {
                Log.e(TAG, "Utils.getLanguage() = " + Utils.getLanguage());
                if (Utils.getLanguage().equals("zh") || Utils.getLanguage().equals("hk") || Utils.getLanguage().equals("tw")) {
                    DevicePageItemBean.putToMap(mItemMap, DevicePageItemBean.Tag.WEIXIN_SPORT);
                } else {
                    DevicePageItemBean.removeFromMap(mItemMap, DevicePageItemBean.Tag.WEIXIN_SPORT);
                }
            } else {
                DevicePageItemBean.removeFromMap(mItemMap, DevicePageItemBean.Tag.WEIXIN_SPORT);
            }
            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.REMIND_MOE, MainService.REMIND_MODE);

            DevicePageItemBean.putToMap(mItemMap, DevicePageItemBean.Tag.UNIT_SETTING);
            DevicePageItemBean.putToMap(mItemMap, DevicePageItemBean.Tag.ABOUT);

            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.POINTER_CALIBRATION, MainService.POINTER_CALIBRATION);


            // Dial push is shown for custom clock dials on any type, for plain dial push only on
            // types 1 and 2, and never otherwise.
            if (MainService.CUSTOM_CLOCK_DIAL_PUSH) {
                DevicePageItemBean.putToMap(mItemMap, DevicePageItemBean.Tag.DIAL_PUSH);
            } else if (MainService.DIAL_PUSH) {
                if (watchType == 1 || watchType == 2) {
                    DevicePageItemBean.putToMap(mItemMap, DevicePageItemBean.Tag.DIAL_PUSH);
                } else {
                    DevicePageItemBean.removeFromMap(mItemMap, DevicePageItemBean.Tag.DIAL_PUSH);
                }
            } else {
                DevicePageItemBean.removeFromMap(mItemMap, DevicePageItemBean.Tag.DIAL_PUSH);
            }

            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.SOS_CALL, MainService.SOS_CALL);

            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.ASSIT_INPUT, MainService.ASSISTANT_INPUT);

            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.ELEC_INVOICE,
                    MainService.FAPIAO && (Utils.getLanguage().equals("zh")||Utils.getLanguage().equals("hk") ||Utils.getLanguage().equals("tw")));
            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.QR_CODE,
                    MainService.SHOUKUANEWM && (Utils.getLanguage().equals("zh")||Utils.getLanguage().equals("hk") ||Utils.getLanguage().equals("tw")));
            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.SYNC_CONTACTS, MainService.CONSTANTS);
            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.COMMON_CONTACTS, MainService.SYNCFREQUENTLYUSEDCONTACTS);
            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.eSIM, MainService.ESIM_2);
            DevicePageItemBean.putOrRemoveAtMap(mItemMap, DevicePageItemBean.Tag.GPS_INTERCONNECT, MainService.GPSINTERCONNECTION);



            // The map decides which rows are shown and their order comes from convMapToList;
            // mItemList is replaced, so positions stored in old rows can point elsewhere until
            // setData rebinds.
            mItemList = DevicePageItemBean.convMapToList(mItemMap);

            refreshFirmwareVersionInfo(false);
            if (isRecovery) {
                restoreStatus(false, isAsync);
            }
        } else {
            // Type 2 also refreshes the firmware version text; types 1 and 3 and the default list
            // do not.
            if (watchType == 1) {
                mItemList = DevicePageItemBean.getDefaultListForWatch1();
                if (isRecovery) {
                    restoreStatus(false, isAsync);
                }
            } else if (watchType == 2) {
                mItemList = DevicePageItemBean.getDefaultListForWatch2();
                refreshFirmwareVersionInfo(false);
                if (isRecovery) {
                    restoreStatus(false, isAsync);
                }
            } else if (watchType == 3) {
                mItemList = DevicePageItemBean.getDefaultListForWatch3();
                if (isRecovery) {
                    restoreStatus(false, isAsync);
                }
            } else {
                mItemList = DevicePageItemBean.getDefaultList();
                if (isRecovery) {
                    restoreStatus(false, isAsync);
                }
            }
            // Keeps the map in sync with the default list chosen above, so a later feature-flag
            // pass starts from it.
            mItemMap = DevicePageItemBean.convListToMap(mItemList);
        }

        // A type 1 camera row works as a switch, and every other type opens a screen, so the row
        // swaps its toggle for a "more" arrow.
        DevicePageItemBean cameraItemBean = DevicePageItemBean.get(DevicePageItemBean.Tag.CAMERA);
        if(cameraItemBean != null) {
            if (watchType == 1) {
                cameraItemBean.isShowToggle = true;
                cameraItemBean.isShowMoreIndicateArrow = false;
            } else {
                cameraItemBean.isShowToggle = false;
                cameraItemBean.isShowMoreIndicateArrow = true;
            }
        }
        // Hands the new list to the adapter so every row is rebound with the current beans.
        mFunctionsAdapter.setData(mItemList);
    }

    /**
     * Scanning needs a Bluetooth adapter that is switched on; each failure shows its own toast and
     * returns false.
     */
    private boolean checkIfCanScan() {
        Context context = getContext();
        if (mBluetoothAdapter == null) {
            Toast.makeText(context, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        } else if (!mBluetoothAdapter.isEnabled()) {
            Toast.makeText(context, R.string.pls_switch_bt_on, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private Runnable connectingRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    private Runnable disconnectedRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * Shows the header for a bound watch or a watch stuck in DFU mode; a null event or any other
     * case shows "device not bound" and hides the address, status and sync controls.
     */
    private void showDeviceBoundStatus(MessageEvent.DeviceConnectivity messageEvent) {
        if (messageEvent != null && (messageEvent.bounded || messageEvent.unfinishedDfuModeLeDevice != null)) {
            String displayDeviceAddress = messageEvent.getAddress();
            String displayDeviceName = messageEvent.getName2();
            // While a DFU-mode watch is connected, its own address is shown and its name is added
            // in brackets: "Band" with DFU name "BandDfu" becomes "Band(BandDfu)", and an empty or
            // identical DFU name gives "Band(DFU)".
            if (messageEvent.state == BluetoothProfile.STATE_CONNECTED && messageEvent.unfinishedDfuModeLeDevice != null) {
                displayDeviceAddress = messageEvent.unfinishedDfuModeLeDevice.getAddress();
                String unfinishedDfuModeLeDeviceDisplayName = messageEvent.unfinishedDfuModeLeDevice.getName();
                if (!TextUtils.isEmpty(unfinishedDfuModeLeDeviceDisplayName) && !displayDeviceName.equals(unfinishedDfuModeLeDeviceDisplayName)) {
                    displayDeviceName = displayDeviceName + "(" + unfinishedDfuModeLeDeviceDisplayName + ")";
                } else {
                    displayDeviceName = displayDeviceName + "(" + "DFU" + ")";
                }
            }
            deviceAddressTextView.setText(displayDeviceAddress);
            deviceAddressTextView.setVisibility(View.VISIBLE);
            deviceNameTextView.setText(displayDeviceName);

            // States 0, 1 and 2 are BluetoothProfile DISCONNECTED, CONNECTING and CONNECTED; any
            // other value leaves the previous status text.
            switch (messageEvent.state) {
                case 0: {
                    deviceConnectionStatusTextView.setText(R.string.ble_not_connected);
                    break;
                }
                case 1: {
                    deviceConnectionStatusTextView.setText(R.string.bluetooth_connecting);
                    break;
                }
                case 2: {
                    deviceConnectionStatusTextView.setText(R.string.connected);
                    break;
                }
            }
            deviceConnectionStatusTextView.setVisibility(View.VISIBLE);

            // The toggle mirrors the bound flag, which mOnClickListener reads to choose between
            // unbinding and binding.
            deviceBindOrUnbindButton.setChecked(messageEvent.bounded);

            // The sync control is shown only for a bound, connected, non-DFU watch; hiding it also
            // stops any running spin.
            if (messageEvent.bounded && messageEvent.state == BluetoothProfile.STATE_CONNECTED && messageEvent.unfinishedDfuModeLeDevice == null) {
                if (dataSynchronizationView.getVisibility() != View.VISIBLE) {
                    dataSynchronizationView.setVisibility(View.VISIBLE);
                }
            } else {
                if (dataSynchronizationView.getVisibility() == View.VISIBLE) {
                    dataSynchronizationIcon.clearAnimation();
                    dataSynchronizationView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            deviceNameTextView.setText(R.string.device_not_bound);
            deviceAddressTextView.setVisibility(View.INVISIBLE);
            deviceConnectionStatusTextView.setVisibility(View.INVISIBLE);
            deviceBindOrUnbindButton.setChecked(false);

            if (dataSynchronizationView.getVisibility() == View.VISIBLE) {
                dataSynchronizationIcon.clearAnimation();
                dataSynchronizationView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Deprecated
    private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {
        private BluetoothDevice mDevice;

        public MyLeScanCallback() {
        }

        public MyLeScanCallback(BluetoothDevice device) {
            mDevice = device;
        }

        /**
         * startScan sets the target device here before starting a scan with this callback.
         */
        public void setDevice(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        }
    }

    private MyLeScanCallback mLeScanCallback = new MyLeScanCallback();


    /**
     * Matches a bare MAC: six two-digit hex pairs joined by colons, 17 characters in all, either
     * case.
     */
    private String macRegex = "([A-Fa-f0-9]{2}:){5}[A-Fa-f0-9]{2}";
    /**
     * Matches "a" followed by a MAC, optionally followed by "n" and any non-line-break text;
     * startScan takes characters 1 to 17 as the MAC.
     */
    private String macRegex2 = "^a([A-Fa-f0-9]{2}:){5}[A-Fa-f0-9]{2}(n[ \\t\\S]+)?";

    /**
     * Fires SCAN_PERIOD after a scan starts: stops the scan, closes the connecting dialog, and
     * reports a failure.
     */
    private Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            scanDevice(false);
            dismissLoadingDialog();
            Toast.makeText(getContext(), R.string.disconnected, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Closes the connecting dialog and reports a failure; onDeviceConnectivity removes it when the
     * watch connects or disconnects.
     */
    private Runnable mFailConnectRunnable = new Runnable() {
        @Override
        public void run() {
            dismissLoadingDialog();
            Toast.makeText(getContext(), R.string.disconnected, Toast.LENGTH_SHORT).show();
        }
    };


    /**
     * Opens the firmware update screen only if the page is in front, a bound watch is connected,
     * valid firmware info is posted, the device's platformCode has an entry in
     * sForceFirmwareUpgradeMap, the version equals that entry, and the network is up; each failed
     * check returns quietly.
     */
    private Runnable mForceFirmwareUpgradeIfNecessaryRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isResumed()) {
                return;
            }
            Context context = getContext();
            if (context == null) {
                return;
            }
            MessageEvent.DeviceConnectivity connectivity = MainService.getDeviceConnectivity(context);
            if (!connectivity.bounded) {
                return;
            }
            if (connectivity.leDevice == null) {
                return;
            }
            if (connectivity.state != BluetoothProfile.STATE_CONNECTED) {
                return;
            }
            MessageEvent.DeviceFirmwareInfo deviceFirmwareInfo = EventBus.getDefault().getStickyEvent(MessageEvent.DeviceFirmwareInfo.class);
            // The sticky firmware info must be present, valid, have a known bracelet type and a
            // version string before the platform lookup runs.
            if (deviceFirmwareInfo == null || !deviceFirmwareInfo.isValid() || deviceFirmwareInfo.braceletType == -1 || TextUtils.isEmpty(deviceFirmwareInfo.version)) {
                return;
            }

            final String forceFirmwareVersion = sForceFirmwareUpgradeMap.get(deviceFirmwareInfo.platformCode);
            if (TextUtils.isEmpty(forceFirmwareVersion)) {
                return;
            }
            if (TextUtils.isEmpty(deviceFirmwareInfo.version)) {
                return;
            }
            // Only an exact match triggers the update; versionCompare lowercases both sides, so
            // "v1.1.8" equals "V1.1.8", while any other version is left alone.
            int result = versionCompare(deviceFirmwareInfo.version, forceFirmwareVersion);
            if (result != 0) {
                return;
            }
            if (!NetWorkUtils.isNetConnected(BTNotificationApplication.getInstance())) {
                return;
            }
            firmwareUpdate();
        }
    };

    /**
     * Orders null before any string and compares the rest as lowercase text, character by
     * character rather than numerically, so "1.10" sorts before "1.9".
     */
    private int versionCompare(String str1, String str2) {
        if (str1 == null) {
            if (str2 == null) {
                return 0;
            } else {
                return -1;
            }
        } else {
            if (str2 == null) {
                return 1;
            } else {
                return str1.toLowerCase().compareTo(str2.toLowerCase());
            }
        }
    }

    /**
     * Removing first keeps at most one check pending; repeated triggers push the check back by
     * delayMillis.
     */
    private void checkForceFirmwareUpgrade(long delayMillis) {
        mHandler.removeCallbacks(mForceFirmwareUpgradeIfNecessaryRunnable);
        mHandler.postDelayed(mForceFirmwareUpgradeIfNecessaryRunnable, delayMillis);
    }

    private void cancelCheckForceFirmwareUpgrade() {
        mHandler.removeCallbacks(mForceFirmwareUpgradeIfNecessaryRunnable);
    }

    /**
     * Updates the bean's badge flag and redraws only when it changed and isAsync is true; with
     * isAsync false the change waits for a later setData or notify.
     */
    private void refreshItemRedPointStatus(DevicePageItemBean item, int itemIndex, boolean isShowRedBadge, boolean isAsync) {
        if (item != null) {
            boolean needReload = item.isShowRedBadge != isShowRedBadge;
            item.isShowRedBadge = isShowRedBadge;
            if (needReload && isAsync) {
                adapterNotifyDataSetChanged(itemIndex);
            }
        }
    }

    /**
     * Same pattern as the badge helper, for the toggle state.
     */
    private void refreshItemToggleStatus(DevicePageItemBean item, int itemIndex, boolean isToggleChecked, boolean isAsync) {
        if (item != null) {
            boolean needReload = item.isToggleChecked != isToggleChecked;
            item.isToggleChecked = isToggleChecked;
            if (needReload && isAsync) {
                adapterNotifyDataSetChanged(itemIndex);
            }
        }
    }

    /**
     * Compares the row's current reminder text with the new value so the adapter is notified only
     * on a real change.
     */
    private void refreshItemReminder(DevicePageItemBean item, int itemIndex, String value, boolean isAsync) {
        if (item != null) {
            boolean needReload = !item.getReminderString(getActivity()).equals(value);
            item.setReminderString(value);
            if (needReload && isAsync) {
                adapterNotifyDataSetChanged(itemIndex);
            }
        }
    }

    /**
     * A negative index, which every caller here except the camera row click passes as -1, redraws
     * the whole list; a real index redraws one row.
     */
    private void adapterNotifyDataSetChanged(int itemIndex) {
        if (itemIndex >= 0) {
            mFunctionsAdapter.notifyItemChanged(itemIndex);
        } else {
            mFunctionsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the firmware row's version and badge from the sticky DeviceFirmwareInfo event, or
     * clears them if no such event has been posted.
     */
    private void refreshFirmwareVersionInfo(boolean isAsync) {
        MessageEvent.DeviceFirmwareInfo deviceFirmwareInfoEvent = EventBus.getDefault().getStickyEvent(MessageEvent.DeviceFirmwareInfo.class);
        if (deviceFirmwareInfoEvent == null) {
            hideFirmwareVersionInfo(isAsync);
        } else {
            showFirmwareVersionInfo(deviceFirmwareInfoEvent.version, isAsync);
        }
    }

    /**
     * A null version is treated as empty, which hides the reminder text; the reminder is set
     * without redrawing, and only the badge update can notify the adapter.
     */
    private void showFirmwareVersionInfo(String version, boolean isAsync) {
        if (version == null) {
            version = "";
        }

        String displayVersion=version;
        // For Arabic and Hebrew, prefix a right-to-left mark to the version text
        if (!version.isEmpty() && (Utils.getLanguage().contains("ar") || Utils.getLanguage().contains("iw"))) {
            displayVersion = "\u200f" + version;
        }
        refreshItemReminder(DevicePageItemBean.get(DevicePageItemBean.Tag.FIRMWARE_UPDATE), -1, displayVersion, false);
        refreshItemRedPointStatus(DevicePageItemBean.get(DevicePageItemBean.Tag.FIRMWARE_UPDATE), -1, canShowNewFirmwareRedBadge(), isAsync);
    }

    /**
     * Reflects the last firmware remind level received or cleared; it does not look at the version
     * itself.
     */
    private boolean canShowNewFirmwareRedBadge() {
        return mIsCanShowBadge;
    }

    /**
     * Clears the version text and badge; only the badge step can trigger a redraw, depending on
     * isAsync.
     */
    private void hideFirmwareVersionInfo(boolean isAsync) {
        refreshItemReminder(DevicePageItemBean.get(DevicePageItemBean.Tag.FIRMWARE_UPDATE), -1, "", false);
        refreshItemRedPointStatus(DevicePageItemBean.get(DevicePageItemBean.Tag.FIRMWARE_UPDATE), -1, false, isAsync);
    }

    /**
     * Reads every saved switch and interval and writes them into the row beans without redrawing,
     * then sets raise-to-wake with isAsync as the only step that may notify; when isPostDelay is
     * true the values are also pushed to the watch.
     */
    private void restoreStatus(boolean isAsync, boolean isPostDelay) {
        boolean call = SharedPreUtil.getParam(getContext(), "USER", "TB_CALL_NOTIFY", true);
        boolean sms = SharedPreUtil.getParam(getContext(), "USER", "TB_SMS_NOTIFY", true);
        boolean raiseHand = SharedPreUtil.getParam(getContext(), "USER", "RAISE_BRIGHT", false);
        boolean isFindPhoneValid = "1".equals(SharedPreUtil.getParam(getContext(), "USER", "WATCH_ASSISTANT_FIND_PHONE", "1"));
        boolean camera = SharedPreUtil.getParam(getContext(), "USER", "TB_CAMERA_NOTIFY", true);
        // The camera row follows whether the notify service is usable now, not the saved
        // TB_CAMERA_NOTIFY flag, which is only used for the command sent to the watch.
        boolean isNotifyServiceRun = ImageCameraUtils.isNotifyUsable(getContext());
        boolean sit = SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "USER", "SIT_SWITCH", false);
        boolean water = SharedPreUtil.getParam(BTNotificationApplication.getInstance(),"USER","DRINK_SWITCH",false);
        boolean gpsinterconnection = SharedPreUtil.getParam(BTNotificationApplication.getInstance(), "USER", "TB_GPS_INTERCONNECT", false);
        refreshItemToggleStatus(DevicePageItemBean.get(DevicePageItemBean.Tag.FIND_PHONE), -1, isFindPhoneValid, false);
        refreshItemToggleStatus(DevicePageItemBean.get(DevicePageItemBean.Tag.CAMERA), -1, isNotifyServiceRun, false);
        refreshItemToggleStatus(DevicePageItemBean.get(DevicePageItemBean.Tag.SIT_NOTIFY), -1, sit, false);
        refreshItemToggleStatus(DevicePageItemBean.get(DevicePageItemBean.Tag.DRINK_NOTIFY), -1, water, false);
        refreshItemToggleStatus(DevicePageItemBean.get(DevicePageItemBean.Tag.GPS_INTERCONNECT), -1, gpsinterconnection, false);

        refreshItemReminder(DevicePageItemBean.get(DevicePageItemBean.Tag.HEART_CHECK), -1, getAutoHearCheckInterval(), false);
        refreshItemReminder(DevicePageItemBean.get(DevicePageItemBean.Tag.TEMPERATURE_CHECK_SETTING), -1, getAutoTemperatureCheckInterval(), false);
        refreshItemReminder(DevicePageItemBean.get(DevicePageItemBean.Tag.NOT_DISTURB), -1, getNotDisturbTimeRange(), false);

        refreshItemRedPointStatus(DevicePageItemBean.get(DevicePageItemBean.Tag.FIRMWARE_UPDATE), -1, canShowNewFirmwareRedBadge(), false);

        refreshItemToggleStatus(DevicePageItemBean.get(DevicePageItemBean.Tag.RAISE_HAND_SCREEN), -1, raiseHand, isAsync);

        if (isPostDelay) {
            sendInitCommand(call, sms, raiseHand, isFindPhoneValid, camera, sit,water);
        }
    }

    /**
     * With the heart switch on and the default 10 minutes this gives "10" plus a space and the
     * localised minute word; off gives "" and hides the reminder.
     */
    private String getAutoHearCheckInterval() {
        boolean on = SharedPreUtil.getParam(getApplicationContext(), "USER", "HEART_SWITCH", false);
        int interval = SharedPreUtil.getParam(getApplicationContext(), "USER", "HEART_FREQUENCY", 10);

        String text = "";

        if (on) {
            text = interval + " " + getResources().getString(R.string.heart_minute);
        }
        return text;
    }

    /**
     * Same as the heart interval but with a default of 20 and the fixed English word "minutes".
     */
    private String getAutoTemperatureCheckInterval() {
        boolean on = SharedPreUtil.getParam(getApplicationContext(), "USER", "TEMPERATURE_SWITCH", false);
        int interval = SharedPreUtil.getParam(getApplicationContext(), "USER", "TEMPERATURE_FREQUENCY", 20);

        String text = "";

        if (on) {
            text = interval + " " + "minutes";
        }
        return text;
    }

    /**
     * Defaults to 22:00 to 08:00; with start 22:05 and stop 7:30 saved, the text is "22:05~07:30".
     */
    private String getNotDisturbTimeRange() {
        int startTimeHour = SharedPreUtil.getParam(getContext(), "USER", "NO_START_TIME", 22);
        int startTimeMinute = SharedPreUtil.getParam(getContext(), "USER", "NO_START_TIME_MIN", 0);
        int stopTimeHour = SharedPreUtil.getParam(getContext(), "USER", "NO_STOP_TIME", 8);
        int stopTimeMinute = SharedPreUtil.getParam(getContext(), "USER", "NO_STOP_TIME_MIN", 0);
        return String.format(Locale.ENGLISH, "%02d:%02d~%02d:%02d", startTimeHour, startTimeMinute, stopTimeHour, stopTimeMinute);
    }

    /**
     * Pushes the restored switch values to the watch; each helper checks the connection and its
     * own feature flag, and the findPhone argument is not sent.
     */
    private void sendInitCommand(final boolean call, final boolean sms, final boolean raiseHand, final boolean findPhone, final boolean camera, final boolean sit, final boolean water) {
        sendCommandCallNotify(call);
        sendCommandSmsNotify(sms);
        sendCommandRaiseHandScreen(raiseHand);
        sendCommandCamera(camera);
        sendCommandSitNotify(sit);
        sendCommandDrinkNotify(water);
    }

    private void sendCommandCallNotify(boolean isNotify) {
        int watchType = SharedPreUtil.getWatchType(getActivity());
        // Call-notify is applied only for connected watches with message push and a type other
        // than 3.
        if (MainService.getDeviceConnectState(BTNotificationApplication.getInstance()) == BluetoothProfile.STATE_CONNECTED && MainService.MESSAGE_PUSH && watchType != 3) {
            sendCommandByToggleButton("TB_CALL_NOTIFY", isNotify);
        }
    }


    private void sendCommandSmsNotify(boolean isNotify) {
        if (MainService.getDeviceConnectState(BTNotificationApplication.getInstance()) == BluetoothProfile.STATE_CONNECTED && MainService.SMS_NOTIFICATION) {
            sendCommandByToggleButton("TB_SMS_NOTIFY", isNotify);
        }
    }

    private void sendCommandRaiseHandScreen(boolean isNotify) {
        if (MainService.getDeviceConnectState(BTNotificationApplication.getInstance()) == BluetoothProfile.STATE_CONNECTED && MainService.GESTURE_CONTROL) {
            sendCommandByToggleButton("RAISE_BRIGHT", isNotify);
        }
    }

    private void sendCommandCamera(boolean isNotify) {
        // The camera state is sent only to watch types 1 and 3.
        if (MainService.getDeviceConnectState(BTNotificationApplication.getInstance()) == BluetoothProfile.STATE_CONNECTED && MainService.CAMEAR) {

            int watchType = SharedPreUtil.getWatchType(getActivity());
            if (watchType == 3 || watchType == 1) {
                sendCommandByToggleButton("TB_CAMERA_NOTIFY", isNotify);
            }
        }
    }

    /**
     * Goes through sendCommandByToggleButton, where this key has no command branch, so it only
     * saves the flag as a boolean while connected.
     */
    private void sendCommandFindPhone(boolean isNotify) {
        if (MainService.getDeviceConnectState(BTNotificationApplication.getInstance()) == BluetoothProfile.STATE_CONNECTED) {
            sendCommandByToggleButton("WATCH_ASSISTANT_FIND_PHONE", isNotify);
        }
    }

    private void sendCommandDrinkNotify(boolean isNotify) {
        if (MainService.getDeviceConnectState(BTNotificationApplication.getInstance()) == BluetoothProfile.STATE_CONNECTED && MainService.WATER_CLOCK) {
            waterRemindSaveAndSend(isNotify);
        }
    }

    private void sendCommandSitNotify(boolean isNotify) {
        if (MainService.getDeviceConnectState(BTNotificationApplication.getInstance()) == BluetoothProfile.STATE_CONNECTED && MainService.SEDENTARY_CLOCK) {
            sitRemindSaveAndSend(isNotify);
        }
    }


    /**
     * Does nothing until the content is loaded; after that it rebuilds the rows and, for a
     * connected watch, schedules the forced-firmware check 2 seconds later.
     */
    private void resumeRefresh(boolean isRecovery, boolean isAsync) {
        if (isInit) {
            refreshItems(isRecovery, isAsync);
            if (MainService.getDeviceConnectivity(BTNotificationApplication.getInstance()).state == BluetoothProfile.STATE_CONNECTED) {
                checkForceFirmwareUpgrade(2000);
            }
        }
    }

    /**
     * Returns false; this fragment registers with EventBus itself in the load step and unregisters
     * in onDestroy.
     */
    @Override
    public boolean isRegisterEventBus() {
        return false;
    }

    /**
     * Opens the eSIM page at once if MainService has its data ready; otherwise it shows a spinner
     * and gives the watch 20 seconds, after which the timeout runnable closes it with a "not
     * ready" message.
     */
    private void eSIMEnterPage() {
        MainService mainService = MainService.getInstance();
        if(mainService != null && mainService.isESIMReady()) {
            Intent intent = new Intent(getContext(), GuotongEsimActivity.class);
            startActivity(intent);
        } else {
            showESIMProgress();

            eSIMTimeoutRunnable = new eSIMEnterTimeoutRunnable();
            mHandler.postDelayed(eSIMTimeoutRunnable, 20 * 1000);
        }
    }

    /**
     * Creates the spinner dialog once and reuses it, resetting its message on every show.
     */
    private synchronized void showESIMProgress() {
        if(mEsimProgress == null) {
            mEsimProgress = new ProgressDialog(getContext());
            mEsimProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mEsimProgress.setCanceledOnTouchOutside(false);
        }

        mEsimProgress.setMessage(getString(R.string.esim_reading));
        mEsimProgress.show();
    }

    private boolean isESIMProgressShowing() {
        return mEsimProgress != null && mEsimProgress.isShowing();
    }

    /**
     * Removes the pending timeout only while the spinner is visible, so a late call after
     * dismissal changes nothing.
     */
    private synchronized void dismissESIMProgress() {
        if(isESIMProgressShowing()) {
            if(eSIMTimeoutRunnable != null) {
                mHandler.removeCallbacks(eSIMTimeoutRunnable);
                eSIMTimeoutRunnable = null;
            }

            mEsimProgress.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onESIMDataPrepare(MessageEvent.ESIM.Prepare prepare) {
        if(!isESIMProgressShowing()) {
            return;
        }

        switch (prepare.state) {
            case UNSUPPORTED:
                dismissESIMProgress();
                Toast.makeText(getContext(), R.string.function_not_support, Toast.LENGTH_SHORT).show();
                break;
            case READY:
                dismissESIMProgress();

                Intent intent = new Intent(getContext(), GuotongEsimActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onESIMReady(MessageEvent.ESIM.Ready prepare) {
        if(!isESIMProgressShowing()) {
            return;
        }

        dismissESIMProgress();
        Intent intent = new Intent(getContext(), GuotongEsimActivity.class);
        startActivity(intent);
    }

    private class eSIMEnterTimeoutRunnable implements Runnable {
        @Override
        public void run() {
            // Only the most recent timeout may close the spinner; an older instance that was
            // replaced is ignored.
            if(this == eSIMTimeoutRunnable) {
                eSIMTimeoutRunnable = null;

                dismissESIMProgress();
                Toast.makeText(getContext(), R.string.esim_not_ready, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Scans a QR code after checking Bluetooth and camera permission, takes a MAC address from it,
     * and starts an LE scan with a connecting dialog unless that MAC is already the saved device.
     */
    public void startScan() {
        Context context = getContext();

        if (!checkIfCanScan()) {
            return;
        }
        if (mRxPermissions == null) {
            return;
        }

        // Uses the same permission set as the camera feature, since the QR scanner needs the
        // camera.
        String[] needPermissions = ImageCameraUtils.requiredPermissions();
        mRxPermissions.request(needPermissions).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) throws Exception {
                if (granted) {
                    QRCodeManager.getInstance()
                            .with(getActivity())
                            .setReqeustType(1)
                            .scanningQRCode(new OnQRCodeScanCallback() {

                                @Override
                                public void onCompleted(String result) {
                                    Log.d(TAG, "scan onCompleted=" + result);
                                    String DeviceMac = SharedPreUtil.readPre(BTNotificationApplication.getInstance(), "USER", "MAC");
                                    // A URL result takes its MAC from the first query value; a
                                    // missing or non-MAC value gives "QR code not matched".
                                    if (result.startsWith("https://") || result.startsWith("http://")) {// 扫包含二维码地址
                                        String params[] = getUrlParamInfo(result);
                                        if (params[0] != null && !"".equals(params[0])) {
                                            if (Pattern.matches(macRegex, params[0])) {
                                                BluetoothDevice match = mBluetoothAdapter.getRemoteDevice(params[0].toUpperCase(Locale.ENGLISH));
                                                if (match != null) {
                                                    // If the scanned MAC equals the saved "MAC"
                                                    // preference, ignoring case, the watch is already
                                                    // the bound one and only a success toast is shown.
                                                    if (!TextUtils.isEmpty(DeviceMac) && DeviceMac.equalsIgnoreCase(match.getAddress())) {
                                                        Toast.makeText(context, getString(R.string.connectSuccess), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        mLeScanCallback.setDevice(match);
                                                        scanDevice(true);
                                                        showLoadingDialog(getResources().getString(R.string.connecting));
                                                    }
                                                } else {
                                                    Log.d(TAG, "it is not a correct result");
                                                    Toast.makeText(context, getString(R.string.qrcode_not_matched), Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Log.d(TAG, "it is not a correct result");
                                                Toast.makeText(context, getString(R.string.qrcode_not_matched), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Log.d(TAG, "it is not a correct result");
                                            Toast.makeText(context, getString(R.string.qrcode_not_matched), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // A plain MAC result is upper-cased before
                                        // getRemoteDevice.
                                        if (Pattern.matches(macRegex, result)) {
                                            BluetoothDevice match = mBluetoothAdapter.getRemoteDevice(result.toUpperCase(Locale.ENGLISH));
                                            if (match != null) {
                                                if (!TextUtils.isEmpty(DeviceMac) && DeviceMac.equalsIgnoreCase(match.getAddress())) {
                                                    Toast.makeText(context, getString(R.string.connectSuccess), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    mLeScanCallback.setDevice(match);
                                                    scanDevice(true);
                                                    showLoadingDialog(getResources().getString(R.string.connecting));
                                                }
                                            } else {
                                                Log.d(TAG, "it is not a correct result");
                                                Toast.makeText(context, getString(R.string.qrcode_not_matched), Toast.LENGTH_SHORT).show();
                                            }
                                        } else if (Pattern.matches(macRegex2, result)) {
                                            String mac = result.substring(1, 18);
                                            if (Pattern.matches(macRegex, mac)) {
                                                BluetoothDevice match = mBluetoothAdapter.getRemoteDevice(mac.toUpperCase(Locale.ENGLISH));
                                                if (match != null) {
                                                    if (!TextUtils.isEmpty(DeviceMac) && DeviceMac.equalsIgnoreCase(match.getAddress())) {
                                                        Toast.makeText(context, getString(R.string.connectSuccess), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        mLeScanCallback.setDevice(match);
                                                        scanDevice(true);
                                                        showLoadingDialog(getResources().getString(R.string.connecting));
                                                    }
                                                } else {
                                                    Log.d(TAG, "it is not a correct result");
                                                    Toast.makeText(context, getString(R.string.qrcode_not_matched), Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Log.d(TAG, "it is not a correct result");
                                                Toast.makeText(context, getString(R.string.qrcode_not_matched), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            // Any other text is turned into bytes; exactly six
                                            // bytes are read as a raw address, and an exception
                                            // from getRemoteDevice is reported as "not matched".
                                            byte[] data = Utils.getBytesByChars(result.toCharArray());// 字节转换对应的char
                                            if (data.length == 6) {
                                                try {
                                                    BluetoothDevice match = mBluetoothAdapter.getRemoteDevice(data);
                                                    if (match != null) {
                                                        mLeScanCallback.setDevice(match);
                                                        scanDevice(true);
                                                        showLoadingDialog(getResources().getString(R.string.connecting));
                                                    } else {
                                                        Log.d(TAG, "it is not a correct result");
                                                        Toast.makeText(context, getString(R.string.qrcode_not_matched), Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (Exception e) {
                                                    Log.d(TAG, "Exception, it is not a correct result");
                                                    Toast.makeText(context, getString(R.string.qrcode_not_matched), Toast.LENGTH_SHORT).show();
                                                }

                                            } else {
                                                Log.d(TAG, "it is not a correct result");
                                                Toast.makeText(context, getString(R.string.qrcode_not_matched), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onError(Throwable errorMsg) {
                                    Log.d(TAG, "scan onError=" + errorMsg.getMessage());
                                    Toast.makeText(context, getString(R.string.scan_error), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onCancel() {
                                    Log.d(TAG, "onCancel");
                                    Toast.makeText(context, getString(R.string.scan_cancel), Toast.LENGTH_SHORT).show();
                                }
                            });
                } else {
                    ToastUtils.showShort(getContext(), R.string.permission_denied);
                }
            }
        });
    }

    /**
     * Starting schedules mStopScanRunnable SCAN_PERIOD later and removes any earlier one, so each
     * start gets a full 30 seconds; stopping removes it.
     */
    private void scanDevice(boolean enable) {
        if (enable) {
            mHandler.removeCallbacks(mStopScanRunnable);
            mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } else {
            mHandler.removeCallbacks(mStopScanRunnable);
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Walks the BLE advertising structures (a length byte, a type byte, then data) and collects
     * the 16-bit and 128-bit service UUIDs from list types; a parsing exception is printed and the
     * UUIDs found so far are returned.
     */
    public static List<UUID> parseFromAdvertisementData(byte[] advertisementData) {
        List<UUID> uuids = new ArrayList<>();

        try {
            // Advertising data is little-endian, which makes getShort and getLong read the UUID
            // fields in the right order.
            ByteBuffer buffer = ByteBuffer.wrap(advertisementData).order(ByteOrder.LITTLE_ENDIAN);
            // Needs at least a length, a type and one more byte to continue; a zero length marks
            // the end of the data.
            while (buffer.remaining() > 2) {
                byte length = buffer.get();
                if (length == 0) {
                    break;
                }

                byte type = buffer.get();
                switch (type) {
                    case 0x02: // Partial list of 16-bit UUIDs
                    case 0x03: // Complete list of 16-bit UUIDs
                        // The length counts the type byte, so a 16-bit list with one UUID has
                        // length 3 and is read once, leaving 1: bytes 34 12 become short 0x1234
                        // and "00001234-0000-1000-8000-00805f9b34fb".
                        while (length >= 2) {
                            uuids.add(UUID.fromString(String.format(
                                    Locale.ENGLISH, "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                            length -= 2;
                        }
                        break;

                    case 0x06: // Partial list of 128-bit UUIDs
                    case 0x07: // Complete list of 128-bit UUIDs
                        // A 128-bit UUID is stored least-significant half first, so the first long
                        // read is lsb; length 17 gives one UUID.
                        while (length >= 16) {
                            long lsb = buffer.getLong();
                            long msb = buffer.getLong();
                            uuids.add(new UUID(msb, lsb));
                            length -= 16;
                        }
                        break;

                    // Skips the data of any other type (length minus the type byte already read);
                    // calling position through Buffer uses the overload that exists on every Java
                    // and Android level.
                    default:
                        ((Buffer) buffer).position(buffer.position() + length - 1);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uuids;
    }

    /**
     * Returns the values of the first two query parameters, or nulls: a URL ending in
     * "?mac=V1&name=V2" gives ["V1", "V2"], and parameters after the second are ignored.
     */
    private String[] getUrlParamInfo(String url) {
        String result[] = {null, null};
        if (TextUtils.isEmpty(url)) {
            return result;
        }
        if (!url.contains("?")) {
            return result;
        }
        try {
            String paramstr = url.substring(url.indexOf("?") + 1);
            if (paramstr != null) {
                String paramstrs[] = paramstr.split("&");
                if (paramstrs != null && paramstrs.length > 0) {
                    if (paramstrs.length == 1) {
                        String param0[] = paramstrs[0].split("=");
                        // A parameter without "=" makes index 1 out of bounds; the catch below
                        // logs it, and slots not yet filled stay null.
                        result[0] = param0[1];
                    } else {// 有两个参数
                        String param0[] = paramstrs[0].split("=");
                        result[0] = param0[1];
                        String param1[] = paramstrs[1].split("=");
                        result[1] = param1[1];
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "url parse e=" + e.getMessage());
        }

        return result;
    }

    /**
     * Opens activityClass once the permissions are granted, for a result when requestCode is
     * non-null; a denial sends the user to the permission explanation.
     */
    private void requestPermissions(String[] permissions, Class<? extends Activity> activityClass, final Integer requestCode) {
        requestPermissions(permissions, (granted) -> {
            if (granted != null && granted) {
                if (activityClass != null) {
                    if (requestCode != null) {
                        startActivityForResult(new Intent(getActivity(), activityClass), requestCode);
                    } else {
                        startActivity(new Intent(getActivity(), activityClass));
                    }
                }
            } else {
                PermissionUtils.showNeedPermission(this, ACTIVITY_REQUEST_CODE_request_permission, permissions);
            }
        });
    }

    /**
     * Returns without calling the consumer when RxPermissions was never created, so callers get no
     * callback in that case.
     */
    private void requestPermissions(String[] permissions, androidx.core.util.Consumer<Boolean> consumer) {
        if (mRxPermissions != null) {
            mRxPermissions.request(permissions)
                    .subscribe(consumer::accept);
        }
    }


    /**
     * Asks for READ_CONTACTS, then confirms with a dialog; on OK a connected watch gets a
     * ContactsSyncThread started with this fragment, and a disconnected one only a failure toast.
     */
    public void SynchronizeContacts(Context context) {
        if (mRxPermissions == null) {
            return;
        }
        String[] permissions = {Manifest.permission.READ_CONTACTS};
        requestPermissions(permissions, (permit) -> {
            if (permit != null && permit) {
                StringBuffer sb = new StringBuffer();
                sb.append(R.string.no_or_update);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.data_synchronization);
                builder.setMessage(R.string.sync_contacts);
                // The connection is checked when OK is pressed, not when the dialog opened, so a
                // watch that dropped meanwhile gets the failure toast.
                builder.setPositiveButton(R.string.ok, (dialog, i) -> {
                    int connectState = MainService.getDeviceConnectState(BTNotificationApplication.getInstance());
                    if(connectState != BluetoothProfile.STATE_CONNECTED) {
                        Toast.makeText(context, context.getString(R.string.contacts_synchronization_failed), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    ContactsSyncThread contactsSyncTask = new ContactsSyncThread(this, context);
                    contactsSyncTask.start();
                });
                builder.setNegativeButton(R.string.cancel, (dialog, i) -> {
                    dialog.dismiss();
                });
                builder.create();
                builder.show();
            } else {
                PermissionUtils.showNeedPermission(this, ACTIVITY_REQUEST_CODE_request_permission, permissions);
            }
        });
    }

    /**
     * Reads every phone-number row from the contacts provider, skipping empty numbers and removing
     * spaces, so "12 34 56" is stored as "123456"; a null cursor gives an empty list.
     */
    public static List<PhoneCard> getPhoneContacts(Context mContext) {//从本地读
        List<PhoneCard> list = new ArrayList<>();
        ContentResolver resolver = mContext.getContentResolver();
        // 获取手机联系人
        Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
        if (phoneCursor != null) {
            try {
                while (phoneCursor.moveToNext()) {
                    //得到手机号码
                    String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
                    //当手机号码为空的或者为空字段 跳过当前循环
                    if (TextUtils.isEmpty(phoneNumber))
                        continue;
                    //得到联系人名称
                    String name  = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
                    Log.e("phoneNumber", name + "====" + phoneNumber);

                    list.add(new PhoneCard(name, phoneNumber.replace(" ", "")));
                }
            } finally {
                // The cursor is closed in finally, so it is released even if reading a row throws.
                phoneCursor.close();
            }
        }
        return list;
    }

    // SIM card contacts are read from the content://icc/adn provider
    public static List<PhoneCard> getSIMContacts(Context mContext) {
        List<PhoneCard> list = new ArrayList<>();
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = Uri.parse("content://icc/adn");
        // Uses the same projection as the phone query, so the index constants must also fit this
        // provider's columns.
        Cursor phoneCursor = resolver.query(uri, PHONES_PROJECTION, null, null, null);
        if (phoneCursor != null) {
            try {
                while (phoneCursor.moveToNext()) {
                    //得到手机号码
                    String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
                    //当手机号码为空的或者为空字段 跳过当前循环
                    if (TextUtils.isEmpty(phoneNumber))
                        continue;
                    //得到联系人名称
                    String name = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);

                    list.add(new PhoneCard(name, phoneNumber.replace(" ", "")));
                }
            } finally {
                phoneCursor.close();
            }
        }
        return list;
    }

    /**
     * Explains why the contacts permission is needed before the system prompt; its right button
     * calls SynchronizeContacts, which makes the actual permission request.
     */
    private void showContactsListTipDialog(DevicePageItemBean.Tag tag){
        mContactsListTipsDialog = new MyDialogUI2(getActivity());
        mContactsListTipsDialog.setShowBottom(false);
        mContactsListTipsDialog.setMyDialogInterface(new MyDialogUI2.MyDialogInterface() {
            @Override
            public void leftClick(View view) {
            }

            @Override
            public void rightClick(View view) {
                if (tag == DevicePageItemBean.Tag.SYNC_CONTACTS){
                    SynchronizeContacts(getActivity());
                }
            }
        });
        mContactsListTipsDialog.show();
        mContactsListTipsDialog.setTitle(R.string.prompt);
        mContactsListTipsDialog.getTvTitle().setTypeface(Typeface.DEFAULT);
        mContactsListTipsDialog.getTvTitle().setTextSize(14f);

        mContactsListTipsDialog.setMessage(R.string.contacts_list_permission_tips);
        mContactsListTipsDialog.getTvMessage().setTypeface(Typeface.DEFAULT);
        mContactsListTipsDialog.getTvMessage().setTextSize(16);
        mContactsListTipsDialog.getTvMessage().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        mContactsListTipsDialog.getTvRight().setTextSize(14);
        mContactsListTipsDialog.getTvLeft().setTextSize(14);
    }

    /**
     * Cancels and drops the tip dialog only when it is showing; called from onDestroy so the
     * dialog does not outlive the page.
     */
    private void hideContactsListTipDialog()
    {
        if(mContactsListTipsDialog != null && mContactsListTipsDialog.isShowing())
        {
            mContactsListTipsDialog.cancel();
            mContactsListTipsDialog = null;
        }
    }
}
