/*
 * Wraps an Android BluetoothDevice together with what a scan found about it: name, signal
 * strength, advertisement record and scan result. It also holds a packed device type and
 * connection preferences. The many constructors only fill in defaults and delegate down to the
 * seven-argument one, choosing on the way a name (the advertised name before the device's own) and
 * a signal strength (the scan result's, else -127). Equality rests on the wrapped device alone.
 * Instances cross process boundaries through the Parcel layout written by writeToParcel and read
 * back by CREATOR.
 */
package com.valbelia.bluetooth.bean;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.obvelio.fundo.BluetoothLeDeviceUtils;
import com.obvelio.fundo.BluetoothLeDeviceUuid;
import com.valbelia.bluetooth.le.scanner.ScanRecord;
import com.valbelia.bluetooth.le.scanner.ScanResult;

import java.util.List;
import java.util.Locale;

public class BluetoothLeDevice implements Parcelable {
    /**
     * The device type is a bit field; the low 16 bits hold the category (1 BLE, 2 MTK, 3 Android),
     * and this mask extracts them.
     */
    public static final int DEVICE_CATEGORY_MASK = 65535;
    public static final int DEVICE_CATEGORY_BLE = 1;
    public static final int DEVICE_CATEGORY_MTK = 2;
    public static final int DEVICE_CATEGORY_ANDROID = 3;
    public static final int DEVICE_TYPE_UNKNOWN = 0;
    public static final int DEVICE_TYPE_BLE = 1;
    public static final int DEVICE_TYPE_MTK = 2;
    /**
     * Combines classic mode with the MTK category: 131074 = 0x20000 | 2, so getDeviceCategory
     * gives 2 and getDeviceMode gives 131072.
     */
    public static final int DEVICE_TYPE_MTK_SPP = 131074;
    public static final int DEVICE_TYPE_ANDROID = 3;
    /**
     * Mode bits 16 and 17 (0x30000): neither set is LE, only bit 17 is classic, and both set is
     * dual mode.
     */
    public static final int DEVICE_MODE_MASK = 196608;
    public static final int DEVICE_MODE_LE = 0;
    public static final int DEVICE_MODE_CLASSIC = 131072;
    public static final int DEVICE_MODE_DUAL = 196608;
    /**
     * Advertised names that mark a device in firmware-update mode; isDfuMode compares against the
     * same literals, matching the Nordic tag as a substring and the others exactly.
     */
    public static final String DFU_NAME_TAG_Nordic = "DfuTarg";
    public static final String DFU_NAME_TAG_HS = "Huntersun-BLE";
    public static final String DFU_NAME_TAG_HS2 = "HS-OTA";
    public static final String DFU_NAME_TAG_Ralmetro = "Ralmetro_DFU";
    public static final String DFU_NAME_TAG_SiFli = "SiFli_DFU";
    /**
     * Same value as DFU_NAME_TAG_Nordic.
     */
    @Deprecated
    public static final String DFU_NAME_TAG = "DfuTarg";
    private final BluetoothDevice device;
    /**
     * Packed category and mode bits, fixed at construction; 0 means unknown category in LE mode.
     */
    private final int deviceType;
    private String deviceName;
    private int rssi;
    private ScanRecord scanRecord;
    private ScanResult scanResult;
    /**
     * Tri-state: null means undecided, which shouldPairBeforeConnectGatt reads as false and
     * shouldPairBeforeConnectGatt2 returns as is.
     */
    private Boolean pairBeforeConnectGatt;
    /**
     * Both option flags start true in the main constructor and travel through the Parcel as bits 0
     * and 1 of one int.
     */
    private boolean encryptIfSupported;
    private boolean boundAuthIfSupported;
    /**
     * Signal strength recorded when no scan result supplies one.
     */
    private static final int RSSI_MIN = -127;
    public static final Creator<BluetoothLeDevice> CREATOR;

