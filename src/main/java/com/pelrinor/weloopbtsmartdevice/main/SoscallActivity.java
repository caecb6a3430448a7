/*
 * Lets the user edit up to three emergency contacts. Opening the screen fills the fields from the
 * stored string. Saving rebuilds that string from the fields, stores it and, when the device
 * connect state is 2, sends it to the watch as the emergency-contacts notify and closes.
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
 * The emergency contacts the watch calls on SOS, up to three. They are stored (SOS_CONTACTS) and
 * sent in the contacts' form: "name|number" entries joined with "^"; rows without a number are
 * left out.
 */
public class SoscallActivity extends BaseActivity {

    /**
     * Parallel to NUMBER_IDS: index i is one contact row. Their length of 3 caps both how many
     * stored entries are shown and how many rows are sent.
     */
    private static final int[] NAME_IDS = {R.id.sos_name_1, R.id.sos_name_2, R.id.sos_name_3};
    private static final int[] NUMBER_IDS = {R.id.sos_number_1, R.id.sos_number_2, R.id.sos_number_3};

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_call);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.soscall);
        ((TextView) findViewById(R.id.tv_right)).setText(R.string.device_save);
        findViewById(R.id.ll_left).setOnClickListener(v -> finish());
        findViewById(R.id.ll_right).setOnClickListener(v -> saveAndSend());

        String stored = SharedPreUtil.readPre(this, "USER", "SOS_CONTACTS");
        if (!TextUtils.isEmpty(stored)) {
            // Entries beyond the third are ignored by the loop bound; "A|1^B|2" fills rows 1 and 2
            // and leaves row 3 as laid out.
            String[] contacts = stored.split("\\^");
            for (int i = 0; i < contacts.length && i < NAME_IDS.length; i++) {
                // The limit -1 keeps a trailing empty number, so "A|" yields ["A", ""]; an entry
                // with no "|" yields one element, and its number field is set empty.
                String[] contact = contacts[i].split("\\|", -1);
                ((EditText) findViewById(NAME_IDS[i])).setText(contact[0]);
                ((EditText) findViewById(NUMBER_IDS[i])).setText(contact.length > 1 ? contact[1] : "");
            }
        }
    }

    private void saveAndSend() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < NAME_IDS.length; i++) {
            String name = ((EditText) findViewById(NAME_IDS[i])).getText().toString().trim();
            // All spaces are stripped from the number while the name is only trimmed, so "123 456"
            // is saved as "123456".
            String number = ((EditText) findViewById(NUMBER_IDS[i])).getText().toString().replace(" ", "");
            if (TextUtils.isEmpty(number)) {
                continue;
            }
            // The separator goes only between kept entries, so skipping row 1 leaves no leading
            // "^"; with every number empty the payload is the empty string.
            if (sb.length() > 0) {
                sb.append("^");
            }
            sb.append(name).append("|").append(number);
        }
        String payload = sb.toString();
        // Stored before the connection check, so the edits are kept even when nothing is sent to
        // the watch.
        SharedPreUtil.savePre(this, "USER", "SOS_CONTACTS", payload);
        if (MainService.getDeviceConnectState(this) != 2) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // The activity closes only after a send; when not connected it stays open after the toast.
        L2Send.sendNotify((byte) DevicePkt.CMD, (byte) DevicePkt.KEY_EMERGENCY_CONTACTS, payload.getBytes(StandardCharsets.UTF_8));
        finish();
    }
}
