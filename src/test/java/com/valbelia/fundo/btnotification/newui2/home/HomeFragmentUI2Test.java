/*
 * Checks the Home tab's cards, and the detail screens they open, against rows written straight
 * into the app's database and packets a simulated watch returns. Each test stores its data;
 * startHome() then builds MainService, answers its firmware request with the platform code and
 * launches HomeActivity. card() and open() find and tap a card, page() picks a day, week or month
 * tab, and shows() waits until a view displays the expected text. Database rows, the simulated
 * watch and MainService's static watch state are shared across the process, so setUp() and
 * tearDown() clear them around every test.
 */
package com.valbelia.fundo.btnotification.newui2.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Bloodpressure;
import com.pelrinor.weloopbtsmartdevice.data.greendao.HearData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Oxygen;
import com.pelrinor.weloopbtsmartdevice.data.greendao.RunData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.SleepData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Stress;
import com.pelrinor.weloopbtsmartdevice.data.greendao.Temperature;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.ConnectedWatch;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.StandInWatch;
import com.valbelia.bluetooth.pkt.FunDo.FirmwarePkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.SyncPkt;
import com.valbelia.bluetooth.pkt.FunDo.TemperaturePkt;
import com.valbelia.fundo.btnotification.newui.base.BaseClientViewPagerAcitivity;
import com.valbelia.fundo.btnotification.newui.home.HomeActivity;
import com.valbelia.fundo.btnotification.newui2.LocalServer;
import com.valbelia.fundo.btnotification.newui2.ProcessState;
import com.valbelia.fundo.btnotification.newui2.bp.BloodPressureCalibrationActivityUI2;
import com.valbelia.fundo.btnotification.newui2.bp.BloodPressureListActivityUI2Modify;
import com.valbelia.fundo.btnotification.newui2.heart.HeartManualMeasureDetailActivity;
import com.valbelia.fundo.btnotification.newui2.heart.HeartReportActivityUI2;
import com.valbelia.fundo.btnotification.newui2.oxygen.OxygenListActivityUI2Modify;
import com.valbelia.fundo.btnotification.newui2.sleep.SleepStatisticsActivityUI2;
import com.valbelia.fundo.btnotification.newui2.step.StepCountActivityUI2;
import com.valbelia.fundo.btnotification.newui2.stress.StressActivityUI2;
import com.valbelia.fundo.btnotification.newui2.temperature.TemperatureDetailActivityUI2;
import com.valbelia.fundo.btnotification.newui2.temperature.TemperatureManualListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentUI2Test {
    /**
     * Saved as the user's watch, and used for the simulated watch and as the device column of
     * every stored row.
     */
    private static final String MAC = "C0:FF:EE:00:00:15";
    private static final int PLATFORM_CODE = 564; // the local server has its adaption info: sleep, blood pressure (calibrated), oxygen, stress, temperature
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The helper comes from getInstance, and clearData() empties its tables before and after each
     * test, so each test sees only the rows it stores.
     */
    private final DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
    /**
     * Day strings in yyyy-MM-dd with English digits, the form the stored rows' day columns take.
     */
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    @Rule
    public final LocalServer local = new LocalServer();
    private StandInWatch watch;
    /**
     * Set by startHome(); tearDown() destroys it only when a test started it.
     */
    private ServiceController<MainService> service;

    private void clearData() {
        db.getRunDao().deleteAll();
        db.getSleepDao().deleteAll();
        db.getHearDao().deleteAll();
        db.getBloodpressureDao().deleteAll();
        db.getOxygenDao().deleteAll();
        db.getStressDao().deleteAll();
        db.getTemperatureDao().deleteAll();
        db.getWatchInfoDataDao().deleteAll();
    }

    @Before
    public void setUp() throws IOException {
        clearData();
        SharedPreUtil.savePre(app, "USER", "MAC", MAC);
        SharedPreUtil.savePre(app, "USER", "WATCH", "2");
        // The simulated watch, registered under the saved address; its written list and answer()
        // are how the tests see and reply to the app's packets.
        watch = new StandInWatch(MAC, "Watch");
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        // Both are reached through static calls, so they are reset here for the next test.
        KCTBluetoothManager.getInstance().destroy();
        MainService.clearWatchInfo();
        clearData();
    }

    /** A day of data as sync stores it: steps, a night's sleep, heart rates, blood pressure, oxygen, stress, temperature. */
    private void storeToday() {
        // Every row is for today except the sleep, which storeSleep() dates to the evening before.
        Calendar now = Calendar.getInstance();
        String today = day.format(now.getTime());
        storeSteps(0, "4321");
        storeSleep(0, 90);
        // Three readings: the last is 72, the max 90, the min 60 and the mean (90 + 60 + 72) / 3 =
        // 74, the values the heart screens expect.
        storeHeartRate(0, 10, 90);
        storeHeartRate(0, 20, 60);
        storeHeartRate(0, 30, 72);
        // Systolic 121 and diastolic 79 at midnight, the values the blood pressure card and list
        // are expected to show.
        db.getBloodpressureDao().insert(new Bloodpressure(null, "121", "79", "00:00:00", today, MAC, "1"));
        // Of the three values, the card and the list are expected to show 97.
        db.getOxygenDao().insert(new Oxygen(null, MAC, today, "00:00:00", "95", "99", "97"));
        // Half hours 10 and 20 hold 30 and 50 and the rest hold 0. The stress screen expects an
        // average of 40, so the zero slots do not count.
        byte[] stress = new byte[48]; // the day's half hours
        stress[10] = 30;
        stress[20] = 50;
        // The stress row's time, 20 seconds after midnight, which the temperature rows are placed
        // around.
        Date second = new Date(midnight(0).getTimeInMillis() + 20_000);
        db.getStressDao().insert(new Stress(null, MAC, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), second, stress, "", today));
        // Two readings have 1 where the third has 0: 36.2, and 36.8 a second later. The third,
        // 36.5, comes ten seconds earlier and is the one the manual record lists.
        db.getTemperatureDao().insert(new Temperature(null, MAC, today, new Date(second.getTime() - 1_000), 36.2, 33.0, 25.0, 1, 36.2));
        db.getTemperatureDao().insert(new Temperature(null, MAC, today, second, 36.8, 33.5, 25.0, 1, 36.8));
        db.getTemperatureDao().insert(new Temperature(null, MAC, today, new Date(second.getTime() - 10_000), 36.5, 33.1, 25.0, 0, 36.5));
    }

    /** The midnight starting the day so many days ago. */
    private static Calendar midnight(int daysAgo) {
        // With daysAgo 0 this is today's 00:00:00.000; add() carries over month and year
        // boundaries.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, -daysAgo);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight;
    }

    private void storeSteps(int daysAgo, String steps) {
        String date = day.format(midnight(daysAgo).getTime());
        // One hourly row at 08:00 holding the day's steps as text. The step screen expects 4321
        // today, 5321 for the week with the row from 3 days ago, and 5421 for the month with the
        // row from 20 days ago.
        db.getRunDao().insert(new RunData(null, MAC, "", "0", "", date + " 08:00:00", date, "08",
                steps, "", "0.2", "3.1", "", "", ""));
    }

    /** A deep sleep from 22:00 the evening before the day. */
    private void storeSleep(int daysAgo, int minutes) {
        // The night is dated one day before the day the sleep counts for.
        String night = day.format(midnight(daysAgo + 1).getTime());
        // For 90 minutes the end is 22 + 1 hours and 30 minutes, 23:30:00, and the length is 90 ×
        // 60 × 1000 = 5,400,000 ms.
        db.getSleepDao().insert(new SleepData(null, MAC, "", night + " 22:00:00",
                String.format(Locale.ENGLISH, "%s %02d:%02d:00", night, 22 + minutes / 60, minutes % 60),
                String.valueOf(minutes * 60 * 1000), night, "", "", "", "2"));
    }

    /** A heart rate measured the given seconds after the day's midnight. */
    private void storeHeartRate(int daysAgo, int second, int rate) {
        // second * 1000L is long arithmetic, so the offset in milliseconds is added to the
        // midnight without int overflow.
        Date time = new Date(midnight(daysAgo).getTimeInMillis() + second * 1000L);
        db.getHearDao().insert(new HearData(null, MAC, "", day.format(time), time, time, 0, rate));
    }

    /** The bound watch connects through MainService and tells its platform, as when the app starts. */
    private HomeActivity startHome() {
        // Creating MainService makes the app connect to the watch; run(10000) gives it time to
        // send its firmware request, which must be the last packet written.
        service = Robolectric.buildService(MainService.class).create();
        ConnectedWatch.run(10000);
        List<byte[]> written = watch.getWritten();
        FunDoPkt request = FunDoPkt.Factory.valueOf(written.get(written.size() - 1));
        assertEquals(FirmwarePkt.KEY_FIRMWARE_INFO_REQ, request.getKey());
        // Payload bytes 5 and 6 carry the platform code big-endian: 564 >> 8 = 2 and (byte) 564 =
        // 0x34.
        byte[] reply = {0, 1, 2, 3, 0, (byte) (PLATFORM_CODE >> 8), (byte) PLATFORM_CODE};
        watch.send(FirmwarePkt.newBuilder().setKey(FirmwarePkt.KEY_FIRMWARE_INFO_RSP).setSeq(request.getSeq())
                .setDirection(true).setValue(reply).getBytes());
        ConnectedWatch.run(200);
        // The package's launch intent, the one a launcher uses to start the app.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // the adaption info comes from the local server, the cards' queries run on worker threads
        until(() -> MainService.BLOOD_OXYGEN);
        // until() returns quietly on timeout, so the flag is asserted here.
        assertTrue(MainService.BLOOD_OXYGEN);
        // Lets the cards' queries finish before the tests read them.
        ConnectedWatch.run(1000);
        return home;
    }

    /** Runs the loopers while the app's worker threads and the local server do their part, till the condition holds. */
    private static void until(BooleanSupplier condition) {
        // A 10 second wall-clock limit, because worker threads and the server run in real time.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            try {
                // Lookups that throw, such as card() before the card is bound, count as not yet
                // and are retried.
                if (condition.getAsBoolean()) return;
                Thread.sleep(20);
            } catch (AssertionError | RuntimeException | InterruptedException notYet) {
                // the card is not there yet
            }
            // The loopers run after every try, so posted results reach the views.
            ConnectedWatch.run(50);
        }
    }

    /** The view comes to show the text. */
    private static void shows(String expected, Supplier<String> shown) {
        // The wait ends quietly on timeout; the assert then reports the expected and shown text.
        until(() -> expected.equals(shown.get()));
        assertEquals(expected, shown.get());
    }

    private static void showsEmpty(View page, int id) {
        until(() -> page.findViewById(id).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
    }

    /** The card of the Home tab named so, scrolled to as a user does. */
    private static View card(Activity home, int name) {
        RecyclerView list = home.findViewById(R.id.rv_home_list);
        String title = home.getString(name);
        // Each position is scrolled to, and the list is measured and laid out at its own size, so
        // a view holder exists for it even if it was off screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            // contentEquals compares the title with whatever CharSequence the TextView holds,
            // styled or not.
            if (title.contentEquals(((TextView) item.findViewById(R.id.tv_item_name)).getText())) return item;
        }
        throw new AssertionError("no card " + title);
    }

    /** Taps the card: the screen it starts, started with the Intent the card gave. */
    private static Activity open(HomeActivity home, int name, Class<? extends Activity> screen) {
        ProcessState.clearTapGuard(); // a tap of its own, not a double tap
        card(home, name).performClick();
        // The tap only records the intent it starts. Its target must be the expected screen, which
        // is then built from that intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity started = Robolectric.buildActivity(screen, intent).setup().get();
        ConnectedWatch.run(500);
        return started;
    }

    private static TextView findText(View view, String text) {
        // Depth first: returns the first TextView showing exactly the text, or null.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Chooses the tab (day, week, month...) of a detail screen: the page it shows. */
    private static View page(Activity screen, int tab) {
        BaseClientViewPagerAcitivity pager = (BaseClientViewPagerAcitivity) screen;
        // The tab is tapped through the indicator view that shows its title, as a user taps it.
        findText(pager.mIndicator, pager.mTitles[tab]).performClick();
        ConnectedWatch.run(500);
        // The tap must have moved the pager to the tab; the page returned is that tab's fragment
        // view.
        assertEquals(tab, pager.mViewPager.getCurrentItem());
        return pager.mFragments.get(tab).getView();
    }

    /** Taps the page's manual measure record showing the average: the list of its measures. */
    private static ListView openManualRecord(Activity screen, View page, String average, int id,
                                             Class<? extends Activity> detail) {
        ListView records = page.findViewById(R.id.lv_manual_measure);
        // Brings the rows after the headers into view; the record checked is the last child shown.
        records.setSelection(records.getHeaderViewsCount());
        // Waiting for the average also means the rows have been bound before the tap.
        shows(average, () -> text(records.getChildAt(records.getChildCount() - 1), id));
        ProcessState.clearTapGuard();
        // The detail screen is built from the intent the tap started, and its list of measures is
        // returned.
        records.getChildAt(records.getChildCount() - 1).findViewById(R.id.ll_item_content).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(detail, intent).setup().get().findViewById(R.id.lv_manual_detail);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The watch's totals of today as a sync gets them: 1000 more steps from 09:00 in its history; 5000 live. */
    private void syncToday() {
        Calendar now = Calendar.getInstance();
        // The year as years since 2000, the month 1-based, then the day: the date both replies
        // begin with.
        byte[] date = {(byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH)};
        // After the date, bytes 5 and 6 of the current steps reply hold 0x1388 = 5000, the live
        // count.
        watch.answer(SyncPkt.CMD, SyncPkt.KEY_SYNC_CURRENT_REQ, -1, SyncPkt.KEY_SYNC_CURRENT_STEPS_RSP,
                new byte[]{date[0], date[1], date[2], 0, 0, 0x13, (byte) 0x88, 0, 0, 0, 100, 0, 0, 0x0B, (byte) 0xB8});
        // The history reply gives hour 9 and 0x03E8 = 1000 steps at its end.
        watch.answer(SyncPkt.CMD, SyncPkt.KEY_SYNC_HISTORY_REQ, SyncPkt.SYNC_HISTORY_ID_PEDOMETER, SyncPkt.KEY_HISTORY_PEDOMETER_DATA_RSP,
                new byte[]{date[0], date[1], date[2], 9, 0, 0, 0x03, (byte) 0xE8});
        MainService.syncData(true);
        ConnectedWatch.run(100000); // the other types go unanswered: the sync ends when they time out
    }

    @Test
    public void theCardsShowTheDaysData() {
        storeToday();
        HomeActivity home = startHome();
        // The step card expects 5321: the stored 4321 plus 1000 from history, more than the 5000
        // reported live.
        syncToday();
        shows("5321", () -> text(card(home, R.string.steps_text), R.id.tv_step)); // the synced total beats the live one
        shows("97", () -> text(card(home, R.string.Blood_oxygen), R.id.tv_oxygen));
        shows("121", () -> text(card(home, R.string.blood_pressure), R.id.tv_high_blood_pressure));
        shows("79", () -> text(card(home, R.string.blood_pressure), R.id.tv_low_blood_pressure));
        // 72 is the last of the three heart rates, not their mean of 74.
        shows("72", () -> text(card(home, R.string.heart_rate_text), R.id.tv_heart_rate));
        // The 90 minutes of deep sleep, shown as hours and minutes.
        shows("1h 30min", () -> text(card(home, R.string.data_sleep), R.id.tv_total_sleep_time));
        // 50 is the stress of the later half hour.
        shows("50", () -> text(card(home, R.string.stress_text), R.id.tv_stress));
        // 36.8 is the latest temperature row.
        shows("36.8", () -> text(card(home, R.string.body_temperature), R.id.tv_temperature));
    }

    @Test
    public void theTemperatureCardShowsTheReadingASyncBringsWithNoSurfaceTemperature() {
        // No storeToday(), so the only temperature is the one the sync brings.
        HomeActivity home = startHome();
        Calendar now = Calendar.getInstance();
        watch.answer(TemperaturePkt.CMD, TemperaturePkt.KEY_GET_TEMPERATURE_REQ, -1, TemperaturePkt.KEY_GET_TEMPERATURE_RSP,
                new byte[]{(byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH), 0,
                        0, 0, 36, 6}); // 36.6 at 00:00
        MainService.syncData(true);
        ConnectedWatch.run(100000); // the other types go unanswered: the sync ends when they time out
        // The card shows the synced 36.6 with no temperature row stored beforehand.
        shows("36.6", () -> text(card(home, R.string.body_temperature), R.id.tv_temperature));
    }

    @Test
    public void theStepCardOpensItsScreenWhoseDayWeekAndMonthShowTheirStepsAndAnEmptyDayNone() {
        storeToday();
        // The rows from 3 and 20 days ago count only toward the week and month totals.
        storeSteps(3, "1000");
        storeSteps(20, "100");
        HomeActivity home = startHome();
        Activity steps = open(home, R.string.steps_text, StepCountActivityUI2.class);
        // Tab 0 is the day, 1 the week and 2 the month.
        View today = page(steps, 0);
        shows("4321", () -> text(today, R.id.tv_all_step_count));
        View week = page(steps, 1);
        shows("5321", () -> text(week, R.id.tv_all_step_count));
        View month = page(steps, 2);
        shows("5421", () -> text(month, R.id.tv_all_step_count));
        // Going back to tab 0 returns the same day page, where iv_last steps back one day.
        View yesterday = page(steps, 0);
        yesterday.findViewById(R.id.iv_last).performClick();
        // Yesterday has no rows, so the empty view shows and the total reads no_value.
        showsEmpty(yesterday, R.id.tv_no_step_data);
        assertEquals(steps.getString(R.string.no_value), text(yesterday, R.id.tv_all_step_count));
    }

    @Test
    public void theSleepCardOpensItsScreenWhoseDayAndWeekShowTheirSleepAndAnEmptyNightNone() {
        storeToday();
        // The week's sleep is (90 + 60) / 2 = 75 minutes, the 1h15m expected below.
        storeSleep(3, 60);
        HomeActivity home = startHome();
        Activity sleep = open(home, R.string.data_sleep, SleepStatisticsActivityUI2.class);
        View today = page(sleep, 0);
        shows("1h30m", () -> text(today, R.id.tv_deep_sleep));
        assertEquals("1h30m", text(today, R.id.tv_total_sleep));
        View week = page(sleep, 1);
        shows("1h15m", () -> text(week, R.id.tv_deep_sleep));
        assertEquals("1h15m", text(week, R.id.tv_total_sleep));
        View yesterday = page(sleep, 0);
        yesterday.findViewById(R.id.iv_last).performClick();
        showsEmpty(yesterday, R.id.tv_no_data);
    }

    @Test
    public void theHeartCardOpensItsScreenWithTheLastRateAndTheDaysAndWeeksRangeAndTheDaysManualMeasures() {
        storeToday();
        // A reading of 100 three days ago enters only the week.
        storeHeartRate(3, 0, 100);
        HomeActivity home = startHome();
        Activity heart = open(home, R.string.heart_rate_text, HeartReportActivityUI2.class);
        View today = page(heart, 0);
        shows("90", () -> text(today, R.id.tv_max_heart_rate));
        assertEquals("72", text(today, R.id.tv_last_heart_rate));
        assertEquals("60", text(today, R.id.tv_min_heart_rate));
        assertEquals("74", text(today, R.id.tv_mean_heart_rate));
        View week = page(heart, 1);
        shows("100", () -> text(week, R.id.tv_max_heart_rate));
        // The week's mean: (90 + 60 + 72 + 100) / 4 = 80.5, shown as 80 with the fraction dropped.
        assertEquals("80", text(week, R.id.tv_mean_heart_rate));

        // The day's manual record shows the mean 74 and opens the day's three measures, the
        // latest, 72, first.
        ListView measures = openManualRecord(heart, page(heart, 0), "74", R.id.tv_heart_rate, HeartManualMeasureDetailActivity.class);
        shows("3", () -> String.valueOf(measures.getChildCount()));
        assertEquals("72", text(measures.getChildAt(0), R.id.tv_heart_rate));
    }

    @Test
    public void aHeartRateOfZeroLeavesTheDaysRangeToTheOtherReadings() {
        storeHeartRate(0, 10, 90);
        storeHeartRate(0, 20, 0); // the watch had no reading: the hour's latest one
        HomeActivity home = startHome();
        Activity heart = open(home, R.string.heart_rate_text, HeartReportActivityUI2.class);
        View today = page(heart, 0);
        // The zero reading is left out, so the day's max and min are both 90.
        shows("90", () -> text(today, R.id.tv_max_heart_rate));
        assertEquals("90", text(today, R.id.tv_min_heart_rate));
    }

    @Test
    public void theBloodPressureAndOxygenCardsOpenTheirDaysReadingsAndADayBeforeShowsNone() {
        storeToday();
        HomeActivity home = startHome();
        Activity bp = open(home, R.string.blood_pressure, BloodPressureListActivityUI2Modify.class);
        ListView readings = bp.findViewById(R.id.lv_blood_pressure);
        // The list holds only the one stored reading.
        shows("1", () -> String.valueOf(readings.getChildCount()));
        assertEquals("121", text(readings.getChildAt(0), R.id.tv_systolic_num));
        assertEquals("79", text(readings.getChildAt(0), R.id.tv_diastolic_num));
        // iv_last moves to the day before, which has no reading, so the empty view shows and the
        // list is hidden.
        bp.findViewById(R.id.iv_last).performClick();
        showsEmpty(bp.getWindow().getDecorView(), R.id.tv_no_data);
        assertEquals(View.GONE, readings.getVisibility());
        bp.finish();

        Activity oxygen = open(home, R.string.Blood_oxygen, OxygenListActivityUI2Modify.class);
        ListView oxygens = oxygen.findViewById(R.id.lv_oxygen);
        shows("1", () -> String.valueOf(oxygens.getChildCount()));
        assertEquals("97", text(oxygens.getChildAt(0), R.id.tv_oxygen_num));
        oxygen.findViewById(R.id.iv_last).performClick();
        showsEmpty(oxygen.getWindow().getDecorView(), R.id.tv_no_data);
        assertEquals(View.GONE, oxygens.getVisibility());
    }

    /** Drags a finger across the view, from its left edge rightwards by the distance. */
    private static void drag(View view, float distance) {
        // One gesture: down at the left edge, a move by distance, and up at the same point, with
        // the move and up both stamped 100 ms after the down.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, distance, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, distance, y, 0));
    }

    @Test
    public void theBloodPressureScreenCalibratesTheWatchWithTheValuesTheRulersAreDraggedTo() {
        HomeActivity home = startHome();
        Activity bp = open(home, R.string.blood_pressure, BloodPressureListActivityUI2Modify.class);
        ProcessState.clearTapGuard();
        bp.findViewById(R.id.iv_right_two).performClick();
        Intent intent = shadowOf(bp).getNextStartedActivity();
        assertEquals(BloodPressureCalibrationActivityUI2.class.getName(), intent.getComponent().getClassName());
        Activity calibration = Robolectric.buildActivity(BloodPressureCalibrationActivityUI2.class, intent).setup().get();
        ConnectedWatch.run(100);
        float gap = calibration.getResources().getDisplayMetrics().density * 8; // one unit of the ruler
        drag(calibration.findViewById(R.id.rule_view_select_systolic), 70 * gap + 1); // from 200 down to 130
        drag(calibration.findViewById(R.id.rule_view_select_diastolic), 25 * gap + 1); // from 110 down to 85
        // The systolic text already shows the dragged value before OK is tapped.
        assertEquals("130", text(calibration.getWindow().getDecorView(), R.id.tv_systolic_num));
        calibration.findViewById(R.id.btn_ok).performClick();
        ConnectedWatch.run(60000); // the requests sent on connecting go unanswered first

        FunDoPkt sent = null;
        for (byte[] bytes : watch.getWritten()) { // the requests of the connection go on beside it
            FunDoPkt pkt = FunDoPkt.Factory.valueOf(bytes);
            // The last packet with cmd 2 and key 50 is the one kept.
            if (pkt != null && pkt.getCmd() == 2 && pkt.getKey() == 50) {
                sent = pkt;
            }
        }
        assertNotNull(sent);
        // Systolic 130, which needs a (byte) cast since it exceeds 127, then diastolic 85, then 1.
        assertArrayEquals(new byte[]{(byte) 130, 85, 1}, sent.getPayload());
        assertTrue(calibration.isFinishing());
    }

    @Test
    public void onTheBlackThemeTheTitleBarsTakeItsColoursAndADayWithoutDataShowsNoValues() {
        // With this preference value, the tests expect the black theme.
        SharedPreUtil.savePre(app, "USER", "THEME_WHITE", "1");
        HomeActivity home = startHome();
        int black = Color.parseColor("#1C1C1E");
        assertEquals(black, ((ColorDrawable) home.findViewById(R.id.rl_title_layout).getBackground()).getColor());
        ImageView art = home.findViewById(R.id.iv_title_bg);
        assertEquals(R.drawable.title_bg_black, shadowOf(art.getDrawable()).getCreatedFromResId());
        String none = home.getString(R.string.no_value);
        // With no rows stored, the cards show no_value, while the step card shows 0.
        shows(none, () -> text(card(home, R.string.blood_pressure), R.id.tv_high_blood_pressure));
        assertEquals(none, text(card(home, R.string.heart_rate_text), R.id.tv_heart_rate));
        assertEquals(none, text(card(home, R.string.Blood_oxygen), R.id.tv_oxygen));
        assertEquals("0", text(card(home, R.string.steps_text), R.id.tv_step));

        Activity steps = open(home, R.string.steps_text, StepCountActivityUI2.class);
        // The step screen's title bar takes the same black, with a white title.
        assertEquals(black, ((ColorDrawable) steps.findViewById(R.id.ll_title_layout).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) steps.findViewById(R.id.tv_title)).getCurrentTextColor());
        View today = page(steps, 0);
        showsEmpty(today, R.id.tv_no_step_data);
    }

    @Test
    public void theStressAndTemperatureCardsOpenTheirScreensWithTheDaysReadingsAndTheManualMeasures() {
        storeToday();
        HomeActivity home = startHome();
        Activity stress = open(home, R.string.stress_text, StressActivityUI2.class);
        View stressDay = page(stress, 0);
        // The average is (30 + 50) / 2 = 40; the later half hour, 50, is both recent and highest,
        // and 30 is the lowest.
        shows("40", () -> text(stressDay, R.id.tv_avg_stress));
        assertEquals("50", text(stressDay, R.id.tv_recent_stress));
        assertEquals("50", text(stressDay, R.id.tv_highest_stress));
        assertEquals("30", text(stressDay, R.id.tv_lowest_stress));
        stress.finish();

        Activity temperature = open(home, R.string.body_temperature, TemperatureDetailActivityUI2.class);
        View temperatureDay = page(temperature, 0);
        // High and recent come from the 36.8 row, low from the 36.2 row.
        shows("36.8", () -> text(temperatureDay, R.id.tv_high_temperature));
        assertEquals("36.8", text(temperatureDay, R.id.tv_recent_temperature));
        assertEquals("36.2", text(temperatureDay, R.id.tv_low_temperature));

        // The manual record shows 36.5, the row stored with 0 where the others have 1, and its
        // list holds only that row.
        ListView measures = openManualRecord(temperature, temperatureDay, "36.5", R.id.tv_temperature, TemperatureManualListActivity.class);
        shows("1", () -> String.valueOf(measures.getChildCount()));
        assertEquals("36.5", text(measures.getChildAt(0), R.id.tv_temperature));
    }
}
