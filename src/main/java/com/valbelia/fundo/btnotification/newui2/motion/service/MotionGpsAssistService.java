/*
 * Runs as a foreground service that supplies phone GPS to a connected watch during a workout
 * started on the watch. It starts location updates and answers the watch's GPS-assist request
 * once: with 1 when a usable fix arrives, or with 0 after a 10-second timeout. Each accepted fix
 * is stored in the database, keyed by device address and sport start time. EventBus events from
 * the rest of the app set the start time and drive the pause, resume and end states held in
 * mStatus. On end it sums distance from the stored fixes, sends duration, distance and pace by the
 * protocol of the stored watch type, deletes the session's rows and stops itself, while a
 * five-minute keep timer can also tear the session down.
 */
package com.valbelia.fundo.btnotification.newui2.motion.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.obvelio.base.HandlerMain;
import com.obvelio.fundo.Callback;
import com.obvelio.fundo.CallbackMtk;
import com.obvelio.fundo.FunDo;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.conn.Cmd;
import com.valbelia.bluetooth.conn.Conn;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.bluetooth.pkt.mtk.MtkPkt;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui2.motion.MotionUtils;
import com.valbelia.fundo.btnotification.newui2.motion.map.AMapLocationManager;
import com.pelrinor.bluetoothgyl.BluetoothMtkChat;
import com.pelrinor.map.bean.GetPoint;
import com.pelrinor.map.utils.PositionUtil;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GPSInterconn;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.DaoMaster;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.DaoSession;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.GPSInterconnDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MotionGpsAssistService extends Service {
    private static final String TAG = MotionGpsAssistService.class.getSimpleName();
    private static final String NOTIFICATION_CHANNEL_ID = "Motion_Gps_Assist_Notification";
    private static final int NOTIFICATION_ID = 2020;
    /**
     * Five minutes (300,000 ms) without a matching keep event, or after a disconnect, before
     * KeepTimeOutRunnable stops location, deletes the session's rows and stops the service.
     */
    private static final int TIME_OUT_KEEP                  = 5*60*1000;
    /**
     * Ten seconds (10,000 ms) after startSport for a successful fix to arrive; otherwise
     * LocationTimeOutRunnable answers the assist request with 0.
     */
    private static final int TIME_OUT_LOCATION              = 10*1000;

    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;

    private AMapLocationManager mAMapLocationManager;

    /**
     * Set once buildNotification has registered the channel, so later calls on API 26 and above
     * reuse it instead of creating it again.
     */
    private boolean mIsCreateChannel;
    private NotificationManager mNotificationManager;

    // 0 = stopped, 1 = running, 2 = paused, 3 = resumed
    private int mStatus = 0;

    /**
     * Start of the watch's workout in epoch milliseconds, built from the sticky GPSAssistEvent. It
     * is also the key of the stored fixes and the value keep events must match.
     * checkSportStartTime, rspGpsAssist and the location listener treat 0 or less as no session.
     */
    private long mSportStartTime;
    /**
     * Running totals kept in memory from fixes at least 10 m apart; the end report instead
     * recomputes distance from the database rows.
     */
    private double mDistance;
    private double mCalorie;
    private int mDuration;
    private int mPaceSecond;
    /**
     * Kept points in map coordinates, whose last entry is the reference for the 10 m threshold;
     * mLatList and mLonList hold the same points after conversion.
     */
    private List<LatLng> mAMapLatLngList = new ArrayList<>();
    private List<Double> mLatList = new ArrayList<>();
    private List<Double> mLonList = new ArrayList<>();
    private List<Double> mAltitudeList = new ArrayList<>();
    private List<Integer> mPaceList = new ArrayList<>();
    private List<Integer> mStrideFrequencyList = new ArrayList<>();

    private boolean mIsLocationEnabled;
    /**
     * Set the first time either a fix or the location timeout answers the watch, and never cleared
     * here, so the watch gets at most one assist reply per service instance.
     */
    private boolean mIsRspGpsAssist;
    /**
     * Stops repeated disconnect events from restarting the keep countdown; cleared again on
     * reconnect.
     */
    private boolean mDisconnected;

    private HandlerMain<MotionGpsAssistService> mHandler = new HandlerMain<>(this);
    private LocationTimeOutRunnable mLocationTimeOutRunnable = new LocationTimeOutRunnable();
    private KeepTimeOutRunnable mKeepTimeOutRunnable = new KeepTimeOutRunnable();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    /**
     * Each start request shows the foreground notification and restarts location with a fresh
     * 10-second timeout. START_STICKY asks the system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        startForeground(NOTIFICATION_ID, buildNotification(this, getResources().getString(R.string.gps_location_text)));
        startSport(true);
        return START_STICKY;
    }

    /**
     * Pending timeouts are cancelled before the location client is released, so neither runnable
     * runs after teardown. destroyLocation nulls the manager, so any later start or stop call does
     * nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationTimeOutRunnable != null) {
            mHandler.removeCallbacks(mLocationTimeOutRunnable);
        }
        if (mKeepTimeOutRunnable != null) {
            mHandler.removeCallbacks(mKeepTimeOutRunnable);
        }
        mHandler.removeCallbacksAndMessages(null);
        stopLocation();
        destroyLocation();
        unRegisterEventBus();
    }

    /**
     * Ends without sending a summary or deleting stored fixes: only the state is reset and the
     * service stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onGPSAssistForceEndEvent(MessageEvent.MotionEvent.GpsAssistForceEndEvent event) {
        if (event == null) {
            return;
        }
        doEndSport();
    }

    /**
     * Pause and resume only change mStatus, and only when the event comes from the device. The
     * listener drops fixes while the state is 2 and accepts them again at 3.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onPauseMotionEvent(MessageEvent.MotionEvent.PauseMotionEvent event) {
        Log.d(TAG, "onPauseMotionEvent");
        if (event == null) {
            return;
        }
        pauseSport(event.fromDevice);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onResumeMotionEvent(MessageEvent.MotionEvent.ResumeMotionEvent event) {
        Log.d(TAG, "onResumeMotionEvent");
        if (event == null) {
            return;
        }
        resumeSport(event.fromDevice);
    }

    /**
     * Takes the reporting path, which sends the summary and deletes this session's rows, but only
     * when fromDevice is true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onStopMotionEvent(MessageEvent.MotionEvent.StopMotionEvent event) {
        Log.d(TAG, "onStopMotionEvent");
        if (event == null) {
            return;
        }
        endSport(event.fromDevice);
    }

    /**
     * Sticky, so an event posted before the service existed is delivered when init registers with
     * EventBus, which happens in onCreate before the first onStartCommand. The month goes straight
     * into Calendar.set and is therefore read as 0-based, the same form checkSportStartTime
     * compares against.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGPSAssistEvent(MessageEvent.MotionEvent.GPSAssistEvent event) {
        Log.d(TAG, "onGPSAssistEvent");
        if (event == null) {
            return;
        }
        // Wipes the previous session's totals, lists and start time before the new start time is
        // set.
        clearData();
        Calendar calendar = Calendar.getInstance();
        calendar.set(event.year, event.month, event.day,
                event.hour, event.minute, event.second);
        // Zeroing the milliseconds makes the same event fields always give the same key, which the
        // database queries match exactly.
        calendar.set(Calendar.MILLISECOND, 0);
        mSportStartTime = calendar.getTimeInMillis();
    }

    /**
     * Treated as a device-side end, so it always reports and clears.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onNotifyGPSAssistEndEvent(MessageEvent.MotionEvent.NotifyGPSAssistEndEvent event) {
        Log.d(TAG, "onNotifyGPSAssistEndEvent");
        if (event == null) {
            return;
        }
        endSport(true);
    }

    /**
     * An unbound device ends the session at once, without a summary. Otherwise state 2 cancels the
     * keep countdown and state 0 starts it, so the service survives a disconnect of up to five
     * minutes. Other states are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDeviceConnectivity(MessageEvent.DeviceConnectivity ev) {
        if (ev == null) {
            return;
        }
        if (ev.bounded == false) {
            Log.d(TAG, "onDeviceConnectivity: ev.bounded is false");
            stopLocation();
            clearGpsData(mSportStartTime);
            stopSelf();
        } else {
            switch (ev.state) {
                case 2: // connected
                    mDisconnected = false;
                    mHandler.removeCallbacks(mKeepTimeOutRunnable);
                    break;
                case 0: // disconnected
                    // Only the first disconnect arms the timer; a second state-0 event before a
                    // reconnect leaves the running countdown as it is.
                    if (!mDisconnected) {
                        mDisconnected = true;
                        mHandler.removeCallbacks(mKeepTimeOutRunnable);
                        mHandler.postDelayed(mKeepTimeOutRunnable, TIME_OUT_KEEP);
                    }
                    break;
            }
        }
    }

    /**
     * Keep events re-arm the five-minute countdown only when their timestamp matches the current
     * start time field by field; a keep event for another session is ignored. Example: with a
     * start of 10:00:05, a keep event stamped 10:00:05 pushes teardown to five minutes from now.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onGpsAssistKeepEvent(MessageEvent.MotionEvent.GPSAssistKeepEvent event) {
        if (event == null) {
            return;
        }
        if (checkSportStartTime(event.year, event.month, event.day,
                event.hour, event.minute, event.second)) {
            mHandler.removeCallbacks(mKeepTimeOutRunnable);
            mHandler.postDelayed(mKeepTimeOutRunnable, TIME_OUT_KEEP);
        }
    }

    /**
     * Tracks whether location is enabled; while it is false the listener discards every fix, so no
     * fix can produce the assist reply.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onGpsProviderChangeEvent(MessageEvent.MotionEvent.GPSProviderEvent event) {
        if (event == null) {
            return;
        }
        Log.d(TAG, "onGpsProviderChangeEvent: enabled = " + event.isEnabled);
        mIsLocationEnabled = event.isEnabled;
    }

    /**
     * Returns false when no session is set. Otherwise it splits the start time into calendar
     * fields in the default time zone and requires all six to match. The month is compared as
     * Calendar's 0-based value, so the event must use the same numbering as GPSAssistEvent.
     */
    private boolean checkSportStartTime(int year, int month, int day,
                                        int hour, int minute, int second) {
        boolean result = false;
        if (mSportStartTime <= 0) {
            return result;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mSportStartTime);
        int localYear = calendar.get(Calendar.YEAR);
        int localMonth = calendar.get(Calendar.MONTH);
        int localDay = calendar.get(Calendar.DAY_OF_MONTH);
        int localHour = calendar.get(Calendar.HOUR_OF_DAY);
        int localMinute = calendar.get(Calendar.MINUTE);
        int localSecond = calendar.get(Calendar.SECOND);
        if (localYear == year &&
                localMonth == month &&
                localDay == day &&
                localHour == hour &&
                localMinute == minute &&
                localSecond == second) {
            result = true;
        }
        return result;
    }

    /**
     * Only device-initiated starts act. Stopping before starting restarts the location client from
     * a clean state. The 10-second timer is replaced rather than stacked, so repeated start
     * commands leave a single pending timeout.
     */
    private void startSport(boolean fromDevice) {
        Log.d(TAG, "startSport: fromDevice = " + fromDevice);
        if (fromDevice) {
            if (mStatus != 1) {
                mStatus = 1;
            }
            stopLocation();
            startLocation();
            mHandler.removeCallbacks(mLocationTimeOutRunnable);
            mHandler.postDelayed(mLocationTimeOutRunnable, TIME_OUT_LOCATION);
        }
    }

    private void pauseSport(boolean fromDevice) {
        Log.d(TAG, "pauseSport: fromDevice=" + fromDevice);
        if (fromDevice) {
            if (mStatus != 2) {
                mStatus = 2;
            }
        }
    }

    private void resumeSport(boolean fromDevice) {
        Log.d(TAG, "resumeSport: fromDevice=" + fromDevice);
        if (fromDevice) {
            if (mStatus != 3) {
                mStatus = 3;
            }
        }
    }

    /**
     * The start time is copied first because calculateDistanceAndPaceAndResponse sets
     * mSportStartTime to 0, and clearGpsData still needs the old key to find this session's rows.
     */
    private void endSport(boolean fromDevice) {
        Log.d(TAG, "endSport: fromDevice=" + fromDevice);
        if (fromDevice) {
            long startTime = mSportStartTime;
            calculateDistanceAndPaceAndResponse();
            clearGpsData(startTime);
            doEndSport();
        }
    }

    /**
     * Resets the state and stops the service; onDestroy then cancels the timers, releases the
     * location client and leaves EventBus.
     */
    private void doEndSport() {
        if (mStatus != 0) {
            mStatus = 0;
        }
        stopSelf();
    }

    /**
     * Sends 1 for a fix obtained or 0 for a timeout, and is skipped when no session is set. Watch
     * types other than 2 and 3 get nothing. For type 2 the start time is sent back with a 1-based
     * month: a start on March 14 has Calendar.MONTH 2 and is sent as 3.
     */
    private void rspGpsAssist(int result) {
        Log.d(TAG, "rspGpsAssist: result = " + result);
        if (mSportStartTime <= 0) {
            Log.d(TAG, "rspGpsAssist: mSportStartTime");
            return;
        }
        int watchType = SharedPreUtil.getWatchType(this);
        switch (watchType) {
            case 3: // MTK watch
                BluetoothMtkChat.getInstance().retSportAssistReqGpsAssist(
                        String.valueOf(result));
                break;
            case 2: // FunDo protocol watch
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mSportStartTime);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);
                FunDo.with(this)
                        .sportAssistGpsResponse(year, month, day, hour, minute, second, result)
                        .waitResponse(false)
                        .enqueue(new Callback<Boolean>() {
                            @Override
                            public void onDone(BluetoothLeDevice dev, Conn conn, Cmd req, List<Pkt> rsp, Boolean result) {
                                Log.d(TAG, "sportAssistRequest onDone");
                            }

                            @Override
                            public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd req, List<Pkt> rsp) {
                                Log.d(TAG, "sportAssistRequest onUnsupported");
                            }

                            @Override
                            public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd req, Throwable thr) {
                                Log.d(TAG, "sportAssistRequest onFailure");
                            }
                        });
                break;
        }
    }

    /**
     * Sends the end summary in the form the stored watch type needs. Type 3 wraps a string built
     * by BluetoothMtkChat in an MtkPkt and queues it, and type 2 uses the sportAssistSendData
     * request. Any other type sends nothing. Duration is in seconds and distance in whole meters,
     * as computed by the caller.
     */
    private void sportSendData(int duration, int distance, int pace) {
        Log.d(TAG, "sportSendData：duration = " + duration
                + ",distance = " + distance
                + ",pace = " + pace);
        int watchType = SharedPreUtil.getWatchType(this);
        switch (watchType) {
            case 3: // MTK watch
                MtkPkt pkt = MtkPkt.Factory.valueOf(
                        BluetoothMtkChat.getInstance().makeSportAssistSendDataString(
                                duration, distance, pace));
                FunDo.with(this)
                        .buildRequestMtk(pkt)
                        .enqueueMtk(new CallbackMtk() {
                            @Override
                            public void onDone(BluetoothLeDevice dev, com.obvelio.fundo.Conn conn, com.obvelio.fundo.Cmd req, List rsp, Object result) {
                                Log.d(TAG, "sportSendData: onDone");
                            }

                            @Override
                            public void onUnsupported(BluetoothLeDevice dev, com.obvelio.fundo.Conn conn, com.obvelio.fundo.Cmd req, List rsp) {
                                Log.d(TAG, "sportSendData: onUnsupported");
                            }

                            @Override
                            public void onFailure(BluetoothLeDevice dev, com.obvelio.fundo.Conn conn, com.obvelio.fundo.Cmd req, Throwable thr) {
                                Log.d(TAG, "sportSendData: onFailure");
                            }
                        });
                break;
            case 2: // FunDo protocol watch
                FunDo.with(this)
                        .sportAssistSendData(duration, distance, pace)
                        .waitResponse(false)
                        .enqueue(new Callback<Boolean>() {
                            @Override
                            public void onDone(BluetoothLeDevice dev, Conn conn, Cmd req, List<Pkt> rsp, Boolean result) {
                                Log.d(TAG, "sportAssistSendData onDone");
                            }

                            @Override
                            public void onUnsupported(BluetoothLeDevice dev, Conn conn, Cmd req, List<Pkt> rsp) {
                                Log.d(TAG, "sportAssistSendData onUnsupported");
                            }

                            @Override
                            public void onFailure(BluetoothLeDevice dev, Conn conn, Cmd req, Throwable thr) {
                                Log.d(TAG, "sportAssistSendData onFailure");
                            }
                        });
                break;
        }
    }

    /**
     * Runs once from onCreate. The location listener and EventBus are registered here, so the
     * sticky GPSAssistEvent arrives before onStartCommand starts location.
     */
    private void init() {
        Log.d(TAG, "init");
        mDaoMaster = BTNotificationApplication.getDaoMaster(this);
        mDaoSession = BTNotificationApplication.getDaoSession(this);
        checkLocationEnabled();
        mAMapLocationManager = new AMapLocationManager(this);
        mAMapLocationManager.onCreate();
        mAMapLocationManager.registerListener(mLocationListener);
        registerEventBus();
    }

    /**
     * The loop stops at the first enabled provider, so the flag ends true if any provider is
     * enabled and false if all are disabled. With no manager or no providers it keeps its previous
     * value, which is false at creation.
     */
    private void checkLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        List<String> providers = locationManager.getAllProviders();
        if (providers != null && providers.size() > 0) {
            for (String provider :
                    providers) {
                mIsLocationEnabled = locationManager.isProviderEnabled(provider);
                if (mIsLocationEnabled) {
                    Log.d(TAG, "checkLocationEnabled: mIsLocationEnabled is true");
                    break;
                }
            }
        }
    }

    /**
     * On API 26 and above the channel is created once per instance, with lights, vibration, sound
     * and badge turned off so the ongoing notification stays quiet. Older builds use the builder
     * without a channel, and below API 16 getNotification replaces build.
     */
    private Notification buildNotification(Context context, String content) {
        Log.d(TAG, "buildNotification: context = " + context + ",content = " + content);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (!mIsCreateChannel) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        context.getResources().getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setVibrationPattern(new long[] {0});
                channel.setSound(null, null);
                channel.setShowBadge(false);
                mNotificationManager.createNotificationChannel(channel);
                mIsCreateChannel = true;
            }
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_notification_logo)
                .setColor(context.getResources().getColor(R.color.notification_color))
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(content)
                .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= 16) {
            return builder.build();
        }
        return builder.getNotification();
    }

    private void startLocation() {
        Log.d(TAG, "startLocation");
        if (mAMapLocationManager != null) {
            mAMapLocationManager.startLocation();
        }
    }

    private void stopLocation() {
        Log.d(TAG, "stopLocation");
        if (mAMapLocationManager != null) {
            mAMapLocationManager.stopLocation();
        }
    }

    /**
     * Unregisters the listener before destroying the client, then nulls the field so later
     * startLocation or stopLocation calls do nothing.
     */
    private void destroyLocation() {
        Log.d(TAG, "locationDestroy");
        if (mAMapLocationManager != null) {
            mAMapLocationManager.unregisterListener(mLocationListener);
            mAMapLocationManager.onDestroy();
            mAMapLocationManager = null;
        }
    }

    protected void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    protected void unRegisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void clearData() {
        Log.d(TAG, "clearData");
        mAMapLatLngList.clear();
        mLatList.clear();
        mLonList.clear();
        mAltitudeList.clear();
        mPaceList.clear();
        mStrideFrequencyList.clear();
        mDistance = 0d;
        mCalorie = 0d;
        mDuration = 0;
        mPaceSecond = 0;
        mSportStartTime = 0;
    }

    /**
     * Builds the end summary from the stored fixes, not from the in-memory totals. Example: a
     * session started 125,900 ms ago with 350.7 m stored gives duration 125 s and distance 350 m,
     * each truncated, and pace comes from MotionUtils.getPace on the untruncated distance. With no
     * session all three stay 0 and zeros are still sent. The start time is then cleared.
     */
    private void calculateDistanceAndPaceAndResponse() {
        int distance = 0;
        int duration = 0;
        int pace = 0;
        if (mSportStartTime > 0) {
            double d = getDistance(mSportStartTime);
            distance = (int) d;
            duration = (int) ((System.currentTimeMillis() - mSportStartTime) / 1000);
            pace = MotionUtils.getPace(d, duration);
        }
        sportSendData(duration, distance, pace);
        mSportStartTime = 0;
    }

    /**
     * Stores one converted fix per accepted location, tagged with the device address and the
     * session start so clearGpsData and getDistance can find it. The transaction id is fixed at
     * -1.
     */
    private void saveGpsData(long sportStartTime, double latitude, double longitude) {
        if (sportStartTime <= 0 || mDaoSession == null) {
            Log.d(TAG, "saveGpsData: startTime <= 0 or mDaoSession == null");
        }
        String address = SharedPreUtil.getDeviceAddress(this);
        GPSInterconn entity = new GPSInterconn();
        entity.setTransactionId(-1);
        entity.setSportStartTime(new Date(sportStartTime));
        entity.setLocationTime(new Date());
        entity.setLatitude(latitude);
        entity.setLongitude(longitude);
        entity.setMac(address);
        mDaoSession.getGPSInterconnDao().save(entity);
    }

    /**
     * Deletes, in one transaction, the rows for the current device address and the given start
     * time; rows of other sessions or devices are kept.
     */
    private void clearGpsData(long startTime) {
        if (startTime <= 0 || mDaoSession == null) {
            Log.d(TAG, "clearGpsData: startTime <= 0 or mDaoSession == null");
        }
        String address = SharedPreUtil.getDeviceAddress(this);
        List<GPSInterconn> list = mDaoSession.getGPSInterconnDao()
                .queryBuilder()
                .where(GPSInterconnDao.Properties.Mac.eq(address))
                .where(GPSInterconnDao.Properties.SportStartTime.eq(new Date(startTime)))
                .build()
                .list();
        if (list != null) {
            mDaoSession.getGPSInterconnDao().deleteInTx(list);
        }
    }

    /**
     * Sums Location.distanceBetween, in meters, over consecutive rows in the order the query
     * returns them; fewer than two rows gives 0. Example: three rows spaced 40 m and 55 m apart
     * give 95.
     */
    private double getDistance(long startTime) {
        double result = 0d;
        if (startTime <= 0 || mDaoSession == null) {
            Log.d(TAG, "getDistance: startTime <= 0 or mDaoSession == null");
        }
        String address = SharedPreUtil.getDeviceAddress(this);
        List<GPSInterconn> list = mDaoSession.getGPSInterconnDao()
                .queryBuilder()
                .where(GPSInterconnDao.Properties.Mac.eq(address))
                .where(GPSInterconnDao.Properties.SportStartTime.eq(new Date(startTime)))
                .build()
                .list();
        if (list != null && list.size() >= 2) {
            for (int i = 0; i < list.size() - 1; i++) {
                GPSInterconn entity1 = list.get(i);
                GPSInterconn entity2 = list.get(i + 1);
                float[] distance = new float[1];
                Location.distanceBetween(entity1.getLatitude(), entity1.getLongitude(),
                        entity2.getLatitude(), entity2.getLongitude(), distance);
                result += distance[0];
            }
        }
        Log.d(TAG, "getDistance: result = " + result);
        return result;
    }

    /**
     * Checks each update in this order: failed fixes, disabled location, then the state and
     * session checks. The location timeout is cancelled as soon as a successful fix arrives with
     * location enabled, before the state checks are made.
     */
    private AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (location == null || location.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
                return;
            }
            Log.d(TAG, "onLocationChanged");
            if (!mIsLocationEnabled) {
                Log.d(TAG, "onLocationChanged: mIsLocationEnabled is false");
                return;
            }
            if (mLocationTimeOutRunnable != null) {
                mHandler.removeCallbacks(mLocationTimeOutRunnable);
            }
            if (mStatus == 2
                    || mStatus == 0) {
                Log.d(TAG, "onLocationChanged: mStatus is STATUS_PAUSE or STATUS_STOP");
                return;
            }
            if (mSportStartTime <= 0) {
                Log.d(TAG, "onLocationChanged: mSportStartTime <= 0");
                return;
            }
            // The first fix that passes every check answers the assist request with 1.
            if (mIsRspGpsAssist == false) {
                mIsRspGpsAssist = true;
                rspGpsAssist(1);
            }
            LatLng aMapLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            // The converted point is what gets stored and what mLatList and mLonList keep; the
            // distance threshold uses the unconverted map points.
            GetPoint point = PositionUtil.gcj_To_Gps84(aMapLatLng.latitude, aMapLatLng.longitude);
            LatLng baseLatLng = new LatLng(point.getWgLat(), point.getWgLon());
            // Each accepted fix is saved, even one that fails the 10 m test below, so the end
            // summary counts small moves that the in-memory totals skip.
            saveGpsData(mSportStartTime, baseLatLng.latitude, baseLatLng.longitude);
            if (mAMapLatLngList.size() >= 1) {
                LatLng lastLatLng = mAMapLatLngList.get(mAMapLatLngList.size() - 1);
                double distance = MotionUtils.getDistance(lastLatLng, aMapLatLng);
                Log.d(TAG, "onLocationChanged: distance = " + distance);
                // Points under 10 m from the last kept point are left out of the lists and totals.
                // Example: a point 8 m from the last kept one changes nothing; one 12 m away adds
                // 12 to mDistance and becomes the new reference.
                if (distance >= 10) {
                    Log.d(TAG, "onLocationChanged: distance reach the standard");
                    long endTime = System.currentTimeMillis();
                    mDuration = (int) ((endTime - mSportStartTime) / 1000);
                    mDistance += distance;
                    mCalorie = MotionUtils.getCalories(getApplicationContext(), mDistance);
                    mPaceSecond = MotionUtils.getPace(mDistance, mDuration);
                    mPaceList.add(mPaceSecond);
                    double altitude = location.getAltitude();
                    // Only positive altitudes are recorded, so a value of 0 or below is treated as
                    // no reading.
                    if (altitude > 0) {
                        mAltitudeList.add(altitude);
                    }
                    mAMapLatLngList.add(aMapLatLng);
                    mLatList.add(baseLatLng.latitude);
                    mLonList.add(baseLatLng.longitude);
                } else {
                    Log.d(TAG, "onLocationChanged: distance not reach the standard");
                }
            } else {
                // The first fix is only a reference point: it is kept but adds no distance, pace
                // or calories.
                double altitude = location.getAltitude();
                if (altitude > 0) {
                    mAltitudeList.add(altitude);
                }
                mAMapLatLngList.add(aMapLatLng);
                mLatList.add(baseLatLng.latitude);
                mLonList.add(baseLatLng.longitude);
            }
        }
    };

    /**
     * Sends 0 if no fix has answered within the 10 seconds; if a fix already answered, nothing is
     * sent.
     */
    private class LocationTimeOutRunnable implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "LocationTimeOutRunnable: run");
            if (!mIsRspGpsAssist) {
                mIsRspGpsAssist = true;
                rspGpsAssist(0);
            }
        }
    }

    /**
     * Same teardown as an unbound device: location stops, the session's rows are deleted without a
     * summary, and the service stops.
     */
    private class KeepTimeOutRunnable implements Runnable{
        @Override
        public void run() {
            Log.d(TAG, "KeepTimeOutRunnable: run");
            stopLocation();
            clearGpsData(mSportStartTime);
            stopSelf();
        }
    }
}