    /**
     * Every overload ends here. device must be non-null for getAddress, equals, hashCode and
     * parceling. The name, rssi and scan objects are stored as given, and the record is not
     * rebuilt from scanResult here, so callers pass both when both exist.
     */
    public BluetoothLeDevice(BluetoothDevice device, String name, int rssi, ScanResult scanResult, ScanRecord scanRecord, Integer deviceType, Boolean pairBeforeConnectGatt) {
        this.encryptIfSupported = true;
        this.boundAuthIfSupported = true;
        this.device = device;
        this.deviceName = name;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.scanResult = scanResult;
        // Missing type or pairing flag is derived from the advertisement data, if any
        BluetoothLeDevice parsed = null;
        if ((deviceType == null || pairBeforeConnectGatt == null) && (scanResult != null || scanRecord != null)) {
            parsed = BluetoothLeDeviceUtils.convBluetoothLeDeviceFromInternal(device, scanResult, scanRecord);
        }

        // A caller value always wins. Example: deviceType null and the helper returns a device of
        // type 3 gives 3; the helper not run, or returning null, gives DEVICE_TYPE_UNKNOWN (0).
        this.deviceType = deviceType == null ? (parsed != null ? parsed.deviceType : DEVICE_TYPE_UNKNOWN) : deviceType;
        // A caller's non-null flag is kept; a null flag takes the helper's value, which may itself
        // be null.
        this.pairBeforeConnectGatt = pairBeforeConnectGatt == null && parsed != null ? parsed.pairBeforeConnectGatt : pairBeforeConnectGatt;
    }

