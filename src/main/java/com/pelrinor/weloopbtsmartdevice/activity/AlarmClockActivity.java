/*
 * loadAlarms() reads the bound device's alarms from the DAO into the list that the adapter
 * displays. sendAlarms() then encodes that same list for the watch. Every change follows the same
 * order: a delete, or a result from the editor, first reloads from the database and then sends.
 * That order makes the watch receive exactly what the screen now shows. The adapter and the add
 * button both depend on that list, so the list is only ever refilled, never replaced.
 */
package com.pelrinor.weloopbtsmartdevice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvelio.fundo.activity.BaseActivity;
import com.jinyichen.healthday.R;
import com.pelrinor.bluetoothgyl.L2Send;
import com.pelrinor.weloopbtsmartdevice.data.greendao.AlarmClockData;
import com.pelrinor.weloopbtsmartdevice.data.greendao.dao.AlarmClockDataDao;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.DBHelper;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.pelrinor.weloopbtsmartdevice.util.Utils;
import com.valbelia.bluetooth.pkt.FunDo.SettingPkt;
import com.valbelia.fundo.btnotification.newui2.alarm.NewAlarmActivityUI2;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The alarms of the bound watch, as kept in the database. The add button and a tap on an alarm open
 * NewAlarmActivityUI2 (which stores the new or edited alarm), a long press deletes one; after each
 * change the whole list is sent to the watch, which holds at most five.
 */
public class AlarmClockActivity extends BaseActivity {
    /**
     * onActivityResult matches this request code for both the add and the edit flows.
     */
    private static final int REQUEST_ALARM = 1;
    /**
     * This limit caps both the add button's visibility and how many alarms go into the packet.
     */
    private static final int MAX_ALARM_COUNT = 5;

    /**
     * The adapter keeps this same list reference. Changing the list in place and then calling
     * notifyDataSetChanged updates the view, while assigning a new list would leave the adapter
     * showing the old one.
     */
    private final List<AlarmClockData> alarms = new ArrayList<>();
    private AlarmClockDataDao alarmClockDataDao;
    private CommonAdapter<AlarmClockData> adapter;
    private View ivAdd;

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock);

        alarmClockDataDao = DBHelper.getInstance(getApplicationContext()).getDaoSession().getAlarmClockDataDao();
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.alarm_clock_title);
        findViewById(R.id.ll_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivAdd = findViewById(R.id.iv_add);
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(AlarmClockActivity.this, NewAlarmActivityUI2.class), REQUEST_ALARM);
            }
        });

        ListView lvAlarm = findViewById(R.id.lv_alarm);
        // getHourMinute packs the hour into the high byte and the minute into the low byte. For
        // example, 1822 is 0x071E, which gives hour 7 and minute 30 and displays as "07:30".
        adapter = new CommonAdapter<AlarmClockData>(this, R.layout.item_alarm_clock, alarms) {
            @Override
            protected void convert(ViewHolder holder, AlarmClockData item, int position) {
                int hourMinute = item.getHourMinute();
                ((TextView) holder.getView(R.id.tv_alarm_time)).setText(
                        String.format(Locale.ENGLISH, "%02d:%02d", hourMinute >> 8, hourMinute & 0xFF));
                ((TextView) holder.getView(R.id.tv_alarm_repeat)).setText(Utils.getFrequency(mContext, item.getRepeat()));
            }
        };
        lvAlarm.setAdapter(adapter);
        lvAlarm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AlarmClockActivity.this, NewAlarmActivityUI2.class);
                // The clicked alarm goes to the editor as the extra "AlarmClock", so the editor
                // opens that alarm instead of a new one.
                intent.putExtra("AlarmClock", alarms.get(position));
                startActivityForResult(intent, REQUEST_ALARM);
            }
        });
        lvAlarm.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is deleted at once, with no confirmation. Reloading and sending
                // afterwards removes it from the watch as well.
                alarmClockDataDao.delete(alarms.get(position));
                loadAlarms();
                sendAlarms();
                return true;
            }
        });

        // This runs after the adapter and ivAdd are assigned, because loadAlarms uses both of
        // them.
        loadAlarms();
    }

    /** NewAlarmActivityUI2 answers 1 for a new alarm and RESULT_OK for an edited one. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancel, leaves both the list and the watch unchanged.
        if (requestCode == REQUEST_ALARM && (resultCode == 1 || resultCode == RESULT_OK)) {
            loadAlarms();
            sendAlarms();
        }
    }

    private void loadAlarms() {
        alarms.clear();
        // Only alarms whose Mac matches the saved device address are loaded. Sorting by the packed
        // value orders them by hour and then by minute, so 07:30 (1822) comes before 22:00 (5632).
        alarms.addAll(alarmClockDataDao.queryBuilder()
                .where(AlarmClockDataDao.Properties.Mac.eq(SharedPreUtil.getDeviceAddress(getApplicationContext())))
                .orderAsc(AlarmClockDataDao.Properties.HourMinute)
                .list());
        adapter.notifyDataSetChanged();
        // When the fifth alarm exists, the add button is hidden. Deleting one shows the button
        // again.
        ivAdd.setVisibility(alarms.size() < MAX_ALARM_COUNT ? View.VISIBLE : View.GONE);
    }

    /**
     * One setting holds all the alarms, five bytes each: type, repeat (bit 0 Sunday ... bit 6
     * Saturday), hour, minute, on (1) or off (0). The watch gets it only while connected.
     */
    private void sendAlarms() {
        // While the watch is disconnected, nothing is sent or queued. The watch gets the full list
        // again on the next change made while it is connected.
        if (MainService.getDeviceConnectState(this) != 2) {
            return;
        }
        // min() keeps the packet to five entries even if the database holds more rows for this
        // device.
        int count = Math.min(alarms.size(), MAX_ALARM_COUNT);
        // With no alarms, count is 0 and an empty value is still sent. So deleting the last alarm
        // clears it on the watch too.
        byte[] value = new byte[count * 5];
        for (int i = 0; i < count; i++) {
            AlarmClockData alarm = alarms.get(i);
            value[i * 5] = (byte) alarm.getType();
            value[i * 5 + 1] = (byte) alarm.getRepeat();
            value[i * 5 + 2] = (byte) (alarm.getHourMinute() >> 8);
            // The (byte) cast keeps only the low 8 bits. For 1822, the byte above gets 1822 >> 8 =
            // 7 and this one gets 30.
            value[i * 5 + 3] = (byte) alarm.getHourMinute();
            value[i * 5 + 4] = (byte) (alarm.isEnabled() ? 1 : 0);
        }
        L2Send.sendNotify((byte) SettingPkt.KEY_SET_ALARM_CLOCK_REQ, value);
    }
}
