/*
 * Static helpers. Most are overloads that pass a BluetoothDevice and its scan data straight to
 * BluetoothLeDeviceUtils and return its result unchanged. The scan data can be raw advertisement
 * bytes, this library's own ScanRecord or ScanResult, or the platform's API 21 types. The
 * delegated calls build a BluetoothLeDevice, pick a device type, or decide whether to pair before
 * a GATT connection. The rest are separate utilities: resource lookup by name, flattening a
 * throwable's cause chain into one string, and trimming a string to a byte limit in a given
 * charset.
 */
package com.valbelia.bluetooth.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.obvelio.fundo.BluetoothLeDeviceUtils;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.le.scanner.ScanRecord;
import com.valbelia.bluetooth.le.scanner.ScanResult;

import java.nio.charset.Charset;

public class Utils {

    private static final String TAG = "Utils";

    public static BluetoothLeDevice convBluetoothLeDeviceFrom(@NonNull BluetoothDevice device, @NonNull byte[] scanRecord) {
        return BluetoothLeDeviceUtils.convBluetoothLeDeviceFrom(device, scanRecord);
    }

    /**
     * The timestamp is forwarded as given; the overloads without one leave the time to
     * BluetoothLeDeviceUtils.
     */
    public static BluetoothLeDevice convBluetoothLeDeviceFrom(@NonNull BluetoothDevice device, @NonNull byte[] scanRecord, long timestamp) {
        return BluetoothLeDeviceUtils.convBluetoothLeDeviceFrom(device, scanRecord, timestamp);
    }

    public static BluetoothLeDevice convBluetoothLeDeviceFrom(@NonNull BluetoothDevice device, @NonNull ScanRecord scanRecord) {
        return BluetoothLeDeviceUtils.convBluetoothLeDeviceFrom(device, scanRecord);
    }

    public static BluetoothLeDevice convBluetoothLeDeviceFrom(@NonNull BluetoothDevice device, @NonNull ScanRecord scanRecord, long timestamp) {
        return BluetoothLeDeviceUtils.convBluetoothLeDeviceFrom(device, scanRecord, timestamp);
    }

    /**
     * The android.bluetooth.le types exist only from API 21, hence the annotation; the overloads
     * taking this library's ScanRecord and ScanResult carry no such limit.
     */
    @RequiresApi(21)
    public static BluetoothLeDevice convBluetoothLeDeviceFrom(@NonNull BluetoothDevice device,
                                                              @NonNull android.bluetooth.le.ScanRecord scanRecord) {
        return BluetoothLeDeviceUtils.convBluetoothLeDeviceFrom(device, scanRecord);
    }

    @RequiresApi(21)
    public static BluetoothLeDevice convBluetoothLeDeviceFrom(@NonNull BluetoothDevice device,
                                                              @NonNull android.bluetooth.le.ScanRecord scanRecord, long timestamp) {
        return BluetoothLeDeviceUtils.convBluetoothLeDeviceFrom(device, scanRecord, timestamp);
    }

    public static BluetoothLeDevice convBluetoothLeDeviceFrom(@NonNull ScanResult scanResult) {
        return BluetoothLeDeviceUtils.convBluetoothLeDeviceFrom(scanResult);
    }

    public static BluetoothLeDevice convBluetoothLeDeviceFrom(@NonNull ScanResult scanResult, long timestamp) {
        return BluetoothLeDeviceUtils.convBluetoothLeDeviceFrom(scanResult, timestamp);
    }

    @RequiresApi(21)
    public static BluetoothLeDevice convBluetoothLeDeviceFrom(@NonNull android.bluetooth.le.ScanResult scanResult) {
        return BluetoothLeDeviceUtils.convBluetoothLeDeviceFrom(scanResult);
    }

    @RequiresApi(21)
    public static BluetoothLeDevice convBluetoothLeDeviceFrom(@NonNull android.bluetooth.le.ScanResult scanResult, long timestamp) {
        return BluetoothLeDeviceUtils.convBluetoothLeDeviceFrom(scanResult, timestamp);
    }

    public static int pickDeviceTypeFrom(@NonNull BluetoothDevice device, @NonNull byte[] scanRecord) {
        return BluetoothLeDeviceUtils.pickDeviceTypeFrom(device, scanRecord);
    }

    public static int pickDeviceTypeFrom(@NonNull BluetoothDevice device, @NonNull ScanRecord scanRecord) {
        return BluetoothLeDeviceUtils.pickDeviceTypeFrom(device, scanRecord);
    }

