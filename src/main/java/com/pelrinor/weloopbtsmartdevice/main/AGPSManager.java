/*
 * Keeps a connected watch's assisted-GPS data fresh: after a connect event, a once-a-minute
 * broadcast checks whether the watch's data is stale, and if so fetches new data and pushes it to
 * the watch as flash data of category 0. Chip type 3 needs coordinates, either cached or from a
 * one-shot AMap fix, and reads raw data from a socket; every other nonzero chip type asks an HTTP
 * endpoint for a file URL and downloads that file. Both paths end by posting a
 * MessageEvent.AGPS.FileDownload, which this same object receives on the main thread and turns
 * into a push or a delayed retry on mHandler. mIsOnGoing keeps runs from overlapping, and every 60
 * ticks it is cleared so that a stuck run cannot block updates for good. onCreate must run before
 * any location request, because it creates the location client.
 */
package com.pelrinor.weloopbtsmartdevice.main;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.HandlerMain;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.callback.PushFlashDataCallback;
import com.valbelia.bluetooth.conn.PushFlashDataController;
import com.valbelia.fundo.util.ParameterHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.pelrinor.weloopbtsmartdevice.net.BaseUrlSetting;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.UTIL;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the AMap location listener, so fixes started by location() come back to
 * onLocationChanged and feed the chip type 3 download.
 */
public class AGPSManager implements AMapLocationListener {
    private static final String TAG = AGPSManager.class.getSimpleName();

    /**
     * 重置过期了的状态的次数
     */
    private static final int RESET_COUNT = 60;

    /**
     * 每天早上开始升级AGPS的时间
     */
    private static final int START_HOUR = 4;

    /**
     * AGPS数据过期时间，单位毫秒
     */
    private static final int AGPS_DATA_EXPIRE_TIME = 1000 * 60 * 96;

    /**
     * 重试 检查并推送AGPS数据 间隔时间
     */
    private static final int RETRY_INTERVAL_TIME = 1000 * 60 * 30;

    /**
     * Chip type that selects the socket download with a location fix, the 10-minute retry interval
     * instead of 30 minutes, and the elapsed-time staleness check instead of the day-change check.
     */
    private static final int AGPS_TYPE_TECHTOTOP = 3;

    /** 时间格式化到天 */
    private SimpleDateFormat mSimpleDateFormat_yyyyMMdd = Utils.setSimpleDateFormat("yyyy-MM-dd");

    private Context mApplicationContext;
    /**
     * Used to register the time-tick receiver and to read and write every stored value; the
     * receiver must be unregistered from this same context.
     */
    private Context mContext;

    private BroadcastReceiver mTimeTickReceiver;

    /**
     * Counts minute ticks since the last forced reset; at 60 (about one hour) it returns to 0 and
     * resetStatus runs.
     */
    private int mTimeTickCount;

    /**
     * 重试推送AGPS数据 间隔时间
     */
    private static final int RETRY_TECHTOTOP_INTERVAL_TIME = 1000 * 60 * 10;
    /**
     * All retry runnables are posted here with delays; cancelRetry removes them again.
     */
    private HandlerMain<AGPSManager> mHandler = new HandlerMain<>(this);

    /**
     * Set when a download or location attempt starts and cleared on push success, on reset, on
     * disconnect or when MainService is missing; while it is true the tick handler starts nothing
     * new.
     */
    private boolean mIsOnGoing;
    /**
     * Each retry runnable is created on first need and reused until cancelRetry nulls it, so it
     * keeps the arguments of the event that created it.
     */
    private DownloadAGPSRunnable mDownloadAGPSRunnable;
    private PushAGPSRunnable mPushAGPSRunnable;
    private LocationRunnable mLocationRunnable;

    /**
     * 0 means no chip type is known, and doDownloadAGPSData then gives up; it is reloaded from the
     * stored AGPS_CHIP_TYPE on each category 0 version response.
     */
    private int mChipType;

    /**
     * Null until initLocation succeeds and again after destroyLocation.
     */
    private AMapLocationClient mLocationClient;

    /**
     * While true, the debug logs that would repeat on every minute tick are suppressed.
     */
    private boolean mFilterRepeatLog = true;

    /**
     * Holds the socket download subscriptions; clearing it on disconnect or destroy disposes a
     * pending download so its result is never posted.
     */
    private CompositeDisposable mTechtotopCompositeDisposable = new CompositeDisposable();

    /**
     * AGPS版本信息是否使用时间戳(since 2000-01-01 00:00:00)
     */
    private boolean mUseTimeStamp = true;

    /**
     * Keeps both the given context and its application context; nothing starts until onCreate.
     */
    public AGPSManager(Context context) {
        mContext = context;
        mApplicationContext = context.getApplicationContext();
    }

