/*
 * Parses raw advertisement bytes into service UUIDs, a local name and manufacturer data keyed by
 * id, and keeps the raw array as well. parseFromBytes walks the length-type-data structures once,
 * in order. It hands each UUID structure to parseServiceUuids, which widens 16- and 32-bit forms
 * with the base UUID. The resulting object is read-only through its getters.
 */
package com.valbelia.bluetooth.le.scanner;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The advertisement data of a device (Bluetooth Core Supplement, part A): a run of
 * [length][type][data] structures, of which the service UUIDs, the local name and the
 * manufacturer specific data are kept.
 */
public class ScanRecord {
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;
    // 0000xxxx-0000-1000-8000-00805F9B34FB
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    private final List<ParcelUuid> serviceUuids;
    /**
     * Keyed by the 16-bit little-endian company id. A later structure with the same id replaces
     * the earlier one.
     */
    private final SparseArray<byte[]> manufacturerSpecificData;
    private final String deviceName;
    /**
     * The same array passed to parseFromBytes, not copied; getBytes hands out this reference.
     */
    private final byte[] bytes;

    private ScanRecord(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerSpecificData, String deviceName, byte[] bytes) {
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
        this.deviceName = deviceName;
        this.bytes = bytes;
    }

    /** The advertised service UUIDs, or null when there are none. */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /** The manufacturer data under the id (without the id), or null. */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        // SparseArray.get returns null for an id that was never stored.
        return manufacturerSpecificData.get(manufacturerId);
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The raw advertisement. */
    public byte[] getBytes() {
        return bytes;
    }

    /** Returns null for null; a malformed record keeps the structures read before the fault. */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) return null;

        List<ParcelUuid> serviceUuids = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        String localName = null;
        int pos = 0;
        while (pos < scanRecord.length) {
            // & 0xFF reads the length unsigned, so 128..255 are not negative. After pos++, pos
            // points at the type byte, which the length includes.
            int length = scanRecord[pos++] & 0xFF;
            if (length == 0) break; // the rest is padding
            // A structure that overruns the array ends parsing. Example: in a 31-byte array,
            // length 5 read at index 27 gives pos 28, and 28 + 5 = 33 > 31, so the loop stops.
            if (pos + length > scanRecord.length) break;
            int type = scanRecord[pos] & 0xFF;
            int start = pos + 1;
            // The length counts the type byte, so the payload is one byte shorter. A length of 1
            // gives an empty payload.
            int dataLength = length - 1;
            switch (type) {
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                    parseServiceUuids(scanRecord, start, dataLength, 2, serviceUuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                    parseServiceUuids(scanRecord, start, dataLength, 4, serviceUuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    parseServiceUuids(scanRecord, start, dataLength, 16, serviceUuids);
                    break;
                case DATA_TYPE_LOCAL_NAME_SHORT:
                case DATA_TYPE_LOCAL_NAME_COMPLETE:
                    // A later name structure overwrites an earlier one, and a zero-length payload
                    // gives an empty string.
                    localName = new String(scanRecord, start, dataLength, java.nio.charset.StandardCharsets.UTF_8);
                    break;
                case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // Payloads shorter than 2 bytes cannot hold the id and are skipped.
                    if (dataLength >= 2) {
                        // Example: bytes 0x4C, 0x00 give id 0x004C, which is 76.
                        int id = (scanRecord[start] & 0xFF) | ((scanRecord[start + 1] & 0xFF) << 8); // little endian
                        // This array is empty when the structure carries only the id.
                        byte[] data = new byte[dataLength - 2];
                        System.arraycopy(scanRecord, start + 2, data, 0, data.length);
                        manufacturerData.put(id, data);
                    }
                    break;
                default:
                    break;
            }
            // Advances past the type and payload; unknown types also come through here untouched.
            pos += length;
        }
        // An empty UUID list becomes null, so callers of getServiceUuids must check for null. The
        // manufacturer array is never null.
        return new ScanRecord(serviceUuids.isEmpty() ? null : serviceUuids, manufacturerData, localName, scanRecord);
    }

    /** UUIDs are sent little endian; 16 and 32 bit ones are short forms of the base UUID. */
    private static void parseServiceUuids(byte[] record, int start, int length, int uuidLength, List<ParcelUuid> out) {
        // Only whole UUIDs are read. Example: 5 payload bytes with 2-byte UUIDs yield two UUIDs,
        // and the last byte is ignored.
        for (int i = start; i + uuidLength <= start + length; i += uuidLength) {
            UUID uuid;
            if (uuidLength == 16) {
                long lsb = 0, msb = 0;
                // The first 8 bytes form the low half and are read from last to first to undo the
                // little-endian order. The next 8 bytes form the high half in the same way.
                for (int b = 7; b >= 0; b--) lsb = (lsb << 8) | (record[i + b] & 0xFF);
                for (int b = 15; b >= 8; b--) msb = (msb << 8) | (record[i + b] & 0xFF);
                uuid = new UUID(msb, lsb);
            } else {
                long value = 0;
                for (int b = uuidLength - 1; b >= 0; b--) value = (value << 8) | (record[i + b] & 0xFF);
                // The short value is placed in the top 32 bits with 0x1000 below. Example: bytes
                // 0x0D, 0x18 give 0x180D and msb 0x0000180D00001000, so the UUID is
                // 0000180D-0000-1000-8000-00805F9B34FB.
                uuid = new UUID((value << 32) | 0x1000L, BASE_UUID_LSB);
            }
            out.add(new ParcelUuid(uuid));
        }
    }
}
