/*
 * DFU service subclass that sets two behaviours of DfuBaseService: notification taps lead to
 * DfuActivity and debug mode is off.
 */
package com.valbelia.bluetooth;

import android.app.Activity;

import com.obvelio.fundo.dfu.DfuBaseService;
import com.valbelia.fundo.btnotification.newui2.device.DfuActivity;

/**
 * @see com.obvelio.fundo.dfu.DfuBaseService
 */
@Deprecated
public class KCTDFUService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Notification taps open the app's firmware update screen.
        return DfuActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return false;
    }
}