    /**
     * Subscribes to events before creating the location client; the tick receiver is only
     * registered later, by a connect event with state 2.
     */
    public void onCreate() {
        Log.i(TAG, "AGPS: AGPSManager onCreate");
        registerEventBus();
        initLocation();
    }


    /**
     * Repeats the teardown done on disconnect, then also drops the subscription and the location
     * client; AGPS_VERSION is reset to -1 so a later start waits for a fresh version response.
     */
    public void onDestroy() {
        Log.i(TAG, "AGPS: AGPSManager onDestroy");
        unRegisterEventBus();
        unregisterTimeTickReceiver();
        cancelRetry();
        mIsOnGoing = false;
        mChipType = 0;
        SharedPreUtil.setParam(mContext, "FLASH_INFO", "AGPS_VERSION", -1);
        SharedPreUtil.setParam(mContext, "FLASH_INFO", "AGPS_CHIP_TYPE", mChipType);
        mTechtotopCompositeDisposable.clear();
        destroyLocation();
    }

    private void initLocation() {
        // initLocation and destroyLocation both lock this object, so the client is not created and
        // destroyed at the same time.
        synchronized (this) {
            try {
                if (mLocationClient == null) {

                    //初始化定位
                    mLocationClient = new AMapLocationClient(mContext);
                    // Options below ask for a single battery-saving fix that prefers GPS and
                    // includes an address, so each startLocation gives one onLocationChanged call
                    // with a city.
                    mLocationClient.disableBackgroundLocation(true);
                    //设置定位回调监听
                    mLocationClient.setLocationListener(this);

                    //初始化定位参数
                    AMapLocationClientOption option = new AMapLocationClientOption();
                    option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                    option.setSensorEnable(true);
                    option.setGpsFirst(true);
                    option.setNeedAddress(true);
                    option.setOnceLocation(true);
                    //设置定位参数
                    mLocationClient.setLocationOption(option);
                }
            } catch (Throwable e) {
                // Any error here, including one thrown by the SDK, is only logged, so onCreate
                // still finishes.
                Log.i(TAG, "initLocation: AMap error: ", e);
            }
        }
    }

    /**
     * Marks a run as active, then stops any earlier request before starting a new one-shot fix.
     */
    private void location() {
        mIsOnGoing = true;
        stopLocation();
        startLocation();
    }

    private void startLocation() {
        Log.v(TAG, "AGPS: LocationClient.startLocation() ...");
        mLocationClient.startLocation();
    }

    private void stopLocation() {
        Log.v(TAG, "AGPS: LocationClient.stopLocation() ...");
        mLocationClient.stopLocation();
    }

    private void destroyLocation() {
        synchronized (this) {
            if (null != mLocationClient) {
                mLocationClient.stopLocation();
                mLocationClient.onDestroy();
                mLocationClient = null;
            }
        }
    }

    /**
     * EventBus rejects registering the same subscriber twice, hence the check.
     */
    protected void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unRegisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * State 0 clears all per-device state: retries, tick receiver, flag, chip type, stored version
     * and pending socket downloads. State 2 starts the minute checks, and other states are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnectivity(MessageEvent.DeviceConnectivity event) {
        switch (event.state) {
            case 0:
                unregisterTimeTickReceiver();
                cancelRetry();
                mIsOnGoing = false;
                mChipType = 0;
                // -1 makes the tick handler skip all checks until a new version response stores a
                // value of 0 or more.
                SharedPreUtil.setParam(mContext, "FLASH_INFO", "AGPS_VERSION", -1);
                SharedPreUtil.setParam(mContext, "FLASH_INFO", "AGPS_CHIP_TYPE", mChipType);
                mTechtotopCompositeDisposable.clear();
                break;
            case 2:
                registerTimeTickReceiver();
                break;
        }
    }

