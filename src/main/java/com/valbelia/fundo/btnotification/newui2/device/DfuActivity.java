/*
 * Drives an over-the-air firmware upgrade of the connected wearable. It reads the firmware info
 * the device last reported from a sticky EventBus event, asks the server for the newest build,
 * downloads it into the fixed DFU file and offers an upgrade button. Pressing the button
 * disconnects the normal link, saves enough state to resume later, and starts DfuService through
 * DfuServiceInitiator. Progress, completion and errors come back through mDfuProgressListener,
 * which retries a limited number of times. If an interrupted upgrade is found at startup, it
 * resumes straight away and skips the version check.
 */
package com.valbelia.fundo.btnotification.newui2.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.collection.SparseArrayCompat;
import androidx.constraintlayout.widget.Group;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvelio.fundo.FunDo;
import com.obvelio.fundo.activity.BaseActivity;
import com.obvelio.fundo.dfu.DfuProgressListener;
import com.obvelio.fundo.dfu.DfuServiceController;
import com.obvelio.fundo.dfu.DfuServiceInitiator;
import com.obvelio.fundo.dfu.DfuServiceListenerHelper;
import com.obvelio.fundo.dfu.internal.scanner.BootloaderScannerFactory;
import com.obvelio.utils.FileUtils;
import com.valbelia.bluetooth.utils.Log;
import com.obvelio.utils.VersionUtils;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.entity.BaseDialResponse;
import com.valbelia.fundo.entity.FirmwareInfoEntity;
import com.valbelia.fundo.net.subapi.FirmwareApi;
import com.valbelia.fundo.netmanager.NetManager;
import com.valbelia.fundo.netmanager.interfaces.NetWorkInterface;
import com.valbelia.fundo.util.ParameterHelper;
import com.valbelia.utils.SystemUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.pelrinor.map.dialog.AlertDialog;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.DfuService;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.net.NetWorkUtils;
import com.pelrinor.weloopbtsmartdevice.util.LoadingDialog;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

import org.greenrobot.eventbus.EventBus;

/**
 * 设备空中升级界面
 */
public class DfuActivity extends BaseActivity {
    private static final String TAG = DfuActivity.class.getSimpleName();
    /**
     * Cap on the attempt counter in onUpgradeError; because the counter is pre-incremented, at
     * most two automatic restarts follow the first attempt.
     */
    private static final int RETRY_MAX = 3;

    /**
     * Maps the device's braceletType to its upgrade settings; a type missing from this table is
     * shown as already up to date and never offered an upgrade.
     */
    private static final SparseArrayCompat<DfuPlatImpl> SupportedPlatMap = new SparseArrayCompat<>();
    static {
        // Every entry has a null dfuFunc, so processUpgrade always skips the prepare step and
        // starts directly. An empty mode name (keys 4 and 10) selects the generic tip text in
        // showUpgradeTipText.
        SupportedPlatMap.put(0, new DfuPlatImpl("Nordic", "DfuTargXXX", null));
        SupportedPlatMap.put(4, new DfuPlatImpl("Beken", "", null));
        SupportedPlatMap.put(7, new DfuPlatImpl("OnMicro", "Huntersun-BLE", null));
        SupportedPlatMap.put(8, new DfuPlatImpl("Ralmetro", "Ralmetro_DFU", null));
        SupportedPlatMap.put(9, new DfuPlatImpl("SiFli", "SiFli_DFU", null));
        SupportedPlatMap.put(10, new DfuPlatImpl("Lorvevel", "", null));
    }

    @BindView(R.id.back_icon)
    AppCompatImageView backIcon;
    @BindView(R.id.title)
    TextView titleTextView;
    @BindView(R.id.device_name)
    AppCompatTextView deviceNameTextView;
    @BindView(R.id.device_address)
    AppCompatTextView deviceAddressTextView;

    @BindView(R.id.version_on_device)
    AppCompatTextView deviceVersionTextView;
    @BindView(R.id.version_on_server)
    AppCompatTextView serverVersionTextView;
    @BindView(R.id.dfu_tip_text)
    AppCompatTextView tipTextTextView;

    @BindView(R.id.already_newest_text)
    AppCompatTextView alreadyNewestTextView;

    @BindView(R.id.dfu_progress)
    Group progressViewGroup;
    @BindView(R.id.dfu_progress_bar)
    ProgressBar progressBar;
    @BindView(R.id.dfu_progress_percent)
    AppCompatTextView progressPercentTextView;
    @BindView(R.id.dfu_progress_status)
    AppCompatTextView progressStatusTextView;
    @BindView(R.id.upgrade_button)
    AppCompatButton upgradeButton;

