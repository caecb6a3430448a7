/*
 * Classifies scanned Bluetooth LE advertisements and connected GATT servers into device kinds, and
 * builds the scan filter lists that go with them. A long bit mask selects which of four rule
 * groups apply. getScanFilterList merges the matching static filter lists into one shared, cached
 * list. convBluetoothLeDeviceFromInternal runs the matching acceptance checks in a fixed order and
 * returns a BluetoothLeDevice for the first hit, or null. The convBluetoothLeDeviceFrom,
 * pickDeviceTypeFrom and shouldPairBeforeConnectGatt overloads all lead into that one method, with
 * the platform's scan types first turned into raw bytes and reparsed; isDfuMode and
 * determineHwPlat instead match service and characteristic UUIDs on a GATT whose services have
 * been discovered.
 */
package com.obvelio.fundo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import com.obvelio.fundo.dfu.SiFliDfuImpl;
import com.ralmetro.ble.gr.libdfu.define.DfuUuid;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.task.FastDfuProfile;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.le.scanner.ScanFilter;
import com.valbelia.bluetooth.le.scanner.ScanRecord;
import com.valbelia.bluetooth.le.scanner.ScanResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BluetoothLeDeviceUtils {
    // bit mask of filter groups: 1 = BLE, 2 = Android, 4 = MTK, 8 = Heng Yun
    private static long sInitMode = 0L;

    /**
     * Filters for mask bit 1. These lists only narrow what a scanner reports; acceptance is
     * decided separately in convBluetoothLeDeviceFromInternal, so changing one does not change the
     * other.
     */
    private static final List<ScanFilter> SCAN_FILTER_LIST_BLE = new ArrayList<>();
    /**
     * Manufacturer ids shared by the bit-1 scan filters and the MAC search in
     * convBluetoothLeDeviceFromInternal; the search tries them in this order and stops at the
     * first id whose data matches the device address.
     */
    private static final int[] BLE_MANUFACTURER_ID_ARR = {
            86,
            89,
            210,
            447,
            1271,
            1520,
            22102,
    };

    static {
        SCAN_FILTER_LIST_BLE.add(new ScanFilter.Builder().setServiceUuid(BluetoothLeDeviceUuid.NORDIC_LEGACY_DFU_SERVICE_UUID).build());
        SCAN_FILTER_LIST_BLE.add(new ScanFilter.Builder().setServiceUuid(BluetoothLeDeviceUuid.NORDIC_SECURE_DFU_SERVICE_UUID).build());
        SCAN_FILTER_LIST_BLE.add(new ScanFilter.Builder().setDeviceName("DfuTarg").build());
        SCAN_FILTER_LIST_BLE.add(new ScanFilter.Builder().setServiceUuid(BluetoothLeDeviceUuid.BEKEN_DFU_SERVICE_UUID).build());
        SCAN_FILTER_LIST_BLE.add(new ScanFilter.Builder().setDeviceName("Huntersun-BLE").build());
        SCAN_FILTER_LIST_BLE.add(new ScanFilter.Builder().setDeviceName("HS-OTA").build());
        SCAN_FILTER_LIST_BLE.add(new ScanFilter.Builder().setDeviceName("Ralmetro_DFU").build());
        SCAN_FILTER_LIST_BLE.add(new ScanFilter.Builder().setServiceUuid(BluetoothLeDeviceUuid.RALMETRO_DFU_SERVICE_UUID).build());
        SCAN_FILTER_LIST_BLE.add(new ScanFilter.Builder().setServiceUuid(BluetoothLeDeviceUuid.RALMETRO_FAST_DFU_SERVICE_UUID).build());
        SCAN_FILTER_LIST_BLE.add(new ScanFilter.Builder().setDeviceName("SiFli_DFU").build());
        SCAN_FILTER_LIST_BLE.add(new ScanFilter.Builder().setServiceUuid(BluetoothLeDeviceUuid.SiFli_DFU_SERVICE_UUID).build());
        SCAN_FILTER_LIST_BLE.add(new ScanFilter.Builder().setServiceUuid(BluetoothLeDeviceUuid.BLE_YDS_UUID).build());
        SCAN_FILTER_LIST_BLE.add(new ScanFilter.Builder().setServiceUuid(BluetoothLeDeviceUuid.BLE_YDS_UUID_HUAJING).build());
        // Each manufacturer id gets its own filter, so the bit-1 list holds the thirteen UUID and
        // name filters above plus seven more, twenty in all.
        for (int manufacturerId: BLE_MANUFACTURER_ID_ARR) {
            SCAN_FILTER_LIST_BLE.add(new ScanFilter.Builder().setManufacturerData(manufacturerId, null).build());
        }
    }

    /**
     * Bit-8 filters; manufacturer id 78 is also where the conversion reads the MAC for this group.
     */
    private static final List<ScanFilter> SCAN_FILTER_LIST_HENG_YUN = new ArrayList<>();

    static {
        SCAN_FILTER_LIST_HENG_YUN.add(new ScanFilter.Builder().setServiceUuid(BluetoothLeDeviceUuid.RX_SERVICE_HENG_YUN_UUID).build());
        SCAN_FILTER_LIST_HENG_YUN.add(new ScanFilter.Builder().setManufacturerData(78, null).build());
    }

    /**
     * Bit-2 filters; manufacturer id 11 is also where the conversion reads the MAC that replaces
     * the scanned device.
     */
    private static final List<ScanFilter> SCAN_FILTER_LIST_Android = new ArrayList<>();
    static {
        SCAN_FILTER_LIST_Android.add(new ScanFilter.Builder().setServiceUuid(BluetoothLeDeviceUuid.RX_SERVICE_872_UUID).build());
        SCAN_FILTER_LIST_Android.add(new ScanFilter.Builder().setServiceUuid(BluetoothLeDeviceUuid.RX_SERVICE_872_UUID_SCAN).build());
        SCAN_FILTER_LIST_Android.add(new ScanFilter.Builder().setManufacturerData(11, null).build());
    }

    /**
     * Bit-4 filters; the conversion accepts any device advertising one of these three UUIDs, with
     * no MAC check.
     */
    private static final List<ScanFilter> SCAN_FILTER_LIST_MTK = new ArrayList<>();
    static {
        SCAN_FILTER_LIST_MTK.add(new ScanFilter.Builder().setServiceUuid(BluetoothLeDeviceUuid.MTK_YDS_2502_UUID).build());
        SCAN_FILTER_LIST_MTK.add(new ScanFilter.Builder().setServiceUuid(BluetoothLeDeviceUuid.MTK_YDS_2503_UUID).build());
        SCAN_FILTER_LIST_MTK.add(new ScanFilter.Builder().setServiceUuid(BluetoothLeDeviceUuid.MTK_YDS_3802_UUID).build());
    }

    /**
     * Merged, cached filter list for the mask held in sInitMode. It is null until the first
     * getScanFilterList call, then reused and refilled in place, so every caller gets the same
     * list instance.
     */
    private static List<ScanFilter> SCAN_FILTER_LIST = null;

    /**
     * Default mask 5 sets bits 1 and 4, which differs from the mask 15 (all four groups) that the
     * conversion methods default to.
     */
    public static List<ScanFilter> getScanFilterList() {
        return getScanFilterList(5L);
    }

    /**
     * Synchronized because it reads and writes the shared sInitMode and SCAN_FILTER_LIST. The list
     * is rebuilt only when the mask changes, so a list returned earlier changes under its holder
     * when a later call passes another mask. Example: mask 9 sets bits 1 and 8 and gives the
     * twenty bit-1 filters followed by the two bit-8 filters; mask 0 gives an empty list.
     */
    public static synchronized List<ScanFilter> getScanFilterList(long initMode) {
        if (sInitMode != initMode || SCAN_FILTER_LIST == null) {
            sInitMode = initMode;
            // Clearing instead of allocating keeps the one instance that earlier callers already
            // hold.
            if (SCAN_FILTER_LIST == null) {
                SCAN_FILTER_LIST = new ArrayList<>();
            } else {
                SCAN_FILTER_LIST.clear();
            }
            // Groups are appended in the order bit 1, 2, 4, 8, whatever order the bits were
            // combined in.
            if ((sInitMode & 1L) != 0) {
                SCAN_FILTER_LIST.addAll(SCAN_FILTER_LIST_BLE);
            }
            if ((sInitMode & 2L) != 0) {
                SCAN_FILTER_LIST.addAll(SCAN_FILTER_LIST_Android);
            }
            if ((sInitMode & 4L) != 0) {
                SCAN_FILTER_LIST.addAll(SCAN_FILTER_LIST_MTK);
            }
            if ((sInitMode & 8L) != 0) {
                SCAN_FILTER_LIST.addAll(SCAN_FILTER_LIST_HENG_YUN);
            }
        }
        return SCAN_FILTER_LIST;
    }

    /**
     * Reads the first six bytes of the manufacturer data under the given id as a MAC, in the
     * upper-case colon form that BluetoothDevice.getAddress uses, so the results can be compared
     * with equals. Extra bytes are ignored, and missing data or fewer than six bytes gives null.
     * Example: bytes 11 22 33 44 55 66 (hex) give "11:22:33:44:55:66".
     */
    public static String macAddressFromManufacturerData(ScanRecord scanRecord, int manufacturerId) {
        byte[] mfgInfo;
        mfgInfo = scanRecord.getManufacturerSpecificData(manufacturerId);
        if (mfgInfo != null && mfgInfo.length >= 6)
            return String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
                    mfgInfo[0], mfgInfo[1], mfgInfo[2],
                    mfgInfo[3], mfgInfo[4], mfgInfo[5]);
        return null;
    }

    /**
     * Same as macAddressFromManufacturerData but with the six bytes in reverse order: bytes 11 22
     * 33 44 55 66 give "66:55:44:33:22:11".
     */
    public static String macAddressFromManufacturerDataReverse(ScanRecord scanRecord, int manufacturerId) {
        byte[] mfgInfo;
        mfgInfo = scanRecord.getManufacturerSpecificData(manufacturerId);
        if (mfgInfo != null && mfgInfo.length >= 6)
            return String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
                    mfgInfo[5], mfgInfo[4], mfgInfo[3],
                    mfgInfo[2], mfgInfo[1], mfgInfo[0]);
        return null;
    }

    /**
     * create BluetoothLeDevice object from incoming arguments
     * @param device the remote Bluetooth device that is in scope
     * @param rawScanRecord the content of the advertisement record offered by the remote device
     * @return a BluetoothLeDevice object,
     *  null if no such Bluetooth LE device
     */
    public static BluetoothLeDevice convBluetoothLeDeviceFrom(BluetoothDevice device, byte[] rawScanRecord) {
        return convBluetoothLeDeviceFrom(device, ScanRecord.parseFromBytes(rawScanRecord));
    }

    /**
     * Raw-bytes overloads parse with the library's ScanRecord parser; the overload without a mask
     * ends at the default mask 15.
     */
    public static BluetoothLeDevice convBluetoothLeDeviceFrom(BluetoothDevice device, byte[] rawScanRecord, long initMode) {
        return convBluetoothLeDeviceFrom(device, ScanRecord.parseFromBytes(rawScanRecord), initMode);
    }

    public static BluetoothLeDevice convBluetoothLeDeviceFrom(BluetoothDevice device, ScanRecord scanRecord) {
        return convBluetoothLeDeviceFromInternal(device, null, scanRecord);
    }

    public static BluetoothLeDevice convBluetoothLeDeviceFrom(BluetoothDevice device, ScanRecord scanRecord, long initMode) {
        return convBluetoothLeDeviceFromInternal(device, null, scanRecord, initMode);
    }

    /**
     * Platform scan records are reduced to their raw bytes and reparsed, so only the advertisement
     * bytes carry over; a null record passes null bytes on.
     */
    public static BluetoothLeDevice convBluetoothLeDeviceFrom(BluetoothDevice device, android.bluetooth.le.ScanRecord scanRecord) {
        return convBluetoothLeDeviceFrom(device, scanRecord == null ? null : scanRecord.getBytes());
    }

    public static BluetoothLeDevice convBluetoothLeDeviceFrom(BluetoothDevice device, android.bluetooth.le.ScanRecord scanRecord, long initMode) {
        return convBluetoothLeDeviceFrom(device, scanRecord == null ? null : scanRecord.getBytes(), initMode);
    }

    /**
     * The library's ScanResult is passed along, so the returned device keeps it.
     */
    public static BluetoothLeDevice convBluetoothLeDeviceFrom(ScanResult scanResult) {
        return convBluetoothLeDeviceFromInternal(scanResult.getDevice(), scanResult, scanResult.getScanRecord());
    }

    public static BluetoothLeDevice convBluetoothLeDeviceFrom(ScanResult scanResult, long initMode) {
        return convBluetoothLeDeviceFromInternal(scanResult.getDevice(), scanResult, scanResult.getScanRecord(), initMode);
    }

    /**
     * The platform ScanResult itself is dropped and only its device and record go on, so the
     * returned device holds a null scan result.
     */
    public static BluetoothLeDevice convBluetoothLeDeviceFrom(android.bluetooth.le.ScanResult scanResult) {
        return convBluetoothLeDeviceFrom(scanResult.getDevice(), scanResult.getScanRecord());
    }

    public static BluetoothLeDevice convBluetoothLeDeviceFrom(android.bluetooth.le.ScanResult scanResult, long initMode) {
        return convBluetoothLeDeviceFrom(scanResult.getDevice(), scanResult.getScanRecord(), initMode);
    }

    /**
     * Public entry with the default mask 15, which enables all four rule groups.
     */
    public static BluetoothLeDevice convBluetoothLeDeviceFromInternal(BluetoothDevice device, ScanResult scanResult, ScanRecord scanRecord) {
        return convBluetoothLeDeviceFromInternal(device, scanResult, scanRecord, 15L);
    }

    /**
     * Rules run in the order bit 1 (names, then UUIDs), bit 8, bit 2, bit 4, each group only if
     * its bit is set in initMode. With several groups on, an advertisement that fits two groups
     * gets the earlier group's type and pair flag. device must be non-null, since its address is
     * read unconditionally.
     */
    private static BluetoothLeDevice convBluetoothLeDeviceFromInternal(BluetoothDevice device, ScanResult scanResult, ScanRecord scanRecord, long initMode) {
        // A record given directly wins over the one inside scanResult.
        if (scanRecord == null && scanResult != null) {
            scanRecord = scanResult.getScanRecord();
        }

        // The advertised name is preferred; the device's cached name is the fallback when the
        // record has none.
        String deviceName = null;
        if (scanRecord != null) {
            deviceName = scanRecord.getDeviceName();
        }
        if (deviceName == null) {
            deviceName = device.getName();
        }
        // Address that the MAC checks below compare against; a mismatch makes a MAC rule fall
        // through rather than end the search.
        String cachedMacAddress = device.getAddress();

        if ((initMode & 1L) != 0) {
            if (deviceName != null) {
                // This name matches as a substring, while the other names below must equal the
                // whole name.
                if (deviceName.contains("DfuTarg")) {
                    return new BluetoothLeDevice(device, deviceName, scanResult, scanRecord, 1, Boolean.FALSE);
                } else if (deviceName.equals("Huntersun-BLE") || deviceName.equals("HS-OTA")) {
                    // Returns null at once without trying the other groups; a null record would
                    // fail every later rule anyway.
                    if (scanRecord == null) return null;
                    String macAddress;
                    // MAC address is carried in reverse byte order
                    macAddress = macAddressFromManufacturerDataReverse(scanRecord, 447);
                    // On a MAC mismatch, control falls through to the UUID rules instead of
                    // returning null.
                    if (macAddress != null && macAddress.equals(cachedMacAddress))
                        return new BluetoothLeDevice(device, deviceName, scanResult, scanRecord, 1, Boolean.FALSE);
                } else if (deviceName.equals("Ralmetro_DFU")) {
                    return new BluetoothLeDevice(device, deviceName, scanResult, scanRecord, 1, Boolean.FALSE);
                } else if (deviceName.equals("SiFli_DFU")) {
                    return new BluetoothLeDevice(device, deviceName, scanResult, scanRecord, 1, Boolean.FALSE);
                }
            }
        }

        // From here every rule needs the advertised service UUID list, so a record without service
        // UUIDs matches no further group.
        if (scanRecord == null) return null;
        List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
        if (serviceUuids == null) return null;

        if ((initMode & 1L) != 0) {
            // These UUIDs are accepted only when one of them is the sole advertised service and
            // manufacturer data exists under the paired id (1271 or 22102); the content of that
            // data is not inspected.
            if (serviceUuids.size() == 1) {
                if (serviceUuids.contains(BluetoothLeDeviceUuid.RALMETRO_DFU_SERVICE_UUID) || serviceUuids.contains(BluetoothLeDeviceUuid.RALMETRO_FAST_DFU_SERVICE_UUID)) {
                    byte[] mfgData = scanRecord.getManufacturerSpecificData(1271);
                    if (mfgData != null) {
                        return new BluetoothLeDevice(device, deviceName, scanResult, scanRecord, 1, Boolean.FALSE);
                    }
                } else if (serviceUuids.contains(BluetoothLeDeviceUuid.SiFli_DFU_SERVICE_UUID)) {
                    byte[] mfgData = scanRecord.getManufacturerSpecificData(22102);
                    if (mfgData != null) {
                        return new BluetoothLeDevice(device, deviceName, scanResult, scanRecord, 1, Boolean.FALSE);
                    }
                }
            }

            if (serviceUuids.contains(BluetoothLeDeviceUuid.BLE_YDS_UUID) || serviceUuids.contains(BluetoothLeDeviceUuid.BLE_YDS_UUID_HUAJING)) {
                // MAC address from manufacturer data that matches the device, in either byte order
                String macAddress = null;
                // Each id is tried in array order, forward byte order before reverse, and the
                // first form equal to the device address wins. Example: for device
                // 66:55:44:33:22:11 with bytes 11 22 33 44 55 66 under id 86, the forward form
                // fails and the reversed form matches.
                for (int manufacturerId : BLE_MANUFACTURER_ID_ARR) {
                    String candidate = macAddressFromManufacturerData(scanRecord, manufacturerId);
                    if (candidate != null) {
                        if (candidate.equals(cachedMacAddress)) {
                            macAddress = candidate;
                            break;
                        }
                        // Reached only when the forward form existed, which already shows that six
                        // bytes are present.
                        candidate = macAddressFromManufacturerDataReverse(scanRecord, manufacturerId);
                        if (candidate != null && candidate.equals(cachedMacAddress)) {
                            macAddress = candidate;
                            break;
                        }
                    }
                }
                if (macAddress != null) {
                    // Pairing is requested only when the marker service UUID is also advertised.
                    boolean shouldPairBeforeConnectGatt = serviceUuids.contains(BluetoothLeDeviceUuid.UUID_SCAN_SHOULD_PAIR_MARK_SERVICE);
                    return new BluetoothLeDevice(device, deviceName, scanResult, scanRecord, 1, shouldPairBeforeConnectGatt);
                }
            }
        }

        if ((initMode & 8L) != 0) {
            if (serviceUuids.contains(BluetoothLeDeviceUuid.RX_SERVICE_HENG_YUN_UUID)) {
                // Bit 8 reads the MAC in forward byte order only, under id 78.
                String macAddress = macAddressFromManufacturerData(scanRecord, 78);
                if (macAddress != null && macAddress.equals(cachedMacAddress)) {
                    return new BluetoothLeDevice(device, deviceName, scanResult, scanRecord, 1, Boolean.FALSE);
                }
            }
        }

        if ((initMode & 2L) != 0) {
            if (serviceUuids.contains(BluetoothLeDeviceUuid.RX_SERVICE_872_UUID)) {
                // This UUID alone is enough, with no MAC check, and the pair flag is set to true.
                return new BluetoothLeDevice(device, deviceName, scanResult, scanRecord, 3, Boolean.TRUE);
            } else if (serviceUuids.contains(BluetoothLeDeviceUuid.RX_SERVICE_872_UUID_SCAN)) {
                // For the scan variant, the MAC from id 11 names the device to use: the scanned
                // device is replaced by the adapter's remote device for that address, while the
                // scanned name is kept. Without such data or without an adapter, control falls on
                // to the bit-4 rules.
                String macAddress = macAddressFromManufacturerData(scanRecord, 11);
                if (macAddress != null) {
                    BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (localBluetoothAdapter != null) {
                        device = localBluetoothAdapter.getRemoteDevice(macAddress);
                        return new BluetoothLeDevice(device, deviceName, scanResult, scanRecord, 3, Boolean.TRUE);
                    }
                }
            }
        }

        // Bit 4 checks UUIDs only and sets the pair flag to false.
        if ((initMode & 4L) != 0) {
            if (serviceUuids.contains(BluetoothLeDeviceUuid.MTK_YDS_2502_UUID) || serviceUuids.contains(BluetoothLeDeviceUuid.MTK_YDS_2503_UUID) || serviceUuids.contains(BluetoothLeDeviceUuid.MTK_YDS_3802_UUID)) {
                return new BluetoothLeDevice(device, deviceName, scanResult, scanRecord, 2, Boolean.FALSE);
            }
        }
        return null;
    }

    /**
     * Returns the type of the device built under mask 15, or 0 when no rule matches.
     */
    public static int pickDeviceTypeFrom(BluetoothDevice device, byte[] rawScanRecord) {
        return pickDeviceTypeFrom(device, ScanRecord.parseFromBytes(rawScanRecord));
    }

    public static int pickDeviceTypeFrom(BluetoothDevice device, ScanRecord scanRecord) {
        BluetoothLeDevice bluetoothLeDevice = convBluetoothLeDeviceFrom(device, scanRecord);
        if (bluetoothLeDevice == null) return 0;
        return bluetoothLeDevice.getDeviceType();
    }

    public static int pickDeviceTypeFrom(BluetoothDevice device, android.bluetooth.le.ScanRecord scanRecord) {
        return pickDeviceTypeFrom(device, scanRecord != null ? scanRecord.getBytes() : null);
    }

    public static int pickDeviceTypeFrom(ScanResult scanResult) {
        return pickDeviceTypeFrom(scanResult.getDevice(), scanResult.getScanRecord());
    }

    public static int pickDeviceTypeFrom(android.bluetooth.le.ScanResult scanResult) {
        return pickDeviceTypeFrom(scanResult.getDevice(), scanResult.getScanRecord());
    }

    public static boolean shouldPairBeforeConnectGatt(BluetoothDevice device, byte[] rawScanRecord) {
        return shouldPairBeforeConnectGatt(device, ScanRecord.parseFromBytes(rawScanRecord));
    }

    /**
     * Uses mask 15 and returns false when no rule matches, otherwise the flag set by the matching
     * rule.
     */
    public static boolean shouldPairBeforeConnectGatt(BluetoothDevice device, ScanRecord scanRecord) {
        BluetoothLeDevice bluetoothLeDevice = convBluetoothLeDeviceFromInternal(device, null, scanRecord);
        if (bluetoothLeDevice == null) return false;
        return bluetoothLeDevice.shouldPairBeforeConnectGatt();
    }

    public static boolean shouldPairBeforeConnectGatt(BluetoothDevice device, android.bluetooth.le.ScanRecord scanRecord) {
        return shouldPairBeforeConnectGatt(device, scanRecord != null ? scanRecord.getBytes() : null);
    }

    public static boolean shouldPairBeforeConnectGatt(ScanResult scanResult) {
        return shouldPairBeforeConnectGatt(scanResult.getDevice(), scanResult.getScanRecord());
    }

    public static boolean shouldPairBeforeConnectGatt(android.bluetooth.le.ScanResult scanResult) {
        return shouldPairBeforeConnectGatt(scanResult.getDevice(), scanResult.getScanRecord());
    }

    /**
     * True only when at least one DFU service with its required characteristics is found and no
     * other service follows it; the two generic services are skipped. Services before the first
     * DFU service do not count, and a DFU-UUID service missing a required characteristic counts as
     * another service. Example: generic access, then DFU, then another service gives false, while
     * another service followed by DFU gives true.
     */
    public static boolean isDfuMode(BluetoothGatt gatt) {
        List<BluetoothGattService> services = gatt.getServices();
        if (services == null) return false;
        boolean dfuMode = false;
        for (BluetoothGattService service : services) {
            UUID uuid = service.getUuid();
            // skipping bluetooth spec UUIDs
            if (uuid.equals(BluetoothLeDeviceUuid.GENERIC_ACCESS_SERVICE_UUID) || uuid.equals(BluetoothLeDeviceUuid.GENERIC_ATTRIBUTE_SERVICE_UUID)) {
                continue;
            }
            if (uuid.equals(BluetoothLeDeviceUuid.RALMETRO_DFU_SERVICE_UUID.getUuid())
                    && service.getCharacteristic(DfuUuid.DFU_RECEIVE_CHARACTERISTIC_UUID) != null
                    && service.getCharacteristic(DfuUuid.DFU_WRITE_CHARACTERISTIC_UUID) != null
                    && service.getCharacteristic(DfuUuid.DFU_CONTROL_CHARACTERISTIC_UUID) != null) {
                dfuMode = true;
            } else if (uuid.equals(BluetoothLeDeviceUuid.RALMETRO_FAST_DFU_SERVICE_UUID.getUuid())
                    && service.getCharacteristic(FastDfuProfile.FAST_DFU_CMD_CHARAC_UUID) != null
                    && service.getCharacteristic(FastDfuProfile.FAST_DFU_DAT_CHARAC_UUID) != null) {
                dfuMode = true;
            } else if (uuid.equals(BluetoothLeDeviceUuid.SiFli_DFU_SERVICE_UUID.getUuid())
                    && service.getCharacteristic(SiFliDfuImpl.UUID_DFU_RxTx) != null) {
                dfuMode = true;
            } else if (dfuMode) {
                // another service after a DFU service: not in DFU mode
                return false;
            }
        }
        return dfuMode;
    }

    /**
     * Returns a platform code for the first DFU service found with its required characteristics,
     * checked in the fixed order 0, 4, 7, 8, 9, then 10, and -1 for a null gatt or when nothing
     * matches. The order matters when a GATT exposes several of these services.
     */
    public static int determineHwPlat(final BluetoothGatt gatt) {
        if (gatt == null) return -1;

        // Nordic
        BluetoothGattService dfuServiceNordic = gatt.getService(BluetoothLeDeviceUuid.NORDIC_SECURE_DFU_SERVICE_UUID.getUuid());
        if (dfuServiceNordic != null) {
            // Characteristic UUID built from its two 64-bit halves rather than parsed from text.
            final UUID UUID_NORDIC_DFU_CHARAC = new UUID(-8157989233041780896L, -6937650605005804976L);
            if (dfuServiceNordic.getCharacteristic(UUID_NORDIC_DFU_CHARAC) != null)
                return 0;
        }

        // Beken
        BluetoothGattService dfuServiceBeken = gatt.getService(BluetoothLeDeviceUuid.BEKEN_DFU_SERVICE_UUID.getUuid());
        if (dfuServiceBeken != null) {
            // Both characteristics must exist; one alone does not select code 4.
            if (dfuServiceBeken.getCharacteristic(UUID.fromString("f000ffc1-0451-4000-b000-000000000000")) != null
                    && dfuServiceBeken.getCharacteristic(UUID.fromString("f000ffc2-0451-4000-b000-000000000000")) != null)
                return 4;
        }

        // Reuses the variable for a second service and characteristic set, which yields code 7.
        dfuServiceBeken = gatt.getService(UUID.fromString("6e40ff01-b5a3-f393-e0a9-e50e24dcca9e"));
        if (dfuServiceBeken != null) {
            if (dfuServiceBeken.getCharacteristic(UUID.fromString("6e40ff02-b5a3-f393-e0a9-e50e24dcca9e")) != null
                    && dfuServiceBeken.getCharacteristic(UUID.fromString("6e40ff03-b5a3-f393-e0a9-e50e24dcca9e")) != null)
                return 7;
        }

        // Ralmetro
        BluetoothGattService dfuServiceRalmetro = gatt.getService(BluetoothLeDeviceUuid.RALMETRO_DFU_SERVICE_UUID.getUuid());
        if (dfuServiceRalmetro != null) {
            if (dfuServiceRalmetro.getCharacteristic(UUID.fromString("a6ed0404-d344-460a-8075-b9e8ec90d71b")) != null)
                return 8;
        }

        // SiFli
        BluetoothGattService dfuServiceSifli = gatt.getService(BluetoothLeDeviceUuid.SiFli_DFU_SERVICE_UUID.getUuid());
        if (dfuServiceSifli != null) {
            if (dfuServiceSifli.getCharacteristic(UUID.fromString("00000000-0000-0200-6473-5f696c666973")) != null)
                return 9;
        }

        // Both characteristics are required for code 10.
        BluetoothGattService mtk = gatt.getService(UUID.fromString("5052494D-2DAB-0341-6972-6F6861424C45"));
        if (mtk != null) {
            if (mtk.getCharacteristic(UUID.fromString("43484152-2DAB-3241-6972-6F6861424C45")) != null)
                if (mtk.getCharacteristic(UUID.fromString("43484152-2DAB-3141-6972-6F6861424C45")) != null)
                    return 10;
        }

        return -1;
    }

}
