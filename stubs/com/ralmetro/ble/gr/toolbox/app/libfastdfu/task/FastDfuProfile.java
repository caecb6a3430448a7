/*
 * Stand-in for the Ralmetro (GR) fast DFU library's FastDfuProfile (no registry serves the
 * library): the UUIDs of the fast DFU service, as BluetoothLeDeviceUuid names it, and of its
 * command and data characteristics.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu.task;

import java.util.UUID;

public class FastDfuProfile {
    public static final UUID FAST_DFU_SERVICE_UUID = UUID.fromString("a6ed0701-d344-460a-8075-b9e8ec90d71b");
    public static final UUID FAST_DFU_CMD_CHARAC_UUID = UUID.fromString("a6ed0702-d344-460a-8075-b9e8ec90d71b");
    /** the device receives the image on it */
    public static final UUID FAST_DFU_DAT_CHARAC_UUID = UUID.fromString("a6ed0703-d344-460a-8075-b9e8ec90d71b");
}
