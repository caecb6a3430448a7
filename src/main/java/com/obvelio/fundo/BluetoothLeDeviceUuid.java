/*
 * Holds the Bluetooth service and characteristic UUIDs used when scanning for and talking to
 * watches, including several firmware-update services. The two GATT entries are java.util.UUID
 * built from their 64-bit halves, while every other entry is an Android ParcelUuid parsed from
 * text. Callers comparing against scan records or GATT objects need the matching type.
 */
package com.obvelio.fundo;

import android.os.ParcelUuid;

import java.util.UUID;

public class BluetoothLeDeviceUuid {
    /**
     * The two longs are the most and least significant halves, giving
     * 00001800-0000-1000-8000-00805f9b34fb. That is the 16-bit value 0x1800 on the Bluetooth base
     * UUID, the same pattern as the string entries ending -0000-1000-8000-00805f9b34fb.
     */
    public static final UUID GENERIC_ACCESS_SERVICE_UUID = new UUID(0x00001800_00001000L, 0x800000805F9B34FBL);
    public static final UUID GENERIC_ATTRIBUTE_SERVICE_UUID = new UUID(0x00001801_00001000L, 0x800000805F9B34FBL);
    public static final ParcelUuid NORDIC_LEGACY_DFU_SERVICE_UUID = ParcelUuid.fromString("00001530-1212-efde-1523-785feabcd123");
    public static final ParcelUuid NORDIC_SECURE_DFU_SERVICE_UUID = ParcelUuid.fromString("0000FE59-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid BEKEN_DFU_SERVICE_UUID = ParcelUuid.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final ParcelUuid RALMETRO_DFU_SERVICE_UUID = ParcelUuid.fromString("a6ed0401-d344-460a-8075-b9e8ec90d71b");
    public static final ParcelUuid RALMETRO_FAST_DFU_SERVICE_UUID = ParcelUuid.fromString("a6ed0701-d344-460a-8075-b9e8ec90d71b");
    public static final ParcelUuid SiFli_DFU_SERVICE_UUID = ParcelUuid.fromString("00000000-0000-0000-6473-5f696c666973");
    /**
     * RX_SERVICE_UUID, RX_CHAR_UUID and TX_CHAR_UUID differ only in the last digit of their first
     * field (A0, A1, A2).
     */
    public static final ParcelUuid RX_SERVICE_UUID = ParcelUuid.fromString("C3E6FEA0-E966-1000-8000-BE99C223DF6A");
    public static  final ParcelUuid RX_CHAR_UUID = ParcelUuid.fromString("C3E6FEA1-E966-1000-8000-BE99C223DF6A");
    public static final ParcelUuid TX_CHAR_UUID = ParcelUuid.fromString("C3E6FEA2-E966-1000-8000-BE99C223DF6A");
    public static  final ParcelUuid  BLE_YDS_UUID = ParcelUuid.fromString("0000fea0-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid BLE_YDS_UUID_HUAJING = ParcelUuid.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid MTK_YDS_2502_UUID = ParcelUuid.fromString("00002502-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid MTK_YDS_2503_UUID = ParcelUuid.fromString("00002503-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid MTK_YDS_3802_UUID = ParcelUuid.fromString("00003802-0000-1000-8000-00805f9b34fb");
    /**
     * Holds the same 16 bytes as RX_SERVICE_872_UUID in reverse order; for example, that UUID's
     * last byte 07 comes first here. The two 872 characteristics share this reversed prefix and
     * differ only in their final byte.
     */
    public static final ParcelUuid RX_SERVICE_872_UUID_SCAN = ParcelUuid.fromString("0783B03E-8535-B5A0-7140-A304D2495CB7");
    public static final ParcelUuid RX_SERVICE_872_UUID = ParcelUuid.fromString("b75c49d2-04a3-4071-a0b5-35853eb08307");
    public static final ParcelUuid RX_CHAR_872_UUID= ParcelUuid.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    public static final ParcelUuid TX_CHAR_872_UUID = ParcelUuid.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
    public static final ParcelUuid RX_SERVICE_HENG_YUN_UUID = ParcelUuid.fromString("00004859-0000-1000-8000-00805f9b34fb");
    public static  final ParcelUuid RX_CHAR_HENG_YUN_UUID =ParcelUuid.fromString("000072ff-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid TX_CHAR_HENG_YUN_UUID = ParcelUuid.fromString("000065ff-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid UUID_SCAN_SHOULD_PAIR_MARK_SERVICE = ParcelUuid.fromString("00006262-0000-1000-8000-00805f9b34fb");
    /**
     * Refers to the very same instance as RX_SERVICE_872_UUID_SCAN, so checks against either one
     * match.
     */
    public static final ParcelUuid UUID_SCAN_SHOULD_PAIR_MARK_SERVICE_ANDROID_DEVICE = RX_SERVICE_872_UUID_SCAN;
}
