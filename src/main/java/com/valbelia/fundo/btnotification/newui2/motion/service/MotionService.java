/*
 * Runs one workout as a foreground service. A one-second handler tick counts duration, location
 * fixes add distance, calorie and pace, step sensors count steps, and accelerometer changes decide
 * whether a location jump counts as real movement. Commands arrive through the start intent and
 * through EventBus events (pause, resume, stop, heart rate), and running totals go back out as
 * EventBus events. Every fifth timer second the state is upserted into a MotionDataEntity cache
 * row keyed by start time, which a later start reloads. On stop the last partial kilometre and
 * minute are folded in, a GpsPointDetailData summary goes to MainService and the cache row is
 * deleted.
 */
package com.valbelia.fundo.btnotification.newui2.motion.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.obvelio.base.HandlerMain;
import com.obvelio.fundo.CallbackMtk;
import com.obvelio.fundo.Cmd;
import com.obvelio.fundo.Conn;
import com.obvelio.fundo.FunDo;
import com.valbelia.bluetooth.utils.Log;
import com.obvelio.utils.PaceUtils;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.bluetooth.pkt.mtk.MtkPkt;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui2.motion.MotionUtils;
import com.valbelia.fundo.btnotification.newui2.motion.map.AMapLocationManager;
import com.valbelia.fundo.btnotification.newui2.motion.running.MotionDataEntity;
import com.valbelia.fundo.btnotification.newui2.motion.running.SportHeartEntity;
import com.pelrinor.bluetoothgyl.BluetoothMtkChat;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.DaoMaster;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.DaoSession;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.MotionDataEntityDao;
import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The service is its own SensorEventListener for the step sensor and the accelerometer, and also
 * an EventBus subscriber. init registers both once per instance and onDestroy undoes them. mStatus
 * gates most behaviour: startSport sets 1, pauseSport 2, resumeSport 3 and endSport 0. Sensor and
 * location callbacks drop their input while it is 0 or 2.
 */
public class MotionService extends Service implements SensorEventListener {
    private static final String TAG = MotionService.class.getSimpleName();
    /**
     * Used only to build the minute-precision date string of the final summary. The English locale
     * keeps the digits independent of the device locale.
     */
    private static final SimpleDateFormat sSimpleDateFormat_yyyyMMdd_HHmm = new SimpleDateFormat("yyyy-MM-dd HH:mm",
            Locale.ENGLISH);
    private DaoMaster mDaoMaster;
    /**
     * Comes from the application. Every cache read, write and delete checks it for null and skips
     * its work when it is absent.
     */
    private DaoSession mDaoSession;
    /**
     * Handler消息：重置运动状态
     */
    private static final int MSG_RESET_MOVE_STATUS = 18;
    /**
     * On API 26 and above the foreground notification is posted on this channel, which
     * buildNotification creates on first use.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "Motion_Notification";
    /**
     * The same id is passed to startForeground on every onStartCommand, so repeated start commands
     * reuse one notification instead of stacking new ones.
     */
    private static final int NOTIFICATION_ID = 1010;
    private NotificationManager mNotificationManager;
    /**
     * Set after the channel has been created, so buildNotification creates it at most once per
     * service instance.
     */
    private boolean mIsCreateChannel;
    /**
     * 运动类型
     */
    private int mMotionType = 2;
    /**
     * 当前的运动状态，默认 0
     */
    private int mStatus = 0;

    /**
     * Fetched lazily by whichever sensor setup or teardown method runs first, so any of them can
     * be called first.
     */
    private SensorManager mSensorManager;
    /**
     * These hold the previous accelerometer sample for each axis. Every event compares against
     * them and then overwrites them, so movement is judged by the change between consecutive
     * samples, not against a fixed resting baseline.
     */
    private float mValueX;
    private float mValueY;
    private float mValueZ;
    /**
     * False until the first accelerometer sample arrives. That sample seeds the stored axis
     * values, so its difference is zero and it never marks movement by itself.
     */
    private boolean mIsAccelerometerValueInit;
    /**
     * 手机是否在移动中
     */
    private boolean mIsMove;


    /**
     * Created in init and set to null in destroyLocation. startLocation and stopLocation check for
     * null, so they do nothing once the manager has been destroyed.
     */
    private AMapLocationManager mAMapLocationManager;
    /**
     * Holds the accepted track points. Its last element is the reference point each new fix is
     * measured against, and it moves forward only when a fix is accepted.
     */
    private List<LatLng> mAMapLatLngList = new ArrayList<>();
    /**
     * Latitudes and longitudes kept alongside the map track. These two lists are posted in
     * GpsEvent, written to the cache and to the summary, and parsed back on restore.
     * restoreMotionData then rebuilds mAMapLatLngList from them.
     */
    private List<Double> mLatList = new ArrayList<>();
    private List<Double> mLonList = new ArrayList<>();
    /**
     * Only positive altitudes are appended, so this list can be shorter than the latitude and
     * longitude lists, and its entries do not line up with them by index.
     */
    private List<Double> mAltitudeList = new ArrayList<>();

    /**
     * 目标类型：-1 无目标
     */
    private int mGoalsType;
    /**
     * When the start intent brings no goal value, it is replaced by the motion_no_goals_text
     * string. It is then stored in SharedPreUtil together with the goal type.
     */
    private String mGoalsValue;
    /**
     * 开始运动时传入的当前位置
     */
    private LatLng mCurrentLatLng;
    /**
     * 当前的海拔高度，mCurrentAltitude > 0 时有效
     */
    private Double mCurrentAltitude;
    /**
     * 运动的开始时间
     */
    private long mSportStartTime;
    /**
     * 运动时长，秒
     */
    private int mDuration;
    /**
     * Total metres walked or run. It sums the accepted location jumps, starting from a restored
     * cached value when one exists.
     */
    private double mDistance;
    /**
     * Recomputed from the total distance by MotionUtils.getCalories on each accepted fix, rather
     * than added up in steps.
     */
    private double mCalorie;
    /**
     * Latest cadence from MotionUtils.getStrideFrequency while steps are arriving. At stop,
     * dealLastSportData overwrites it with the rate for the final partial minute.
     */
    private int mStrideFrequency;
    /**
     * Holds one pace value in seconds for each completed kilometre, plus the trailing partial
     * segment added at stop. The summary's average, minimum, maximum and per-kilometre string are
     * all derived from this list.
     */
    private List<Integer> mPaceList = new ArrayList<>();
    /**
     * Steps taken in each whole minute of timer time, appended on every 60th second when the count
     * is positive.
     */
    private List<Integer> mStrideFrequencyList = new ArrayList<>();
    /**
     * Heart rates in the order their HeartEvent arrived. They feed the cache string and the
     * summary's average, maximum and minimum.
     */
    private List<Integer> mHeartList = new ArrayList<>();

    /**
     * The same heart values paired with the Date they arrived. clearData empties it together with
     * the other lists.
     */
    private List<SportHeartEntity> mSportHeartEntityList = new ArrayList<>();

    /**
     * 每公里上一次配速对应的运动时长，单位s
     */
    private int mLastDuration;
    /**
     * 每公里上一次配速对应的运动距离，单位m
     */
    private double mLastDistance;
    /**
     * 每公里配速，单位s
     */
    private int mPaceSecond;

    /**
     * False until the first step-counter event after a start or a resume. That event only records
     * a baseline and adds no steps.
     */
    private boolean mHasStepRecord;
    /**
     * Raw step-counter reading used as the baseline. The counter is cumulative, so each later
     * reading minus this value gives the steps taken since the baseline.
     */
    private int mHasStep;

    /**
     * Steps since the baseline as of the previous counter event. The difference between the new
     * value and this one is the increment added to mCurrentStep.
     */
    private int mPreviousStep;
    /**
     * Step total for the workout. It sums increments across every resume rebaseline, and it is the
     * value that is cached, restored and broadcast.
     */
    private int mCurrentStep;
    /**
     * mCurrentStep at the last whole-minute mark, so that the steps of the current minute are
     * mCurrentStep minus this value.
     */
    private int mLastStep;

