/*
 * Holds the fixed UUIDs used to open a device link: the GATT service with its TX and RX
 * characteristics, the SPP socket UUID, and the descriptor for enabling notifications.
 */
package com.lorvevel.liblinker.constant;

import java.util.UUID;

public class UuidTable {
    /**
     * The race service of the platform-10 watches, as BluetoothLeDeviceUtils detects it: the phone
     * writes commands to TX and gets replies as notifications on RX.
     */
    public static final UUID LORVEVEL_GATT_SERVICE_UUID = UUID.fromString("5052494D-2DAB-0341-6972-6F6861424C45");
    public static final UUID LORVEVEL_GATT_TX_UUID = UUID.fromString("43484152-2DAB-3141-6972-6F6861424C45");
    public static final UUID LORVEVEL_GATT_RX_UUID = UUID.fromString("43484152-2DAB-3241-6972-6F6861424C45");

    /**
     * Serial Port Profile.
     */
    public static final UUID LORVEVEL_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Client Characteristic Configuration descriptor, written to switch notifications on.
     */
    public static final UUID SPEC_GATT_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
}
