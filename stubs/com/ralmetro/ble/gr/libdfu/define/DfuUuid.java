/*
 * Stand-in for the Ralmetro (GR) DFU library's DfuUuid (no registry serves the library): the UUIDs
 * of the DFU service of a Ralmetro device, the service as BluetoothLeDeviceUuid names it and the
 * control characteristic as BluetoothLeDeviceUtils looks for it.
 */
package com.ralmetro.ble.gr.libdfu.define;

import java.util.UUID;

public class DfuUuid {
    public static final UUID DFU_SERVICE_UUID = UUID.fromString("a6ed0401-d344-460a-8075-b9e8ec90d71b");
    /** the device receives the image on it */
    public static final UUID DFU_RECEIVE_CHARACTERISTIC_UUID = UUID.fromString("a6ed0402-d344-460a-8075-b9e8ec90d71b");
    public static final UUID DFU_WRITE_CHARACTERISTIC_UUID = UUID.fromString("a6ed0403-d344-460a-8075-b9e8ec90d71b");
    public static final UUID DFU_CONTROL_CHARACTERISTIC_UUID = UUID.fromString("a6ed0404-d344-460a-8075-b9e8ec90d71b");
}
