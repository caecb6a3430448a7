/*
 * Reads the motion type and goal from its intent and asks for location permission. Only once
 * permission is granted does it start MotionService with the same extras; a denial closes the
 * screen. After that it talks to the service only over EventBus: it posts pause, resume and stop
 * events, and on the main thread it receives timer, distance, calorie, pace and GPS updates,
 * converting them when the METRIC preference is not YES. Duration, distance and calorie updates
 * also pass through checkGoals, which opens the goal prompt at most once. The end button, or an
 * OnStop goal event, stops the workout and moves on to the history.
 */
package com.valbelia.fundo.btnotification.newui2.motion.running;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.PolylineOptions;
import com.obvelio.fundo.activity.BaseActivity;
import com.obvelio.utils.PaceUtils;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.btnotification.newui2.motion.MotionConstants;
import com.valbelia.fundo.btnotification.newui2.motion.goals.MotionGoalSettingActivity;
import com.valbelia.fundo.btnotification.newui2.motion.history.MotionHistoryActivity;
import com.valbelia.fundo.btnotification.newui2.motion.map.BaseGDMapFragment;
import com.valbelia.fundo.btnotification.newui2.motion.service.MotionService;
import com.valbelia.fundo.dialog.MotionGoalsReachedDialogActivity;
import com.valbelia.utils.ButtonUtils;
import com.valbelia.utils.ToastUtils;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The workout in progress: starts MotionService with the motion type and goal it is given, shows
 * the duration, distance, pace and calories the service reports and the track on the map, pauses,
 * resumes and ends the workout, and opens MotionGoalsReachedDialogActivity once the goal is
 * reached. An ended workout opens the motion history.
 */
public class MotionRunningActivity extends BaseActivity {
    /**
     * Opaque ARGB colour for the drawn track.
     */
    private static final int TRACK_COLOR = 0xff2dde92;

    private TextView tvDuration;
    private TextView tvDistance;
    private TextView tvDistanceUnit;
    private TextView tvPace;
    private TextView tvCalorie;
    private TextView tvCalorieUnit;
    private TextView tvPause;
    private BaseGDMapFragment mMapFragment;

