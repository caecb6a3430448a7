/*
 * Fills in the two hooks DfuBaseService leaves open: the screen its notification opens, and
 * whether it runs in debug mode, which follows the build's DEBUG flag.
 */
package com.pelrinor.weloopbtsmartdevice.main;

import android.app.Activity;

import com.obvelio.fundo.dfu.DfuBaseService;
import com.valbelia.fundo.btnotification.BuildConfig;
import com.valbelia.fundo.btnotification.newui2.device.DfuActivity;

/**
 * The app's firmware update service, started by DfuActivity.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return BuildConfig.DEBUG;
    }
}
