/*
 * Holds the gatt and the requested MTU for a SET_MTU task.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;

class MtuParam extends GattTaskParam {

    public int getTargetMTU() {
        return TargetMTU;
    }

    public MtuParam(BluetoothGatt gatt, int targetMTU) {
        this.TargetGatt = gatt;
        // Kept as given; the 23 to 517 clamping happens earlier, in GattTask.createSetMtuTask.
        this.TargetMTU = targetMTU;
    }

    private int TargetMTU;

}