    @RequiresApi(21)
    public static int pickDeviceTypeFrom(@NonNull BluetoothDevice device, @NonNull android.bluetooth.le.ScanRecord scanRecord) {
        return BluetoothLeDeviceUtils.pickDeviceTypeFrom(device, scanRecord);
    }

    public static int pickDeviceTypeFrom(@NonNull ScanResult scanResult) {
        return BluetoothLeDeviceUtils.pickDeviceTypeFrom(scanResult);
    }

    @RequiresApi(21)
    public static int pickDeviceTypeFrom(@NonNull android.bluetooth.le.ScanResult scanResult) {
        return BluetoothLeDeviceUtils.pickDeviceTypeFrom(scanResult);
    }

    public static boolean shouldPairBeforeConnectGatt(@NonNull BluetoothDevice device, @NonNull byte[] scanRecord) {
        return BluetoothLeDeviceUtils.shouldPairBeforeConnectGatt(device, scanRecord);
    }

    public static boolean shouldPairBeforeConnectGatt(@NonNull BluetoothDevice device, @NonNull ScanRecord scanRecord) {
        return BluetoothLeDeviceUtils.shouldPairBeforeConnectGatt(device, scanRecord);
    }

    @RequiresApi(21)
    public static boolean shouldPairBeforeConnectGatt(@NonNull BluetoothDevice device, @NonNull android.bluetooth.le.ScanRecord scanRecord) {
        return BluetoothLeDeviceUtils.shouldPairBeforeConnectGatt(device, scanRecord);
    }

    public static boolean shouldPairBeforeConnectGatt(@NonNull ScanResult scanResult) {
        return BluetoothLeDeviceUtils.shouldPairBeforeConnectGatt(scanResult);
    }

    @RequiresApi(21)
    public static boolean shouldPairBeforeConnectGatt(@NonNull android.bluetooth.le.ScanResult scanResult) {
        return BluetoothLeDeviceUtils.shouldPairBeforeConnectGatt(scanResult);
    }

    public static int getResId(Context cpnt, String type, String name) {
        // 0 is never a valid resource id, so callers get 0 both for bad arguments and for names
        // that are not found.
        if(cpnt == null || TextUtils.isEmpty(type) || TextUtils.isEmpty(name)) {
            return 0;
        }

        String packageName = cpnt.getPackageName();
        if(TextUtils.isEmpty(packageName)) {
            return 0;
        }

        int resID = cpnt.getResources().getIdentifier(name, type, packageName);
        // getIdentifier returns 0 when nothing matches, so a second lookup uses the lower-cased
        // name; for example, "Ic_Home" also finds a resource named "ic_home".
        if(resID <= 0) {
            resID = cpnt.getResources().getIdentifier(name.toLowerCase(), type, packageName);
        }

        return resID;
    }

    public static String getThrowableMessage(Throwable throwable) {
        if(throwable == null) {
            return "";
        }

        StringBuilder message = new StringBuilder(throwable.toString());
        // Each cause is appended in order from outermost to innermost; an IOException "a" caused
        // by a SocketException "b" gives "java.io.IOException: a Caused by:
        // java.net.SocketException: b".
        while ((throwable = throwable.getCause()) != null) {
            message.append(" Caused by: ").append(throwable.toString());
        }
        return message.toString();
    }

    /**
     * Trims from the end until the encoded length fits. For "abcdefghijklmn" in UTF-8 with
     * maxLength 10 and bigger false, the first pass has 4 excess bytes, cuts (4+5)/6+1 = 2 chars
     * and leaves 12 bytes. The second pass cuts 2 more and returns "abcdefghij". With bigger true,
     * the appended ellipsis counts toward the next check, and the next cut removes it along with
     * the text before the ellipsis is added again.
     */
    public static String getMaxLengthString(String string, int maxLength, Charset charset, boolean bigger) {
        try {
            byte[] bytes = string.getBytes(charset);
            while (bytes.length > maxLength) {
                // drop roughly one char per six excess bytes, plus one for the ellipsis
                string = string.substring(0, string.length() - (bytes.length - maxLength + 5) / 6 - 1);
                if(bigger) {
                    string = string + "\u2026";
                }

                bytes = string.getBytes(charset);
            }
            return string;
        } catch (Throwable e) {
            Log.w(TAG, "getMaxLengthString: " + e, e);
        }

        return "";
    }

}
