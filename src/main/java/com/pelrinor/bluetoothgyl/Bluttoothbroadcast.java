/*
 * Acts on one case only: an ACTION_STATE_CHANGED broadcast whose new state is STATE_ON posts
 * DeviceReconnect(true) on the default EventBus. Every other action or state is ignored.
 */
package com.pelrinor.bluetoothgyl;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrinor.weloopbtsmartdevice.util.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered by HomeActivity for the Bluetooth adapter's state changes. When Bluetooth comes on
 * again, MainService is asked to reconnect the bound watch. When it goes off, the link's own
 * KCTBroadcastReceive ends the connection state, which MainService hears from KCTBluetoothManager.
 */
public class Bluttoothbroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing EXTRA_STATE reads as BluetoothAdapter.ERROR, which is not STATE_ON, so such
        // intents post nothing.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
            EventBus.getDefault().post(new MessageEvent.DeviceReconnect(true));
        }
    }
}
