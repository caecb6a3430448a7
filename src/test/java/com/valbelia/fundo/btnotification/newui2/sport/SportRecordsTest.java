/*
 * Tests the sport records list and detail screens, starting from a workout written straight into
 * the GPS-point table. The app is opened from its launch intent, and the Sport tab and its record
 * list are reached by clicking the visible tab texts. The record list is laid out so its first row
 * binds, its values are checked, and the row is clicked; the detail activity is then built from
 * the intent it started, and its sections are looked up by title text. findText, click and layOut
 * are public static helpers, and setup and teardown both empty the table and EventBus's sticky
 * events.
 */
package com.valbelia.fundo.btnotification.newui2.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.data.greendao.GpsPointDetailData;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.fundo.btnotification.newui.home.HomeActivity;
import com.valbelia.fundo.btnotification.newui2.LocalServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SportRecordsTest {
    private static final String MAC = "C0:FF:EE:00:00:16";
    @Rule
    public final LocalServer local = new LocalServer();

    @Before
    public void setUp() throws IOException {
        // The database helper is a singleton, so records inserted by other tests would still be in
        // the table and show up in the list.
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).getGpsPointDetailDao().deleteAll();
        // EventBus and the database helper are process-wide: drop what earlier tests left
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        // Cleared again here, so later test classes do not see this class's records.
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).getGpsPointDetailDao().deleteAll();
        EventBus.getDefault().removeAllStickyEvents();
    }

    static void idle() {
        // Each idle lets two seconds of main-looper work run, including delayed posts from clicks
        // and activity setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The view showing the text, or null. */
    public static TextView findText(View view, String text) {
        // A depth-first search that visits a view before its children and returns the first match;
        // contentEquals compares characters only, so styled text still matches plain text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the text's nearest clickable ancestor. */
    public static void click(View root, String text) {
        View view = findText(root, text);
        // Requires that the text is on screen and that some ancestor has a click listener; it
        // walks up one parent at a time from the text view itself.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Lays the list out tall enough to bind all its rows. */
    public static void layOut(View list) {
        // EXACTLY specs of 1080 by 20000 make the list lay out and bind every row that fits in
        // 20000 pixels, far more than these tests create.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /** A run of the bound watch as MainService's sports sync stores it. */
    private static GpsPointDetailData syncedRun() {
        // Every text field is set, most of them to "0", so no value the screens read is null.
        GpsPointDetailData data = new GpsPointDetailData();
        data.setMac(MAC);
        data.setMid("");
        data.setDeviceType("2");
        data.setSportType("1");
        data.setStartTime(new Date(1714980600000L));
        data.setDate("2024-05-06 07:30");
        // A duration of 1800 matches the 00:30:00 sport time: 1800 seconds is 30 minutes.
        data.setDuration("1800");
        data.setSportTime("00:30:00");
        // The list shows this distance as 5.00, so the row divides it by 1000 and keeps two
        // decimals.
        data.setDistance(5000.0);
        data.setCalorie("300");
        data.setStep("5400");
        data.setHeartRate("140");
        data.setMinHeart("110");
        data.setAvgHeart("140");
        data.setMaxHeart("170");
        data.setMinCadence(170L);
        data.setAvgCadence(180L);
        data.setMaxCadence(190L);
        data.setPauseNumber("0");
        data.setPauseTime("0");
        data.setMin_step_width("0");
        data.setMax_step_width("0");
        data.setAve_step_width("0");
        data.setSpeed("0");
        data.setCurrentSpeed("0");
        data.setArrspeed("0");
        data.setArrTotalSpeed("0");
        data.setArrcadence("0");
        data.setArrLat("0");
        data.setArrLng("0");
        data.setArraltitude("0");
        data.setAltitude("0");
        // An &-separated series of four heart-rate values.
        data.setArrheartRate("120&140&160&150");
        return data;
    }

    /** The app from its start, on the Sport tab's list of records. */
    private HomeActivity openRecordList(Application app) {
        // The launch intent from the package manager starts the home screen as the launcher would.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        idle();
        // Index 1 of the bottom tab texts opens the Sport tab, and index 1 of that tab's own texts
        // opens its record list.
        click(home.getWindow().getDecorView(), home.getResources().getStringArray(R.array.tab_text_array)[1]);
        click(home.getWindow().getDecorView(), home.getResources().getStringArray(R.array.motion_content_tab_array)[1]);
        return home;
    }

    @Test
    public void aSyncedRecordIsListedOnTheSportTabAndOpensWithItsSections() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreUtil.savePre(app, "USER", "MAC", MAC);
        DBHelper.getInstance(app).getGpsPointDetailDao().insert(syncedRun());

        HomeActivity home = openRecordList(app);
        RecyclerView list = home.findViewById(R.id.rv_sport_history);
        layOut(list);
        // findViewById returns the first matching view, which is the row of the single record
        // inserted.
        View row = list.findViewById(R.id.cv_content);
        assertEquals("5.00", ((TextView) row.findViewById(R.id.tv_sport_distance)).getText().toString());
        assertEquals("00:30:00", ((TextView) row.findViewById(R.id.tv_sport_time)).getText().toString());
        row.performClick();
        idle();

        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(SportDetailListActivity.class.getName(), detail.getComponent().getClassName());
        SportDetailListActivity activity = Robolectric.buildActivity(SportDetailListActivity.class, detail).setup().get();
        idle();
        RecyclerView sections = activity.findViewById(R.id.rv_sport_detail);
        layOut(sections);
        // steps, heart rate, its curve and its zones; the watch's daily record carries no pace
        for (int title : new int[]{R.string.the_pace_text, R.string.heart_rate, R.string.Heart_rate_curve, R.string.heart_rate_distribute}) {
            // The failure message names the title that was not found.
            assertNotNull(activity.getString(title), findText(sections, activity.getString(title)));
        }
        // 170 is both the max heart rate and the min cadence, so this check passes if either one
        // is shown.
        assertNotNull(findText(sections, "170"));
    }

    @Test
    public void aSyncedSwimOpensWithItsStrokes() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreUtil.savePre(app, "USER", "MAC", MAC);
        SharedPreUtil.savePre(app, "USER", "WATCH", "2"); // the watch counts the strokes in the steps
        GpsPointDetailData swim = syncedRun();
        // Sport type "18" and a step count of 640 are shown on the detail screen as the stroke
        // count.
        swim.setSportType("18");
        swim.setStep("640");
        DBHelper.getInstance(app).getGpsPointDetailDao().insert(swim);

        HomeActivity home = openRecordList(app);
        RecyclerView list = home.findViewById(R.id.rv_sport_history);
        layOut(list);
        list.findViewById(R.id.cv_content).performClick();
        idle();
        SportDetailListActivity activity = Robolectric.buildActivity(SportDetailListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        RecyclerView sections = activity.findViewById(R.id.rv_sport_detail);
        layOut(sections);
        TextView strokes = findText(sections, activity.getString(R.string.youyong_zonghss));
        assertNotNull(strokes);
        // The value is read from the label's parent, the section row that holds both label and
        // value.
        assertEquals("640", ((TextView) ((View) strokes.getParent()).findViewById(R.id.tv_item_value)).getText().toString());
    }

    @Test
    public void theRecordDetailOpensWithoutARecord() {
        // Built with no intent, so the screen has no record to show, yet it still opens and shows
        // its title.
        SportDetailModifyActivity detail = Robolectric.buildActivity(SportDetailModifyActivity.class).setup().get();
        assertEquals(detail.getString(R.string.sports_history), ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
    }
}
