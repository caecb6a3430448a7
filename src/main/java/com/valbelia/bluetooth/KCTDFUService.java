package com.valbelia.bluetooth;

import android.app.Activity;

import com.obvelio.fundo.dfu.DfuBaseService;

/**
 * @see com.obvelio.fundo.dfu.DfuBaseService
 */
@Deprecated
public class KCTDFUService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Notification taps open this activity, which is abstract, so the app must supply a
        // concrete subclass.
        return KCTDfuNotificationActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return false;
    }
}
