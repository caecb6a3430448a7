/*
 * Loads the on/off switch and the start and stop times from preferences into fields. Each time
 * picker updates those fields and the labels. Save writes all five values back and sends them to
 * the watch. The four int fields are the only copy of the chosen times until Save. Leaving with
 * back discards any picks made in the dialogs.
 */
package com.pelrinor.weloopbtsmartdevice.activity;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jinyichen.healthday.R;
import com.obvelio.fundo.activity.BaseActivity;
import com.pelrinor.bluetoothgyl.L2Send;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.pkt.FunDo.RemindPkt;

import java.util.Locale;

/**
 * Do-not-disturb: on/off and the time range (22:00 to 08:00 until set). Saving stores them under
 * the NO_* keys the device page shows and sends them to the watch.
 */
public class NoFazeModeActivity extends BaseActivity {

    private ToggleButton switchButton;
    private TextView startTimeTextView;
    private TextView stopTimeTextView;

    /**
     * These fields hold the hours and minutes currently shown. They come from preferences first,
     * then from dialog picks.
     */
    private int startHour;
    private int startMinute;
    private int stopHour;
    private int stopMinute;

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_faze_mode);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.not_disturb);
        ((TextView) findViewById(R.id.tv_right)).setText(R.string.device_save);
        findViewById(R.id.ll_left).setOnClickListener(v -> finish());
        findViewById(R.id.ll_right).setOnClickListener(v -> saveAndSend());

        switchButton = findViewById(R.id.no_faze_switch);
        startTimeTextView = findViewById(R.id.no_faze_start_time);
        stopTimeTextView = findViewById(R.id.no_faze_stop_time);

        // If no value was ever stored, the defaults are off, start 22:00 and stop 08:00.
        switchButton.setChecked(SharedPreUtil.getParam(this, "USER", "NO_SWITCH", false));
        startHour = SharedPreUtil.getParam(this, "USER", "NO_START_TIME", 22);
        startMinute = SharedPreUtil.getParam(this, "USER", "NO_START_TIME_MIN", 0);
        stopHour = SharedPreUtil.getParam(this, "USER", "NO_STOP_TIME", 8);
        stopMinute = SharedPreUtil.getParam(this, "USER", "NO_STOP_TIME_MIN", 0);
        showTimes();

        // Each dialog opens at the time held now and uses 24-hour mode, the true argument. Its
        // callback stores the pick and refreshes both labels.
        startTimeTextView.setOnClickListener(v -> new TimePickerDialog(this, (view, hour, minute) -> {
            startHour = hour;
            startMinute = minute;
            showTimes();
        }, startHour, startMinute, true).show());
        stopTimeTextView.setOnClickListener(v -> new TimePickerDialog(this, (view, hour, minute) -> {
            stopHour = hour;
            stopMinute = minute;
            showTimes();
        }, stopHour, stopMinute, true).show());
    }

    /**
     * Times are zero-padded, so hour 8 and minute 5 show as "08:05". Locale.ENGLISH keeps the
     * digits ASCII in every locale.
     */
    private void showTimes() {
        startTimeTextView.setText(String.format(Locale.ENGLISH, "%02d:%02d", startHour, startMinute));
        stopTimeTextView.setText(String.format(Locale.ENGLISH, "%02d:%02d", stopHour, stopMinute));
    }

    /**
     * Always stored; sent only while the watch is connected (state 2), as on, start hour, start
     * minute, stop hour, stop minute.
     */
    private void saveAndSend() {
        boolean on = switchButton.isChecked();
        SharedPreUtil.setParam(this, "USER", "NO_SWITCH", on);
        SharedPreUtil.setParam(this, "USER", "NO_START_TIME", startHour);
        SharedPreUtil.setParam(this, "USER", "NO_START_TIME_MIN", startMinute);
        SharedPreUtil.setParam(this, "USER", "NO_STOP_TIME", stopHour);
        SharedPreUtil.setParam(this, "USER", "NO_STOP_TIME_MIN", stopMinute);
        if (MainService.getDeviceConnectState(this) == 2) {
            // With the switch on and 22:00 to 08:00, the bytes sent are {1, 22, 0, 8, 0}. A range
            // that ends earlier than it starts is sent as is.
            L2Send.sendNotify((byte) RemindPkt.CMD, (byte) RemindPkt.KEY_DONOT_DISTURB_MODE,
                    new byte[]{(byte) (on ? 1 : 0), (byte) startHour, (byte) startMinute, (byte) stopHour, (byte) stopMinute});
        }
        // The screen closes in every case, because the values are already stored whether or not
        // they were sent.
        finish();
    }
}
