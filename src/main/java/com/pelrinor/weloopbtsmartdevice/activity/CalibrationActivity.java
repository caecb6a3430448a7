/*
 * Three number pickers hold the hour, minute and second that the hands currently point to. Save
 * checks the connection, sends the three values, and closes the screen. The pickers are given
 * their ranges in onCreate, and send() reads them only when Save is tapped.
 */
package com.pelrinor.weloopbtsmartdevice.activity;

import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.jinyichen.healthday.R;
import com.obvelio.fundo.activity.BaseActivity;
import com.pelrinor.bluetoothgyl.L2Send;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.valbelia.bluetooth.pkt.FunDo.ClockMovementPkt;

/**
 * Pointer calibration, once the watch's hands are in calibration mode: the user sets the time the
 * hands show now, and the watch is told it so it can move them to the right time.
 */
public class CalibrationActivity extends BaseActivity {

    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private NumberPicker secondPicker;

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.point_calibraion);
        ((TextView) findViewById(R.id.tv_right)).setText(R.string.device_save);
        findViewById(R.id.ll_left).setOnClickListener(v -> finish());
        findViewById(R.id.ll_right).setOnClickListener(v -> send());

        // The hour runs from 0 to 11 because the value is a hand position on a twelve-hour dial,
        // not a time of day.
        hourPicker = picker(R.id.calibration_hour, 11);
        minutePicker = picker(R.id.calibration_minute, 59);
        secondPicker = picker(R.id.calibration_second, 59);
    }

    /**
     * The picker's range runs from 0 to max, inclusive at both ends.
     */
    private NumberPicker picker(int id, int max) {
        NumberPicker picker = findViewById(id);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        return picker;
    }

    /**
     * Sends hour (0-11), minute and second of the hands' position.
     */
    private void send() {
        // When the watch is disconnected, the screen stays open with the chosen values, so the
        // user can reconnect and tap Save again.
        if (MainService.getDeviceConnectState(this) != 2) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // The payload is three bytes with no packing: hour, minute, second. For example, 3:15:40
        // is sent as {3, 15, 40}.
        L2Send.sendNotify((byte) ClockMovementPkt.CMD, (byte) ClockMovementPkt.KEY_SET, new byte[]{
                (byte) hourPicker.getValue(), (byte) minutePicker.getValue(), (byte) secondPicker.getValue()});
        // The screen closes only after a send has been attempted.
        finish();
    }
}
