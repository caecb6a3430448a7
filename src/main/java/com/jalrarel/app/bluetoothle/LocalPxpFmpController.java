/*
 * Passes the alert level straight to the shared LocalBluetoothLEManager and keeps no state.
 */
package com.jalrarel.app.bluetoothle;

import com.mediatek.leprofiles.LocalBluetoothLEManager;

/**
 * The phone as find-me client of the watch: asks the watch to alert (level 2) or to stop (level 0).
 */
public class LocalPxpFmpController {

    public static void findTargetDevice(int level) {
        LocalBluetoothLEManager.getInstance().findTargetDevice(level);
    }
}
