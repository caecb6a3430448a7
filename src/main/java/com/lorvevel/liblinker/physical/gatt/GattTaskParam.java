/*
 * Base parameter class that holds the gatt a task acts on.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;

class GattTaskParam {
    public BluetoothGatt getTargetGatt() {
        return TargetGatt;
    }

    /**
     * Assigned by subclass constructors; ConnectParam and InitializeParam leave it null.
     */
    protected BluetoothGatt TargetGatt;
}
