/*
 * Edits the invoice title and tax number, pre-filled from their saved preferences. Save requires a
 * title and stores both fields even when the watch is disconnected. It sends them only when
 * connected, and closes only after sending. The payload is built by
 * ReceivingCodeActivity.qrCodePayload with the invoice type byte, so the two QR screens share one
 * byte layout.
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

/**
 * The invoice title (company name and tax number) that the watch shows as a QR code for a
 * cashier to scan. Stored as INVOICE_TITLE and INVOICE_TAX_NUMBER.
 */
public class NewElectronicInvoiceActivity extends BaseActivity {
    /**
     * The QR push's first byte tells the watch what the code is (0 receiving code, 1 invoice).
     */
    static final int QR_CODE_TYPE_INVOICE = 1;

    private EditText titleEditText;
    private EditText taxNumberEditText;

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electronic_invoice);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.elektronik_fatura);
        ((TextView) findViewById(R.id.tv_right)).setText(R.string.device_save);
        findViewById(R.id.ll_left).setOnClickListener(v -> finish());
        findViewById(R.id.ll_right).setOnClickListener(v -> saveAndSend());

        titleEditText = findViewById(R.id.invoice_title);
        taxNumberEditText = findViewById(R.id.invoice_tax_number);
        // Both fields start from whatever was saved last, so an edit begins from the current
        // stored values.
        titleEditText.setText(SharedPreUtil.readPre(this, "USER", "INVOICE_TITLE"));
        taxNumberEditText.setText(SharedPreUtil.readPre(this, "USER", "INVOICE_TAX_NUMBER"));
    }

    /**
     * Sent as the QR type, then "title|tax number" in UTF-8.
     */
    private void saveAndSend() {
        String title = titleEditText.getText().toString().trim();
        String taxNumber = taxNumberEditText.getText().toString().trim();
        // Only the title is required. An empty tax number is allowed and gives content such as
        // "ACME|".
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, R.string.device_input_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The values are saved before the connection check. A disconnected save keeps the text but
        // leaves the screen open with a toast.
        SharedPreUtil.savePre(this, "USER", "INVOICE_TITLE", title);
        SharedPreUtil.savePre(this, "USER", "INVOICE_TAX_NUMBER", taxNumber);
        if (MainService.getDeviceConnectState(this) != 2) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // For title "AB" and tax number "12", the payload is 6 bytes: 1, then the UTF-8 bytes of
        // "AB|12".
        L2Send.sendNotify((byte) PushPkt.CMD, (byte) PushPkt.KEY_QR_CODE,
                ReceivingCodeActivity.qrCodePayload(QR_CODE_TYPE_INVOICE, title + "|" + taxNumber));
        finish();
    }
}
