/*
 * Lets the user pick one of three alarm modes (1, 2 or 3), shows a mark beside the chosen row, and
 * on confirm stores the mode and sends it to the device. onCreate inflates the layout, and
 * initView wires every row to one listener and then calls setAlarmMode(null) to show the saved
 * mode. Each row tap only updates the alarmMode field and the marks. The ok button passes that
 * field to saveAndSend. The back button closes the screen without saving.
 */
package com.pelrinor.weloopbtsmartdevice.activity;

import android.os.Bundle;
import android.view.View;

import com.obvelio.fundo.activity.BaseActivity;
import com.jinyichen.healthday.R;
import com.pelrinor.bluetoothgyl.L2Send;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;

public class AlarmModeActivity extends BaseActivity {

    /**
     * Holds the pending choice; initView replaces this 1 with the stored mode before any click can
     * read it.
     */
    private int alarmMode = 1;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.vibration:
                    setAlarmMode(2);
                    break;

                case R.id.screen_on:
                    setAlarmMode(1);
                    break;

                case R.id.screen_on_vibration:
                    setAlarmMode(3);
                    break;

                case R.id.iv_back:
                    finish();
                    break;

                case R.id.iv_ok:
                    saveAndSend(alarmMode);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected boolean useEventBus() {
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_mode);

        initView();
    }

    private void initView() {
        findViewById(R.id.vibration).setOnClickListener(clickListener);
        findViewById(R.id.screen_on).setOnClickListener(clickListener);
        findViewById(R.id.screen_on_vibration).setOnClickListener(clickListener);
        findViewById(R.id.iv_back).setOnClickListener(clickListener);
        findViewById(R.id.iv_ok).setOnClickListener(clickListener);

        setAlarmMode(null);
    }

    /**
     * Null loads the stored mode, with 3 as default when none is saved; any other value is used as
     * is. A value outside 1 to 3 hides all three marks.
     */
    public void setAlarmMode(final Integer alarmMode) {
        final int finalMode;
        if (alarmMode == null) {
            finalMode = SharedPreUtil.getParam(this, "USER", "ALARM_MODE", 3);
        } else {
            finalMode = alarmMode;
        }

        this.alarmMode = finalMode;

        findViewById(R.id.vibration_iv).setVisibility (finalMode == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.screen_on_iv).setVisibility(finalMode == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.screen_on_vibration_iv).setVisibility(finalMode == 3 ? View.VISIBLE : View.GONE);
    }

    private void saveAndSend(final int alarmMode) {
        SharedPreUtil.setParam(this, "USER", "ALARM_MODE", alarmMode);
        // Sends only when MainService reports state 2; otherwise the mode is just stored locally.
        if (MainService.getDeviceConnectState(this) == 2) {
            // The payload is a single byte holding the mode.
            L2Send.sendNotify((byte)6, (byte)101, new byte[]{(byte) alarmMode});
        }

        finish();
    }
}
