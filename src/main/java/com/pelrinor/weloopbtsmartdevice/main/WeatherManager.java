/*
 * Keeps a connected watch supplied with weather. A refresh starts only when the device is
 * connected, its hourly-weather capability is known, the network is up and the refresh interval
 * has passed. Each refresh builds a one-shot Querier that gets a single AMap location fix, passes
 * it to callbacks that save the position, calls the Retrofit weather API and hands the reply to
 * parseWeather, which writes every value into the "weather" preferences. Input arrives as EventBus
 * events: DeviceConnectivity, WeatherCompatInfo and QueryRequest. Progress goes out as sticky
 * QueryStatus and OnWeatherQueried events. The querier field acts as the in-flight lock, and a
 * weakly bound Handler runs timerTask for both the periodic refresh and the backoff retries.
 */
package com.pelrinor.weloopbtsmartdevice.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import androidx.arch.core.util.Function;
import androidx.core.util.Consumer;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.obvelio.fundo.Utils;
import com.obvelio.fundo.proto.weather.UniWeatherApi;
import com.valbelia.bluetooth.utils.Log;
import com.obvelio.utils.UniId;
import com.valbelia.fundo.util.ParameterHelper;
import com.pelrinor.weloopbtsmartdevice.net.RetrofitFactory;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.UTIL;

import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import top.zibin.luban.R;

/**
 * 天气管理者
 * <p>
 * 使用高德SDK定位获取经纬度，再通过Retrofit查询天气
 */
public class WeatherManager {
    private static final String TAG = "WeatherManager";

    // 服务器查询失败后的重试起始间隔
    private static final long INTERVAL_SERVER_ERROR = 1000L * 60 * 10;
    // 非逐小时天气设备的查询间隔：1 小时
    private static final long INTERVAL_QUERY1 = 1000L * 60 * 60;
    // 逐小时天气设备的查询间隔：30 分钟
    private static final long INTERVAL_QUERY2 = 1000L * 60 * 30;
    // 使用的更新周期间隔
    private static long INTERVAL_QUERY;
    // 60 秒定位重试开始间隔
    private static final long INTERVAL_LOCATION_MIN = 1000L * 60;
    // 60 分钟定位重试最大间隔
    private static final long INTERVAL_LOCATION_MAX = 1000L * 60 * 60;

    /**
     * Holds the application context taken in the constructor, so the receiver, the preferences and
     * the location client use it rather than the caller's context.
     */
    private final Context context;
    /**
     * Created with the implicit no-argument Handler constructor, so the constructor must run on a
     * thread that has a Looper, and timerTask then runs on that thread.
     */
    private final Handler<WeatherManager> handler;
    /**
     * A single Runnable instance, so hasMessages and removeMessages can find it by identity. It
     * runs a non-forced start that keeps the current hourly flag.
     */
    private final Runnable timerTask = () -> start(false, null);
    /**
     * Set by onDeviceConnectivity; any state other than 2 counts as not connected, and start
     * returns at once while this is false.
     */
    private boolean isDeviceConnected;
    private ConnectivityManager connectivityManager;
    /**
     * Tri-state. Null means the capability is still unknown and start waits. It is filled by
     * compat info or a QueryRequest override, reset to null on disconnect, and picks the 30- or
     * 60-minute interval.
     */
    private Boolean deviceIsHourlyWeather;
    // 天气查询锁
    private Querier querier;
    /**
     * Epoch milliseconds of the last successful reply, restored from preferences in onCreate. It
     * stays 0 when the stored value is missing or unparsable, which makes the next start query at
     * once.
     */
    private long lastWeatherQuerySuccessTime;
    /**
     * Location retry backoff in milliseconds. A value of 0 or below means "not retrying", so the
     * next failure starts again at one minute; a successful fix resets it to -1.
     */
    private long retryLocateTimerInterval;
    /**
     * Server retry backoff in milliseconds, with the same reset rule as the location backoff but
     * starting at ten minutes.
     */
    private long retryQueryTimerInterval;
    /**
     * Non-null only while registered; this is what makes register and unregister safe to call
     * twice.
     */
    private BroadcastReceiver deviceStateReceiver;

    public WeatherManager(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new Handler<>(this);
    }

    /**
     * Must be called before events matter. EventBus registration of the sticky subscriber delivers
     * the last DeviceConnectivity event right away, so isDeviceConnected is current from the
     * start.
     */
    public void onCreate() {
        Log.i(TAG, "onCreate");
        try {
            // Any failure here, including a missing key or a non-numeric string, is swallowed and
            // leaves the time at 0.
            this.lastWeatherQuerySuccessTime = Long.parseLong(UTIL.readPre(context, "weather", "lastWeatherQuerySuccessTime"));
        } catch (Throwable ignored) {
        }
        registerConnectivityBroadcasts();
        EventBus.getDefault().register(this);
    }

