/*
 * Carries the gatt and the requested connection priority for a SET_CONNECTION_PRIORITY task.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;

class ConnectionPriorityParam extends GattTaskParam {

    public int getTargetConnectionPriority() {
        return TargetConnectionPriority;
    }

    /**
     * The priority is stored as given, with no range check here or in
     * GattTask.createSetConnectionPriorityTask.
     */
    public ConnectionPriorityParam(BluetoothGatt gatt, int priority) {
        this.TargetGatt = gatt;
        this.TargetConnectionPriority = priority;
    }

    private int TargetConnectionPriority;

}
