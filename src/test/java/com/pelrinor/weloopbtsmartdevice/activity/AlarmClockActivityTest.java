package com.pelrinor.weloopbtsmartdevice.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.contrarywind.view.WheelView;
import com.jinyichen.healthday.R;
import com.pelrinor.weloopbtsmartdevice.data.greendao.AlarmClockData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.AlarmClockDataDao;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.ConnectedWatch;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.pkt.FunDo.SettingPkt;
import com.valbelia.fundo.btnotification.newui2.ProcessState;
import com.valbelia.fundo.btnotification.newui2.alarm.NewAlarmActivityUI2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** The alarm list with the watch connected: an alarm added, edited and deleted is listed, stored and sent. */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockActivityTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:17";
    @Rule
    public final ProcessState state = new ProcessState();
    private ConnectedWatch watch;

    @Before
    public void connect() {
        SharedPreUtil.savePre(RuntimeEnvironment.getApplication(), "USER", "MAC", ADDRESS);
        watch = new ConnectedWatch(ADDRESS);
    }

    @After
    public void disconnect() {
        watch.disconnect();
    }

    @Test
    public void anAlarmAddedEditedAndDeletedIsListedStoredAndSent() {
        AlarmClockActivity list = Robolectric.buildActivity(AlarmClockActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.lv_alarm);
        AlarmClockDataDao dao = DBHelper.getInstance(list).getDaoSession().getAlarmClockDataDao();

        // add 07:45, once
        list.findViewById(R.id.iv_add).performClick();
        NewAlarmActivityUI2 add = next(list);
        turn(add, R.id.hour, 7);
        turn(add, R.id.min, 45);
        save(list, add);
        assertEquals("07:45", rowTime(listView, 0));
        AlarmClockData stored = dao.loadAll().get(0);
        assertEquals(ADDRESS, stored.getMac());
        // Hour and minute are packed as (hour << 8) | minute, so 07:45 is 1837.
        assertEquals((7 << 8) | 45, stored.getHourMinute());
        // In the alarm packet the repeat mask is the second byte, and the hour and minute are the
        // third and fourth; a one-off alarm has mask 0.
        assertAlarms(new byte[]{1, 0, 7, 45, 1});

        // edit it: 08:00 on Mondays and Fridays
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        NewAlarmActivityUI2 edit = next(list);
        waitOutDoubleTapGuard();
        edit.findViewById(R.id.rl_repeat_setting).performClick();
        ConnectedWatch.run(100);
        DialogFragment repeat = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("repeat_setting_dialog");
        ListView days = repeat.getDialog().findViewById(R.id.lv_select);
        // Rows 1 and 5 of the day list are ticked, which sets bits 1 and 5 of the repeat mask:
        // 0b0100010, or 34.
        days.getAdapter().getView(1, null, days).findViewById(R.id.ll_item_content).performClick();
        days.getAdapter().getView(5, null, days).findViewById(R.id.ll_item_content).performClick();
        repeat.getDialog().findViewById(R.id.tv_confirm).performClick();
        turn(edit, R.id.hour, 8);
        turn(edit, R.id.min, 0);
        save(list, edit);
        List<AlarmClockData> alarms = dao.loadAll();
        assertEquals(1, alarms.size());
        assertEquals(0b0100010, alarms.get(0).getRepeat());
        assertEquals("08:00", rowTime(listView, 0));
        assertAlarms(new byte[]{1, 0b0100010, 8, 0, 1});

        // delete it
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        ConnectedWatch.run(500);
        assertEquals(0, dao.count());
        assertEquals(0, listView.getAdapter().getCount());
        assertAlarms(new byte[0]);
    }

    /** The screen the list started for a result, set up. */
    private static NewAlarmActivityUI2 next(Activity list) {
        // Only peeks at the queued start, so save can later take the same intent off the queue to
        // route the result; the two calls must stay paired for each screen.
        Intent started = shadowOf(list).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(NewAlarmActivityUI2.class, started).setup().get();
    }

    /** Turns a wheel of the time picker as a finger would. */
    private static void turn(Activity screen, int wheelId, int value) {
        WheelView wheel = screen.findViewById(wheelId);
        int old = wheel.getValue();
        wheel.setValue(value);
        // The value-change listener is called directly with the old and new values, as a scroll of
        // the wheel would report them.
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
    }

    /** Saves the alarm and hands the screen's result back to the list. */
    private static void save(Activity list, Activity screen) {
        waitOutDoubleTapGuard();
        screen.findViewById(R.id.iv_right).performClick();
        ShadowActivity shadow = shadowOf(screen);
        // getNextStartedActivityForResult takes off the queue the start that next only peeked at.
        // The screen's result code and data then go to the list with that request intent.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, shadow.getResultCode(), shadow.getResultIntent());
        ConnectedWatch.run(500);
    }

    /** The screen drops a second tap within a second on the wall clock: the next tap is one of its own. */
    private static void waitOutDoubleTapGuard() {
        ConnectedWatch.run(100);
        ProcessState.clearTapGuard();
    }

    private static String rowTime(ListView listView, int position) {
        View row = listView.getAdapter().getView(position, null, listView);
        return ((TextView) row.findViewById(R.id.tv_alarm_time)).getText().toString();
    }

    private void assertAlarms(byte[] value) {
        // Takes the next packet the watch received, checks that it is the set-alarm request with
        // the expected payload, and acknowledges it as the watch would.
        FunDoPkt sent = watch.nextPacket();
        assertEquals(SettingPkt.CMD, sent.getCmd());
        assertEquals(SettingPkt.KEY_SET_ALARM_CLOCK_REQ, sent.getKey());
        assertArrayEquals(value, sent.getPayload());
        watch.acknowledge(sent);
    }
}