    /**
     * Unregisters first so no event can restart a query while stopping. It notes whether a query
     * was running before stop clears the querier.
     */
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        EventBus.getDefault().unregister(this);
        unregisterConnectivityBroadcasts();
        boolean wasQuerying = querier != null;
        stop();
        // Turns the last OnWeatherQueried into a QueryStatus with inQuerying false, so the sticky
        // status does not stay stuck at "querying" after shutdown.
        if (wasQuerying) {
            weatherQueriedToQueryStatus(EventBus.getDefault().getStickyEvent(Event.OnWeatherQueried.class));
        }
    }

    private void registerConnectivityBroadcasts() {
        if (deviceStateReceiver != null) return;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        deviceStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // Each time the network comes back it tries a non-forced start. Because start
                    // still applies the interval check, a reconnect alone triggers a fetch only
                    // when the data is due.
                    if (isNetConnected()) {
                        Log.i(TAG, "net connectivity valid");
                        start(false, null);
                    } else {
                        Log.i(TAG, "net connectivity invalid");
                    }
                }
            }

        };
        context.registerReceiver(deviceStateReceiver, intentFilter);
    }

    /**
     * Looks up the ConnectivityManager once under the lock and caches it. It reports false when
     * the system service is unavailable or there is no active connected network.
     */
    private boolean isNetConnected() {
        synchronized (this) {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            if (connectivityManager == null) return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private void unregisterConnectivityBroadcasts() {
        if (deviceStateReceiver != null) {
            context.unregisterReceiver(deviceStateReceiver);
            deviceStateReceiver = null;
        }
    }

    /**
     * Sticky, so the latest connection state applies as soon as onCreate registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onDeviceConnectivity(MessageEvent.DeviceConnectivity event) {
        // state: 2 已连接, 0 已断开
        isDeviceConnected = event.state == 2;
        // Only state 0 clears the hourly flag and stops work; any other non-2 state just marks the
        // device as not connected and leaves a running querier alone.
        if (event.state == 2) {
            Log.v(TAG, "onDeviceConnectivity: STATE_CONNECTED");
        } else if (event.state == 0) {
            Log.v(TAG, "onDeviceConnectivity: STATE_DISCONNECTED, stop request");
            // Forces start to wait for fresh compat info after the next connection, since the old
            // device's capability may not apply.
            deviceIsHourlyWeather = null;
            stop();
        }
    }

    /**
     * Only the first compat info after a reset is used, while the flag is still null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onWeatherCompatInfo(MessageEvent.WeatherCompatInfo event) {
        Log.i(TAG, "onWeatherCompatInfo: WeatherCompatInfo.devType=" + event.devType + ", compat=\"" + event.compat + "\"");
        // 根据兼容信息判断设备是否支持逐小时天气
        if (deviceIsHourlyWeather == null) {
            // A devType other than MTK or BLE leaves the flag null, so the posted request ends at
            // the "wait compat info" check and a later compat event is considered again.
            switch (event.devType) {
                case MTK:
                    deviceIsHourlyWeather = "3".equals(event.compat);
                    break;
                case BLE:
                    deviceIsHourlyWeather = "4".equals(event.compat);
                    break;
            }
            // Posted instead of calling start directly; with MAIN_ORDERED it is queued and handled
            // on the main thread after this handler returns.
            EventBus.getDefault().post(new Event.QueryRequest(false, null));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onQueryRequest(Event.QueryRequest request) {
        Log.v(TAG, "onQueryRequest: Event.QueryRequest.force=" + request.force + " clearRequireHourlyWeather=" + request.clearRequireHourlyWeather);
        start(request.force, request.clearRequireHourlyWeather);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onWeatherQueried(Event.OnWeatherQueried event) {
        // OnWeatherQueried is posted sticky, but EventBus also delivers it to this registered
        // subscriber. Each result is therefore mirrored into QueryStatus with inQuerying false.
        weatherQueriedToQueryStatus(event);
    }

    /**
     * With no earlier result (a null event), all flags in the status come out false.
     */
    private void weatherQueriedToQueryStatus(Event.OnWeatherQueried event) {
        postStickyQueryStatus(/*inQuerying*/false, event != null ? event.success : false,
                event != null ? event.hasValidData : false, event != null ? event.hasLocation : false);
    }

    /**
     * 开始
     *
     * @param force                      是否强制请求，忽略上次查询时间间隔判断
     * @param clearRequireHourlyWeather  非空时覆盖设备是否支持逐小时天气的状态
     */
    private void start(boolean force, Boolean clearRequireHourlyWeather) {
        // Gate order: device connected, then the hourly override, then a known capability, then
        // network, then no query in flight, then the interval. Any failing gate returns without
        // scheduling anything.
        Log.v(TAG, "start: force=" + force + " clearRequireHourlyWeather=" + clearRequireHourlyWeather);
        if (!isDeviceConnected) {
            Log.i(TAG, "start: device not connect");
            return;
        }
        // The override is applied before the null check, so a QueryRequest can supply the
        // capability without compat info, but only while the device is connected.
        if (clearRequireHourlyWeather != null) {
            deviceIsHourlyWeather = clearRequireHourlyWeather;
        }
        Log.i(TAG, "start: deviceIsHourlyWeather=" + deviceIsHourlyWeather);
        if (deviceIsHourlyWeather == null) { // 无效状态
            Log.i(TAG, "start: wait compat info");
            return;
        }
        if (!isNetConnected()) {
            Log.i(TAG, "start: net connectivity invalid");
            return;
        }
        // INTERVAL_QUERY is a static shared by all instances and is recomputed on every start:
        // 1,800,000 ms for hourly devices and 3,600,000 ms otherwise.
        INTERVAL_QUERY = deviceIsHourlyWeather ? INTERVAL_QUERY2 : INTERVAL_QUERY1;
        Event.QueryStatus status = EventBus.getDefault().getStickyEvent(Event.QueryStatus.class);
        // Checks both the sticky status and the querier field, so either marker blocks a second
        // concurrent run.
        if (status != null && status.inQuerying) {
            Log.i(TAG, "start: already in querying");
            return;
        }

        if (querier != null) {
            Log.i(TAG, "start: Querier already started");
            return;
        }

        /// 手机端距离上次同步超过多久才可以跟手表同步一次
        // 计算当前时间与上次查询时间的差值
        long now = System.currentTimeMillis();
        // Example: on an hourly device, a last success 600,000 ms ago gives a diff below
        // 1,800,000, so the else branch runs and schedules the timer in 1,200,000 ms. A diff of 0
        // or below means the clock moved backwards, and that forces a query.
        long diffLastWeatherQuerySuccessTime = now - lastWeatherQuerySuccessTime;
        Log.v(TAG, "onQueryRequest: now=" + now + " lastWeatherQuerySuccessTime=" + lastWeatherQuerySuccessTime +
                " diffLastWeatherQuerySuccessTime=" + diffLastWeatherQuerySuccessTime + "(INTERVAL_QUERY=" + INTERVAL_QUERY + ") force=" + force);

        if (lastWeatherQuerySuccessTime == 0 || diffLastWeatherQuerySuccessTime <= 0 || diffLastWeatherQuerySuccessTime >= INTERVAL_QUERY || force) {
            // 从未查询过
            // 发生时间变更
            // 超出配置的查询间隔
            // 业务需要强制更新
        } else {
            // 正常未到间隔时间直接跳出
            if (clearRequireHourlyWeather != null && clearRequireHourlyWeather) {
                // For a true override it reposts a successful result stamped with the last success
                // time, which onWeatherQueried also turns into QueryStatus. No new data is fetched
                // for this.
                EventBus.getDefault().postSticky(new Event.OnWeatherQueried(true, new Date(lastWeatherQuerySuccessTime), true, true));
            } else {
                // Otherwise it republishes the last known result, so listeners see "not querying"
                // together with that result's flags.
                weatherQueriedToQueryStatus(EventBus.getDefault().getStickyEvent(Event.OnWeatherQueried.class));
            }
            // hasMessages matches on both what and the timerTask object, so this avoids stacking a
            // second pending refresh.
            if (handler.hasMessages(Handler.EXEC_RUN, timerTask)) {
                Log.v(TAG, "start: wait next time request");
            } else {
                // The delay is always positive here, because this branch only runs when 0 < diff <
                // INTERVAL_QUERY.
                long delay = INTERVAL_QUERY - diffLastWeatherQuerySuccessTime;
                Log.v(TAG, "start: restart timer for next time request (delayMillis=" + delay + ")");
                handler.runDelayed(timerTask, delay);
            }
            return;
        }

        // Marks the query as running before the Querier starts. The next OnWeatherQueried, which
        // every callback below posts, or onDestroy clears it.
        postStickyQueryStatus(/*inQuerying*/true, /*querySuccess*/false, /*hasValidData*/false, /*hasLocation*/false);

        // The callbacks run in pipeline order: locateSuccess, then querySuccess or queryFail.
        // locateFail replaces both when there is no usable fix. end clears the lock.
        querier = new Querier(this).locateSuccess(aMapLocation -> {
            // 保存用户位置信息
            double latitude = aMapLocation.getLatitude();
            double longitude = aMapLocation.getLongitude();
            // The coordinates are stored as decimal strings built by string concatenation of the
            // doubles.
            UTIL.savePre(context, "weather", "Latitude", latitude + "");
            UTIL.savePre(context, "weather", "Longitude", longitude + "");
            // 保存用户所在城市
            String city = aMapLocation.getCity();
            // A null city is stored as an empty string, which overwrites any earlier city.
            // parseWeather may later replace it with the server's location name.
            city = (city == null) ? "" : city;
            UTIL.savePre(context, "weather", "city", city);
            // 保存用户所在高度(米)
            double altitude = aMapLocation.getAltitude();
            // The altitude is written only when it differs from 0 by more than 0.001 m, so a fix
            // without altitude keeps the previously stored value.
            if (Math.abs(altitude) > 0.001){
                UTIL.savePre(context, "weather", "altitude", altitude + "");
            }
            retryLocateTimerInterval = -1;
            // If the watch disconnected while locating, it posts a failure that still has a
            // location. Returning false then makes the Querier end without calling the server.
            if (!isDeviceConnected) {
                EventBus.getDefault().postSticky(new Event.OnWeatherQueried(false, null, false, true));
            }
            return isDeviceConnected;
        }).locateFail(() -> {
            EventBus.getDefault().postSticky(new Event.OnWeatherQueried(false, null, false, false));
            // Location backoff: 1, 2, 4, 8, 16 and 32 minutes. The seventh failure computes 64
            // minutes, which retry clamps to 60.
            if (retryLocateTimerInterval <= 0) { // init
                retryLocateTimerInterval = INTERVAL_LOCATION_MIN;
            } else { // exp
                // The field keeps doubling after the clamp; only the delay passed to the handler
                // is capped.
                retryLocateTimerInterval *= 2;
            }
            retry(retryLocateTimerInterval);
        }).querySuccess(weather -> {
            // The success time is recorded even when the reply had no weather payload, so such
            // replies wait the normal interval instead of entering backoff.
            lastWeatherQuerySuccessTime = System.currentTimeMillis();
            UTIL.savePre(context, "weather", "lastWeatherQuerySuccessTime", lastWeatherQuerySuccessTime + "");
            if (weather != null) {
                try {
                    // A parse exception still counts as a successful request, but it is reported
                    // with hasValidData false and no update time.
                    Date newDate = parseWeather(weather);
                    EventBus.getDefault().postSticky(new Event.OnWeatherQueried(true, newDate, true, true));
                } catch (Throwable e) {
                    Log.w(TAG, "onQueried: parseWeather: " + e, e);
                    EventBus.getDefault().postSticky(new Event.OnWeatherQueried(true, null, false, true));
                }
            } else {
                // 服务器返回了非天气数据
                EventBus.getDefault().postSticky(new Event.OnWeatherQueried(true, null, false, true));
            }
            retryQueryTimerInterval = -1;
            // Schedules the next periodic refresh without removing an existing timer message
            // first.
            handler.runDelayed(timerTask, INTERVAL_QUERY);
        }).queryFail(() -> {
            EventBus.getDefault().postSticky(new Event.OnWeatherQueried(false, null, false, true));
            if (retryQueryTimerInterval <= 0) { // init
                retryQueryTimerInterval = INTERVAL_SERVER_ERROR;
            } else { // exp
                retryQueryTimerInterval *= 2;
            }
            retry(retryQueryTimerInterval);
        }).end(() -> querier = null).start();
    }

    private void postStickyQueryStatus(boolean inQuerying, boolean querySuccess, boolean hasValidData, boolean hasLocation) {
        EventBus.getDefault().postSticky(new Event.QueryStatus(inQuerying, querySuccess, hasValidData, hasLocation));
    }

    private void retry(long delayMillis) {
        // Both kinds of backoff share these limits, so every retry delay falls between 60,000 and
        // 3,600,000 ms.
        if (delayMillis > INTERVAL_LOCATION_MAX) {
            delayMillis = INTERVAL_LOCATION_MAX;
        } else if (delayMillis < INTERVAL_LOCATION_MIN) {
            delayMillis = INTERVAL_LOCATION_MIN;
        }
        // Removes any pending refresh first, so only the retry timer remains queued.
        handler.removeRun(timerTask);
        handler.runDelayed(timerTask, delayMillis);
    }

    /**
     * Writes the reply into the "weather" preferences and returns the time of the current
     * observation. OnWeatherQueried uses that time as updateTime.
     */
    private Date parseWeather(UniWeatherApi.UniWeather weather) {
        // Key sets kept for the first three days (index 0 to 2), written alongside the indexed
        // keys.
        final String[] date = {"date", "nextdate", "thirddate"};
        final String[] code = {"code", "nextcode", "thirdcode"};
        final String[] low = {"low", "nextlow", "thirdlow"};
        final String[] high = {"high", "nexthigh", "thirdhigh"};
        final String[] ziwaixian = {"ziwaixian", "nextziwaixian", "thirdziwaixian"};
        final String[] qiya = {"qiya", "nextqiya", "thirdqiya"};

        // Every server timestamp is seconds since the epoch. Each one is converted on a clone of
        // this calendar, so all of them are read in the default time zone.
        Calendar datetimeCal = Calendar.getInstance();
        // 保存城市信息
        String cityName = weather.getLocation();
        if (TextUtils.isEmpty(cityName)) {
            // Falls back to the parent city. If both are empty, the city saved from the location
            // fix is kept.
            cityName = weather.getParentCity();
        }
        if (!TextUtils.isEmpty(cityName)) {
            UTIL.savePre(context, "weather", "city", cityName);
        }
        // 以下信息全部保存
        // 当前天气
        UniWeatherApi.Current current = weather.getCurrent();
        Calendar currentDayCal = (Calendar) datetimeCal.clone();
        currentDayCal.setTimeInMillis(current.getDatetime() * 1000L);
        Date currentDate = currentDayCal.getTime();
        String currentDStr = Utils.DATE_FMT_yyyy_MM_dd.format(currentDate);
        String currentTimeStr = Utils.DATE_FMT_yyyy_MM_dd_HH_mm_ss.format(currentDate);
        UTIL.savePre(context, "weather", "timeOfData", currentTimeStr);
        // Data 10,800,000 ms (3 h) old or older is only logged; it is still stored and returned.
        long gmDiff = datetimeCal.getTimeInMillis() - currentDayCal.getTimeInMillis();
        if (gmDiff >= 3 * 60 * 60 * 1000) {
            Log.w(TAG, "parseWeather: weather response time=" + currentTimeStr + " too old (now=" + Utils.DATE_FMT_yyyy_MM_dd_HH_mm_ss.format(datetimeCal.getTime()) + ")");
        }
        String currentTypeStr = "";
        String currentTypeOWStr = "";
        // Math.round rounds halves upward, so 21.5 becomes "22" and -2.5 becomes "-2".
        String currentTemperatureStr = "" + Math.round(current.getTemperature());
        String currentUviStr = "" + Math.round(current.getUvi());
        String currentPressureStr = "" + current.getPressure();
        // The same rounded temperature is stored under both "wendu" and "temp".
        UTIL.savePre(context, "weather", "wendu", currentTemperatureStr);
        UTIL.savePre(context, "weather", "temp", currentTemperatureStr);
        String currentFeelsLikeStr = "" + Math.round(current.getFeelsLike());
        String currentHumidityStr = "" + current.getHumidity();
        String currentWindSpeedStr = "" + Math.round(current.getWindSpeed());
        String currentWindDegStr = "" + current.getWindDeg();
        int currentWeatherCount = current.getWeatherCount();
        // Only the first weather entry is read; with none, the type strings stay empty.
        if (currentWeatherCount > 0) {
            UniWeatherApi.Weather weatherObj = current.getWeather(0);
            if (weatherObj != null) {
                currentTypeStr = "" + weatherObj.getType();
                currentTypeOWStr = "" + weatherObj.getOriginType();
            }
        }
        // 每日天气
        int dailyCount = weather.getDailyCount();
        // The count is stored so readers know how many indexed keys belong to this reply. Keys
        // above the count left from an earlier, longer reply are not removed.
        UTIL.savePre(context, "weather", "dailycount", String.valueOf(dailyCount));
        for (int ii = 0; ii < dailyCount; ++ii) {
            UniWeatherApi.Daily daily = weather.getDaily(ii);
            String dailyDStr = "";
            String dailyTypeStr = "";
            String dailyTypeOWStr = "";
            String dailyLowStr = "";
            String dailyHighStr = "";
            String dailyUviStr = "";
            String dailyPressureStr = "";
            String dailyHumidityStr = "";
            String dailyWindSpeedStr = "";
            String dailyWindDegStr = "";

            // A null entry still writes empty strings, which overwrites that index's old values.
            if (daily != null) {
                Calendar dailyDayCal = (Calendar) datetimeCal.clone();
                dailyDayCal.setTimeInMillis(daily.getDatetime() * 1000L);
                dailyDStr = Utils.DATE_FMT_yyyy_MM_dd.format(dailyDayCal.getTime());
                int dailyWeatherCount = daily.getWeatherCount();
                if (dailyWeatherCount > 0) {
                    UniWeatherApi.Weather weatherObj = daily.getWeather(0);
                    if (weatherObj != null) {
                        dailyTypeStr = "" + weatherObj.getType();
                        dailyTypeOWStr = "" + weatherObj.getOriginType();
                    }
                }
                UniWeatherApi.Temperature temperature = daily.getTemperature();
                if (temperature != null) {
                    dailyLowStr = "" + Math.round(temperature.getMin());
                    dailyHighStr = "" + Math.round(temperature.getMax());
                }
                dailyUviStr = "" + Math.round(daily.getUvi());
                dailyPressureStr = "" + daily.getPressure();
                dailyHumidityStr = "" + daily.getHumidity();
                dailyWindSpeedStr = "" + Math.round(daily.getWindSpeed());
                dailyWindDegStr = "" + daily.getWindDeg();
                // 使用实时天气补齐当天氛围信息
                if (currentDStr.equals(dailyDStr)) {
                    dailyTypeStr = currentTypeStr;
                    dailyTypeOWStr = currentTypeOWStr;
                    dailyUviStr = currentUviStr;
                    dailyPressureStr = currentPressureStr;
                    dailyHumidityStr = currentHumidityStr;
                    dailyWindSpeedStr = currentWindSpeedStr;
                    dailyWindDegStr = currentWindDegStr;
                }
            }
            // Days beyond index 2 are written only under the indexed keys.
            if (ii < 3) {
                UTIL.savePre(context, "weather", date[ii], dailyDStr);
                UTIL.savePre(context, "weather", code[ii], dailyTypeStr);
                UTIL.savePre(context, "weather", low[ii], dailyLowStr);
                UTIL.savePre(context, "weather", high[ii], dailyHighStr);
                UTIL.savePre(context, "weather", ziwaixian[ii], dailyUviStr);
                UTIL.savePre(context, "weather", qiya[ii], dailyPressureStr);
            }
            // Example: ii = 4 writes "date_4", "code_4", "code_open_weather_4", "temp_low_4" and
            // so on.
            final String dateN = "date_" + ii, codeN = "code_" + ii, codeONN = "code_open_weather_" + ii,
                    lowN = "temp_low_" + ii, highN = "temp_high_" + ii, uviN = "uv_" + ii, pressureN = "pressure_" + ii;
            UTIL.savePre(context, "weather", dateN, dailyDStr);
            UTIL.savePre(context, "weather", codeN, dailyTypeStr);
            UTIL.savePre(context, "weather", codeONN, dailyTypeOWStr);
            UTIL.savePre(context, "weather", lowN, dailyLowStr);
            UTIL.savePre(context, "weather", highN, dailyHighStr);
            UTIL.savePre(context, "weather", uviN, dailyUviStr);
            UTIL.savePre(context, "weather", pressureN, dailyPressureStr);
            UTIL.savePre(context, "weather", "humidity_" + ii, dailyHumidityStr);
            UTIL.savePre(context, "weather", "windSpeed_" + ii, dailyWindSpeedStr);
            UTIL.savePre(context, "weather", "windDeg_" + ii, dailyWindDegStr);
        }
        // 每小时天气
        int hourlyCount = weather.getHourlyCount();
        // As with the daily data, hourly keys above the new count keep their old values.
        UTIL.savePre(context, "weather", "hourlycount", String.valueOf(hourlyCount));
        for (int ii = 0; ii < hourlyCount; ++ii) {
            UniWeatherApi.Hourly hourly = weather.getHourly(ii);
            String hourlyDStr = "";
            String hourlyHStr = "";
            String hourlyTemperatureStr = "";
            String hourlyTypeStr = "";
            String hourlyFeelsLikeStr = "";
            String hourlyUviStr = "";
            String hourlyHumidityStr = "";
            String hourlyPressureStr = "";
            String hourlyWindSpeedStr = "";
            String hourlyWindDegStr = "";
            if (hourly != null) {
                Calendar hourlyDayCal = (Calendar) datetimeCal.clone();
                hourlyDayCal.setTimeInMillis(hourly.getDatetime() * 1000L);
                hourlyDStr = Utils.DATE_FMT_yyyy_MM_dd.format(hourlyDayCal.getTime());
                // The hour is stored as 0 to 23 without padding, for example "7".
                hourlyHStr = "" + hourlyDayCal.get(Calendar.HOUR_OF_DAY);
                hourlyTemperatureStr = "" + Math.round(hourly.getTemperature());
                int hourlyWeatherCount = hourly.getWeatherCount();
                if (hourlyWeatherCount > 0) {
                    UniWeatherApi.Weather weatherObj = hourly.getWeather(0);
                    if (weatherObj != null) {
                        hourlyTypeStr = "" + weatherObj.getType();
                    }
                }
                hourlyFeelsLikeStr = "" + Math.round(hourly.getFeelsLike());
                hourlyUviStr = "" + Math.round(hourly.getUvi());
                hourlyHumidityStr = "" + hourly.getHumidity();
                hourlyPressureStr = "" + hourly.getPressure();
                hourlyWindSpeedStr = "" + Math.round(hourly.getWindSpeed());
                hourlyWindDegStr = "" + hourly.getWindDeg();
                // 使用实时天气补齐当前小时氛围信息
                int currentHour = currentDayCal.get(Calendar.HOUR_OF_DAY);
                int hourlyHour = hourlyDayCal.get(Calendar.HOUR_OF_DAY);
                // The current slot matches on the same date string and the same hour. For example,
                // an observation at 14:40 replaces the 14:00 slot of that day. Unlike the daily
                // case, the temperature and feels-like values are replaced too.
                if (currentDStr.equals(hourlyDStr) && currentHour == hourlyHour) {
                    hourlyTypeStr = currentTypeStr;
                    hourlyUviStr = currentUviStr;
                    hourlyTemperatureStr = currentTemperatureStr;
                    hourlyPressureStr = currentPressureStr;
                    hourlyHumidityStr = currentHumidityStr;
                    hourlyFeelsLikeStr = currentFeelsLikeStr;
                    hourlyWindSpeedStr = currentWindSpeedStr;
                    hourlyWindDegStr = currentWindDegStr;
                }
            }
            // Hourly slots store only the primary weather type, with no original-type key like the
            // daily "code_open_weather_".
            String hourlydate = "hourlydate_" + ii, hourlyhour = "hourlyhour_" + ii,
                    hourlytemp = "hourlytemp_" + ii, hourlycode = "hourlycode_" + ii;
            UTIL.savePre(context, "weather", hourlydate, hourlyDStr);
            UTIL.savePre(context, "weather", hourlyhour, hourlyHStr);
            UTIL.savePre(context, "weather", hourlytemp, hourlyTemperatureStr);
            UTIL.savePre(context, "weather", hourlycode, hourlyTypeStr);
            UTIL.savePre(context, "weather", "hourlyFeelsLike_" + ii, hourlyFeelsLikeStr);
            UTIL.savePre(context, "weather", "hourlyUv_" + ii, hourlyUviStr);
            UTIL.savePre(context, "weather", "hourlyHumidity_" + ii, hourlyHumidityStr);
            UTIL.savePre(context, "weather", "hourlyPressure_" + ii, hourlyPressureStr);
            UTIL.savePre(context, "weather", "hourlyWindSpeed_" + ii, hourlyWindSpeedStr);
            UTIL.savePre(context, "weather", "hourlyWindDeg_" + ii, hourlyWindDegStr);
        }
        return currentDate;
    }

    /**
     * Clears the field before stopping, so the start gate is open again. If a fix is still
     * pending, tmp.stop reports it through locateFail, which posts a failure and schedules a
     * retry. The removeRun that follows cancels that retry and any periodic timer.
     */
    private void stop() {
        Querier tmp = querier;
        querier = null;
        if (tmp != null) {
            // Stopping reaches only the location step; once the HTTP request has been sent, its
            // callbacks still run when it completes.
            tmp.stop();
        }
        handler.removeRun(timerTask);
    }


    /// 弱引用持有者，防止内存泄漏
    private static class Handler<T> extends android.os.Handler {
        /**
         * The single message code; the Runnable travels in msg.obj, so removal matches on both the
         * code and the object.
         */
        private static final int EXEC_RUN = 0;

        /**
         * Weak, so delayed messages that can stay queued for up to an hour do not keep the owner
         * alive; after it is collected, messages are dropped.
         */
        private final WeakReference<T> ownerRef;

        private Handler(T owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            T owner = ownerRef.get();
            if (owner == null) {
                return;
            }
            switch (msg.what) {
                case EXEC_RUN:
                    // Messages whose obj is not a Runnable are ignored.
                    if (msg.obj instanceof Runnable) {
                        ((Runnable) msg.obj).run();
                    }
                    break;
            }
        }

        /**
         * 延时执行runnable
         *
         * @param runnable    要执行的runnable
         * @param delayMillis 延时
         */
        private void runDelayed(Runnable runnable, long delayMillis) {
            if (runnable == null) return;
            // The message is delivered after delayMillis measured on the uptime clock that
            // sendMessageDelayed uses.
            sendMessageDelayed(obtainMessage(EXEC_RUN, runnable), delayMillis);
        }

        /**
         * 移除待通知的消息队列{@link #EXEC_RUN}中的runnable
         *
         * @param runnable 移除指定runnable通知
         */
        private void removeRun(Runnable runnable) {
            if (runnable == null) return;
            removeMessages(EXEC_RUN, runnable);
        }

    }

    /**
     * A one-shot pipeline: locate, then the onLocated callback, then the query, then onQueried or
     * onQueryFail, then onEnd. The setters return this for chaining, and the manager is held
     * weakly, so most steps stop silently once it is collected.
     */
    private static class Querier implements AMapLocationListener {
        private static final String TAG = "WeatherManager.Querier";

        private final WeakReference<WeatherManager> managerRef;
        /**
         * Guarded by this. It is non-null only while a fix is pending. Whichever of stop and
         * onLocationChanged takes it out destroys it and reports, so only one of them does.
         */
        private AMapLocationClient locationClient;
        /**
         * Its Boolean result decides whether the query step runs.
         */
        private Function<AMapLocation, Boolean> onLocated;
        private Runnable onLocateFail;
        private Consumer<UniWeatherApi.UniWeather> onQueried;
        private Runnable onQueryFail;
        private Runnable onEnd;

        public Querier(WeatherManager manager) {
            this.managerRef = new WeakReference<>(manager);
        }

        public Querier locateSuccess(Function<AMapLocation, Boolean> onLocated) {
            this.onLocated = onLocated;
            return this;
        }

        public Querier locateFail(Runnable onLocateFail) {
            this.onLocateFail = onLocateFail;
            return this;
        }

        public Querier querySuccess(Consumer<UniWeatherApi.UniWeather> onQueried) {
            this.onQueried = onQueried;
            return this;
        }

        public Querier queryFail(Runnable onQueryFail) {
            this.onQueryFail = onQueryFail;
            return this;
        }

        public Querier end(Runnable onEnd) {
            this.onEnd = onEnd;
            return this;
        }

        /**
         * Only starts locating; the location listener drives everything after that.
         */
        public Querier start() {
            locate();
            return this;
        }

        public void stop() {
            AMapLocationClient client;
            synchronized (this) {
                client = locationClient;
                locationClient = null;
            }
            if (client != null) {
                client.stopLocation();
                client.onDestroy();

                // Reported as a location failure followed by the end, so the manager's lock is
                // released and a result is posted.
                onLocated(null);
                onEnd();
            }
        }

        /**
         * Creates a client only when none exists; if one is already pending, nothing happens and
         * that client's own callback will report.
         */
        private void locate() {
            WeatherManager manager = managerRef.get();
            if (manager == null) {
                Log.i(TAG, "locate: WeakReference already release!");
                return;
            }

            boolean newPositioningFail = false;
            AMapLocationClient client = null;
            synchronized (this) {
                if (locationClient == null) {
                    try {
                        client = new AMapLocationClient(manager.context);
                        locationClient = client;
                    } catch (Throwable e) {
                        Log.w(TAG, "locate: new AMapLocationClient: " + e);
                        newPositioningFail = true;
                    }
                }
            }
            if (client != null) {
                // 关闭后台定位
                client.disableBackgroundLocation(true);
                // 设置定位监听
                client.setLocationListener(this);
                // 设置定位参数
                AMapLocationClientOption option = new AMapLocationClientOption();
                // 低功耗定位模式
                option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                option.setSensorEnable(true);
                option.setGpsFirst(true);
                // 获取详细的地址信息
                option.setNeedAddress(true);
                // 只定位一次
                option.setOnceLocation(true);
                // Once-location mode gives a single callback, which is why onLocationChanged
                // destroys the client each time.
                client.setLocationOption(option);
                Log.v(TAG, "LocationClient.startLocation() ...");
                client.startLocation();
            } else {
                // Only a construction failure reports here. A missing manager or an already
                // pending client returns without any callback.
                if (newPositioningFail) {
                    onLocated(null);
                    onEnd();
                }
            }
        }

        /**
         * Takes ownership of the client under the lock and tears it down before checking the
         * coordinates.
         */
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            WeatherManager manager = managerRef.get();
            if (manager == null) {
                Log.i(TAG, "onLocationChanged: WeakReference already release!");
                return;
            }
            Log.i(TAG, "onLocationChanged: " + aMapLocation);
            Log.i(TAG, "onLocationChanged: altitude=" + aMapLocation.getAltitude());
            AMapLocationClient client;
            synchronized (this) {
                client = locationClient;
                locationClient = null;
            }
            if (client != null) {
                client.stopLocation(); // 停止定位
                client.onDestroy(); // 销毁定位客户端
            }
            double latitude = aMapLocation.getLatitude();
            double longitude = aMapLocation.getLongitude();
            // Rejects out-of-range coordinates and any fix within 0.000001 degrees of 0 on either
            // axis. A fix at (0, 0), or at latitude 91, is reported as a location failure.
            if (!(latitude >= -90 && latitude <= +90 &&
                    longitude >= -180 && longitude <= +180 &&
                    // 过滤无效位置(0,0)
                    Math.abs(latitude) > 0.000001 &&
                    Math.abs(longitude) > 0.000001)) {
                onLocated(null);
                onEnd();
                return;
            }
            // Queries only when the success callback returns true, which here means the watch is
            // still connected.
            if (onLocated(aMapLocation)) {
                query(aMapLocation, latitude, longitude);
            } else {
                onEnd();
            }
        }

        private void query(AMapLocation aMapLocation, double latitude, double longitude) {
            WeatherManager manager = managerRef.get();
            if (manager == null) {
                Log.i(TAG, "query: WeakReference already release!");
                return;
            }
            try {
                String uniId = UniId.get(manager.context);
                Locale locale;
                if (Build.VERSION.SDK_INT >= 24) {
                    locale = manager.context.getResources().getConfiguration().getLocales().get(0);
                } else {
                    locale = manager.context.getResources().getConfiguration().locale;
                }
                String localeStr = locale.getLanguage() + "_" + locale.getCountry();
                // Example: "zh_TW" gives "cn", while "en_US" and "fr_FR" give "en".
                String lang = localeStr.toLowerCase().contains("zh") ? "cn" : "en";
                String deviceBtAddr = SharedPreUtil.getDeviceAddress(manager.context);
                String deviceBtName = SharedPreUtil.getDeviceName(manager.context);
                String devAdaptiveNumber = "" + SharedPreUtil.getAdaptationNumber(manager.context);
                String deviceVersion = SharedPreUtil.getDeviceVersion(manager.context);
                ParameterHelper parameterHelper = new ParameterHelper.Builder()
                        .addParameter("latitude", Double.toString(latitude), true)
                        .addParameter("longitude", Double.toString(longitude), true)
                        .addParameter("lang", lang, true)
                        .addParameter("uniId", uniId, true)
                        .addParameter("packageName", manager.context.getPackageName(), true)
                        .addParameter("appName", manager.context.getString(R.string.app_name), true)
                        .addParameter("appVersion", "3.4.10", true)
                        .addParameter("appBuild", "1488", true)
                        .addParameter("osModel", Build.MODEL, true)
                        .addParameter("osManufacturer", Build.MANUFACTURER, true)
                        .addParameter("osLanguage", localeStr, true)
                        .addParameter("osVersion", Build.VERSION.RELEASE, true)
                        .addParameter("osSdkInt", Integer.toString(Build.VERSION.SDK_INT), true)
                        .addParameter("deviceBtAddr", deviceBtAddr, true)
                        .addParameter("deviceBtName", deviceBtName, true)
                        .addParameter("devAdaptiveNumber", devAdaptiveNumber, true)
                        .addParameter("deviceVersion", deviceVersion, true)
                        .build();
                // A reply whose data case is not UNIWEATHER counts as a success with null weather.
                // Only a thrown error counts as a failure and triggers backoff.
                RetrofitFactory.weatherApi.weather(parameterHelper.toMap())
                        .subscribeOn(Schedulers.io())
                        .subscribe(message -> {
                            // If the manager has been collected, it returns without onEnd, so no
                            // further callbacks run.
                            if (managerRef.get() == null) {
                                Log.i(TAG, "query: onNext: WeakReference already release!");
                                return;
                            }
                            if (message.getDataCase() != UniWeatherApi.Message.DataCase.UNIWEATHER) {
                                Log.i(TAG, "query: errCode=" + message.getErrCode() + " errMessage=" + message.getErrMessage());
                                onQueried(true, null);
                            } else {
                                UniWeatherApi.UniWeather weather = message.getUniWeather();
                                Log.v(TAG, "query: errCode=" + message.getErrCode() +
                                        " errMessage=" + message.getErrMessage() +
                                        "county=" + weather.getCounty() +
                                        ", parentCity=" + weather.getParentCity() +
                                        ", adminArea=" + weather.getAdminArea() +
                                        ", location=" + weather.getLocation() +
                                        ":\nweather=\n" + weather);
                                onQueried(true, weather);
                            }
                            onEnd();
                        }, throwable -> {
                            if (managerRef.get() == null) {
                                Log.i(TAG, "query: onError: WeakReference already release! :" + throwable, throwable);
                                return;
                            }
                            Log.w(TAG, "query: " + throwable, throwable);
                            onQueried(false, null);
                            onEnd();
                        });
            } catch (Throwable e) {
                Log.w(TAG, "query: " + e, e);
                onQueried(false, null);
                onEnd();
            }
        }

        /**
         * Null routes to onLocateFail and returns false; a non-null fix with no success callback
         * also returns false, which ends the pipeline.
         */
        private boolean onLocated(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                if (onLocated != null) {
                    return onLocated.apply(aMapLocation);
                }
            } else {
                if (onLocateFail != null) {
                    onLocateFail.run();
                }
            }
            return false;
        }

        /**
         * A true flag routes to the success callback with the weather, which may be null; false
         * routes to the failure callback.
         */
        private void onQueried(boolean retry, UniWeatherApi.UniWeather weather) {
            if (retry) {
                if (onQueried != null) {
                    onQueried.accept(weather);
                }
            } else {
                if (onQueryFail != null) {
                    onQueryFail.run();
                }
            }

        }

        /**
         * Releases the manager's lock through the end callback when one is set.
         */
        private void onEnd() {
            if (onEnd != null) {
                onEnd.run();
            }
        }
    }

    /**
     * Event types exchanged over EventBus; the manager both posts and receives several of them.
     */
    public final static class Event {

        /**
         * force skips the interval check. A non-null clearRequireHourlyWeather overwrites the
         * capability, and when it is true inside the interval it reposts the last success.
         */
        public final static class QueryRequest {
            public final boolean force;
            public final Boolean clearRequireHourlyWeather;

            public QueryRequest(boolean force, Boolean clearRequireHourlyWeather) {
                this.force = force;
                this.clearRequireHourlyWeather = clearRequireHourlyWeather;
            }
        }

        /**
         * Sticky
         */
        public final static class QueryStatus {
            /**
             * 是否正在查询
             */
            public final boolean inQuerying;
            /**
             * 同步成功(仅表示请求天气数据成功(不表示天气数据有效))
             */
            public final boolean querySuccess;
            /**
             * 天气数据有效
             */
            public final boolean hasValidData;
            /**
             * 请求状态:是否获取位置
             */
            public final boolean hasLocation;

            /**
             * Posted sticky; inQuerying is true only between a launched query and the next
             * OnWeatherQueried or onDestroy.
             */
            public QueryStatus(boolean inQuerying,
                               boolean querySuccess, boolean hasValidData, boolean hasLocation) {
                this.inQuerying = inQuerying;
                this.querySuccess = querySuccess;
                this.hasValidData = hasValidData;
                this.hasLocation = hasLocation;
            }
        }

        /**
         * Sticky
         */
        public final static class OnWeatherQueried {
            /**
             * 同步成功(仅表示请求天气数据成功(不表示天气数据有效))
             */
            public final boolean success;
            /**
             * 天气数据的时间
             */
            public final Date updateTime;
            /**
             * 天气数据有效
             */
            public final boolean hasValidData;
            /**
             * 请求状态:是否获取位置
             */
            public final boolean hasLocation;

            /**
             * Posted combinations: (true, time, true, true) for a parsed reply; (true, null,
             * false, true) for a non-weather reply or a parse error; (false, null, false, true)
             * for a server failure or a disconnect after the fix; and (false, null, false, false)
             * when locating fails.
             */
            public OnWeatherQueried(boolean success, Date updateTime, boolean hasValidData, boolean hasLocation) {
                this.success = success;
                this.updateTime = updateTime;
                this.hasValidData = hasValidData;
                this.hasLocation = hasLocation;
            }

        }

        public static final class OnElevationQueried {
            public final boolean success;

            public OnElevationQueried(boolean success) {
                this.success = success;
            }
        }
    }
}
