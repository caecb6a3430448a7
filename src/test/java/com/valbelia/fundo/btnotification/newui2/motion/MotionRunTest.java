/*
 * Runs the motion feature end to end. The first test makes a phone-GPS run: starting from
 * HomeActivity, it picks a distance goal, runs MotionService fed by simulated accelerometer and
 * GPS fixes, reaches the goal, saves, and then finds the run in the greenDAO table, the history
 * list and the detail screen. The second test feeds the step counter to MotionService across a
 * pause and a resume sent on EventBus, and reads the steps the service posts back. The database
 * and EventBus sticky events are process-wide, so they are cleared before and after each test, and
 * tearDown destroys whichever services the test built. next consumes started Intents in order, so
 * each call must follow the tap that caused its start.
 */
package com.valbelia.fundo.btnotification.newui2.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.fundo.btnotification.newui.home.HomeActivity;
import com.valbelia.fundo.btnotification.newui2.LocalServer;
import com.valbelia.fundo.btnotification.newui2.motion.goals.MotionGoalSettingActivity;
import com.valbelia.fundo.btnotification.newui2.motion.history.MotionHistoryActivity;
import com.valbelia.fundo.btnotification.newui2.motion.running.MotionRunningActivity;
import com.valbelia.fundo.btnotification.newui2.motion.service.MotionService;
import com.valbelia.fundo.btnotification.newui2.sport.SportDetailListActivity;
import com.valbelia.fundo.btnotification.newui2.sport.SportRecordsTest;
import com.valbelia.fundo.dialog.MotionGoalsReachedDialogActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MotionRunTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final LocalServer local = new LocalServer();
    /**
     * These stay null unless a test builds the service, so tearDown destroys only the services
     * that exist.
     */
    private ServiceController<MainService> mainService;
    private ServiceController<MotionService> motionService;

    @Before
    public void setUp() throws IOException {
        DBHelper.getInstance(app).getGpsPointDetailDao().deleteAll();
        // EventBus and the database helper are process-wide: drop what earlier tests left
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        if (motionService != null) motionService.destroy();
        if (mainService != null) mainService.destroy();
        // The Bluetooth manager is a process singleton started by the app, so it is destroyed even
        // in tests that never use it.
        KCTBluetoothManager.getInstance().destroy();
        DBHelper.getInstance(app).getGpsPointDetailDao().deleteAll();
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static void idle(long seconds) {
        // idleFor moves the main looper's clock forward and runs every task that falls due,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Builds the activity the screen started last, with the Intent it started it with. */
    private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The extra second runs what the new screen posted during setup before the caller looks at
        // it.
        idle(1);
        return activity;
    }

    /** The phone moves (the accelerometer jolts) and GPS gives a fix 'north' degrees north of the start. */
    private void moveTo(double north) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Two readings, with y at 0 and then at 5, make a change between samples, which is the
        // jolt.
        for (float y : new float[]{0, 5}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, y, 9.8f}).build());
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304 + north);
        fix.setLongitude(121.4737);
        fix.setAltitude(12);
        fix.setTime(System.currentTimeMillis());
        // Both clocks are set to now, so the fix is not older than the ones before it.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Each fix is followed by 30 seconds of looper time, so the eleven fixes span about 330
        // seconds.
        idle(30);
    }

    @Test
    public void aPhoneGpsRunGivesDistanceAndPaceReachesItsGoalAndLandsInTheHistory() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Without an added sensor, getDefaultSensor in moveTo would return null.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        idle(2);
        // Launching the home screen starts MainService. Its Intent is taken from the queue here so
        // that the later service reads see MotionService.
        Intent main = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), main.getComponent().getClassName());
        // The service is only created, not started, and it is kept so tearDown can destroy it.
        mainService = Robolectric.buildService(MainService.class, main).create(); // it stores the finished run
        // The second tab label in tab_text_array leads to the motion page.
        SportRecordsTest.click(home.getWindow().getDecorView(), home.getResources().getStringArray(R.array.tab_text_array)[1]);
        home.findViewById(R.id.tv_motion_running).performClick();

        // the distance goals: the first one, 1 km
        MotionGoalSettingActivity goals = next(home, MotionGoalSettingActivity.class);
        ListView presets = goals.findViewById(R.id.lv_goals);
        // Position 0 is the first preset, which is the 1 km goal.
        presets.performItemClick(presets.getAdapter().getView(0, null, presets), 0, 0);
        MotionRunningActivity running = next(goals, MotionRunningActivity.class);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MotionService.class.getName(), start.getComponent().getClassName());
        // startCommand(0, 1) delivers the Intent with flags 0 and start id 1, as the system would
        // after create.
        motionService = Robolectric.buildService(MotionService.class, start).create().startCommand(0, 1);

        for (int i = 0; i <= 10; i++) {
            // 0.001 degrees of latitude is about 111 m, so ten steps north give about 1.11 km.
            moveTo(0.001 * i); // about 111 m a fix, 30 s apart
        }
        assertEquals("1.11", ((TextView) running.findViewById(R.id.tv_motion_distance)).getText().toString());
        assertEquals("04'29''", ((TextView) running.findViewById(R.id.tv_motion_pace)).getText().toString());

        // 1.11 km passes the 1 km goal, so the running screen opens the goal-reached dialog.
        MotionGoalsReachedDialogActivity reached = next(running, MotionGoalsReachedDialogActivity.class);
        assertEquals("1", ((TextView) reached.findViewById(R.id.tv_value)).getText().toString());
        assertEquals(reached.getString(R.string.kilometer), ((TextView) reached.findViewById(R.id.tv_unit)).getText().toString());
        reached.findViewById(R.id.btn_motion_end_and_save).performClick();
        idle(1);

        List<GpsPointDetailData> stored = DBHelper.getInstance(app).getGpsPointDetailDao().loadAll();
        assertEquals(1, stored.size());
        assertEquals("1", stored.get(0).getDeviceType());
        // The duration is stored in seconds. 331 is 5 × 60 + 31, which the history shows as
        // 00:05:31.
        assertEquals("331", stored.get(0).getDuration());
        // Saving makes the running screen start the history list.
        MotionHistoryActivity history = next(running, MotionHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.rv_sport_history);
        // The list is laid out so that its rows exist before findText searches them.
        SportRecordsTest.layOut(list);
        assertNotNull(SportRecordsTest.findText(list, "1.11"));
        assertNotNull(SportRecordsTest.findText(list, "00:05:31"));

        // opened from the history, the run shows its paces
        list.findViewById(R.id.ll_item).performClick();
        SportDetailListActivity detail = next(history, SportDetailListActivity.class);
        RecyclerView sections = detail.findViewById(R.id.rv_sport_detail);
        SportRecordsTest.layOut(sections);
        assertNotNull(SportRecordsTest.findText(sections, detail.getString(R.string.detailed_speed)));
        assertNotNull(SportRecordsTest.findText(sections, detail.getString(R.string.speed_chat)));
        assertNotNull(SportRecordsTest.findText(sections, "04'30''")); // the first kilometre's split
    }

    /** Steps the run screen is told, as MotionRunningActivity hears them. */
    public static class StepShown {
        /**
         * It starts at -1, so a test can tell that no step event has arrived yet.
         */
        public int step = -1;

        @Subscribe
        public void onStep(MessageEvent.MotionEvent.StepEvent event) {
            step = event.step;
        }
    }

    @Test
    public void stepsWalkedWhilePausedDoNotCountAfterTheRunResumes() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        Sensor counter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        StepShown shown = new StepShown();
        EventBus.getDefault().register(shown);
        motionService = Robolectric.buildService(MotionService.class,
                new Intent(app, MotionService.class).putExtra("KEY_MOTION_TYPE", 0)).create().startCommand(0, 1);
        idle(1);

        // the step counter counts since boot: 1000 when the run starts, 10 steps walked
        for (float sinceBoot : new float[]{1000, 1010}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{sinceBoot}).build());
        }
        // 1010 - 1000 = 10 steps since the run started.
        assertEquals(10, shown.step);

        EventBus.getDefault().post(new MessageEvent.MotionEvent.PauseMotionEvent(false));
        idle(1);
        // This reading arrives while the run is paused.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{1050}).build());
        EventBus.getDefault().post(new MessageEvent.MotionEvent.ResumeMotionEvent(false));
        idle(1);
        // 40 steps walked during the pause; after it, 10 more
        for (float sinceBoot : new float[]{1060, 1070}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{sinceBoot}).build());
        }
        // 20 is the 10 steps before the pause plus the 10 after the resume. Counting everything
        // since the start would give 1070 - 1000 = 70.
        assertEquals(20, shown.step);
    }
}