    /**
     * Handler shared by the one-second timer runnable, which is posted to it as a callback, and by
     * the delayed reset of the movement flag.
     */
    private HandlerMain<MotionService> mHandler = new HandlerMain<MotionService>(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RESET_MOVE_STATUS:
                    // Runs five seconds after the latest accelerometer change. Movement therefore
                    // counts only while the phone has changed noticeably within the last five
                    // seconds.
                    mIsMove = false;
                    break;
            }
        }
    };
    /**
     * A single instance, so startTimer and stopTimer can remove exactly this callback before
     * posting or cancelling it.
     */
    private TimerRunnable mTimerRunnable = new TimerRunnable();


    /**
     * Receives fixes from AMapLocationManager. It ignores null fixes, fixes with a non-zero error
     * code, and every fix while the workout is paused or idle.
     */
    private AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (location != null && location.getErrorCode() == 0) {
                Log.d(TAG, "onLocationChanged");
                if (mStatus == 2 || mStatus == 0) {
                    Log.d(TAG, "onLocationChanged: mStatus is STATUS_PAUSE or STATUS_STOP");
                    return;
                }

                LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                // Distance accrues only from the second point on. A fix that arrives while the
                // track is empty only seeds the track and adds no distance.
                if (mAMapLatLngList.size() >= 1) {
                    // 两次定位的距离差值
                    double _DifferDistance = MotionUtils.getDistance(mAMapLatLngList.get(mAMapLatLngList.size() - 1), currentLatLng);
                    Log.d(TAG, "onLocationChanged: distance = " + _DifferDistance);
                    // Jumps under 10 m are discarded and the reference point stays where it is. A
                    // run of small drifts is therefore always measured against the same earlier
                    // point, and only passes once the combined offset reaches 10 m.
                    if (_DifferDistance >= 10.0) {
                        Log.d(TAG, "onLocationChanged: distance reach the standard");
                        // A qualifying jump while the accelerometer has been still for five
                        // seconds is dropped. It is neither counted nor added to the track, so
                        // location drift with the phone lying still adds no distance.
                        if (!mIsMove) {
                            Log.d(TAG, "onLocationChanged: mIsMove is false");
                            return;
                        }

                        // 总距离
                        mDistance += _DifferDistance;
                        // 最近 1000 m 的距离
                        mLastDistance += _DifferDistance;
                        // 卡路里
                        mCalorie = MotionUtils.getCalories(getApplicationContext(), mDistance);
                        // 总配速
                        mPaceSecond = MotionUtils.getPace(mDistance, mDuration);
                        // 最近 1000 m 的配速
                        if (mLastDistance >= 1000) {
                            // 计算运动时长和距离的差值，用于计算1000米的配速
                            int _TimeDifference = mDuration - mLastDuration;
                            // mPaceSecond has just been set to the whole-workout pace from total
                            // distance and duration. This step uses only the time since the
                            // previous kilometre closed. Example: 1005 m accumulated at mDuration
                            // 400 with mLastDuration 100 gives 300 s for the kilometre, and
                            // getPace(1000, 300) is recorded.
                            int _PaceSecond = MotionUtils.getPace(1000, _TimeDifference);
                            // 记录
                            if (_PaceSecond > 0) {
                                // Non-positive results from getPace are not added to the
                                // per-kilometre list.
                                mPaceList.add(_PaceSecond);
                            }
                            // Subtracting instead of zeroing keeps the overshoot, so 1005 m leaves
                            // 5 m toward the next kilometre. At most one kilometre is closed per
                            // fix; any remainder at or above 1000 waits for the next accepted fix.
                            mLastDistance -= 1000;
                            // The next kilometre's time is measured from the duration at which
                            // this one closed.
                            mLastDuration = mDuration;
                        }


                        // 海拔
                        double currentAltitude = location.getAltitude();
                        // An altitude of 0 or below is treated as absent and is not recorded. This
                        // matches the greater-than-zero check applied to the start altitude in
                        // onStartCommand.
                        if (currentAltitude > 0) {
                            mAltitudeList.add(currentAltitude);
                        }

                        // The accepted fix becomes the new reference point for the next 10 m test.
                        mAMapLatLngList.add(currentLatLng);

                        // 运动圈，需要传入每个有效位置
                        mLatList.add(currentLatLng.latitude);
                        mLonList.add(currentLatLng.longitude);

                        // Subscribers receive the raw fix and then the updated distance, calorie,
                        // pace, track and altitude, in that order, all after the lists and totals
                        // have been updated.
                        EventBus.getDefault().post(new MessageEvent.MotionEvent.AMapLocationEvent(location));
                        // 更新距离
                        EventBus.getDefault().post(new MessageEvent.MotionEvent.DistanceEvent(mDistance));
                        // 更新卡路里
                        EventBus.getDefault().post(new MessageEvent.MotionEvent.CalorieEvent(mCalorie));
                        // 更新配速
                        EventBus.getDefault().post(new MessageEvent.MotionEvent.PaceEvent(mPaceSecond));
                        // 更新运动圈的经纬度
                        EventBus.getDefault().post(new MessageEvent.MotionEvent.GpsEvent(mLatList, mLonList));
                        // 更新海拔
                        EventBus.getDefault().post(new MessageEvent.MotionEvent.AltitudeEvent(mAltitudeList));


                        // 保存数据
                        int _StepCount = mMotionType == 2 ? 0 : mCurrentStep;
                        // A cache write on each accepted fix, in addition to the five-second timer
                        // save. When mMotionType is 2 this write stores 0 steps, while the timer
                        // save always stores mCurrentStep.
                        saveMotionData(mDuration, mDistance, mCalorie, _StepCount, mPaceList, mStrideFrequencyList,
                                mHeartList, mLatList, mLonList, mAltitudeList);
                    } else {
                        // Fixes below the threshold change no state and post no events.
                        Log.d(TAG, "onLocationChanged: distance not reach the standard");
                    }
                } else {
                    // 海拔
                    double currentAltitude = location.getAltitude();
                    // The first fix of a track follows the same altitude rule as accepted fixes.
                    if (currentAltitude > 0) {
                        mAltitudeList.add(currentAltitude);
                    }

                    // This becomes the reference point without any distance and without consulting
                    // the accelerometer flag.
                    mAMapLatLngList.add(currentLatLng);

                    // 运动圈，需要传入每个有效位置
                    mLatList.add(currentLatLng.latitude);
                    mLonList.add(currentLatLng.longitude);

                    // Only location, track and altitude are posted here, because distance, calorie
                    // and pace have not changed.
                    EventBus.getDefault().post(new MessageEvent.MotionEvent.AMapLocationEvent(location));
                    // 更新运动圈的经纬度
                    EventBus.getDefault().post(new MessageEvent.MotionEvent.GpsEvent(mLatList, mLonList));
                    // 更新海拔
                    EventBus.getDefault().post(new MessageEvent.MotionEvent.AltitudeEvent(mAltitudeList));
                }
            }
        }
    };

    /**
     * Runs once per service instance, before the first onStartCommand. Sensors, the location
     * listener and EventBus registration start here. Location updates themselves are only
     * requested through startLocation from startSport or resumeSport.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        init();
    }

    /**
     * Binding is not offered. Control goes only through start intents and EventBus events.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Promotes the service to the foreground before the extras are read, so the notification
        // appears on every start, including a sticky restart with a null intent.
        startForeground(NOTIFICATION_ID, buildNotification(this, getResources().getString(R.string.motion_ongoing)));
        // A null intent, as on a sticky restart, leaves every field at its current value.
        if (intent != null) {
            mMotionType = intent.getIntExtra("KEY_MOTION_TYPE", 0);
            mGoalsType = intent.getIntExtra("KEY_GOALS_TYPE", -1);
            mGoalsValue = intent.getStringExtra("KEY_GOALS_VALUE");
            mCurrentLatLng = intent.getParcelableExtra("KEY_CURRENT_LOCATION");
            // getDoubleExtra returns a primitive, which is boxed into mCurrentAltitude, so the
            // field is never null after a non-null intent. A missing extra reads as 0, which the
            // check below treats as no altitude.
            mCurrentAltitude = intent.getDoubleExtra("KEY_CURRENT_ALTITUDE", 0);
        }
        // A missing or empty goal value is replaced by a display string before both goal settings
        // are persisted.
        if (TextUtils.isEmpty(mGoalsValue)) {
            mGoalsValue = getResources().getString(R.string.motion_no_goals_text);
        }
        SharedPreUtil.setGoalsSelectedType(this, mGoalsType);
        SharedPreUtil.setGoalsSelectedValue(this, mGoalsValue);

        // When idle, the start position seeds the track as its first point and the workout starts.
        // When not idle, the command only replays the current state to subscribers.
        if (mStatus == 0) {
            if (mCurrentLatLng != null) {
                if (mCurrentAltitude != null && mCurrentAltitude > 0) {
                    mAltitudeList.add(mCurrentAltitude);
                }

                // The start position is added to the map track and to both coordinate lists
                // together, so their sizes stay equal.
                mAMapLatLngList.add(mCurrentLatLng);
                mLatList.add(mCurrentLatLng.latitude);
                mLonList.add(mCurrentLatLng.longitude);
            }
            // 开始运动
            startSport(false);
        } else {
            // A stored status above 0 triggers restoreStatus, which reposts the current totals
            // together with the stored status and lock status. Any other stored value replays
            // nothing.
            int _LastMotionStatus = SharedPreUtil.getMotionStatus(this, -1);
            if (_LastMotionStatus > 0) {
                int _LastMotionLockStatus = SharedPreUtil.getMotionLockStatus(this, -1);
                restoreStatus(_LastMotionStatus, _LastMotionLockStatus);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again, normally with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases what init acquired: first the timer, then location updates and the location
        // manager, then both sensor registrations and finally the EventBus subscription.
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        stopTimer();
        stopLocation();
        destroyLocation();
        removeStepDetector();
        removeAccelerometerDetector();
        unRegisterEventBus();
    }

    /**
     * Sensor events arrive on the main thread, the same thread as the handler, the location
     * listener and the MAIN_ORDERED subscribers, so the shared fields are only touched from one
     * thread.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == null) {
            Log.d(TAG, "onSensorChanged: sensor is null");
            return;
        }
        // Pause and idle drop all sensor input, accelerometer samples included. No steps are
        // counted and mIsMove is not refreshed while paused.
        if (mStatus == 2 || mStatus == 0) {
            Log.d(TAG, "onSensorChanged: mStatus is STATUS_PAUSE or STATUS_STOP");
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            Log.d(TAG, "onSensorChanged: mStepSensorType = Sensor.TYPE_STEP_COUNTER");
            // TYPE_STEP_COUNTER reports the cumulative step count since boot as a float, truncated
            // here to an int.
            int _Step = (int) event.values[0];
            // The first reading after a start or resume only fixes the baseline.
            if (!mHasStepRecord) {
                mHasStepRecord = true;
                mHasStep = _Step;
            } else {
                // Example: baseline 5000 and mPreviousStep 0. A reading of 5012 gives 12 since the
                // baseline and adds 12; a later 5015 gives 15 and adds 3. After a resume the
                // baseline is taken again, so steps taken while paused are not counted.
                int _CurStep = _Step - mHasStep;
                int _SubStep = _CurStep - mPreviousStep;
                mCurrentStep += _SubStep;
                mPreviousStep = _CurStep;
                onStepChange(_SubStep);
            }
            Log.d(TAG, "onSensorChanged: tempStep=" + _Step + ", mCurrentStep = " + mCurrentStep
                    + ", mPreviousStep = " + mPreviousStep);
        } else if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            Log.d(TAG, "onSensorChanged: mStepSensorType = Sensor.TYPE_STEP_DETECTOR");
            // TYPE_STEP_DETECTOR sends one event per detected step with value 1.0. It is
            // registered only when no step counter exists.
            if (event.values[0] == 1.0) {
                mCurrentStep += 1;
                onStepChange(1);
            }
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // 手机在移动时，有三个方向的值一直在变，这里采用实时变化法，获取(x,y,z)或一者，进行比较判断
            if (event.values == null) {
                Log.d(TAG, "onSensorChanged: TYPE_ACCELEROMETER: event.values is null");
            }
            // DATA_X, DATA_Y and DATA_Z index the three axes in the values array.
            float valueX = event.values[SensorManager.DATA_X];
            float valueY = event.values[SensorManager.DATA_Y];
            float valueZ = event.values[SensorManager.DATA_Z];

            // The first sample copies itself into the stored values, so the comparison below sees
            // no change.
            if (!mIsAccelerometerValueInit) {
                mIsAccelerometerValueInit = true;
                mValueX = valueX;
                mValueY = valueY;
                mValueZ = valueZ;
            }

            // A change of more than 2 on any axis between consecutive samples counts as movement.
            // Example: z going from 9.8 to 12.1 differs by 2.3 and marks movement. Each such
            // sample cancels the pending reset and schedules a new one five seconds out, so
            // mIsMove stays true while changes keep arriving.
            if (Math.abs(mValueX - valueX) > 2 || Math.abs(mValueY - valueY) > 2 || Math.abs(mValueZ - valueZ) > 2) {
                Log.d(TAG, "onSensorChanged: TYPE_ACCELEROMETER: is move");
                mIsMove = true;
                mHandler.removeMessages(MSG_RESET_MOVE_STATUS);
                mHandler.sendEmptyMessageDelayed(MSG_RESET_MOVE_STATUS, 5 * 1000);
            }

            // Storing every sample makes the test above compare consecutive readings, not readings
            // against the first one.
            mValueX = valueX;
            mValueY = valueY;
            mValueZ = valueZ;
        }
    }

    /**
     * Accuracy changes are ignored for all sensors.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Reposts the current in-memory totals, then the given status and lock status, so a screen
     * opened mid-workout can catch up. It changes no state in the service.
     */
    private void restoreStatus(int lastMotionStatus, int lastMotionLockStatus) {
        Log.d(TAG, "restoreStatus motionStatus = " + lastMotionStatus + ", lockStatus = " + lastMotionLockStatus);
        // 更新步数和距离
        EventBus.getDefault().post(new MessageEvent.MotionEvent.DistanceEvent(mDistance));
        EventBus.getDefault().post(new MessageEvent.MotionEvent.CalorieEvent(mCalorie));
        EventBus.getDefault().post(new MessageEvent.MotionEvent.StepEvent(mCurrentStep));
        EventBus.getDefault().post(new MessageEvent.MotionEvent.PaceEvent(mPaceSecond));
        EventBus.getDefault().post(new MessageEvent.MotionEvent.StrideEvent(mStrideFrequency));
        EventBus.getDefault().post(new MessageEvent.MotionEvent.StartTimeEvent(mSportStartTime));
        EventBus.getDefault().post(new MessageEvent.MotionEvent.TimerEvent(mDuration));
        EventBus.getDefault().post(new MessageEvent.MotionEvent.GpsEvent(mLatList, mLonList));
        EventBus.getDefault().post(new MessageEvent.MotionEvent.AltitudeEvent(mAltitudeList));

        // 更新最近一次操作的运动状态
        EventBus.getDefault().post(new MessageEvent.MotionEvent.RestoreMotionStatus(lastMotionStatus, lastMotionLockStatus));
    }

    /**
     * 步数发生改变时
     * @param changeStep
     */
    private void onStepChange(int changeStep) {
        // With mMotionType 2, onSensorChanged still adds to mCurrentStep, but nothing is broadcast
        // and cadence is not recomputed.
        if (mMotionType != 2) {
            Log.d(TAG, "onStepChange");
            if (changeStep > 0) {
                Log.d(TAG, "onStepChange: step > 0");
                // Cadence is computed from the total steps and the total duration, not from the
                // last minute alone.
                mStrideFrequency = MotionUtils.getStrideFrequency(mCurrentStep, mDuration);
                // 更新当前步数
                EventBus.getDefault().post(new MessageEvent.MotionEvent.StepEvent(mCurrentStep));
                // 更新步频
                EventBus.getDefault().post(new MessageEvent.MotionEvent.StrideEvent(mStrideFrequency));
            } else {
                Log.d(TAG, "onStepChange: step <= 0");
            }
        }
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so pause, resume and stop run after the
     * poster returns and never interleave with sensor or location callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onPauseMotionEvent(MessageEvent.MotionEvent.PauseMotionEvent event) {
        Log.d(TAG, "onPauseMotionEvent");
        if (event != null) {
            // fromDevice decides whether the change is echoed back to the watch through
            // sportAssist.
            pauseSport(event.fromDevice);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onResumeMotionEvent(MessageEvent.MotionEvent.ResumeMotionEvent event) {
        Log.d(TAG, "onResumeMotionEvent");
        if (event != null) {
            // Resuming also resets the step-counter baseline inside resumeSport.
            resumeSport(event.fromDevice);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onStopMotionEvent(MessageEvent.MotionEvent.StopMotionEvent event) {
        Log.d(TAG, "onStopMotionEvent");
        if (event != null) {
            // A stop that comes from the device is ignored inside endSport; only an app-side stop
            // ends the workout.
            endSport(event.fromDevice);
        }
    }

    /**
     * The service receives its own TimerEvent from TimerRunnable and the one startSport posts.
     * Because startSport posts the current duration, a start at 0 seconds matches both checks
     * below immediately.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMotionTimerEvent(MessageEvent.MotionEvent.TimerEvent event) {
        Log.d(TAG, "onMotionTimerEvent");
        if (event != null) {
            // 每5秒保存数据到本地数据库
            if (event.duration % 5 == 0) {
                // The check uses the event's duration, so saving happens at 5, 10, 15 seconds of
                // workout time. The device also gets the duration, the distance truncated to whole
                // metres, and the overall pace in seconds.
                saveMotionData(mDuration, mDistance, mCalorie, mCurrentStep, mPaceList, mStrideFrequencyList, mHeartList,
                        mLatList, mLonList, mAltitudeList);

                // 运动辅助-发送运动数据
                sportSendData(mDuration, (int)
                        mDistance, mPaceSecond);
            }
            // Example: 130 steps at the first minute mark and 265 at the second record 130 and
            // then 135. A minute with no steps records nothing, so list positions do not
            // correspond to fixed minutes.
            if (event.duration % 60 == 0) {
                // 步频是每分钟记录一次
                int _SubValue = mCurrentStep - mLastStep;
                if (_SubValue > 0) {
                    mStrideFrequencyList.add(_SubValue);
                }
                mLastStep = mCurrentStep;
            }
        }
    }

    /**
     * 运动过程中的心率
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onHeartEvent(MessageEvent.MotionEvent.HeartEvent event) {
        // Heart values are accepted in every status, paused and idle included, for as long as the
        // service is registered.
        if (event != null) {
            Log.d(TAG, "onHeartEvent: event.heart = " + event.heart);
            mHeartList.add(event.heart);
            mSportHeartEntityList.add(new SportHeartEntity(new Date(), event.heart));
        }
    }

    /**
     * Builds the final summary record from in-memory state. It is called only from endSport, after
     * dealLastSportData has added the last partial segment.
     */
    private void saveSportData() {
        Log.d(TAG, "saveSportData");

        // 运动时间过短的数据不保存
        if (mDuration < 60) {
            Log.d(TAG, "mDuration < 60");
            return;
        }
        // 距离为0的数据不保存
        if (mDistance <= 0) {
            Log.d(TAG, "mDistance <= 0");
            return;
        }

        // Mac and mid come from SharedPreUtil here, unlike the cache row where they are left
        // empty.
        GpsPointDetailData gpsPointDetailData = new GpsPointDetailData();
        gpsPointDetailData.setMac(SharedPreUtil.getDeviceAddress(MotionService.this));
        gpsPointDetailData.setDeviceType("1");
        gpsPointDetailData.setMid(SharedPreUtil.getParam(MotionService.this, "USER", "MID", ""));
        // 运动类型
        gpsPointDetailData.setSportType(String.valueOf(MotionUtils.getSportType(mMotionType)));
        // 距离
        gpsPointDetailData.setDistance(mDistance);
        // 卡路里
        gpsPointDetailData.setCalorie(Utils.setformat(2, mCalorie));
        // 平均配速
        String speedAvg = PaceUtils.seconds2mmmm(getAvgValue(mPaceList));
        // The average is taken over the per-kilometre paces with integer division and formatted by
        // PaceUtils.seconds2mmmm. Example: 300, 320 and 310 give 310. The same string is reused
        // for the current speed field.
        gpsPointDetailData.setAvgPace(speedAvg);
        // 最小配速
        String minSpeed = PaceUtils.seconds2mmmm(getMinValue(mPaceList));
        gpsPointDetailData.setMinPace(minSpeed);
        // 最大配速
        String maxSpeed = PaceUtils.seconds2mmmm(getMaxValue(mPaceList));
        // getMinValue and getMaxValue return 0 for an empty pace list, which is then formatted
        // like any other value.
        gpsPointDetailData.setMaxPace(maxSpeed);

        // Fields this service does not track receive constant values. Steps, step widths, pauses
        // and cadence are never filled from the counters.
        gpsPointDetailData.setSpeed("0");
        gpsPointDetailData.setArrspeed("0");
        // 最近1000米配速集合
        gpsPointDetailData.setArrTotalSpeed(getArrPace(mPaceList));
        // 当前配速
        gpsPointDetailData.setCurrentSpeed(speedAvg);
        // 步数
        gpsPointDetailData.setStep("0");
        // 最大步幅
        gpsPointDetailData.setMax_step_width("0");
        // 平均步幅
        gpsPointDetailData.setAve_step_width("0");
        // 最小步幅
        gpsPointDetailData.setMin_step_width("0");
        // 运动时长
        gpsPointDetailData.setDuration(String.valueOf(mDuration));
        // 开始时间
        gpsPointDetailData.setStartTime(new Date(mSportStartTime));
        // 日期
        gpsPointDetailData.setDate(sSimpleDateFormat_yyyyMMdd_HHmm.format(new Date(mSportStartTime)));
        // 运动时间
        gpsPointDetailData.setSportTime(String.format(Locale.ENGLISH, "%1$02d:%2$02d:%3$02d",
                mDuration / 60 / 60, mDuration / 60 % 60, mDuration % 60));
        // 暂停次数
        gpsPointDetailData.setPauseNumber("0");
        // 暂停时间
        gpsPointDetailData.setPauseTime("0");
        // 平均心率
        gpsPointDetailData.setHeartRate("0");
        // The heart fields start blank or "0" and are overwritten only when at least one heart
        // value exists.
        gpsPointDetailData.setMaxHeart("");
        gpsPointDetailData.setAvgHeart("");
        gpsPointDetailData.setMinHeart("");
        gpsPointDetailData.setArrheartRate("0");

        // Positive values are joined with "&". Example: 120, 130 and 125 give "120&130&125", an
        // average of 375 / 3 = 125, a maximum of 130 and a minimum of 120.
        if (mHeartList != null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < mHeartList.size(); i++) {
                // 避免空数据的处理
                Integer integer = mHeartList.get(i);
                if (integer != null && integer > 0) {
                    stringBuilder.append(integer);
                    if (i != mHeartList.size() - 1) {
                        stringBuilder.append("&");
                    }
                }
            }
            if (!mHeartList.isEmpty()) {
                long totalHeartValue = 0;
                for (Integer integer : mHeartList) {
                    totalHeartValue += integer;
                }
                // Integer division truncates the average heart rate.
                long avgHeart = totalHeartValue / mHeartList.size();
                gpsPointDetailData.setHeartRate(avgHeart + "");
                gpsPointDetailData.setMaxHeart(Collections.max(mHeartList) + "");
                gpsPointDetailData.setAvgHeart(avgHeart + "");
                gpsPointDetailData.setMinHeart(Collections.min(mHeartList) + "");
                gpsPointDetailData.setArrheartRate(stringBuilder.toString());
            }
        }

        // The track fields default to "0" and are replaced only when more than one point exists.
        gpsPointDetailData.setArrLat("0");
        gpsPointDetailData.setArrLng("0");
        gpsPointDetailData.setAltitude("0");
        gpsPointDetailData.setArraltitude("0");
        gpsPointDetailData.setMinCadence(0L);
        gpsPointDetailData.setAvgCadence(0L);
        gpsPointDetailData.setMaxCadence(0L);
        gpsPointDetailData.setArrcadence("");

        // 保存运动轨迹，各点用"&"隔开
        if (mLatList != null && mLatList.size() > 1) {
            // A single-point track keeps the "0" default. Entries equal to -1 are skipped here,
            // while the cache writer skips 0 instead.
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < mLatList.size(); i++) {
                // 避免空数据的处理
                Double aDouble = mLatList.get(i);
                if (aDouble != null && aDouble != -1) {
                    stringBuilder.append(mLatList.get(i));
                    if (i != mLatList.size() - 1) {
                        stringBuilder.append("&");
                    }
                }
            }
            if (stringBuilder.length() > 0) {
                gpsPointDetailData.setArrLat(stringBuilder.toString());
            }
        }
        if (mLonList != null && mLonList.size() > 1) {
            // Longitudes follow the same rules as latitudes.
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < mLonList.size(); i++) {
                // 避免空数据的处理
                Double aDouble = mLonList.get(i);
                if (aDouble != null && aDouble != -1) {
                    stringBuilder.append(mLonList.get(i));
                    if (i != mLonList.size() - 1) {
                        stringBuilder.append("&");
                    }
                }
            }
            if (stringBuilder.length() > 0) {
                gpsPointDetailData.setArrLng(stringBuilder.toString());
            }
        }

        // Persisting goes through the MainService singleton. With no instance, this method saves
        // nothing.
        MainService mainService = MainService.getInstance();
        if (mainService == null) {
            return;
        }
        ArrayList<GpsPointDetailData> list = new ArrayList<>();
        list.add(gpsPointDetailData);
        mainService.saveSportData(list);
    }

    /**
     * Formats each non-null pace with PaceUtils.seconds2mmss and joins the results with "&". A
     * null or empty list gives an empty string.
     */
    private String getArrPace(List<Integer> list) {
        StringBuffer stringBuffer = new StringBuffer();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                // 避免空数据的处理
                Integer integer = list.get(i);
                if (integer != null) {
                    stringBuffer.append(PaceUtils.seconds2mmss(integer));
                    if (i != list.size() - 1) {
                        stringBuffer.append("&");
                    }
                }
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Joins the non-null values unformatted with "&". A null or empty list gives an empty string.
     */
    private String getArrValue(List<Integer> list) {
        StringBuffer stringBuffer = new StringBuffer();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                // 避免空数据的处理
                Integer integer = list.get(i);
                if (integer != null) {
                    stringBuffer.append(integer);
                    if (i != list.size() - 1) {
                        stringBuffer.append("&");
                    }
                }
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Sums the non-null entries and divides by the full list size using integer division. Example:
     * 301 and 302 give 603 / 2 = 301. A null or empty list returns 0.
     */
    private int getAvgValue(List<Integer> list) {
        int avg = 0;
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                // 避免空数据的处理
                Integer integer = list.get(i);
                if (integer != null) {
                    avg += integer;
                }
            }
            avg = avg / list.size();
        }
        return avg;
    }

    /**
     * Returns 0 for a null or empty list, otherwise the largest value.
     */
    private int getMaxValue(List<Integer> list) {
        if (list != null && list.size() > 0) {
            return Collections.max(list);
        }
        return 0;
    }

    /**
     * Returns 0 for a null or empty list, otherwise the smallest value.
     */
    private int getMinValue(List<Integer> list) {
        if (list != null && list.size() > 0) {
            return Collections.min(list);
        }
        return 0;
    }

    /**
     * 删除本地缓存的运动中数据
     */
    private void deleteMotionData() {
        // Deletes every cache row with device type "1", not only the row for the current start
        // time.
        Log.d(TAG, "deleteMotionData");
        if (mDaoSession == null) {
            Log.d(TAG, "deleteMotionData: mDaoSession is null");
            return;
        }

        List<MotionDataEntity> list = mDaoSession.getMotionDataEntityDao().queryBuilder().where(MotionDataEntityDao.Properties.DeviceType.eq("1")).build().list();
        if (list != null && list.size() > 0) {
            mDaoSession.getMotionDataEntityDao().deleteInTx(list);
        }
    }

    /**
     * Called once by endSport, before the summary is built. It turns what remains after the last
     * whole kilometre and the last whole minute into final list entries. Example: 1400 m over 500
     * s, with the kilometre closed at 350 s, leaves 400 m in 150 s, which is passed to
     * getPace(400, 150).
     */
    private void dealLastSportData() {
        // 剩余的距离<=0，说明刚好整公里，可以不用计算最后一段的配速了
        if (mLastDistance > 0) {
            // 计算运动时长和距离的差值，用于计算这部分不足1000米的配速
            mPaceSecond = MotionUtils.getPace(mLastDistance, mDuration - mLastDuration);
            Log.d(TAG, "dealLastSportData: mPaceSecond = " + mPaceSecond);
            if (mPaceSecond > 0) {
                mPaceList.add(mPaceSecond);
            }
        }

        // Steps since the last minute mark are scaled to a per-minute rate over the seconds past
        // that mark. Example: 40 steps at mDuration 150 give 40 * 60 / 30 = 80.
        mStrideFrequency = (int) (1.0f * (mCurrentStep - mLastStep) * 60 / (mDuration % 60));
        Log.d(TAG, "dealLastSportData: mStrideFrequency = " + mStrideFrequency);
        if (mStrideFrequency > 0) {
            mStrideFrequencyList.add(mStrideFrequency);
        }
        mLastStep = mCurrentStep;
    }

    /**
     * Called by startSport right after clearData. If a cache row with device type "1" exists, its
     * totals and lists are loaded, so a workout interrupted before stop continues from them.
     */
    private void restoreMotionData() {
        Log.d(TAG, "restoreMotionData");
        if (mDaoSession == null) {
            Log.d(TAG, "restoreMotionData: mDaoSession is null");
            return;
        }

        List<MotionDataEntity> list = mDaoSession.getMotionDataEntityDao().queryBuilder().where(MotionDataEntityDao.Properties.DeviceType.eq("1")).build().list();
        if (list != null && list.size() > 0) {
            // Only the first matching row is read.
            MotionDataEntity motionDataEntity = list.get(0);
            if (motionDataEntity != null) {
                mDuration = motionDataEntity.getDuration();
                mDistance = motionDataEntity.getDistance();
                mCalorie = motionDataEntity.getCalorie();
                mCurrentStep = motionDataEntity.getStep();
                // The kilometre and minute markers are set to the restored totals. The partial
                // kilometre in progress when the row was written is therefore not carried over,
                // and the next kilometre is measured from here.
                mLastDuration = mDuration;
                mLastDistance = 0;
                mLastStep = mCurrentStep;

                Date sportStartTime = motionDataEntity.getSportStartTime();
                // The row's start time replaces the one startSport just set, so later saves find
                // and update this same row. A null start time gives 0, and saveMotionData then
                // writes nothing.
                mSportStartTime = sportStartTime == null ? 0 : sportStartTime.getTime();

                if (!TextUtils.isEmpty(motionDataEntity.getArrLat())) {
                    // Each list is rebuilt from its "&"-joined string. Empty pieces are skipped,
                    // and a piece that fails to parse is logged and skipped, so one bad value does
                    // not lose the rest.
                    String[] latString = motionDataEntity.getArrLat().split("&");
                    if (latString != null && latString.length > 0) {
                        for (int i = 0; i < latString.length; i++) {
                            try {
                                if (!TextUtils.isEmpty(latString[i])) {
                                    double v = Double.parseDouble(latString[i]);
                                    mLatList.add(v);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "restoreMotionData: mLatList error: ", e);
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(motionDataEntity.getArrLng())) {
                    String[] lonString = motionDataEntity.getArrLng().split("&");
                    if (lonString != null && lonString.length > 0) {
                        for (int i = 0; i < lonString.length; i++) {
                            try {
                                if (!TextUtils.isEmpty(lonString[i])) {
                                    double v = Double.parseDouble(lonString[i]);
                                    mLonList.add(v);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "restoreMotionData: mLonList error: ", e);
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(motionDataEntity.getArrAltitude())) {
                    String[] altitudeString = motionDataEntity.getArrAltitude().split("&");
                    if (altitudeString != null && altitudeString.length > 0) {
                        for (int i = 0; i < altitudeString.length; i++) {
                            try {
                                if (!TextUtils.isEmpty(altitudeString[i])) {
                                    double v = Double.parseDouble(altitudeString[i]);
                                    mAltitudeList.add(v);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "restoreMotionData: mAltitudeList error: ", e);
                            }
                        }
                    }
                }

                // Paces are stored as raw integer seconds in the cache, so they parse directly as
                // int.
                if (!TextUtils.isEmpty(motionDataEntity.getArrPace())) {
                    String[] paceString = motionDataEntity.getArrPace().split("&");
                    if (paceString != null && paceString.length > 0) {
                        for (int i = 0; i < paceString.length; i++) {
                            try {
                                if (!TextUtils.isEmpty(paceString[i])) {
                                    int v = Integer.parseInt(paceString[i]);
                                    mPaceList.add(v);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "restoreMotionData: mPaceList error: ", e);
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(motionDataEntity.getArrStride())) {
                    String[] stepString = motionDataEntity.getArrStride().split("&");
                    if (stepString != null && stepString.length > 0) {
                        for (int i = 0; i < stepString.length; i++) {
                            try {
                                if (!TextUtils.isEmpty(stepString[i])) {
                                    int v = Integer.parseInt(stepString[i]);
                                    mStrideFrequencyList.add(v);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "restoreMotionData: mStrideFrequencyList error: ", e);
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(motionDataEntity.getArrHeart())) {
                    String[] heartString = motionDataEntity.getArrHeart().split("&");
                    if (heartString != null && heartString.length > 0) {
                        for (int i = 0; i < heartString.length; i++) {
                            try {
                                if (!TextUtils.isEmpty(heartString[i])) {
                                    int v = Integer.parseInt(heartString[i]);
                                    mHeartList.add(v);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "restoreMotionData: mHeartList error: ", e);
                            }
                        }
                    }
                }
            }
        }
        // 地图经纬度数据同步
        if (mLatList != null && mLonList != null) {
            // Pairs the coordinates by index up to the shorter list, so the map track matches the
            // restored latitude and longitude lists.
            int _Size = Math.min(mLatList.size(), mLonList.size());
            for (int i = 0; i < _Size; i++) {
                LatLng latLng = new LatLng(mLatList.get(i), mLonList.get(i));
                mAMapLatLngList.add(latLng);
            }
        }
    }

    /**
     * 保存当前运动的数据
     *
     * @param duration            运动时长
     * @param distance
     * @param calorie
     * @param step
     * @param paceList
     * @param strideFrequencyList
     */
    private void saveMotionData(int duration, Double distance, Double calorie, int step, List<Integer> paceList,
                               List<Integer> strideFrequencyList, List<Integer> heartList, List<Double> latList,
                               List<Double> lonList, List<Double> altitudeList) {
        // Upserts the cache row identified by device type "1" and mSportStartTime. An existing row
        // has its numbers replaced and its list strings rewritten; otherwise a new row is
        // inserted. The numbers come from the arguments, while the row key and sport type come
        // from fields.
        Log.d(TAG, "saveMotionData: duration = " + duration + ",distance = " + distance + ",calorie = "
                + calorie + ",paceList = " + paceList + ",strideFrequencyList = " + strideFrequencyList
                + ",heartList = " + heartList + ",latList = " + latList + ",lonList = " + lonList + ",altitudeList = "
                + altitudeList);
        // 运动开始时间大于0，表示运动中数据需要保存
        if (mSportStartTime > 0 && mDaoSession != null) {
            // The match on start time makes every save of one workout update the same row.
            List<MotionDataEntity> list = mDaoSession.getMotionDataEntityDao().queryBuilder().where(MotionDataEntityDao.Properties.DeviceType.eq("1")).where(MotionDataEntityDao.Properties.SportStartTime.eq(new Date(mSportStartTime))).build().list();
            if (list != null && list.size() > 0) {
                MotionDataEntity motionDataEntity = list.get(0);
                if (motionDataEntity != null) {
                    motionDataEntity.setDuration(duration);
                    // Null boxed distance or calorie is stored as 0.
                    motionDataEntity.setDistance(distance == null ? 0 : distance);
                    motionDataEntity.setCalorie(calorie == null ? 0 : calorie);
                    motionDataEntity.setStep(step);

                    // In the update path a null or empty list leaves the stored string unchanged,
                    // while the insert path writes an empty string.
                    if (paceList != null && paceList.size() > 0) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < paceList.size(); i++) {
                            // 避免空数据的处理
                            Integer integer = paceList.get(i);
                            // Null and non-positive entries are skipped, and the "&" separator
                            // follows each kept entry except the one at the last index.
                            if (integer != null && integer > 0) {
                                stringBuilder.append(paceList.get(i));
                                if (i != paceList.size() - 1) {
                                    stringBuilder.append("&");
                                }
                            }
                        }
                        motionDataEntity.setArrPace(stringBuilder.toString());
                    }
                    if (strideFrequencyList != null && strideFrequencyList.size() > 0) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < strideFrequencyList.size(); i++) {
                            // 避免空数据的处理
                            Integer integer = strideFrequencyList.get(i);
                            if (integer != null && integer > 0) {
                                stringBuilder.append(strideFrequencyList.get(i));
                                if (i != strideFrequencyList.size() - 1) {
                                    stringBuilder.append("&");
                                }
                            }
                        }
                        motionDataEntity.setArrStride(stringBuilder.toString());
                    }
                    if (heartList != null && heartList.size() > 0) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < heartList.size(); i++) {
                            // 避免空数据的处理
                            Integer integer = heartList.get(i);
                            if (integer != null && integer > 0) {
                                stringBuilder.append(heartList.get(i));
                                if (i != heartList.size() - 1) {
                                    stringBuilder.append("&");
                                }
                            }
                        }
                        motionDataEntity.setArrHeart(stringBuilder.toString());
                    }
                    if (latList != null && latList.size() > 0) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < latList.size(); i++) {
                            // 避免空数据的处理
                            Double aDouble = latList.get(i);
                            // Coordinates and altitudes equal to 0 are left out of the cached
                            // strings.
                            if (aDouble != null && aDouble != 0) {
                                stringBuilder.append(latList.get(i));
                                if (i != latList.size() - 1) {
                                    stringBuilder.append("&");
                                }
                            }
                        }
                        motionDataEntity.setArrLat(stringBuilder.toString());
                    }
                    if (lonList != null && lonList.size() > 0) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < lonList.size(); i++) {
                            // 避免空数据的处理
                            Double aDouble = lonList.get(i);
                            if (aDouble != null && aDouble != 0) {
                                stringBuilder.append(lonList.get(i));
                                if (i != lonList.size() - 1) {
                                    stringBuilder.append("&");
                                }
                            }
                        }
                        motionDataEntity.setArrLng(stringBuilder.toString());
                    }
                    if (altitudeList != null && altitudeList.size() > 0) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < altitudeList.size(); i++) {
                            // 避免空数据的处理
                            Double aDouble = altitudeList.get(i);
                            if (aDouble != null && aDouble != 0) {
                                stringBuilder.append(altitudeList.get(i));
                                if (i != altitudeList.size() - 1) {
                                    stringBuilder.append("&");
                                }
                            }
                        }
                        motionDataEntity.setArrAltitude(stringBuilder.toString());
                    }

                    // Writes the modified entity back by its key.
                    mDaoSession.getMotionDataEntityDao().update(motionDataEntity);
                }
            } else {
                // Mac and mid are left empty in the cache row; the summary fills them at stop.
                MotionDataEntity entity = new MotionDataEntity();
                entity.setMac("");
                entity.setMid("");
                entity.setDeviceType("1");
                // The sport type stored here is the raw mMotionType, while the summary stores
                // MotionUtils.getSportType of it.
                entity.setSportType(String.valueOf(mMotionType));
                entity.setSportStartTime(new Date(mSportStartTime));
                entity.setDuration(duration);
                entity.setDistance(distance == null ? 0 : distance);
                entity.setCalorie(calorie == null ? 0 : calorie);
                entity.setStep(step);

                if (paceList != null && paceList.size() > 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < paceList.size(); i++) {
                        // 避免空数据的处理
                        Integer integer = paceList.get(i);
                        if (integer != null && integer > 0) {
                            stringBuilder.append(paceList.get(i));
                            if (i != paceList.size() - 1) {
                                stringBuilder.append("&");
                            }
                        }
                    }
                    entity.setArrPace(stringBuilder.toString());
                } else {
                    entity.setArrPace("");
                }
                if (strideFrequencyList != null && strideFrequencyList.size() > 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < strideFrequencyList.size(); i++) {
                        // 避免空数据的处理
                        Integer integer = strideFrequencyList.get(i);
                        if (integer != null && integer > 0) {
                            stringBuilder.append(strideFrequencyList.get(i));
                            if (i != strideFrequencyList.size() - 1) {
                                stringBuilder.append("&");
                            }
                        }
                    }
                    entity.setArrStride(stringBuilder.toString());
                } else {
                    entity.setArrStride("");
                }
                if (heartList != null && heartList.size() > 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < heartList.size(); i++) {
                        // 避免空数据的处理
                        Integer integer = heartList.get(i);
                        if (integer != null && integer > 0) {
                            stringBuilder.append(heartList.get(i));
                            if (i != heartList.size() - 1) {
                                stringBuilder.append("&");
                            }
                        }
                    }
                    entity.setArrHeart(stringBuilder.toString());
                } else {
                    entity.setArrHeart("");
                }
                if (latList != null && latList.size() > 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < latList.size(); i++) {
                        // 避免空数据的处理
                        Double aDouble = latList.get(i);
                        if (aDouble != null && aDouble != 0) {
                            stringBuilder.append(latList.get(i));
                            if (i != latList.size() - 1) {
                                stringBuilder.append("&");
                            }
                        }
                    }
                    entity.setArrLat(stringBuilder.toString());
                } else {
                    entity.setArrLat("");
                }
                if (lonList != null && lonList.size() > 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < lonList.size(); i++) {
                        // 避免空数据的处理
                        Double aDouble = lonList.get(i);
                        if (aDouble != null && aDouble != 0) {
                            stringBuilder.append(lonList.get(i));
                            if (i != lonList.size() - 1) {
                                stringBuilder.append("&");
                            }
                        }
                    }
                    entity.setArrLng(stringBuilder.toString());
                } else {
                    entity.setArrLng("");
                }
                if (altitudeList != null && altitudeList.size() > 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < altitudeList.size(); i++) {
                        // 避免空数据的处理
                        Double aDouble = altitudeList.get(i);
                        if (aDouble != null && aDouble != 0) {
                            stringBuilder.append(altitudeList.get(i));
                            if (i != altitudeList.size() - 1) {
                                stringBuilder.append("&");
                            }
                        }
                    }
                    entity.setArrAltitude(stringBuilder.toString());
                } else {
                    entity.setArrAltitude("");
                }

                // Inserts the first row for this start time; later saves match it and update it.
                mDaoSession.getMotionDataEntityDao().insert(entity);
            }
        } else {
            Log.d(TAG, "saveMotionData: mSportStartTime <=0 or  mDaoSession is null");
        }
    }

    /**
     * 初始化操作
     */
    private void init() {
        // Order: database handles first, then the location manager with the listener attached,
        // then the step and accelerometer sensors, and EventBus last, so commands only arrive once
        // everything else exists.
        Log.d(TAG, "init");
        mDaoMaster = BTNotificationApplication.getDaoMaster(this);
        mDaoSession = BTNotificationApplication.getDaoSession(this);
        // 定位
        mAMapLocationManager = new AMapLocationManager(this);
        mAMapLocationManager.onCreate();
        mAMapLocationManager.registerListener(mLocationListener);

        // 计步器
        initStepDetector();
        // 加速度感应器
        initAccelerometerDetector();

        registerEventBus();
    }

    /**
     * Builds the foreground notification with the app name as title and the given text. API 26 and
     * above needs a channel, created once with lights, vibration, sound and badge turned off.
     */
    private Notification buildNotification(Context context,String text) {
        Log.d(TAG, "buildNotification: context = " + context + ",content = " + text);
        Notification.Builder feedBuilder;
        if (Build.VERSION.SDK_INT >= 26) {
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            }
            if (!mIsCreateChannel) {
                // IMPORTANCE_DEFAULT is combined with a null sound and no vibration, so the
                // persistent notification does not alert.
                NotificationChannel _Channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                _Channel.enableLights(false);
                _Channel.enableVibration(false);
                _Channel.setVibrationPattern(new long[]{0});
                _Channel.setSound(null, null);
                _Channel.setShowBadge(false);
                mNotificationManager.createNotificationChannel(_Channel);
                mIsCreateChannel = true;
            }
            feedBuilder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            feedBuilder = new Notification.Builder(context);
        }
        feedBuilder.setSmallIcon(R.drawable.ic_notification_logo)
                .setColor(context.getResources().getColor(R.color.notification_color))
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(text)
                .setWhen(System.currentTimeMillis());
        // Below API 16, getNotification is the builder's method for producing the Notification.
        if (Build.VERSION.SDK_INT >= 16) {
            return feedBuilder.build();
        } else {
            return feedBuilder.getNotification();
        }
    }

    /**
     * 开始计时
     */
    private void startTimer() {
        // Removing before posting leaves exactly one pending tick, so calling start twice does not
        // double-count. The first tick comes one second after the call.
        Log.d(TAG, "startTimer");
        mHandler.removeCallbacks(mTimerRunnable);
        mHandler.postDelayed(mTimerRunnable, 1000);
    }

    private void stopTimer() {
        Log.d(TAG, "stopTimer");
        // Cancels the pending tick. mDuration keeps its value, and a later startTimer continues
        // from it.
        mHandler.removeCallbacks(mTimerRunnable);
    }

    protected void registerEventBus() {
        // The isRegistered guard avoids the exception EventBus throws when a subscriber registers
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    protected void unRegisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * 初始化计步器
     */
    private void initStepDetector() {
        // On API 19 and above one step sensor is registered through addCountStepListener; below
        // that the base pedometer method is called.
        Log.d(TAG, "initStepDetector");
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }

        // 只有android4.4及以上有Sensor.TYPE_STEP_COUNTER和Sensor.TYPE_STEP_DETECTOR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 步数
            addCountStepListener();
        } else {
            // 步数
            addBasePedometerListener();
        }
    }

    /**
     * 初始化加速度感应器
     */
    private void initAccelerometerDetector() {
        // Registered at normal delay for the whole life of the service. endSport and onDestroy
        // unregister it.
        Log.d(TAG, "initAccelerometerDetector");
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }

        Sensor _AccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, _AccelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }



    /**
     * Mirrors the API-level choice of initStepDetector, so the matching sensor is unregistered.
     */
    private void removeStepDetector() {
        Log.d(TAG, "removeStepDetector");
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            removeCountStepListener();
        } else {
            removeBasePedometerListener();
        }
    }

    /**
     * Unregisters only the accelerometer, leaving any step sensor registration to
     * removeStepDetector.
     */
    private void removeAccelerometerDetector() {
        Log.d(TAG, "removeAccelerometerDetector");
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }

        Sensor _AccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.unregisterListener(this, _AccelerometerSensor);
    }

    /**
     * 添加软计步传感器监听
     */
    private void addBasePedometerListener() {

    }

    /**
     * 注册监听
     */
    private void addCountStepListener() {
        // Registers only one sensor: the cumulative step counter if present, otherwise the
        // per-step detector. onSensorChanged handles either.
        Log.d(TAG, "addCountStepListener");
        Sensor countSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        Sensor detectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        if (countSensor != null) {
            mSensorManager.registerListener(this, countSensor, SensorManager.SENSOR_DELAY_NORMAL);
            Log.v(TAG, "addCountStepListener: Sensor.TYPE_STEP_COUNTER");
        } else if (detectorSensor != null) {
            mSensorManager.registerListener(this, detectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
            Log.v(TAG, "addCountStepListener: Sensor.TYPE_STEP_DETECTOR");
        } else {
            Log.v(TAG, "addCountStepListener: Count sensor not available!");
            addBasePedometerListener();
        }
    }

    private void removeBasePedometerListener() {

    }

    /**
     * Uses the same preference order as addCountStepListener, so it targets whichever sensor that
     * method registered.
     */
    private void removeCountStepListener() {
        Log.d(TAG, "removeCountStepListener");
        Sensor countSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        Sensor detectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        if (countSensor != null) {
            mSensorManager.unregisterListener(this, countSensor);
            Log.v(TAG, "removeCountStepListener: Sensor.TYPE_STEP_COUNTER");
        } else if (detectorSensor != null) {
            mSensorManager.unregisterListener(this, detectorSensor);
            Log.v(TAG, "removeCountStepListener: Sensor.TYPE_STEP_DETECTOR");
        } else {
            Log.v(TAG, "removeCountStepListener: Count sensor not available!");
            removeBasePedometerListener();
        }
    }

    /**
     * 运动辅助
     *
     * @param motionStatus
     */
    private void sportAssist(int motionStatus) {
        // Sends the given status to the watch when MainService.SUPPORT_SPORTS_ASSISTANCE is on.
        // Unlike sportSendData, it does not check connectivity first.
        Log.d(TAG, "sportAssist：option = " + motionStatus);
        if (!MainService.SUPPORT_SPORTS_ASSISTANCE) {
            Log.d(TAG, "sportAssist: MainService.SUPPORT_SPORTS_ASSISTANCE is false");
            return;
        }

        int watchType = SharedPreUtil.getWatchType(this);
        // Watch type 2 goes through FunDo's sportAssistRequest without waiting for a response, and
        // watch type 3 through an MtkPkt built by BluetoothMtkChat. Any other type sends nothing.
        if (watchType == 2) {
            FunDo.with(this)
                    .sportAssistRequest(motionStatus)
                    .waitResponse(false)
                    .enqueue(new com.obvelio.fundo.Callback<Boolean>() {
                        // The callbacks only log; the outcome never changes workout state.
                        @Override
                        public void onDone(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkt, Boolean result) {
                            Log.d(TAG, "sportAssistRequest onDone");
                        }

                        @Override
                        public void onUnsupported(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkt) {
                            Log.d(TAG, "sportAssistRequest onUnsupported");
                        }

                        @Override
                        public void onFailure(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, Throwable e) {
                            Log.d(TAG, "sportAssistRequest onFailure");
                        }
                    });
        } else if (watchType == 3) {
            // The packet is built from the string BluetoothMtkChat makes for this status.
            MtkPkt mtkPkt = MtkPkt.Factory.valueOf(BluetoothMtkChat.getInstance().makeSportAssistReqString(motionStatus));
            FunDo.with(this).buildRequestMtk(mtkPkt).enqueueMtk(new CallbackMtk() {
                            @Override
                            public void onDone(BluetoothLeDevice device, Conn conn, Cmd cmd, List list, Object result) {
                                Log.d(TAG, "sportAssist: onDone");
                            }

                            @Override
                            public void onFailure(BluetoothLeDevice device, Conn conn, Cmd cmd, Throwable e) {
                                Log.d(TAG, "sportAssist: onFailure");
                            }

                            @Override
                            public void onUnsupported(BluetoothLeDevice device, Conn conn, Cmd cmd, List list) {
                                Log.d(TAG, "sportAssist: onUnsupported");
                            }
                        });
        }
    }

    /**
     * 运动辅助-发送运动数据
     *
     * @param duration
     * @param distance
     * @param paceSecond
     */
    private void sportSendData(int duration, int distance, int paceSecond) {
        // Called every five timer seconds. It needs a bounded device whose connectivity state is 2
        // and the assistance flag, then splits by watch type like sportAssist.
        Log.d(TAG, "sportSendData：duration = " + duration + ",distance = " + distance + ",pace = " + paceSecond);
        MessageEvent.DeviceConnectivity deviceConnectivity = MainService.getDeviceConnectivity(this);
        // 设备未连接，不需要发送数据
        if (deviceConnectivity == null || !deviceConnectivity.bounded
                || deviceConnectivity.state != 2) {
            Log.d(TAG, "sportSendData: device is invalid, do not send data");
            return;
        }

        if (!MainService.SUPPORT_SPORTS_ASSISTANCE) {
            Log.d(TAG, "sportSendData: MainService.SUPPORT_SPORTS_ASSISTANCE is false");
            return;
        }

        int watchType = SharedPreUtil.getWatchType(this);
        if (watchType == 2) {
            FunDo.with(this)
                    .sportAssistSendData(duration, distance, paceSecond)
                    .waitResponse(false)
                    .enqueue(new com.obvelio.fundo.Callback<Boolean>() {
                        @Override
                        public void onDone(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkt, Boolean result) {
                            Log.d(TAG, "sportAssistSendData onDone");
                        }

                        @Override
                        public void onUnsupported(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, List<Pkt> pkt) {
                            Log.d(TAG, "sportAssistSendData onUnsupported");
                        }

                        @Override
                        public void onFailure(BluetoothLeDevice device, com.valbelia.bluetooth.conn.Conn conn, com.valbelia.bluetooth.conn.Cmd cmd, Throwable e) {
                            Log.d(TAG, "sportAssistSendData onFailure");
                        }
                    });
        } else if (watchType == 3) {
            // Same MtkPkt route as sportAssist, using the data string for duration, distance and
            // pace.
            MtkPkt mtkPkt = MtkPkt.Factory.valueOf(BluetoothMtkChat.getInstance().makeSportAssistSendDataString(duration, distance, paceSecond));
            FunDo.with(this).buildRequestMtk(mtkPkt).enqueueMtk(new CallbackMtk() {
                @Override
                public void onDone(BluetoothLeDevice device, Conn conn, Cmd cmd, List list, Object result) {
                    Log.d(TAG, "sportSendData: onDone");
                }

                @Override
                public void onFailure(BluetoothLeDevice device, Conn conn, Cmd cmd, Throwable e) {
                    Log.d(TAG, "sportSendData: onFailure");
                }

                @Override
                public void onUnsupported(BluetoothLeDevice device, Conn conn, Cmd cmd, List list) {
                    Log.d(TAG, "sportSendData: onUnsupported");
                }
            });
        }
    }

    /**
     * Empties every list and zeroes the totals, the pace and the start time before startSport sets
     * a new start time and may restore cached values.
     */
    private void clearData() {
        Log.d(TAG, "clearData");
        mAMapLatLngList.clear();
        mLatList.clear();
        mLonList.clear();
        mAltitudeList.clear();
        mPaceList.clear();
        mStrideFrequencyList.clear();
        mHeartList.clear();
        mSportHeartEntityList.clear();
        mDistance = 0;
        mCalorie = 0;
        mDuration = 0;
        mStrideFrequency = 0;
        mPaceSecond = 0;
        mSportStartTime = 0;
    }

    /**
     * @param fromDevice true为来自设备操作
     */
    private void startSport(boolean fromDevice) {
        // Returns early while running (1) or paused (2); any other status proceeds.
        Log.d(TAG, "startSport: from device = " + fromDevice + ",mStatus = " + mStatus);
        // 只有从非运动状态，可以切换为开始
        if (mStatus == 1) {
            return;
        }
        if (mStatus == 2) {
            Log.d(TAG, "startSport: mStatus == STATUS_PAUSE");
            return;
        }
        Log.d(TAG, "startSport");
        // Order matters. The status is set, clearData wipes the lists, mSportStartTime is set, and
        // restoreMotionData may overwrite totals, lists and start time from the cache. Only then
        // are the values posted and the timer and location started, so the UI and the first tick
        // see the restored values.
        mStatus = 1;

        // 每次开始都需要清除一些数据
        clearData();

        // 记录开始时间
        mSportStartTime = System.currentTimeMillis();
        // 恢复本地缓存的运动中数据
        restoreMotionData();
        // 更新开始时间
        EventBus.getDefault().post(new MessageEvent.MotionEvent.StartTimeEvent(mSportStartTime));
        // 更新运动时长
        EventBus.getDefault().post(new MessageEvent.MotionEvent.TimerEvent(mDuration));
        // 更新距离
        EventBus.getDefault().post(new MessageEvent.MotionEvent.DistanceEvent(mDistance));
        // 更新卡路里
        EventBus.getDefault().post(new MessageEvent.MotionEvent.CalorieEvent(mCalorie));
        // 更新当前步数
        EventBus.getDefault().post(new MessageEvent.MotionEvent.StepEvent(mCurrentStep));
        // 更新运动圈的经纬度
        EventBus.getDefault().post(new MessageEvent.MotionEvent.GpsEvent(mLatList, mLonList));
        // 更新海拔
        EventBus.getDefault().post(new MessageEvent.MotionEvent.AltitudeEvent(mAltitudeList));
        // 计时器
        startTimer();

        // 定位
        stopLocation();
        // Stopping before starting gives location updates a fresh start request, whatever state
        // they were in; resumeSport uses the same pair.
        startLocation();

        // 运动辅助-发送运动状态：来自设备的操作不发送
        if (!fromDevice) {
            // A start that came from the device is not echoed back to it.
            sportAssist(mStatus);
        }
    }

    /**
     * @param fromDevice true为来自设备操作
     */
    private void pauseSport(boolean fromDevice) {
        // Any status other than 2 can pause, idle included. Location and the timer stop, but the
        // sensors stay registered and their events are dropped by the status check.
        Log.d(TAG, "pauseSport: from device = " + fromDevice + ", mStatus = " + mStatus);
        // 已经是暂停状态时不处理
        if (mStatus == 2) {
            return;
        }
        Log.d(TAG, "pauseSport");
        mStatus = 2;

        // 定位
        stopLocation();
        // 计时器
        stopTimer();

        // 运动辅助-发送运动状态：来自设备的操作不发送
        if (!fromDevice) {
            // Pausing on the watch is not sent back to the watch.
            sportAssist(mStatus);
        }
    }

    /**
     * @param fromDevice true为来自设备操作
     */
    private void resumeSport(boolean fromDevice) {
        // Sets status 3, which the sensor and location callbacks treat the same as running.
        Log.d(TAG, "resumeSport: from device = " + fromDevice + ", mStatus = " + mStatus);
        // 已经是恢复状态时不处理
        if (mStatus == 3) {
            return;
        }
        Log.d(TAG, "resumeSport");
        mStatus = 3;
        // 暂停期间的计步器读数不计入，恢复后重新取基准
        mHasStepRecord = false;
        // The next step-counter event becomes a new baseline, while mCurrentStep keeps its total.
        mPreviousStep = 0;

        // 定位
        stopLocation();
        startLocation();
        // 计时器
        startTimer();

        // 运动辅助-发送运动状态：来自设备的操作不发送
        if (!fromDevice) {
            // Resuming on the watch is not sent back to the watch.
            sportAssist(mStatus);
        }
    }

    /**
     * @param fromDevice true为来自设备操作
     */
    private void endSport(boolean fromDevice) {
        // Only an app-side stop ends the workout. The order is: stop all inputs, tell the watch
        // status 0, finalize the last segment, save the summary, delete the cache, then stopSelf,
        // which leads to onDestroy.
        Log.d(TAG, "endSport: from device = " + fromDevice + ", mStatus = " + mStatus);
        // 来自设备的操作或空闲状态时不处理
        if (fromDevice || mStatus == 0) {
            return;
        }
        Log.d(TAG, "endSport");
        // Status 0 is set before anything else, so any location fix or sensor event delivered
        // afterwards is ignored.
        mStatus = 0;

        // 计时器
        stopTimer();
        // 定位
        stopLocation();
        // 计步器
        removeStepDetector();
        // 加速度感应器
        removeAccelerometerDetector();

        // 运动辅助-发送运动状态
        sportAssist(mStatus);

        // 最后一段的数据
        dealLastSportData();

        // 保存数据到数据库
        saveSportData();
        // 删除运动中缓存的数据
        deleteMotionData();

        // 结束服务
        stopSelf();
    }

    /**
     * 开启定位
     */
    private void startLocation() {
        // Does nothing after destroyLocation has set the manager to null.
        Log.d(TAG, "startLocation");
        if (mAMapLocationManager != null) {
            mAMapLocationManager.startLocation();
        }
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        // Does nothing after destroyLocation has set the manager to null.
        Log.d(TAG, "stopLocation");
        if (mAMapLocationManager != null) {
            mAMapLocationManager.stopLocation();
        }
    }

    /**
     * 销毁定位
     */
    private void destroyLocation() {
        // Detaches the listener before destroying the manager, and sets the field to null so later
        // start and stop calls do nothing.
        Log.d(TAG, "locationDestroy");
        if (mAMapLocationManager != null) {
            mAMapLocationManager.unregisterListener(mLocationListener);
            mAMapLocationManager.onDestroy();
            mAMapLocationManager = null;
        }
    }

    /**
     * Each run adds one second, posts TimerEvent, which this service handles for periodic saves
     * and the per-minute step count, and schedules itself again.
     */
    private class TimerRunnable implements Runnable {

        @Override
        public void run() {
            Log.d(TAG, "TimerRunnable: run: mDuration = " + mDuration);
            mDuration++;
            EventBus.getDefault().post(new MessageEvent.MotionEvent.TimerEvent(mDuration));
            // Removing before reposting keeps one pending tick. The one-second delay starts after
            // the run's work, so mDuration counts ticks, not exact wall-clock seconds.
            mHandler.removeCallbacks(mTimerRunnable);
            mHandler.postDelayed(mTimerRunnable, 1000);
        }
    }
}
