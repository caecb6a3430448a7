/*
 * Holds the gatt, the characteristic and the requested on or off state for a SET_NOTIFICATION
 * task.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class NotificationParam extends GattTaskParam {

    public BluetoothGattCharacteristic getTargetCharacteristic() {
        return TargetCharacteristic;
    }

    public boolean getTargetState() {
        return TargetState;
    }

    public NotificationParam(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isEnabled) {
        this.TargetGatt = gatt;
        this.TargetCharacteristic = characteristic;
        // True asks for notifications on the characteristic to be enabled and false for them to be
        // disabled, taken straight from the isNotify argument of the factory.
        this.TargetState = isEnabled;
    }

    private BluetoothGattCharacteristic TargetCharacteristic;
    private boolean TargetState;

}
