/*
 * Lets the user pick length and temperature units and applies them when Save is tapped. onCreate
 * reads the stored units into two radio groups. saveAndSend reads the checked buttons back, writes
 * both preferences, posts the event, sends two bytes to the watch when it is connected, and then
 * closes the screen. Back closes the screen without saving anything.
 */
package com.pelrinor.weloopbtsmartdevice.activity;

import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jinyichen.healthday.R;
import com.obvelio.fundo.activity.BaseActivity;
import com.pelrinor.bluetoothgyl.L2Send;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.pkt.FunDo.SettingPkt;

import org.greenrobot.eventbus.EventBus;

/**
 * Length (metric or imperial) and temperature (Celsius or Fahrenheit) units. Saving stores them
 * as METRIC and UNIT_TEMPERATURE ("YES" metric / Celsius, "NO" the other), tells the screens
 * through a sticky MeasurementUnit event and sends them to the watch.
 */
public class UnitSettingActivity extends BaseActivity {

    /**
     * Both groups are found in onCreate and read only in saveAndSend, so a save always reflects
     * what is checked on screen.
     */
    private RadioGroup lengthGroup;
    private RadioGroup temperatureGroup;

    @Override
    protected boolean useEventBus() {
        // This screen posts the unit event but has no event handler of its own.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_setting);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.unit_setting);
        ((TextView) findViewById(R.id.tv_right)).setText(R.string.device_save);
        findViewById(R.id.ll_left).setOnClickListener(v -> finish());
        findViewById(R.id.ll_right).setOnClickListener(v -> saveAndSend());

        lengthGroup = findViewById(R.id.unit_length);
        temperatureGroup = findViewById(R.id.unit_temperature);
        // SharedPreUtil.isMetric decides the starting choice for length, so the screen opens on
        // whatever was last saved.
        lengthGroup.check(SharedPreUtil.isMetric(this) ? R.id.unit_metric : R.id.unit_imperial);
        // Any stored value other than "NO" counts as Celsius, including the default "YES" used
        // when nothing has been saved yet.
        boolean celsius = !"NO".equals(SharedPreUtil.getParam(this, "USER", "UNIT_TEMPERATURE", "YES"));
        temperatureGroup.check(celsius ? R.id.unit_celsius : R.id.unit_fahrenheit);
    }

    /**
     * The watch gets two bytes while connected (state 2): length (0 metric, 1 imperial), then
     * temperature (0 Celsius, 1 Fahrenheit).
     */
    private void saveAndSend() {
        boolean metric = lengthGroup.getCheckedRadioButtonId() == R.id.unit_metric;
        boolean celsius = temperatureGroup.getCheckedRadioButtonId() == R.id.unit_celsius;
        SharedPreUtil.setParam(this, "USER", "METRIC", metric ? "YES" : "NO");
        SharedPreUtil.setParam(this, "USER", "UNIT_TEMPERATURE", celsius ? "YES" : "NO");
        // The event is posted sticky, so a screen that subscribes later still receives the latest
        // units.
        EventBus.getDefault().postSticky(new MessageEvent.MeasurementUnit(
                metric ? MessageEvent.MeasurementUnit.Length.Metric : MessageEvent.MeasurementUnit.Length.Imperial,
                celsius ? MessageEvent.MeasurementUnit.Temperature.Celsius : MessageEvent.MeasurementUnit.Temperature.Fahrenheit));
        // In any other connection state the units are only stored, and the watch is not told on
        // this save.
        if (MainService.getDeviceConnectState(this) == 2) {
            // For example, imperial with Celsius sends {1, 0}, and metric with Fahrenheit sends
            // {0, 1}.
            L2Send.sendNotify((byte) SettingPkt.KEY_SET_UNIT_REQ, new byte[]{(byte) (metric ? 0 : 1), (byte) (celsius ? 0 : 1)});
        }
        // The screen closes only after the preferences are written, so a screen that reads them
        // next sees the new values.
        finish();
    }
}