    /**
     * Only data category 0 is handled, the same category that pushAGPS writes; the chip type comes
     * from storage, not from the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetVersionResponse(MessageEvent.FlashData.GetVersionResponse ev) {
        if (ev.dataCategory == 0) {
            SharedPreUtil.setParam(mContext, "FLASH_INFO", "AGPS_VERSION", ev.ver);
            mChipType = SharedPreUtil.getParam(mContext, "FLASH_INFO", "AGPS_CHIP_TYPE", 0);

            Log.d(TAG, "AGPS: onGetVersionResponse: ev.ver = " + ev.ver);
            Log.d(TAG, "AGPS: onGetVersionResponse: mIsOnGoing = " + mIsOnGoing);
            Log.d(TAG, "AGPS: onGetVersionResponse: mChipType = " + mChipType);
        }
    }

    /**
     * Both download paths post this event, so handling the result and pushing always happen on the
     * main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAGPSFileDownload(MessageEvent.AGPS.FileDownload ev) {
        pushAGPS(ev);
    }

    /**
     * Registers only when no receiver exists, so a second connect event does not register it
     * twice.
     */
    private void registerTimeTickReceiver() {
        if (mTimeTickReceiver == null) {
            mTimeTickReceiver = new BroadcastReceiver() {
                // Order per tick: count, forced reset every 60 ticks, skip while a run is active,
                // then dispatch by chip type only when a version has been stored.
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                        if (!mFilterRepeatLog) {
                            Log.d(TAG, "AGPS: ACTION_TIME_TICK ...");
                            Log.d(TAG, "AGPS: mTimeTickReceiver onReceive: mIsOnGoing = " + mIsOnGoing);
                        }
                        mTimeTickCount++;

                        if (mTimeTickCount >= RESET_COUNT) {
                            mTimeTickCount = 0;
                            resetStatus();
                        }

                        if (mIsOnGoing) {
                            return;
                        }

                        // -1 is the default and the value written on disconnect, so checks start
                        // only after a version response since the last connect.
                        int agpsVersion = (int) SharedPreUtil.getParam(mContext, "FLASH_INFO", "AGPS_VERSION", -1);
                        if (agpsVersion >= 0) {
                            if (mChipType != AGPS_TYPE_TECHTOTOP) {
                                checkAndDownloadAGPS(agpsVersion);
                            } else {
                                checkAndDownloadTechtotopAGPS();
                            }
                        }
                    }
                }
            };
            // ACTION_TIME_TICK is only delivered to receivers registered in code and arrives once
            // a minute, which gives the tick loop its pace.
            mContext.registerReceiver(mTimeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    /**
     * Drops any pending retry and clears the flag so the next tick can start a fresh check; the
     * stored version and chip type are kept.
     */
    private void resetStatus() {
        cancelRetry();
        mIsOnGoing = false;
    }

    private void unregisterTimeTickReceiver() {
        if (mTimeTickReceiver != null) {
            mContext.unregisterReceiver(mTimeTickReceiver);
            mTimeTickReceiver = null;
        }
    }

    /**
     * Removes each pending runnable and nulls it, so the next retry builds a new runnable with
     * current arguments.
     */
    private void cancelRetry() {
        if (mDownloadAGPSRunnable != null) {
            mHandler.removeCallbacks(mDownloadAGPSRunnable);
            mDownloadAGPSRunnable = null;
        }
        if (mPushAGPSRunnable != null) {
            mHandler.removeCallbacks(mPushAGPSRunnable);
            mPushAGPSRunnable = null;
        }
        if (mLocationRunnable != null) {
            mHandler.removeCallbacks(mLocationRunnable);
            mLocationRunnable = null;
        }
    }

    /**
     * Unlike the other path, this one does not check START_HOUR, so it can run at any hour.
     */
    private void checkAndDownloadTechtotopAGPS() {
        boolean shouldUpgradeAGPS;
        if (mUseTimeStamp) {
            shouldUpgradeAGPS = checkTechtotopTimeAtDevice();
        } else {
            shouldUpgradeAGPS = checkTechtotopTime();
        }
        if (shouldUpgradeAGPS) {
            downloadTechtotop();
        }
    }

    /**
     * Needs both a stale version and an hour of at least START_HOUR before downloading.
     */
    private void checkAndDownloadAGPS(int deviceAgpsVersion) {
        boolean shouldUpgradeAGPS;
        if (mUseTimeStamp) {
            shouldUpgradeAGPS = shouldUpgradeAGPSAtDevice(deviceAgpsVersion);
        } else {
            BluetoothDevice bluetoothDevice = KCTBluetoothManager.getInstance().getConnectDevice();
            shouldUpgradeAGPS = shouldUpgradeAGPS(bluetoothDevice);
        }

        if (shouldUpgradeAGPS && checkTime()) {
            Log.i(TAG, "AGPS: prepare download AGPS file");
            doDownloadAGPSData(deviceAgpsVersion);
        }
    }

    /**
     * 根据上次记录的升级时间,判断是否需要再次升级
     *
     * @return 是否需要升级AGPS数据
     */
    private boolean checkTechtotopTime() {
        // Reads the millisecond time stored per device address by push success. With no stored
        // time the default 0 makes the difference huge, and a negative difference (clock moved
        // back) also counts as stale. Example: after a push, 90 minutes later gives 5,400,000 ms,
        // below the 5,760,000 ms limit, so no upgrade; 100 minutes later gives 6,000,000 ms, so
        // upgrade. With no connected device it returns false.
        BluetoothDevice connectDevice = KCTBluetoothManager.getInstance().getConnectDevice();
        if (connectDevice != null) {
            String keyAgpsDataTimeXX = "AGPS_DATA_TIME_" + connectDevice.getAddress();
            long agpsDataTime = (long) SharedPreUtil.getParam(mContext, "FLASH_INFO", keyAgpsDataTimeXX, 0L);
            long diffTime = new Date().getTime() - agpsDataTime;
            if (diffTime < 0 || diffTime > AGPS_DATA_EXPIRE_TIME) {
                Log.d(TAG, "AGPS: checkTechtotopTime: agpsDataTime=" + agpsDataTime);
                Log.d(TAG, "AGPS: checkTechtotopTime: diffTime=" + diffTime);
                return true;
            }
        }
        return false;
    }

    /**
     * 根据手表数据对比是否需升级升级
     *
     * @return 是否需要升级AGPS数据
     */
    private boolean checkTechtotopTimeAtDevice() {
        // Treats the stored version as a timestamp counted since 2000 and compares it with the
        // current time shifted back by the zone's raw offset, which leaves out daylight saving.
        // Stale means more than 96 minutes (5,760,000 ms) behind, or ahead of that shifted time.
        Calendar currentCalendar = Calendar.getInstance();
        int agpsVersion = (int) SharedPreUtil.getParam(mContext, "FLASH_INFO", "AGPS_VERSION", 0);
        Calendar agpsCalendar = com.obvelio.fundo.Utils.makeCalendarBySince2000Timestamp(agpsVersion);
        long current = currentCalendar.getTimeInMillis() - currentCalendar.getTimeZone().getRawOffset();
        long agpsDataTime = agpsCalendar.getTimeInMillis();
        long diffTime = current - agpsDataTime;
        if (diffTime < 0 || diffTime > AGPS_DATA_EXPIRE_TIME) {
            Log.d(TAG, "AGPS: checkTechtotopTimeAtDevice: agpsDataTimeSince2000=" + agpsVersion);
            Log.d(TAG, "AGPS: checkTechtotopTimeAtDevice: diffTime=" + diffTime);
            return true;
        }
        return false;
    }

    /**
     * 判断当前时间是否可以升级
     *
     * @return 是否可以升级
     */
    private boolean checkTime() {
        // Uses the local hour of day, so 00:00 to 03:59 (hours 0 to 3) return false and 04:00
        // onward returns true.
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (currentHour >= START_HOUR) {
            Log.d(TAG, "AGPS: checkTime: should upgrade AGPS");
            return true;
        }
        if (!mFilterRepeatLog) {
            Log.d(TAG, "AGPS: checkTime: hour too early, not should upgrade AGPS");
        }
        return false;
    }

    /**
     * 如果当前日期与上次推送AGPS数据的日期不同,那么则需要升级
     */
    public boolean shouldUpgradeAGPS(BluetoothDevice device) {
        // A null device or an empty address returns false without any upgrade.
        if (!mFilterRepeatLog) {
            Log.d(TAG, "AGPS: shouldUpgradeAGPS：device = " + device);
        }
        if (device != null && !TextUtils.isEmpty(device.getAddress())) {
            SimpleDateFormat formatter = Utils.setSimpleDateFormat("yyyy-MM-dd");
            Calendar currentCalendar = Calendar.getInstance();
            String currentDate = formatter.format(currentCalendar.getTime());
            String keyFirstConnect = "FIRST_CONNECT_" + device.getAddress();
            // The key holds the yyyy-MM-dd date string written on push success; the empty default
            // never matches today's date, so a device never pushed to is always upgraded.
            String agpsPushDate = SharedPreUtil.getParam(mContext, "USER", keyFirstConnect, "");
            if (!mFilterRepeatLog) {
                Log.d(TAG, "AGPS: shouldUpgradeAGPS: currentDate " + currentDate);
                Log.d(TAG, "AGPS: shouldUpgradeAGPS: agpsPushDate " + agpsPushDate);
            }
            if (!agpsPushDate.equals(currentDate)) {
                Log.d(TAG, "AGPS: shouldUpgradeAGPS: should upgrade AGPS for " + device);
                Log.d(TAG, "AGPS: shouldUpgradeAGPS: currentDate " + currentDate);
                Log.d(TAG, "AGPS: shouldUpgradeAGPS: agpsPushDate " + agpsPushDate);

                return true;
            }
        }
        if (!mFilterRepeatLog) {
            Log.d(TAG, "AGPS: shouldUpgradeAGPS: not should upgrade AGPS for " + device);
        }
        return false;
    }

    /**
     * 根据手表数据对比是否需升级升级
     *
     * @param currentDataVersionOnDevice 当前设备上正在使用的位置辅助数据版本(realTime>=version)
     * @return 是否需要升级AGPS数据
     */
    public boolean shouldUpgradeAGPSAtDevice(int currentDataVersionOnDevice) {
        // Shifts the current time back by the raw zone offset before formatting it, then compares
        // it with the date of the device's timestamp version. Any difference in day, including a
        // device date ahead of the shifted one, returns true.
        SimpleDateFormat formatter = Utils.setSimpleDateFormat("yyyy-MM-dd");
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(currentCalendar.getTimeInMillis() - currentCalendar.getTimeZone().getRawOffset());
        String currentDate = formatter.format(currentCalendar.getTime());
        String agpsPushDate = formatter.format(com.obvelio.fundo.Utils.makeCalendarBySince2000Timestamp(currentDataVersionOnDevice).getTime());
        if (!mFilterRepeatLog) {
            Log.d(TAG, "AGPS: shouldUpgradeAGPSAtDevice: currentDate " + currentDate);
            Log.d(TAG, "AGPS: shouldUpgradeAGPSAtDevice: agpsPushDate " + agpsPushDate);
        }
        if (!agpsPushDate.equals(currentDate)) {
            Log.d(TAG, "AGPS: shouldUpgradeAGPSAtDevice: should upgrade AGPS");
            Log.d(TAG, "AGPS: shouldUpgradeAGPSAtDevice: currentDate " + currentDate);
            Log.d(TAG, "AGPS: shouldUpgradeAGPSAtDevice: agpsPushDate " + agpsPushDate);
            return true;
        }
        return false;
    }

    /**
     * 下载AGPS数据
     *
     * @param currentDataVersionOnDevice 当前设备上正在使用的位置辅助数据版本(realTime>=version)
     */
    private void doDownloadAGPSData(int currentDataVersionOnDevice) {
        // Without a known chip type this stops and clears state with no retry scheduled; the next
        // tick will reach this point again until a version response sets a chip type.
        if (mChipType == 0) {
            Log.d(TAG, "AGPS: doDownloadAGPSData： chipType = 0 and cancel download AGPS data");
            resetStatus();
            return;
        }

        mIsOnGoing = true;

        // The only query parameter is the chip type, which the endpoint uses to pick the file.
        final ParameterHelper helper = new ParameterHelper.Builder()
                .addParameter("type", String.valueOf(mChipType), true) // 获取 芯片类型
                .build();

        String host = "https://api.vendor.example/uniapi/agps/uri?"; // 国内正式 URL
        String url = host + helper.mapToString(helper.toMap());
        HttpUtils httpUtils = new HttpUtils();
        // 10-second connect and read timeouts for the lookup request.
        httpUtils.configTimeout(10 * 1000);
        httpUtils.configSoTimeout(10 * 1000);
        Log.d(TAG, "AGPS: query AGPS file from: " + url);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<Object>() {
            // Every failure below posts FileDownload with success false and the same version,
            // which makes pushAGPS schedule a download retry.
            @Override
            public void onSuccess(ResponseInfo<Object> res) {
                // A body of exactly "-1" is treated as a network failure rather than parsed as
                // JSON.
                if (res.result.toString().equals("-1")) {
                    Log.d(TAG, "AGPS: query AGPS file failed, network error");
                    EventBus.getDefault().post(new MessageEvent.AGPS.FileDownload(currentDataVersionOnDevice, false, null));
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(res.result.toString());
                        Log.i(TAG, "AGPS: 请求AGPS数据成功: " + jsonObject.toString());
                        // getBoolean and getString throw JSONException when a key is missing,
                        // which lands in the catch below.
                        boolean success = jsonObject.getBoolean("success");
                        Log.d(TAG, "AGPS: query AGPS file success");
                        if (success) {
                            String fileUrl = jsonObject.getString("data");
                            // The local name is the URL's tail from its last '/', placed in an
                            // agpsFile folder in the external cache.
                            final File file = new File(BTNotificationApplication.getInstance().getExternalCacheDir().getAbsolutePath() + "/agpsFile/", fileUrl.substring(fileUrl.lastIndexOf("/")));
                            HttpUtils httpUtils = new HttpUtils();
                            httpUtils.download(fileUrl, file.getPath(), new RequestCallBack<File>() {

                                @Override
                                public void onStart() {
                                    Log.d(TAG, "AGPS: query AGPS file success, start download");
                                }

                                @Override
                                public void onLoading(long total, long current,
                                                      boolean isUploading) {
                                }

                                // Reads the whole file into a buffer sized to its length; the loop
                                // covers short reads and stops early at end of stream.
                                @Override
                                public void onSuccess(ResponseInfo<File> arg0) {

                                    Log.d(TAG, "AGPS: query AGPS file success, download: next start trans data");

                                    FileInputStream in = null;
                                    try {
                                        in = new FileInputStream(file);
                                        int bytes = (int) file.length();
                                        byte[] buffer = new byte[bytes];
                                        int offset = 0;
                                        int numRead = 0;
                                        while (offset < bytes && (numRead = in.read(buffer, offset, bytes - offset)) > 0) {
                                            offset += numRead;
                                        }
                                        EventBus.getDefault().post(new MessageEvent.AGPS.FileDownload(currentDataVersionOnDevice, true, buffer));
                                    } catch (Exception e) {
                                        Log.d(TAG, "AGPS: query AGPS file success, but resolve file failed");
                                        e.printStackTrace();
                                        EventBus.getDefault().post(new MessageEvent.AGPS.FileDownload(currentDataVersionOnDevice, false, null));
                                    } finally {
                                        if (null != in) {
                                            try {
                                                in.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(HttpException excepton, String s) {
                                    Log.d(TAG, "AGPS: download AGPS file failed");
                                    EventBus.getDefault().post(new MessageEvent.AGPS.FileDownload(currentDataVersionOnDevice, false, null));
                                }
                            });
                        } else {
                            Log.d(TAG, "AGPS: query AGPS file failed");
                            EventBus.getDefault().post(new MessageEvent.AGPS.FileDownload(currentDataVersionOnDevice, false, null));
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "AGPS: query AGPS file failed, parse json failed");
                        EventBus.getDefault().post(new MessageEvent.AGPS.FileDownload(currentDataVersionOnDevice, false, null));
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                Log.d(TAG, "AGPS: query AGPS file failed, network exception");
                EventBus.getDefault().post(new MessageEvent.AGPS.FileDownload(currentDataVersionOnDevice, false, null));
            }
        });
    }

    /**
     * 推送AGPS数据
     */
    private void pushAGPS(MessageEvent.AGPS.FileDownload ev) {
        // A failed download never reaches the push; it goes to the download retry instead.
        if (ev.success) {
            MainService mainService = MainService.getInstance();
            // Without MainService the flag is cleared and no retry is set; the next tick starts
            // the check again.
            if (mainService == null) {
                Log.e(TAG, "AGPS: pushAGPS: mainService is null");
                mIsOnGoing = false;
                return;
            }
            // Only one flash transfer can run at a time, so a busy transfer defers this push by
            // the retry interval.
            if (MainService.isPushingFlashData()) {// 因同一时间只能一个继续在传输任务，故此处做特殊
                Log.e(TAG, "AGPS: pushAGPS: isPushingFlashData");
                retryPushAGPS(ev);
                return;
            }
            // The counter form is only used when timestamps are off; otherwise the new version is
            // now as a timestamp since 2000, which the staleness checks read back later.
            int newAgpsVersion = ev.currentDataVersionOnDevice + 1;
            final int finalNewAgpsVersion;
            if (mUseTimeStamp) {
                finalNewAgpsVersion = (int) com.obvelio.fundo.Utils.getSince2000Timestamp();
            } else {
                finalNewAgpsVersion = newAgpsVersion;
            }
            Log.d(TAG, "AGPS: pushFlashData version=" + finalNewAgpsVersion);
            mainService.pushFlashDataInternal(0, finalNewAgpsVersion, ev.data, new PushFlashDataCallback() {
                // Per-transfer state so that progress is logged only when the integer percentage
                // changes.
                int lastPercent = 0;

                @Override
                public void onPrePush(PushFlashDataController controller, long sizeOrigin, long sizePush) {
                    Log.i(TAG, "AGPS: pushFlashData: onPrePush: sizeOrigin=" + sizeOrigin + " sizePush=" + sizePush);
                }

                @Override
                public void onProgress(PushFlashDataController controller, int current, int count, long sizeOrigin, long sizePush) {
                    int percent = count * 100 / current;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        Log.i(TAG, "AGPS: pushFlashData: onProgress " + percent);
                    }
                }

                // The flag stays set here, so checks resume only after the hourly reset.
                @Override
                public void onCancelled(PushFlashDataController controller) {
                    Log.w(TAG, "AGPS: pushFlashData: onCancelled");
                }

                // Stores the three values the checks read back: the version, the day string for
                // shouldUpgradeAGPS and the millisecond time for checkTechtotopTime, the last two
                // keyed by device address.
                @Override
                public void onSuccess(PushFlashDataController controller) {
                    Log.i(TAG, "AGPS: push AGPS flash data success");
                    Date date = new Date();
                    String pushDate = mSimpleDateFormat_yyyyMMdd.format(date);
                    SharedPreUtil.setParam(mContext, "FLASH_INFO", "AGPS_VERSION", finalNewAgpsVersion);
                    SharedPreUtil.setParam(mContext, "USER", "FIRST_CONNECT_" + KCTBluetoothManager.getInstance().getConnectDevice().getAddress(), pushDate);
                    SharedPreUtil.setParam(mContext, "FLASH_INFO", "AGPS_DATA_TIME_" + KCTBluetoothManager.getInstance().getConnectDevice().getAddress(), date.getTime());

                    mIsOnGoing = false;
                }

                // Retries the push with the same event and data after the interval, with no new
                // download.
                @Override
                public void onError(PushFlashDataController controller, Throwable error) {
                    Log.e(TAG, "AGPS: pushFlashData: onError", error);
                    retryPushAGPS(ev);
                }
            }, null, e -> {
                // Only logs; no retry is scheduled from this path.
                Log.e(TAG, "AGPS: pushFlashData Exception", e);
            });
        } else {
            retryDownloadAGPS(ev);
        }
    }

    /**
     * Marks the run active and keeps the stored version, which is carried through the FileDownload
     * event unchanged.
     */
    private void downloadTechtotop() {
        mIsOnGoing = true;
        int agpsVersion = (int) SharedPreUtil.getParam(mContext, "FLASH_INFO", "AGPS_VERSION", -1);

        //手动获取
        Double latitude = null;
        Double longitude = null;
        // Coordinates come from the strings onLocationChanged saves; if either is missing or does
        // not parse, a location fix is scheduled in 10 minutes and the flag stays set meanwhile.
        String latitudeStr = UTIL.readPre(BTNotificationApplication.getInstance(), "weather", "Latitude");
        String longitudeStr = UTIL.readPre(BTNotificationApplication.getInstance(), "weather", "Longitude");
        Log.d(TAG, "AGPS: downloadTechtotop: latitudeStr=" + latitudeStr + ", longitudeStr=" + longitudeStr);
        try {
            if (!TextUtils.isEmpty(latitudeStr)) {
                latitude = Double.parseDouble(latitudeStr);
            }
            if (!TextUtils.isEmpty(longitudeStr)) {
                longitude = Double.parseDouble(longitudeStr);
            }
            if (null == latitude || null == longitude) {
                retryLocation();
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "AGPS: downloadTechtotop: parse latlng error: ", e);
            retryLocation();
            return;
        }
        Double finalLatitude = latitude;
        Double finalLongitude = longitude;
        mTechtotopCompositeDisposable.add(
                Observable.fromCallable(() -> {
                    String cmdContentString;
                    if (null == finalLatitude || null == finalLongitude) {
                        cmdContentString = "\r\n";
                    } else {
                        // Longitude comes first; the int cast truncates toward zero, so 113.98765
                        // becomes 113987 and then 113.987, and -22.5559 becomes -22.555.
                        cmdContentString = String.format(Locale.ENGLISH, "mode=gps&ast_pos=%.3f,%.3f\r\n",
                                (int) (finalLongitude * 1000) / 1000.0D, // 截断保留3位小数
                                (int) (finalLatitude * 1000) / 1000.0D); // 截断保留3位小数
                    }

                    // The socket and buffer are closed by try-with-resources whether the read ends
                    // normally or throws.
                    try (
                            Socket socket = BaseUrlSetting.socket("agnss.techtotop.com", 9999);
                            ByteArrayOutputStream bo = new ByteArrayOutputStream(8192)
                    ) {
                        try (OutputStream oo = socket.getOutputStream()) {
                            try (BufferedInputStream op = new BufferedInputStream(socket.getInputStream())) {
                                oo.write(cmdContentString.getBytes(StandardCharsets.UTF_8));
                                // Collects text line by line until a line contains "Data Length:",
                                // then parses what follows and adds 12; after that, scanning stops
                                // and bytes are counted instead.
                                StringBuilder dataLength = new StringBuilder();
                                long dataLengthBodyLength = -1;
                                long r = 0;
                                int d;
                                while ((d = op.read()) != -1) {
                                    bo.write(d);
                                    StringBuilder sb = dataLength;
                                    if (null != sb) {
                                        if (d == '\n') {
                                            int i = sb.indexOf("Data Length:");
                                            if (i >= 0) {
                                                String lengthString = sb.substring(i + "Data Length:".length());
                                                try {
                                                    // Long.parseLong accepts no spaces or '\r', so text
                                                    // such as " 100" stays at -1 and the loop reads
                                                    // until the server closes the stream.
                                                    dataLengthBodyLength = Long.parseLong(lengthString) + 12;
                                                } catch (Throwable ignored) {
                                                }
                                                sb = null;
                                                dataLength = null;
                                            } else {
                                                sb.setLength(0);
                                            }
                                        } else {
                                            sb.append((char) d);
                                        }
                                    }
                                    if (dataLengthBodyLength <= 0) {
                                        continue;
                                    }
                                    // The newline ending the length line counts as byte 1, so
                                    // "Data Length:100" gives 112 and reading stops 111 bytes
                                    // after that newline.
                                    r++;
                                    if (r >= dataLengthBodyLength) {
                                        break;
                                    }
                                }
                                // Returns everything read, header text included.
                                return bo.toByteArray();
                            }
                        }
                    } catch (Throwable e) {
                        Log.d(TAG, "AGPS: downloadTechtotop: query techtotop agnss data failed: " + e, e);
                        return new byte[0];
                    }
                }).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        data -> {
                            // Any thrown error above became an empty array, so success is set only
                            // when bytes arrived.
                            EventBus.getDefault().post(new MessageEvent.AGPS.FileDownload(agpsVersion, data.length > 0, data));
                        },
                        e -> {
                            Log.d(TAG, "AGPS: downloadTechtotop: failed: " + e, e);
                            EventBus.getDefault().post(new MessageEvent.AGPS.FileDownload(agpsVersion, false, null));
                        }
                )
        );
    }


    /**
     * One reused runnable, removed before posting, so at most one location retry is ever queued,
     * 10 minutes out.
     */
    private void retryLocation() {
        if (mLocationRunnable == null) {
            mLocationRunnable = new LocationRunnable();
        }
        mHandler.removeCallbacks(mLocationRunnable);
        mHandler.postDelayed(mLocationRunnable, RETRY_TECHTOTOP_INTERVAL_TIME);
    }

    /**
     * 在定位服务器宕机、网络异常等意外情况，系统需要定时检查AGPS升级情况
     */
    private void retryDownloadAGPS(MessageEvent.AGPS.FileDownload ev) {
        // Reuse means a later retry still carries the version from the first failed event until
        // cancelRetry clears the runnable.
        if (mDownloadAGPSRunnable == null) {
            mDownloadAGPSRunnable = new DownloadAGPSRunnable(ev.currentDataVersionOnDevice);
        }
        mHandler.removeCallbacks(mDownloadAGPSRunnable);
        int retryIntervalTime = mChipType == AGPS_TYPE_TECHTOTOP ? RETRY_TECHTOTOP_INTERVAL_TIME : RETRY_INTERVAL_TIME;
        mHandler.postDelayed(mDownloadAGPSRunnable, retryIntervalTime);
    }

    /**
     * As with downloads, a reused runnable keeps the first event and its data; each call only
     * pushes the delay back.
     */
    private void retryPushAGPS(MessageEvent.AGPS.FileDownload ev) {
        if (mPushAGPSRunnable == null) {
            mPushAGPSRunnable = new PushAGPSRunnable(ev);
        }
        mHandler.removeCallbacks(mPushAGPSRunnable);
        int retryIntervalTime = mChipType == AGPS_TYPE_TECHTOTOP ? RETRY_TECHTOTOP_INTERVAL_TIME : RETRY_INTERVAL_TIME;
        mHandler.postDelayed(mPushAGPSRunnable, retryIntervalTime);
    }

    /**
     * Fix runs once per location() call because of the one-shot option; the result drives the chip
     * type 3 download.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {

        Log.i(TAG, "AGPS: onLocationChanged: " + location);
        Log.i(TAG, "AGPS: onLocationChanged: altitude=" + location.getAltitude());
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Rejects out-of-range values and any coordinate within 0.000001 of zero, so a (0, 0) fix
        // schedules another attempt in 10 minutes instead.
        if (!(latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180 && Math.abs(latitude) > 0.000001 && Math.abs(longitude) > 0.000001)) {
            //判断纬度和经度是否有效
            retryLocation();
        } else {
            //保存本地
            UTIL.savePre(mContext, "weather", "Latitude", latitude + "");
            // Saved as plain decimal strings, the same values downloadTechtotop parses back with
            // Double.parseDouble.
            UTIL.savePre(mContext, "weather", "Longitude", longitude + "");
            String city = location.getCity();
            if (null == city) {
                city = "";
            }
            UTIL.savePre(mContext, "weather", "city", city);

            // An altitude within 0.001 of zero is not stored, so the last good value is kept.
            double altitude = location.getAltitude();
            //保存海拔数据，0大约是丢失信号，不保存
            if (Math.abs(altitude) > 0.001) {
                UTIL.savePre(mContext, "weather", "altitude", altitude + "");
            }
            downloadTechtotop();
        }
    }

    /**
     * Chooses the path by the chip type at run time, not at creation, so a chip type change
     * between retries is respected.
     */
    private class DownloadAGPSRunnable implements Runnable {
        private int currentDataVersionOnDevice;

        public DownloadAGPSRunnable(int currentDataVersionOnDevice) {
            this.currentDataVersionOnDevice = currentDataVersionOnDevice;
        }

        @Override
        public void run() {
            if (mChipType == AGPS_TYPE_TECHTOTOP) {//AGPS_TECHTOTOP
                downloadTechtotop();
            } else {
                doDownloadAGPSData(currentDataVersionOnDevice);
            }
        }
    }

    /**
     * Pushes the stored event again without downloading anew.
     */
    private class PushAGPSRunnable implements Runnable {
        private MessageEvent.AGPS.FileDownload ev;

        public PushAGPSRunnable(MessageEvent.AGPS.FileDownload ev) {
            this.ev = ev;
        }

        @Override
        public void run() {
            pushAGPS(ev);
        }
    }

    /**
     * Each run sets the flag and restarts a one-shot fix through location().
     */
    private class LocationRunnable implements Runnable {

        @Override
        public void run() {
            location();
        }
    }
}