    private LoadingDialog mLoadingDialog;
    private MessageEvent.DeviceConnectivity mDeviceConnectivity;
    /**
     * Newest version reported by the server, or, when none was received, the device version copied
     * in by showAlreadyNewestVersion so both labels match.
     */
    private String mServerVersion;
    private MessageEvent.DeviceFirmwareInfo mDeviceFirmwareInfo;
    private String mDeviceVersion;
    /**
     * leDevice is the normally connected device; toDfuLeDevice is the address the DFU service is
     * started against. The two are equal unless a prepare step or a resumed upgrade supplies a
     * different one.
     */
    private BluetoothLeDevice leDevice, toDfuLeDevice;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Non-null only while a DFU run started by doUpgrade is active; terminal listener callbacks
     * clear it, and onDestroy aborts whatever is still set.
     */
    private DfuServiceController mDfuServiceController;
    /**
     * Single download target shared by fresh and resumed upgrades; some DFU errors delete it so
     * the next attempt downloads it again.
     */
    private File FIRMWARE_FILE;

    /**
     * Stays null until the DFU service reports a mode address; once set, it is added to the
     * candidate addresses on every retry.
     */
    private String mDfuModeAddress;
    /**
     * While true, the back action is refused with a toast so the screen cannot be left in the
     * middle of an upgrade.
     */
    private boolean inProgress;
    /**
     * Counts retryable failures since the last onReadyThenInUpgrade, which resets it to zero.
     */
    private int retry;

    @Override
    protected boolean isSwipeBackOn() {
        return false;
    }

    /**
     * Sticky firmware info is pulled straight from the default bus in onCreate, so no subscription
     * is needed; events are only posted from here.
     */
    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state means the activity is being recreated. Its fields and the DFU controller
        // are gone, so the screen closes instead of showing stale UI. inProgress is still false
        // here, so onBackPressed finishes.
        if (savedInstanceState != null) {
            onBackPressed();
            return;
        }
        setContentView(R.layout.activity_dfu);
        ButterKnife.bind(this);

        titleTextView.setText(R.string.hardware_upgrade);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        FIRMWARE_FILE = FileUtils.dfuFile(this);
        // Registered before any upgrade can start so that no progress callback is missed;
        // onDestroy unregisters it.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);

        mDeviceConnectivity = MainService.getDeviceConnectivity(this);
        if (mDeviceConnectivity.leDevice != null) {
            deviceNameTextView.setText(mDeviceConnectivity.getName());
            deviceAddressTextView.setText(mDeviceConnectivity.getAddress());
        }

        // A stored unfinished upgrade takes priority over the normal version check;
        // unfinishedUpgrade also fills leDevice and toDfuLeDevice for that path.
        if (unfinishedUpgrade()) {
            processUnfinishedUpgrade();
        } else {
            onDeviceFirmwareInfo(EventBus.getDefault().getStickyEvent(MessageEvent.DeviceFirmwareInfo.class));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The value is never read here; onCreate only checks whether a saved bundle exists.
        outState.putBoolean("destroy", true);
    }

