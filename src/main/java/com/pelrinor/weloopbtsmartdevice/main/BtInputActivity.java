/*
 * Sends the text typed in one field to the watch's input field as a single UTF-8 packet when the
 * title bar's right button is tapped. send first checks that the text is not empty and that the
 * watch is connected. If either check fails it shows a toast and sends nothing. After a send the
 * field is emptied for the next text.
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
import com.valbelia.bluetooth.pkt.FunDo.DevicePkt;

import java.nio.charset.StandardCharsets;

/**
 * Assistant input: text typed on the phone goes to the watch's input field. The screen stays
 * open, so several texts can follow one another.
 */
public class BtInputActivity extends BaseActivity {

    private EditText inputEditText;

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_input);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.assist_input);
        ((TextView) findViewById(R.id.tv_right)).setText(R.string.device_send);
        findViewById(R.id.ll_left).setOnClickListener(v -> finish());
        findViewById(R.id.ll_right).setOnClickListener(v -> send());

        inputEditText = findViewById(R.id.bt_input_text);
    }

    private void send() {
        String text = inputEditText.getText().toString();
        // isEmpty is true only for a length of 0, so a text made only of spaces is still sent.
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, R.string.device_input_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // 2 is BluetoothProfile.STATE_CONNECTED as MainService maps it; the empty check comes
        // first, so an empty field shows its own message even while disconnected.
        if (MainService.getDeviceConnectState(this) != 2) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // UTF-8 gives one byte per ASCII character and two to four for others; the byte length is
        // not limited here.
        L2Send.sendNotify((byte) DevicePkt.CMD, (byte) DevicePkt.KEY_ASSIST_INPUT, text.getBytes(StandardCharsets.UTF_8));
        inputEditText.setText("");
    }
}
