/*
 * Edits the receiving code, pre-filled from its saved preference. Save refuses empty input, stores
 * the code, and sends it only while the watch is connected. qrCodePayload builds the byte layout
 * that both this screen and the invoice screen send with PushPkt.KEY_QR_CODE.
 */
package com.pelrinor.weloopbtsmartdevice.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jinyichen.healthday.R;
import com.obvelio.fundo.activity.BaseActivity;
import com.pelrinor.bluetoothgyl.L2Send;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.bluetooth.pkt.FunDo.PushPkt;

import java.nio.charset.StandardCharsets;

/**
 * The user's payment receiving code (the text of the payment QR code), which the watch shows as a
 * QR code. Stored as RECEIVING_CODE.
 */
public class ReceivingCodeActivity extends BaseActivity {
    /**
     * This type byte marks the code as a receiving code. The invoice screen sends 1 with the same
     * key.
     */
    static final int QR_CODE_TYPE_RECEIVING = 0;

    private EditText codeEditText;

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiving_code);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.receiving_code);
        ((TextView) findViewById(R.id.tv_right)).setText(R.string.device_save);
        findViewById(R.id.ll_left).setOnClickListener(v -> finish());
        findViewById(R.id.ll_right).setOnClickListener(v -> saveAndSend());

        codeEditText = findViewById(R.id.receiving_code);
        codeEditText.setText(SharedPreUtil.readPre(this, "USER", "RECEIVING_CODE"));
    }

    /**
     * The QR push's payload: the code's type, then its text in UTF-8.
     */
    static byte[] qrCodePayload(int type, String content) {
        // The length is counted in bytes, not characters. "abc" gives {0, 'a', 'b', 'c'} with type
        // 0, but each non-ASCII character adds two to four bytes.
        byte[] text = content.getBytes(StandardCharsets.UTF_8);
        byte[] value = new byte[1 + text.length];
        value[0] = (byte) type;
        System.arraycopy(text, 0, value, 1, text.length);
        return value;
    }

    private void saveAndSend() {
        String code = codeEditText.getText().toString().trim();
        // Input that is empty after trim is refused, and the earlier stored code is left as it
        // was.
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, R.string.device_input_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The code is stored before the connection check. A disconnected save keeps it but leaves
        // the screen open with a toast.
        SharedPreUtil.savePre(this, "USER", "RECEIVING_CODE", code);
        if (MainService.getDeviceConnectState(this) != 2) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        L2Send.sendNotify((byte) PushPkt.CMD, (byte) PushPkt.KEY_QR_CODE, qrCodePayload(QR_CODE_TYPE_RECEIVING, code));
        finish();
    }
}