    @OnClick({R.id.back_icon, R.id.upgrade_button})
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_icon) {
            onBackPressed();
        } else if (id == R.id.upgrade_button){
            processUpgrade();
        }
    }

    @Override
    public void onBackPressed() {
        if (inProgress) {
            toast(R.string.dfu_upgrading, 0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        // Leaving the screen cancels a running upgrade rather than letting it continue without any
        // UI.
        if (mDfuServiceController != null) {
            mDfuServiceController.abort();
        }
        // The check runs after the abort, so an upgrade cut short still hands the device back to
        // normal reconnection, delayed 2000 ms.
        if (SharedPreUtil.isFirmwareUpgrading(this)) {

            // 设备升级界面等同于设备控制界面，即用户期望的是正常回连设备
            EventBus.getDefault().removeStickyEvent(MessageEvent.InDFUProgress.class);
            EventBus.getDefault().post(new MessageEvent.DeviceReconnect(true, 2000L));
        }
    }

    private boolean unfinishedUpgrade() {

        // The local leDevice hides the field; only a match with the connection service's own
        // record sets the fields.
        BluetoothLeDevice leDevice = SharedPreUtil.getUnfinishedDfuModeLeDevice(mContext, true);
        if (leDevice != null) {
            MessageEvent.DeviceConnectivity connectivity = MainService.getDeviceConnectivity(mContext);
            // The resume case applies only when the stored device equals the service's
            // unfinishedDfuModeLeDevice; otherwise the upgrading flag is cleared so onDestroy will
            // not force a reconnect.
            if (leDevice.equals(connectivity.unfinishedDfuModeLeDevice)) {
                // 继续恢复未完成的升级
                toDfuLeDevice = connectivity.unfinishedDfuModeLeDevice;
                this.leDevice = connectivity.leDevice;
                return true;
            }
        }

        SharedPreUtil.setFirmwareUpgrading(mContext, false);
        return false;
    }

    private void processUnfinishedUpgrade() {

        mDeviceVersion = SharedPreUtil.getFirmwareUpgradeOldVersion(this);
        // Firmware info is rebuilt from the values saved by processUpgrade, so the version labels
        // and tip text can be shown without the device reporting them again.
        mDeviceFirmwareInfo = new MessageEvent.DeviceFirmwareInfo(VersionUtils.firmwareVersionStringToCode(mDeviceVersion),
                SharedPreUtil.getFirmwareUpgradeHardwarePlat(this),
                SharedPreUtil.getFirmwareUpgradeAdaptationNum(this),
                -1);
        mServerVersion = SharedPreUtil.getFirmwareUpgradeNewVersion(this);
        showDeviceVersion();
        showServerVersion();
        showUpgradeTipText();

        // An existing file is flashed immediately. Otherwise the server is asked only for the
        // download URL; its version is not compared, because the upgrade was already decided.
        // Every failure goes to onUpgradeError(false), which shows the failure dialog without
        // retrying.
        if (FileUtils.dfuFile(this).exists()) {
            onReadyThenInUpgrade();
            // Resumption goes straight to the saved target, bypassing processUpgrade, so no
            // prepare step, disconnect or fresh resume record happens here.
            doUpgrade(toDfuLeDevice);
        } else {
            getInfoFromServer(
                    () -> {
                        showLoadingDialog();
                        showGetInfoFromServerStatus();
                    },
                    (serverVersion, fileSize, fileUrl, firmwareRemindLevel) -> {
                        downloadDfuFile(
                                fileUrl,
                                () -> {
                                    dismissLoadingDialog();
                                    onReadyThenInUpgrade();
                                    doUpgrade(toDfuLeDevice);
                                },
                                () -> {
                                    onUpgradeError(false);
                                });
                        // Function4 must return Void, so the lambda returns null.
                        return null;
                    },
                    () -> {
                        toast(R.string.net_error_tip, 0);
                        onUpgradeError(false);
                    }, () -> {
                        onUpgradeError(false);
                    });
        }
    }

    private void onDeviceFirmwareInfo(MessageEvent.DeviceFirmwareInfo deviceFirmwareInfo) {

        mDeviceFirmwareInfo = deviceFirmwareInfo;
        mDeviceVersion = mDeviceFirmwareInfo == null ? null : mDeviceFirmwareInfo.version;

        // A missing event or any -1 sentinel or empty version means the device's firmware is
        // unknown, so no server check is made.
        if (mDeviceFirmwareInfo == null
            || mDeviceFirmwareInfo.braceletType == -1
            || mDeviceFirmwareInfo.platformCode == -1
            ||TextUtils.isEmpty(mDeviceFirmwareInfo.version)) {

            showAlreadyNewestVersion();
            return;
        }

        if (!SupportedPlatMap.containsKey(mDeviceFirmwareInfo.braceletType)) {

            showAlreadyNewestVersion();
            return;
        }

        onCheckFirmwareInfoDone(mDeviceFirmwareInfo);
    }

    private void onCheckFirmwareInfoDone(MessageEvent.DeviceFirmwareInfo deviceFirmwareInfo) {

        Log.i(TAG, "onCheckFirmwareInfoDone: DeviceFirmwareInfo: " + deviceFirmwareInfo);

        // The adapter, Bluetooth state and a bound, connected device are checked in that order,
        // and the first failure shows its own toast. Each failure ends on the "already newest"
        // view, so the button never appears without a live connection.
        if (mBluetoothAdapter == null) {

            toast(R.string.error_bluetooth_not_supported, 0);
            showAlreadyNewestVersion();
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {

            toast(R.string.pls_switch_bt_on, 0);
            showAlreadyNewestVersion();
            return;
        }

        MessageEvent.DeviceConnectivity connectivity = MainService.getDeviceConnectivity(mContext);
        if (!connectivity.bounded
            || connectivity.leDevice == null
            || connectivity.state != BluetoothAdapter.STATE_CONNECTED) {

            toast(R.string.not_connected, 0);
            showAlreadyNewestVersion();
            return;
        }

        // The connected device is kept as the upgrade source; processUpgrade and doUpgrade read it
        // later.
        leDevice = connectivity.leDevice;
        getInfoFromServer(
                () -> {
                    showLoadingDialog();
                    showGetInfoFromServerStatus();
                },
                (serverVersion, fileSize, fileUrl, firmwareRemindLevel) -> {
                    onServerVersionFound(serverVersion, fileSize, fileUrl, firmwareRemindLevel);
                    return null;
                },
                () -> {
                    toast(R.string.net_error_tip, 0);
                    showAlreadyNewestVersion();
                }, () -> {
                    showAlreadyNewestVersion();
                });
    }

    /**
     * 从服务器获取更新数据
     *
     * @param prepare  准备阶段，比如：请求中的进度条
     * @param success  接口请求成功后的回调，<String, String, String, Integer, Void>，
     *                 分别是：获取接口返回的【版本名】、【文件大小】、【文件地址】、【提醒等级】
     * @param netUnavailable 设备网络不可用
     * @param failed  接口请求失败的回调
     */
    private void getInfoFromServer(Runnable prepare,
                                   Function4<String, String, String, Integer, Void> success,
                                   Runnable netUnavailable,
                                   Runnable failed) {
        // Without a network, only netUnavailable runs; prepare is never called, so no loading
        // dialog has to be dismissed.
        if (!NetWorkUtils.isNetConnected(this)) {
            if (netUnavailable != null) {
                netUnavailable.run();
            }
            return;
        }
        FirmwareApi mRequest = new FirmwareApi();
        // Request parameters come from stored preferences, not from mDeviceFirmwareInfo, so the
        // server sees the last saved adaptation number and device version.
        int adaptionNumber = SharedPreUtil.getAdaptationNumber(this);
        String deviceVersion = SharedPreUtil.getDeviceVersion(this);
        mRequest.setParamsMap(new ParameterHelper
                .Builder()
                .addParameter("adaptiveNumber", "" + adaptionNumber, true)
                .addParameter("deviceVersion", deviceVersion, true)
                .addParameter("applicationVersion", SystemUtil.getVersionName(this), true)
                .addParameter("applicationPackageName", getPackageName(), true)
                .addParameter("applicationPlatform", "ANDROID", true)
                .build().toMap());

        NetManager.doHttp(mRequest, new NetWorkInterface<BaseDialResponse<FirmwareInfoEntity>>() {
            @Override
            public void onPrepare() {
                if (prepare != null) {
                    prepare.run();
                }
            }

            @Override
            public void onSuccess(BaseDialResponse<FirmwareInfoEntity> response) {
                // A null response, a null or false success flag, or a missing data body all count
                // as failure and go to failed, not success.
                if (response == null || response.getSuccess() == null || !response.getSuccess()) {
                    if (failed != null) {
                        failed.run();
                    }
                    return;
                }
                FirmwareInfoEntity responseData = response.getData();
                if (responseData == null) {
                    if (failed != null) {
                        failed.run();
                    }
                    return;
                }
                String fileUrl = responseData.getFile();
                String fileSize = responseData.getFileSize();
                String version = responseData.getName();
                String remindLevel = responseData.getRemindLevel();
                // An empty remind level defaults to 0, which is the same level posted when no
                // upgrade is pending.
                int firmwareRemindLevel = 0;
                if (!TextUtils.isEmpty(remindLevel)){
                    firmwareRemindLevel = Integer.parseInt(remindLevel);
                }

                if (success != null) {
                    success.invoke(version, fileSize, fileUrl, firmwareRemindLevel);
                }
            }

            @Override
            public void onError(Throwable error) {
                Log.w(TAG, "checkNewVersionFromServer: onError: " + error, error);
                if (failed != null) {
                    failed.run();
                }
            }

            @Override
            public void onCancel(Exception error) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onFinally() {

            }
        });
    }

    /**
     * 服务器返回版本信息后，与设备版本比较
     *
     * @param serverVersion 服务器返回的版本号
     * @param fileSize      服务器返回的文件大小
     * @param fileUrl       服务器返回的文件地址
     */
    private void onServerVersionFound(String serverVersion, String fileSize, String fileUrl, int firmwareRemindLevel) {

        Log.i(TAG, "onServerVersionFound: serverVersion=" + serverVersion + " fileSize=" + fileSize + " fileUrl=" + fileUrl);

        mServerVersion = serverVersion;
        // The upgrade is offered only when versionCompare ranks the server version above the
        // device version; a compare result of zero or more is treated as up to date.
        if (VersionUtils.versionCompare(mDeviceFirmwareInfo.version, serverVersion) >= 0) {
            showAlreadyNewestVersion();
        } else {
            // Sticky, so screens created later still see that a firmware upgrade is pending and at
            // what remind level.
            EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent(firmwareRemindLevel));

            onNewVersionFound(serverVersion, fileSize, fileUrl);
        }
    }

    /**
     * 存在新的版本
     *
     * @param serverVersion 服务器版本号
     * @param fileSize      服务器文件大小
     * @param fileUrl       下载地址
     */
    private void onNewVersionFound(String serverVersion, String fileSize, String fileUrl) {
        Log.i(TAG, "onNewVersionFound: newVersion=" + serverVersion + " fileSize=" + fileSize + " fileUrl=" + fileUrl);

        showGetInfoFromServerStatus();
        // The upgrade button appears only after the file has fully downloaded. Any exception while
        // switching to the ready state falls back to the "already newest" view.
        downloadDfuFile(fileUrl, () -> {
            try {
                Log.i(TAG, "onNewVersionFound: download file success");
                onNewVersionFileDownloaded();
            } catch (Exception e) {
                Log.e(TAG, "onNewVersionFound: download success: do something error", e);
                showAlreadyNewestVersion();
            }
        }, () -> {
            toast(R.string.net_timeout, 0);
            showAlreadyNewestVersion();
        });
    }

    private void downloadDfuFile(String fileUrl, Runnable success, Runnable failed) {
        // Trimming comes first, so outer spaces are removed rather than encoded. Then each listed
        // character is percent-encoded, for example "fw a{1}.zip" becomes "fw%20a%7B1%7D.zip".
        // Other characters pass through unchanged.
        fileUrl = fileUrl.trim();
        if (fileUrl.contains(" ")) {
            fileUrl = fileUrl.replace(" ", "%20");
        }
        if (fileUrl.contains("\u00a0")) {
            fileUrl = fileUrl.replace("\u00a0", "%C2%A0");
        }
        if (fileUrl.contains("\"")) {
            fileUrl = fileUrl.replace("\"", "%22");
        }
        if (fileUrl.contains("{")) {
            fileUrl = fileUrl.replace("{", "%7B");
        }
        if (fileUrl.contains("}")) {
            fileUrl = fileUrl.replace("}", "%7D");
        }

        // The download writes to a fixed path, so the parent folder must exist first.
        if (!FIRMWARE_FILE.getParentFile().exists()) {
            FIRMWARE_FILE.getParentFile().mkdirs();
        }

        Log.i(TAG, "download DFU file " + fileUrl + " to " + FIRMWARE_FILE);

        HttpUtils mHttpUtils = new HttpUtils();
        mHttpUtils.download(fileUrl, FIRMWARE_FILE.getPath(), new RequestCallBack<File>() {
            @Override
            public void onStart() { }

            @Override
            public void onLoading(long total, long current, boolean isUploading) { }

            @Override
            public void onSuccess(ResponseInfo<File> fileResponseInfo) {
                if (success != null) success.run();
            }

            @Override
            public void onFailure(HttpException error, String failureReason) {
                Log.e(TAG, "onNewVersionFound: download: onFailure: " + failureReason, new Exception(error));
                if (failed != null) failed.run();
            }
        });
    }

    private void onNewVersionFileDownloaded() {
        showUpgradeReady();

        dismissLoadingDialog();
        // Saves the server version as pending; showAlreadyNewestVersion resets the same key to an
        // empty string.
        SharedPreUtil.setParam(BTNotificationApplication.getInstance(), "USER", "FW_HAS_SERVER_VERSION", mServerVersion);
    }

    private void onReadyThenInUpgrade() {
        // Marks the upgrade as running for other screens. The sticky event is removed on
        // completion, in onDestroy, or on a final error only when Bluetooth is off.
        EventBus.getDefault().postSticky(new MessageEvent.InDFUProgress());

        inProgress = true;
        keepScreenOn(true);
        updateProgress(0);
        showUpgrading();
        // Resetting here gives each user-started or resumed upgrade its own full set of retries.
        retry = 0;
    }

    private void processUpgrade() {

        onReadyThenInUpgrade();

        DfuPlatImpl dfuPlatImpl = SupportedPlatMap.get(mDeviceFirmwareInfo.braceletType);
        // If the type is not in the table, the method returns with inProgress still set by
        // onReadyThenInUpgrade.
        if (dfuPlatImpl == null) {
            Log.w(TAG, "no support DFU for plat: " + mDeviceFirmwareInfo.braceletType);
            return;
        }

        if (dfuPlatImpl.dfuFunc != null) {

            showLoadingDialog(R.string.wating_text);
            // A prepare step would supply the device to upgrade, or report failure with a retry
            // hint, before the DFU starts.
            dfuPlatImpl.dfuFunc.invoke(this, leDevice, (device) -> {
                Log.i(TAG, dfuPlatImpl.platName + ": DFU prepare success, begin DFU");
                processUpgrade(device);
                return null;
            }, (canRetry) -> {
                Log.i(TAG, dfuPlatImpl.platName + ": DFU prepare failure");
                onUpgradeError(canRetry);
                return null;
            });
        } else {

            Log.i(TAG, dfuPlatImpl.platName + ": DFU prepare not need, begin DFU");
            processUpgrade(leDevice);
        }
    }

    /**
     * 准备升级
     */
    private void processUpgrade(BluetoothLeDevice toDfuLeDevice) {

        this.toDfuLeDevice = toDfuLeDevice;

        // Saved before disconnecting, so if the app stops mid-upgrade, unfinishedUpgrade can match
        // the record and processUnfinishedUpgrade can resume with the same versions and target.
        SharedPreUtil.saveUnfinishedDfuLeDevice(mContext, leDevice, mDeviceFirmwareInfo.braceletType,
                mDeviceFirmwareInfo.platformCode, mDeviceFirmwareInfo.version, mServerVersion, this.toDfuLeDevice);

        if (mDeviceFirmwareInfo.braceletType == 0 || mDeviceFirmwareInfo.braceletType == 8) {
            // Nordic、Ralmetro 设备的DFU模式地址为原地址加一
            SharedPreUtil.setFirmwareUpgradeDfuModeAddress(this,
                    BootloaderScannerFactory.deviceAddressIncremented(leDevice.getAddress()));
        }

        Log.i(TAG, "processUpgrade: FunDo.disconnect(), then doUpgrade");
        // The normal link is dropped and the DFU service is started 800 ms later on the main
        // thread, rather than right after the disconnect call.
        FunDo.disconnect();

        runOnMainThreadDelayed(this::doUpgrade, 800L);
    }

    /**
     * No-argument form used by the delayed start and by retries; it always reuses the current
     * toDfuLeDevice field.
     */
    private void doUpgrade() {
        Log.i(TAG, "doUpgrade: hardwarePlat=" + mDeviceFirmwareInfo.braceletType
                + ", leDevice=" + leDevice + ", to DFU leDevice=" + toDfuLeDevice
                + ", mDfuModeAddress=" + mDfuModeAddress);
        dismissLoadingDialog();
        doUpgrade(toDfuLeDevice);
    }

    private void doUpgrade(BluetoothLeDevice toDfuLeDevice) {

        Log.i(TAG, "doUpgrade(toDfuLeDevice=" + toDfuLeDevice + "): DfuServiceInitiator.start()");

        // The connectivity name is preferred; the device's own name is used only when that name is
        // empty.
        String name = null;
        if (mDeviceConnectivity != null) {
            name = mDeviceConnectivity.getName();
        }
        if (TextUtils.isEmpty(name) && leDevice != null) {
            name = leDevice.getName();
        }
        String address = toDfuLeDevice.getAddress();

        // Builds a deduplicated candidate list in the order target, original device, reported DFU
        // mode address. For example, when the target equals leDevice and no mode address is known
        // yet, the list holds a single address.
        List<String> possibleDeviceAddresses = new ArrayList<>();
        possibleDeviceAddresses.add(address);

        if (leDevice != null && !possibleDeviceAddresses.contains(leDevice.getAddress())) {
            possibleDeviceAddresses.add(leDevice.getAddress());
        }

        if (mDfuModeAddress != null && !possibleDeviceAddresses.contains(mDfuModeAddress)) {
            possibleDeviceAddresses.add(mDfuModeAddress);
        }

        // execKctDfuCmd is true only when the upgrade starts from the normally connected device,
        // not from a separate DFU-mode device. Bonds are not kept and the service does not run in
        // the foreground.
        DfuServiceInitiator starter = new DfuServiceInitiator(address)
                .setDeviceName(name).
                execKctDfuCmd(toDfuLeDevice.equals(leDevice))
                .allPossibleDeviceAddress(possibleDeviceAddresses.toArray(new String[0]))
                .setKeepBond(false)
                .setForeground(false)
                .setZip(FIRMWARE_FILE.getAbsolutePath());
        // The controller is kept so onDestroy can abort the run.
        mDfuServiceController = starter.start(mContext, DfuService.class);
    }

    private void onUpgradeCompleted() {

        dismissLoadingDialog();
        showUpgradeSuccess();

        // Cleanup order: the upgrading flag and sticky progress are cleared, reconnection is
        // requested after 2000 ms, and the pending-firmware reminder is reset to level 0.
        SharedPreUtil.setFirmwareUpgrading(mContext, false);
        EventBus.getDefault().removeStickyEvent(MessageEvent.InDFUProgress.class);
        EventBus.getDefault().post(new MessageEvent.DeviceReconnect(true, 2000L));
        EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent(0));
        inProgress = false;
        keepScreenOn(false);
    }

    /**
     * Only the UI state is released; the resume record, sticky progress and upgrading flag stay as
     * they are.
     */
    private void onUpgradeAborted() {
        dismissLoadingDialog();
        inProgress = false;
        keepScreenOn(false);
    }

    private void onUpgradeError(boolean canRetry) {
        dismissLoadingDialog();

        // Short-circuiting means a non-retryable error never increments the counter. With
        // RETRY_MAX 3, the first two retryable errors restart the upgrade and the third shows the
        // dialog.
        if (canRetry && (++retry) < RETRY_MAX && mBluetoothAdapter.isEnabled()) {
            doUpgrade();
            return;
        }
        // The dialog cannot be cancelled. Its button calls onBackPressed after inProgress has been
        // cleared below, so pressing it leaves the screen.
        AlertDialog alertDialog = new AlertDialog(mContext).builder();
        alertDialog.setMsg(getString(R.string.firmware_fair));
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(R.string.ok), view -> {
            onBackPressed();
        });
        alertDialog.show();

        // The sticky progress event is kept while Bluetooth is on, so it still marks the upgrade
        // as running after the failure dialog.
        if (!mBluetoothAdapter.isEnabled()) {// 蓝牙已关闭时
            EventBus.getDefault().removeStickyEvent(MessageEvent.InDFUProgress.class);
        }
        inProgress = false;
        keepScreenOn(false);
    }

    /**
     * 显示已是最新版本
     */
    private void showAlreadyNewestVersion() {
        // Also clears the pending-firmware reminder and the stored server version, so a later
        // entry does not show an upgrade as pending.
        EventBus.getDefault().postSticky(new MessageEvent.OnUpgradeRemindEvent.OnFirmwareEvent(0));

        dismissLoadingDialog();

        if (TextUtils.isEmpty(mServerVersion)) {// 没有服务器版本号时显示设备版本号
            mServerVersion = mDeviceVersion;
        }
        showDeviceVersion();
        showServerVersion();
        showUpgradeTipText();

        upgradeButton.setVisibility(View.GONE);
        progressViewGroup.setVisibility(View.GONE);
        alreadyNewestTextView.setVisibility(View.VISIBLE);
        SharedPreUtil.setParam(BTNotificationApplication.getInstance(), "USER", "FW_HAS_SERVER_VERSION", "");
    }

    /**
     * 显示设备固件版本号
     */
    private void showDeviceVersion() {
        // Needs both the info object and a non-empty version; either one missing hides the label.
        if (mDeviceFirmwareInfo == null || TextUtils.isEmpty(mDeviceVersion)) {
            deviceVersionTextView.setVisibility(View.GONE);
            return;
        }
        // For "de" and "tr" the text is set to 14 sp; other languages keep the layout size, and
        // this size is never reset back.
        if (Utils.getLanguage().equals("de") || Utils.getLanguage().equals("tr")) {
            deviceVersionTextView.setTextSize(14);
        }
        deviceVersionTextView.setText(mDeviceVersion);
        deviceVersionTextView.setVisibility(View.VISIBLE);
    }

    /**
     * 显示服务器返回的版本号
     */
    private void showServerVersion() {
        if (TextUtils.isEmpty(mServerVersion)) {
            serverVersionTextView.setVisibility(View.GONE);

        } else {
            if (Utils.getLanguage().equals("de") || Utils.getLanguage().equals("tr")) {
                serverVersionTextView.setTextSize(14);
            }
            serverVersionTextView.setText(mServerVersion);
            serverVersionTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示升级固件的相关提醒内容
     * 通常用来描述设备在DFU模式下的特性，如蓝牙名
     */
    private void showUpgradeTipText() {
        // Uses the same validity and support rules as onDeviceFirmwareInfo, so the tip appears
        // only for devices that could be upgraded.
        if (mDeviceFirmwareInfo == null
            || mDeviceFirmwareInfo.braceletType == -1
            || mDeviceFirmwareInfo.platformCode == -1
            || TextUtils.isEmpty(mDeviceFirmwareInfo.version)) {

            tipTextTextView.setVisibility(View.GONE);
            return;
        }

        if (!SupportedPlatMap.containsKey(mDeviceFirmwareInfo.braceletType)) {
            tipTextTextView.setVisibility(View.GONE);
            return;
        }

        String dfuModeName = null;
        DfuPlatImpl dfuPlatImpl = SupportedPlatMap.get(mDeviceFirmwareInfo.braceletType);
        if (dfuPlatImpl != null) {
            dfuModeName = dfuPlatImpl.dfuModeName;
        }
        String tipText;
        // An empty mode name gets the generic notice; otherwise the DFU-mode name is put into the
        // formatted notice.
        if (TextUtils.isEmpty(dfuModeName)) {
            tipText = getString(R.string.firmwareupdate_notice_forbk);
        } else {
            tipText = getString(R.string.firmware_upgrade_notice, dfuModeName);
        }

        tipTextTextView.setText(tipText);
        tipTextTextView.setVisibility(View.VISIBLE);
    }

    /**
     * The show* methods refresh the three labels, then set the button, progress group and "newest"
     * text: all hidden while fetching, button only when ready, progress only while upgrading,
     * "newest" only when done.
     */
    private void showGetInfoFromServerStatus() {
        showDeviceVersion();
        showServerVersion();
        showUpgradeTipText();

        upgradeButton.setVisibility(View.GONE);
        progressViewGroup.setVisibility(View.GONE);
        alreadyNewestTextView.setVisibility(View.GONE);
    }

    private void showUpgradeReady() {
        showDeviceVersion();
        showServerVersion();
        showUpgradeTipText();

        upgradeButton.setVisibility(View.VISIBLE);
        progressViewGroup.setVisibility(View.GONE);
        alreadyNewestTextView.setVisibility(View.GONE);
    }

    private void showUpgrading() {
        showDeviceVersion();
        showServerVersion();
        showUpgradeTipText();

        upgradeButton.setVisibility(View.GONE);
        progressViewGroup.setVisibility(View.VISIBLE);
        alreadyNewestTextView.setVisibility(View.GONE);
    }

    private void showUpgradeSuccess() {
        // After a successful flash, the device label shows the server version without asking the
        // device again.
        mDeviceVersion = mServerVersion;
        showDeviceVersion();
        showServerVersion();
        showUpgradeTipText();

        upgradeButton.setVisibility(View.GONE);
        progressViewGroup.setVisibility(View.GONE);
        alreadyNewestTextView.setVisibility(View.VISIBLE);
    }

    private void updateProgress(int percent) {
        // A single part gives progress 0 and secondary progress equal to percent, so
        // updateProgress(0) shows "0%".
        updateProgress(percent, 1, 1);
    }

    private void updateProgress(int percent, int currentPart, int partsTotal) {
        // The primary bar marks parts, and the secondary bar and label show overall percent. For
        // example, with percent 40, part 2 of 2, primary is (2-1)*100/2 = 50 and secondary is
        // (100+40)/2 = 70. With percent 50, part 1 of 2, primary is 100/2 = 50 and secondary is
        // 50/2 = 25.
        if (currentPart < partsTotal) {
            progressBar.setProgress((currentPart) * 100 / partsTotal);
        } else {
            progressBar.setProgress((currentPart - 1) * 100 / partsTotal);
        }
        int secondaryProgress = ((currentPart - 1) * 100 + percent) / partsTotal;
        progressBar.setSecondaryProgress(secondaryProgress);
        progressPercentTextView.setText(String.format(Locale.getDefault(), "%d%%", secondaryProgress));
    }

    private final DfuProgressListener mDfuProgressListener = new DfuProgressListener() {

        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Log.i(TAG, deviceAddress + " IDFUProgressCallback: onDeviceConnecting");
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            Log.i(TAG, deviceAddress + " IDFUProgressCallback: onDeviceConnected");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {

            Log.i(TAG, deviceAddress + " IDFUProgressCallback: onDfuProcessStarting");
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {

            Log.i(TAG, deviceAddress + " IDFUProgressCallback: onDfuProcessStarted");
        }

        // The DFU-mode address is saved to preferences and to the field, so retries in this
        // session and a resumed session can both try it.
        @Override
        public void onDfuModeAddress(String deviceAddress, String dfuModeAddress) {
            Log.i(TAG, deviceAddress + " IDFUProgressCallback: onDfuModeAddress: " + dfuModeAddress);
            SharedPreUtil.setFirmwareUpgradeDfuModeAddress(mContext, dfuModeAddress);
            mDfuModeAddress = dfuModeAddress;
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            Log.i(TAG, deviceAddress + " IDFUProgressCallback: onEnablingDfuMode");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            Log.i(TAG, deviceAddress + " IDFUProgressCallback: onProgressChanged percent=" + percent
                    + " speed=" + speed + " avgSpeed=" + avgSpeed + " currentPart=" + currentPart + " partsTotal=" + partsTotal);

            updateProgress(percent, currentPart, partsTotal);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Log.i(TAG, deviceAddress + " IDFUProgressCallback: onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Log.i(TAG, deviceAddress + " IDFUProgressCallback: onDeviceDisconnecting");
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            Log.i(TAG, deviceAddress + " IDFUProgressCallback: onDeviceDisconnected");
        }

        @Override
        public void onRebooting(String deviceAddress, long maxTimeoutMillis) {
            Log.i(TAG, deviceAddress + " IDFUProgressCallback: onRebooting maxTimeoutMillis=" + maxTimeoutMillis);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {

            Log.i(TAG, deviceAddress + " IDFUProgressCallback: onDfuCompleted");

            // Each terminal callback clears the controller so that onDestroy does not abort a
            // finished run.
            mDfuServiceController = null;

            onUpgradeCompleted();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {

            Log.w(TAG, deviceAddress + " IDFUProgressCallback: onDfuAborted");

            mDfuServiceController = null;

            onUpgradeAborted();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.w(TAG, deviceAddress + " IDFUProgressCallback: onError error=" + error
            + " errorType=" + errorType
            + " message=" + message);

            mDfuServiceController = null;
            // These error codes delete the downloaded file, so a resumed upgrade finds it missing
            // and downloads it again.
            switch (error) {
                case 4097:
                case 4098:
                case 4099:
                case 7940:
                case 4108:
                case 4105:
                    FIRMWARE_FILE.delete();
                    break;
            }

            // 以下错误不再重试
            boolean canRetry = true;
            // The listed codes, plus 133 when errorType is 1, are final. Any other error lets
            // onUpgradeError restart the upgrade while retries remain and Bluetooth is on.
            if (error == 4097
                || error == 4098
                || error == 4099
                || error == 7940
                || error == 4108
                || error == 4105
                || error == 7936
                || (error == 133 && errorType == 1)) {

                canRetry = false;
            }

            // For this code the normal link is also disconnected before the failure is handled.
            if (error == 7936) {

                FunDo.disconnect();
            }

            onUpgradeError(canRetry);
        }
    };

    /**
     * One upgrade-table entry: a label used in logs, the DFU-mode name for the tip text, and an
     * optional prepare function. That function gets a context, the connected device, a success
     * callback carrying the device to upgrade, and a failure callback carrying whether a retry is
     * allowed.
     */
    private static class DfuPlatImpl {

        private final String platName;
        private final String dfuModeName;
        private final Function4<Context, BluetoothLeDevice, Function1<BluetoothLeDevice, Void>, Function1<Boolean, Void>, Void> dfuFunc;

        DfuPlatImpl(String platName,
                    String dfuModeName,
                    Function4<Context,
                            BluetoothLeDevice,
                            Function1<BluetoothLeDevice, Void>,
                            Function1<Boolean, Void>,
                            Void> dfuFunc) {
            this.platName = platName;
            this.dfuModeName = dfuModeName;
            this.dfuFunc = dfuFunc;
        }
    }

    public  void showLoadingDialog(){
        showLoadingDialog(R.string.xsearch_loading);
    }

    public  void showLoadingDialog(int resId){
        showLoadingDialog(getString(resId));
    }

    /**
     * An already visible dialog is reused and only its text changes. A new cancelable dialog is
     * created only when none is showing.
     */
    public  void showLoadingDialog(String content){
        if (!loadingDialogIsShowing()) {
            mLoadingDialog = new LoadingDialog(this, R.style.Custom_Progress, content);
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.show();
        }
        mLoadingDialog.setText(content);
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    private boolean loadingDialogIsShowing() {
        return null != mLoadingDialog && mLoadingDialog.isShowing();
    }

    /**
     * The reference is dropped after cancelling, so the next show creates a fresh dialog.
     */
    public  void dismissLoadingDialog(){
        if (loadingDialogIsShowing()) {
            mLoadingDialog.cancel();
            mLoadingDialog = null;
        }
    }

    /**
     * Used to keep the screen on from the start of an upgrade until it completes, aborts or fails;
     * a missing window is ignored.
     */
    private void keepScreenOn(boolean keep) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        if (keep) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
