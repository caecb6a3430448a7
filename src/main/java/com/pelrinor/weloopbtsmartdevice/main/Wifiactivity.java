/*
 * Collects a network name and a password, then sends them to the watch as the join-Wi-Fi notify
 * and closes, but only when the device connect state is 2. The name field is prefilled from the
 * name saved at the last send.
 */
package com.pelrinor.weloopbtsmartdevice.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jinyichen.healthday.R;
import com.obvelio.fundo.activity.BaseActivity;
import com.pelrinor.bluetoothgyl.L2Send;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.pkt.FunDo.DevicePkt;

import java.nio.charset.StandardCharsets;

/**
 * Tells the watch which Wi-Fi network to join. The network name is kept (WIFI_SSID) to fill the
 * field next time; the password is not stored.
 */
public class Wifiactivity extends BaseActivity {

    private EditText ssidEditText;
    private EditText passwordEditText;

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.wifi_settings);
        ((TextView) findViewById(R.id.tv_right)).setText(R.string.device_send);
        findViewById(R.id.ll_left).setOnClickListener(v -> finish());
        findViewById(R.id.ll_right).setOnClickListener(v -> send());

        ssidEditText = findViewById(R.id.wifi_ssid);
        passwordEditText = findViewById(R.id.wifi_password);
        // readPre gives "" for a name never sent, which leaves the field empty.
        ssidEditText.setText(SharedPreUtil.readPre(this, "USER", "WIFI_SSID"));
    }

    /**
     * Sent as "ssid|password" in UTF-8, the way the contacts are.
     */
    private void send() {
        String ssid = ssidEditText.getText().toString();
        // Only the name is required; an empty password still goes out, as "ssid|".
        if (TextUtils.isEmpty(ssid)) {
            Toast.makeText(this, R.string.device_input_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The name is saved only after this check, so an attempt while not connected neither
        // stores the name nor sends anything.
        if (MainService.getDeviceConnectState(this) != 2) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreUtil.savePre(this, "USER", "WIFI_SSID", ssid);
        // The name is not trimmed, so leading or trailing spaces are part of what the watch
        // receives.
        String payload = ssid + "|" + passwordEditText.getText().toString();
        L2Send.sendNotify((byte) DevicePkt.CMD, (byte) DevicePkt.KEY_JOIN_WIFI, payload.getBytes(StandardCharsets.UTF_8));
        finish();
    }
}