    public BluetoothLeDevice(BluetoothDevice device) {
        this(device, (Integer)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, Integer deviceType) {
        this(device, deviceType, (Boolean)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, Integer deviceType, Boolean pairBeforeConnectGatt) {
        this(device, pickRssi((ScanResult)null), deviceType, pairBeforeConnectGatt);
    }

    public BluetoothLeDevice(BluetoothDevice device, int rssi, Integer deviceType) {
        this(device, rssi, deviceType, (Boolean)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, int rssi, Integer deviceType, Boolean pairBeforeConnectGatt) {
        // device.getName() is read here, so device must be non-null on this path.
        this(device, device.getName(), rssi, deviceType, pairBeforeConnectGatt);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name) {
        this(device, name, pickRssi((ScanResult)null), (Integer)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, Integer deviceType) {
        this(device, name, deviceType, (Boolean)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, Integer deviceType, Boolean pairBeforeConnectGatt) {
        this(device, name, pickRssi((ScanResult)null), deviceType, pairBeforeConnectGatt);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, int rssi) {
        this(device, name, rssi, (Integer)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, int rssi, Integer deviceType) {
        this(device, name, rssi, deviceType, (Boolean)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, int rssi, Integer deviceType, Boolean pairBeforeConnectGatt) {
        this(device, name, rssi, (ScanResult)null, (ScanRecord)null, deviceType, pairBeforeConnectGatt);
    }

    public BluetoothLeDevice(ScanResult scanResult) {
        this(scanResult, (Integer)null);
    }

    public BluetoothLeDevice(ScanResult scanResult, Integer deviceType) {
        // scanResult must be non-null; its own record supplies the name before the device name
        // does.
        this(scanResult, pickDeviceName(scanResult.getDevice(), scanResult, (ScanRecord)null), deviceType);
    }

    public BluetoothLeDevice(ScanResult scanResult, String name, Integer deviceType) {
        this(scanResult, name, scanResult.getRssi(), deviceType);
    }

    public BluetoothLeDevice(ScanResult scanResult, String name, int rssi, Integer deviceType) {
        // Both the result and its record are stored, so isDfuMode and getScanRecord see the
        // advertisement.
        this(scanResult.getDevice(), name, rssi, scanResult, scanResult.getScanRecord(), deviceType);
    }

    public BluetoothLeDevice(BluetoothDevice device, byte[] bytes) {
        this(device, ScanRecord.parseFromBytes(bytes));
    }

    public BluetoothLeDevice(BluetoothDevice device, ScanRecord scanRecord) {
        this(device, pickRssi((ScanResult)null), scanRecord);
    }

    public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] bytes) {
        this(device, rssi, ScanRecord.parseFromBytes(bytes));
    }

    public BluetoothLeDevice(BluetoothDevice device, int rssi, ScanRecord scanRecord) {
        this(device, rssi, scanRecord, (Integer)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, byte[] bytes, Integer deviceType) {
        this(device, ScanRecord.parseFromBytes(bytes), deviceType);
    }

    public BluetoothLeDevice(BluetoothDevice device, byte[] bytes, Integer deviceType, Boolean pairBeforeConnectGatt) {
        this(device, ScanRecord.parseFromBytes(bytes), deviceType, pairBeforeConnectGatt);
    }

    public BluetoothLeDevice(BluetoothDevice device, ScanRecord scanRecord, Integer deviceType) {
        this(device, scanRecord, deviceType, (Boolean)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, ScanRecord scanRecord, Integer deviceType, Boolean pairBeforeConnectGatt) {
        this(device, pickRssi((ScanResult)null), scanRecord, deviceType, pairBeforeConnectGatt);
    }

    public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] bytes, Integer deviceType) {
        this(device, rssi, ScanRecord.parseFromBytes(bytes), deviceType);
    }

    public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] bytes, Integer deviceType, Boolean pairBeforeConnectGatt) {
        this(device, rssi, ScanRecord.parseFromBytes(bytes), deviceType, pairBeforeConnectGatt);
    }

    public BluetoothLeDevice(BluetoothDevice device, int rssi, ScanRecord scanRecord, Integer deviceType) {
        this(device, rssi, scanRecord, deviceType, (Boolean)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, int rssi, ScanRecord scanRecord, Integer deviceType, Boolean pairBeforeConnectGatt) {
        // No scan result on this path, so the name comes from scanRecord, falling back to the
        // device.
        this(device, pickDeviceName(device, (ScanResult)null, scanRecord), rssi, scanRecord, deviceType, pairBeforeConnectGatt);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, byte[] bytes, Integer deviceType) {
        this(device, name, ScanRecord.parseFromBytes(bytes), deviceType);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, byte[] bytes, Integer deviceType, Boolean pairBeforeConnectGatt) {
        this(device, name, ScanRecord.parseFromBytes(bytes), deviceType, pairBeforeConnectGatt);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, ScanRecord scanRecord, Integer deviceType) {
        this(device, name, pickRssi((ScanResult)null), scanRecord, deviceType);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, ScanRecord scanRecord, Integer deviceType, Boolean pairBeforeConnectGatt) {
        this(device, name, pickRssi((ScanResult)null), scanRecord, deviceType, pairBeforeConnectGatt);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, int rssi, byte[] bytes, Integer deviceType) {
        this(device, name, rssi, ScanRecord.parseFromBytes(bytes), deviceType);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, int rssi, byte[] bytes, Integer deviceType, Boolean pairBeforeConnectGatt) {
        this(device, name, rssi, ScanRecord.parseFromBytes(bytes), deviceType, pairBeforeConnectGatt);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, int rssi, ScanRecord scanRecord, Integer deviceType) {
        this(device, name, rssi, (ScanResult)null, scanRecord, deviceType);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, int rssi, ScanRecord scanRecord, Integer deviceType, Boolean pairBeforeConnectGatt) {
        this(device, name, rssi, (ScanResult)null, scanRecord, deviceType, pairBeforeConnectGatt);
    }

    public BluetoothLeDevice(BluetoothDevice device, ScanResult scanResult, ScanRecord scanRecord) {
        this(device, pickRssi(scanResult), scanResult, scanRecord);
    }

    public BluetoothLeDevice(BluetoothDevice device, int rssi, ScanResult scanResult, ScanRecord scanRecord) {
        this(device, rssi, scanResult, scanRecord, (Integer)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, ScanResult scanResult, ScanRecord scanRecord, Integer deviceType) {
        this(device, scanResult, scanRecord, deviceType, (Boolean)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, ScanResult scanResult, ScanRecord scanRecord, Integer deviceType, Boolean pairBeforeConnectGatt) {
        this(device, pickDeviceName(device, scanResult, scanRecord), scanResult, scanRecord, deviceType, pairBeforeConnectGatt);
    }

    public BluetoothLeDevice(BluetoothDevice device, int rssi, ScanResult scanResult, ScanRecord scanRecord, Integer deviceType) {
        this(device, rssi, scanResult, scanRecord, deviceType, (Boolean)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, int rssi, ScanResult scanResult, ScanRecord scanRecord, Integer deviceType, Boolean pairBeforeConnectGatt) {
        this(device, pickDeviceName(device, scanResult, scanRecord), rssi, scanResult, scanRecord, deviceType, pairBeforeConnectGatt);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, ScanResult scanResult, ScanRecord scanRecord) {
        this(device, name, scanResult, scanRecord, (Integer)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, ScanResult scanResult, ScanRecord scanRecord, Integer deviceType) {
        this(device, name, scanResult, scanRecord, deviceType, (Boolean)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, ScanResult scanResult, ScanRecord scanRecord, Integer deviceType, Boolean pairBeforeConnectGatt) {
        this(device, name, pickRssi(scanResult), scanResult, scanRecord, deviceType, pairBeforeConnectGatt);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, int rssi, ScanResult scanResult, ScanRecord scanRecord) {
        this(device, name, rssi, scanResult, scanRecord, (Integer)null, (Boolean)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, int rssi, ScanResult scanResult, ScanRecord scanRecord, Integer deviceType) {
        this(device, name, rssi, scanResult, scanRecord, deviceType, (Boolean)null);
    }

    public BluetoothLeDevice(BluetoothDevice device, String name, int rssi, ScanResult scanResult, Integer deviceType, Boolean pairBeforeConnectGatt) {
        // The record is taken from the scan result, and a null scanResult leaves both null;
        // createFromParcel relies on this to restore the record.
        this(device, name, rssi, scanResult, scanResult == null ? null : scanResult.getScanRecord(), deviceType, pairBeforeConnectGatt);
    }

    /**
     * The first non-null name wins: the given record, then the scan result's record, then
     * device.getName(). device must be non-null whenever both records lack a name.
     */
    private static String pickDeviceName(BluetoothDevice device, ScanResult scanResult, ScanRecord scanRecord) {
        String name = null;
        if (scanRecord != null) {
            name = scanRecord.getDeviceName();
        }

        if (name == null && scanResult != null && scanResult.getScanRecord() != null) {
            name = scanResult.getScanRecord().getDeviceName();
        }

        if (name == null) {
            name = device.getName();
        }

        return name;
    }

    /**
     * Example: no scan result gives -127; a result reporting -60 gives -60.
     */
    private static int pickRssi(ScanResult scanResult) {
        return scanResult != null ? scanResult.getRssi() : RSSI_MIN;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public int getDeviceType() {
        return this.deviceType;
    }

    /**
     * Example: type 131074 (0x20002) & 0xFFFF = 2, the MTK category.
     */
    public int getDeviceCategory() {
        return this.deviceType & DEVICE_CATEGORY_MASK;
    }

    /**
     * True for category 1 or 3. Mode bits don't matter, so a dual-mode BLE type (0x30001) also
     * counts.
     */
    public boolean isKctLeCategory() {
        return this.getDeviceCategory() == DEVICE_CATEGORY_BLE || this.getDeviceCategory() == DEVICE_CATEGORY_ANDROID;
    }

    public boolean isMtkCategory() {
        return this.getDeviceCategory() == DEVICE_CATEGORY_MTK;
    }

    /**
     * Example: 131074 & 196608 = 131072, which is classic mode; type 0 or 1 gives 0, which is LE
     * mode.
     */
    public int getDeviceMode() {
        return this.deviceType & DEVICE_MODE_MASK;
    }

    /**
     * Also true for DEVICE_TYPE_UNKNOWN, whose mode bits are all clear.
     */
    public boolean isLeMode() {
        return this.getDeviceMode() == DEVICE_MODE_LE;
    }

    public boolean isClassicMode() {
        return this.getDeviceMode() == DEVICE_MODE_CLASSIC;
    }

    public boolean isDualModeDevice() {
        return this.getDeviceMode() == DEVICE_MODE_DUAL;
    }

    public String getAddress() {
        return this.device.getAddress();
    }

    public void setName(String name) {
        this.deviceName = name;
    }

    public String getName() {
        return this.deviceName;
    }

    /**
     * Same as getName but never null: a missing name becomes the empty string.
     */
    public String getName2() {
        return this.deviceName == null ? "" : this.deviceName;
    }

    public int getRssi() {
        return this.rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Raw advertisement bytes of the stored record, or null when there is no record.
     */
    public byte[] getScanRecord() {
        return this.scanRecord != null ? this.scanRecord.getBytes() : null;
    }

    public ScanRecord getScanRecord2() {
        return this.scanRecord;
    }

    public void setScanRecord(ScanRecord scanRecord) {
        this.scanRecord = scanRecord;
    }

    public ScanResult getScanResult() {
        return this.scanResult;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    /**
     * Null counts as false; use shouldPairBeforeConnectGatt2 to tell undecided from false.
     */
    public boolean shouldPairBeforeConnectGatt() {
        return this.pairBeforeConnectGatt != null ? this.pairBeforeConnectGatt : false;
    }

    public Boolean shouldPairBeforeConnectGatt2() {
        return this.pairBeforeConnectGatt;
    }

    public void setPairBeforeConnectGatt(Boolean pairBeforeConnectGatt) {
        this.pairBeforeConnectGatt = pairBeforeConnectGatt;
    }

    public void setEncryptIfSupported(boolean encryptIfSupported) {
        this.encryptIfSupported = encryptIfSupported;
    }

    public boolean encryptIfSupported() {
        return this.encryptIfSupported;
    }

    public void setBoundAuthIfSupported(boolean boundAuthIfSupported) {
        this.boundAuthIfSupported = boundAuthIfSupported;
    }

    public boolean boundAuthIfSupported() {
        return this.boundAuthIfSupported;
    }

    /**
     * Decides from the name first: 'DfuTarg' anywhere in it, or an exact match with one of the
     * other tags. Otherwise the stored record must advertise exactly one service UUID, and it must
     * be one of the three update-service UUIDs. A record listing such a UUID alongside others does
     * not count.
     */
    public boolean isDfuMode() {
        String name = this.getName();
        if (name != null && (name.contains("DfuTarg") || name.equals("Huntersun-BLE") || name.equals("HS-OTA") || name.equals("Ralmetro_DFU") || name.equals("SiFli_DFU"))) {
            return true;
        } else {
            ScanRecord record = this.getScanRecord2();
            if (record == null) {
                return false;
            } else {
                List<ParcelUuid> serviceUuids = record.getServiceUuids();
                return serviceUuids != null && serviceUuids.size() == 1 && (serviceUuids.contains(BluetoothLeDeviceUuid.RALMETRO_DFU_SERVICE_UUID) || serviceUuids.contains(BluetoothLeDeviceUuid.RALMETRO_FAST_DFU_SERVICE_UUID) || serviceUuids.contains(BluetoothLeDeviceUuid.SiFli_DFU_SERVICE_UUID));
            }
        }
    }

    @Override
    public String toString() {
        // The format '% 4d' pads rssi to four characters, with a leading space in place of a sign
        // for non-negative values; for example -60 prints as ' -60'.
        return this.device.getAddress() + " " + String.format(Locale.ENGLISH, "% 4d", this.rssi) + " " + this.deviceName + " " + this.deviceType + " " + this.pairBeforeConnectGatt;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            // Only the wrapped device is compared. hashCode below uses the same device, so
            // instances can be used as hash keys.
            return other instanceof BluetoothLeDevice ? this.device.equals(((BluetoothLeDevice)other).device) : false;
        }
    }

    @Override
    public int hashCode() {
        return this.device.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field order here must match createFromParcel exactly: device, type, name, rssi,
        // scan-result presence and body, pair flag, options. scanRecord is not written, because
        // the reader restores it from the scan result, so a record set without a result is not
        // carried across.
        this.device.writeToParcel(parcel, flags);
        parcel.writeInt(this.deviceType);
        parcel.writeString(this.deviceName);
        parcel.writeInt(this.rssi);
        if (this.scanResult != null) {
            parcel.writeInt(1);
            this.scanResult.writeToParcel(parcel, flags);
        } else {
            parcel.writeInt(0);
        }

        // High bit marks a present value, low bit carries it
        if (this.pairBeforeConnectGatt != null) {
            // Example: true becomes 0x80000001 and false becomes 0x80000000. Both are non-zero, so
            // the reader can tell false from null (0).
            parcel.writeInt((this.pairBeforeConnectGatt ? 1 : 0) | Integer.MIN_VALUE);
        } else {
            parcel.writeInt(0);
        }

        // Example: both flags true gives 3; only boundAuth gives 2.
        int options = 0;
        options |= this.encryptIfSupported ? 1 : 0;
        options |= this.boundAuthIfSupported ? 2 : 0;
        parcel.writeInt(options);
    }

    static {
        CREATOR = new Creator<BluetoothLeDevice>() {
            @Override
            public BluetoothLeDevice createFromParcel(Parcel parcel) {
                // Reads in exactly the order writeToParcel wrote.
                BluetoothDevice device = BluetoothDevice.CREATOR.createFromParcel(parcel);
                int deviceType = parcel.readInt();
                String name = parcel.readString();
                int rssi = parcel.readInt();
                ScanResult scanResult = null;
                if (parcel.readInt() != 0) {
                    scanResult = ScanResult.CREATOR.createFromParcel(parcel);
                }

                Boolean pairBeforeConnectGatt = null;
                int pairValue = parcel.readInt();
                if (pairValue != 0) {
                    // Masks off the presence bit, so 0x80000000 gives false and 0x80000001 gives
                    // true.
                    pairBeforeConnectGatt = (pairValue & 0x7fffffff) != 0;
                }

                // deviceType is passed non-null, so the constructor calls the helper only when the
                // pair flag is null and a scan result was parceled.
                BluetoothLeDevice created = new BluetoothLeDevice(device, name, rssi, scanResult, deviceType, pairBeforeConnectGatt);
                int options = parcel.readInt();
                // Replaces the true defaults set by the constructor with the parceled option bits.
                created.encryptIfSupported = (options & 1) != 0;
                created.boundAuthIfSupported = (options & 2) != 0;
                return created;
            }

            @Override
            public BluetoothLeDevice[] newArray(int size) {
                return new BluetoothLeDevice[size];
            }
        };
    }
}
