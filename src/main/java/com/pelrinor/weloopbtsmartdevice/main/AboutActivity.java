/*
 * Shows the bound watch's name and address from a single connectivity snapshot, and its stored
 * firmware version, then listens for newer firmware info and battery events. The event
 * subscription starts only after every view field is assigned, because the sticky events delivered
 * at registration write to those views. A battery request goes out only when the snapshot says
 * connected. MainService parses the answer into a DevicePowerBean, which updates both the gauge
 * and the percentage text.
 */
package com.pelrinor.weloopbtsmartdevice.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.jinyichen.healthday.R;
import com.obvelio.fundo.activity.BaseActivity;
import com.pelrinor.bluetoothgyl.L2Send;
import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.pkt.FunDo.DevicePkt;
import com.valbelia.fundo.btnotification.newui.home.DevicePowerBean;
import com.valbelia.fundo.view.BatteryPowerView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * About the bound watch: its name, address, firmware version and battery. The battery is asked of
 * the watch on opening; its answer comes as the device_power event.
 */
public class AboutActivity extends BaseActivity {

    private TextView versionTextView;
    private TextView batteryTextView;
    private BatteryPowerView batteryPowerView;

    @Override
    protected boolean useEventBus() {
        // False here; this screen registers itself later in onCreate, once its views are set.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_device);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.about);
        findViewById(R.id.ll_left).setOnClickListener(v -> finish());

        // Read once: if the watch connects or drops while the screen is open, the name and address
        // shown are not refreshed.
        MessageEvent.DeviceConnectivity connectivity = MainService.getDeviceConnectivity(this);
        ((TextView) findViewById(R.id.about_device_name)).setText(connectivity.getName2());
        ((TextView) findViewById(R.id.about_device_address)).setText(connectivity.getAddress());
        versionTextView = findViewById(R.id.about_firmware_version);
        batteryTextView = findViewById(R.id.about_battery_text);
        batteryPowerView = findViewById(R.id.about_battery);
        versionTextView.setText(SharedPreUtil.getDeviceVersion(this));

        // Registered once the views exist: the sticky events below arrive at once.
        registerEventBus();
        // 2 is BluetoothProfile.STATE_CONNECTED as MainService maps the SDK state; when
        // disconnected no request is sent, and the battery views keep what the layout gives them.
        if (connectivity.state == 2) {
            // The request carries no value. The watch answers with KEY_BATTERY_STATUS_RSP, which
            // MainService turns into the DEVICE_POWER event handled below.
            L2Send.sendNotify((byte) DevicePkt.CMD, (byte) DevicePkt.KEY_BATTERY_STATUS_REQ, new byte[0]);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDeviceFirmwareInfo(MessageEvent.DeviceFirmwareInfo info) {
        // An empty version keeps the text already shown from the preferences.
        if (!TextUtils.isEmpty(info.version)) {
            versionTextView.setText(info.version);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onServiceEventMainThread(MessageEvent event) {
        // Every other MessageEvent is ignored. MainService posts this one without sticky, so only
        // an answer arriving while the screen is registered is shown.
        if (MessageEvent.MSG_CONSTANTS.DEVICE_POWER.equals(event.getMessage())) {
            DevicePowerBean bean = (DevicePowerBean) event.getObject();
            // remainPower is the first reply byte read unsigned, 0 to 255; it is shown as is with
            // a percent sign.
            batteryPowerView.setProgress(bean.remainPower);
            batteryTextView.setText(bean.remainPower + "%");
        }
    }
}