    private int mMotionType;
    /**
     * -1 when the intent has no goal type.
     */
    private int mGoalsType;
    /**
     * 0 when the value extra is empty or missing; checkGoals treats 0 as no goal.
     */
    private double mGoalsValue;
    private boolean mIsMetric;
    /**
     * Flipped on each pause tap. The service learns of it only from the event posted at that
     * moment.
     */
    private boolean mIsPaused;
    /**
     * Set when the prompt opens, so later updates don't open it again.
     */
    private boolean mIsGoalsReached;
    /**
     * How many track points are drawn already; each GpsEvent draws the part after them.
     */
    private int mDrawnPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui3_activity_motion_running);
        Intent intent = getIntent();
        mMotionType = intent.getIntExtra("KEY_MOTION_TYPE", MotionConstants.RUNNING);
        mGoalsType = intent.getIntExtra(MotionGoalSettingActivity.KEY_GOALS_TYPE, -1);
        String goalsValue = intent.getStringExtra(MotionGoalSettingActivity.KEY_GOALS_VALUE);
        mGoalsValue = TextUtils.isEmpty(goalsValue) ? 0 : Utils.toDouble(goalsValue);
        // A missing preference counts as YES, and any stored value other than YES selects
        // imperial.
        mIsMetric = "YES".equals(SharedPreUtil.getParam(this, "USER", "METRIC", "YES"));

        tvDuration = findViewById(R.id.tv_motion_duration);
        tvDistance = findViewById(R.id.tv_motion_distance);
        tvDistanceUnit = findViewById(R.id.tv_motion_distance_unit);
        tvPace = findViewById(R.id.tv_motion_pace);
        tvCalorie = findViewById(R.id.tv_motion_calorie);
        tvCalorieUnit = findViewById(R.id.tv_motion_calorie_unit);
        tvPause = findViewById(R.id.tv_motion_pause);
        // Unit labels are chosen once here. The handlers below convert their values with the same
        // flag, so label and number always match.
        tvDistanceUnit.setText(mIsMetric ? R.string.kilometer : R.string.unit_mi);
        tvCalorieUnit.setText(mIsMetric ? R.string.realtime_calorie : R.string.unit_kj);
        tvPause.setOnClickListener(clickListener);
        findViewById(R.id.tv_motion_end).setOnClickListener(clickListener);

        mMapFragment = new BaseGDMapFragment();
        // commit runs asynchronously, so getMap can still be null when the first GPS events
        // arrive; onGpsEvent skips those events.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_motion_map, mMapFragment).commit();

        // Both location permissions must be granted for the single result to be true.
        new RxPermissions(this).request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            startMotionService();
                        } else {
                            ToastUtils.showShort(MotionRunningActivity.this, R.string.permission_deny);
                            finish();
                        }
                    }
                });
    }

    private void startMotionService() {
        Intent intent = new Intent(this, MotionService.class);
        intent.putExtra("KEY_MOTION_TYPE", mMotionType);
        intent.putExtra(MotionGoalSettingActivity.KEY_GOALS_TYPE, mGoalsType);
        // Passes the goal value on as the raw string from the intent, not as the parsed
        // mGoalsValue.
        intent.putExtra(MotionGoalSettingActivity.KEY_GOALS_VALUE, getIntent().getStringExtra(MotionGoalSettingActivity.KEY_GOALS_VALUE));
        startService(intent);
    }

    /**
     * Ends the workout (the service saves it) and shows it in the history.
     */
    private void endMotion() {
        // The stop is posted before the history screen opens. The history is started with no
        // extras.
        EventBus.getDefault().post(new MessageEvent.MotionEvent.StopMotionEvent(false));
        startActivity(new Intent(this, MotionHistoryActivity.class));
        finish();
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps inside the fast-click window are dropped, so a double tap can't pause and
            // resume at once.
            if (ButtonUtils.isFastDoubleClick()) {
                return;
            }
            switch (v.getId()) {
                case R.id.tv_motion_pause:
                    // The event and the label follow the new state: the first tap pauses and shows
                    // resume, the next tap resumes.
                    mIsPaused = !mIsPaused;
                    if (mIsPaused) {
                        EventBus.getDefault().post(new MessageEvent.MotionEvent.PauseMotionEvent(false));
                    } else {
                        EventBus.getDefault().post(new MessageEvent.MotionEvent.ResumeMotionEvent(false));
                    }
                    tvPause.setText(mIsPaused ? R.string.motion_resume : R.string.motion_pause);
                    break;
                case R.id.tv_motion_end:
                    endMotion();
                    break;
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onTimerEvent(MessageEvent.MotionEvent.TimerEvent event) {
        int duration = event.duration;
        // Seconds split as h:mm:ss. For example, 3725 s gives 01:02:05. Hours are not capped, so
        // 360000 s prints 100:00:00.
        tvDuration.setText(String.format(Locale.ENGLISH, "%1$02d:%2$02d:%3$02d", duration / 3600, duration / 60 % 60, duration % 60));
        // Duration goals are compared in minutes, so 3725 s is checked as 62.08.
        checkGoals(MotionConstants.TYPE_GOALS_DURATION, duration / 60.0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDistanceEvent(MessageEvent.MotionEvent.DistanceEvent event) {
        // Events carry metres. Dividing by 1000 gives kilometres, which pass through
        // Utils.getUnit_km when not metric. The goal is compared in the shown unit: 5200 m in
        // metric becomes 5.2 against a goal of 5.
        double distance = mIsMetric ? event.distance / 1000 : Utils.getUnit_km(event.distance / 1000);
        tvDistance.setText(Utils.setformat(2, distance));
        checkGoals(MotionConstants.TYPE_GOALS_DISTANCE, distance);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onCalorieEvent(MessageEvent.MotionEvent.CalorieEvent event) {
        // The received value is shown as is when metric, otherwise after Utils.getUnit_kal. The
        // goal is checked against the shown value.
        double calorie = mIsMetric ? event.calorie : Utils.getUnit_kal(event.calorie);
        tvCalorie.setText(Utils.setformat(2, calorie));
        checkGoals(MotionConstants.TYPE_GOALS_CALORIE, calorie);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onPaceEvent(MessageEvent.MotionEvent.PaceEvent event) {
        // Seconds of pace, converted when not metric, then shown as mm:ss.
        int pace = mIsMetric ? event.paceSecond : Utils.getUnit_pace(event.paceSecond);
        tvPace.setText(PaceUtils.seconds2mmss(pace));
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onGpsEvent(MessageEvent.MotionEvent.GpsEvent event) {
        AMap map = mMapFragment.getMap();
        // Counts only points that exist in both lists, so a latitude list longer than the
        // longitude list is not read past the end.
        int size = Math.min(event.gpsLat.size(), event.gpsLon.size());
        // With no map yet, or nothing new, mDrawnPoints stays as it is, so the pending points are
        // drawn by a later event.
        if (map == null || size <= mDrawnPoints) {
            return;
        }
        List<LatLng> points = new ArrayList<>();
        // Starts one point before the new ones, so the new segment joins the line already drawn.
        // With 5 drawn and 8 received, indexes 4 to 7 are drawn. The first draw starts at 0.
        for (int i = Math.max(mDrawnPoints - 1, 0); i < size; i++) {
            points.add(new LatLng(event.gpsLat.get(i), event.gpsLon.get(i)));
        }
        // One point can't form a line, but the camera still moves to it.
        if (points.size() > 1) {
            map.addPolyline(new PolylineOptions().color(TRACK_COLOR).width(20).addAll(points));
        }
        // Every update recentres on the newest point at zoom 17, undoing any pan the user made.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(points.size() - 1), 17));
        mDrawnPoints = size;
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onGoalsReachedStop(MessageEvent.MotionEvent.GoalsReachedEvent.OnStop event) {
        // Ends the workout exactly as the end button does.
        endMotion();
    }

    /**
     * Opens the goal-reached prompt the first time the value of the workout's goal type reaches the
     * goal (in the units the goal was set in).
     */
    private void checkGoals(int goalsType, double value) {
        // Passes only when no prompt has been shown yet, the update is of the workout's goal type,
        // a positive goal is set and the value is at least the goal; an exact match counts.
        if (mIsGoalsReached || goalsType != mGoalsType || mGoalsValue <= 0 || value < mGoalsValue) {
            return;
        }
        mIsGoalsReached = true;
        startActivity(new Intent(this, MotionGoalsReachedDialogActivity.class));
    }
}
