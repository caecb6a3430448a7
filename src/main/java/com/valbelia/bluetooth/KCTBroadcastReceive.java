/*
 * Watches adapter power broadcasts. When the adapter reports STATE_OFF while the helper is in any
 * connection state other than 0 or 4, it tells the helper to move to 4 with status -100.
 */
package com.valbelia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by KCTBluetoothHelper for BluetoothAdapter.ACTION_STATE_CHANGED while it has
 * listeners: when Bluetooth goes off, a connection in progress or up is gone, and the listeners
 * get state 4 (disconnected) with status -100 (Bluetooth off).
 */
class KCTBroadcastReceive extends BroadcastReceiver {
    private static final String TAG = "KCTBroadcastReceive";

    private final KCTBluetoothHelper helper;

    KCTBroadcastReceive(Context context, KCTBluetoothHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
        // A broadcast without the extra reads as ERROR, never equals STATE_OFF, and so changes
        // nothing.
        int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        int state = helper.getConnectState();
        com.valbelia.bluetooth.utils.Log.i(TAG, "adapter state " + adapterState + ", connect state " + state);
        // States 0 and 4 are left alone, so a helper that is already at 4 is not reported a second
        // time.
        if (adapterState == BluetoothAdapter.STATE_OFF && state != 0 && state != 4) {
            helper.setConnectionState(-100, 4);
        }
    }
}
