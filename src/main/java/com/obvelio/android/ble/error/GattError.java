/*
 * Turns connection reasons, connection status codes and request failure statuses into names for
 * log lines. Every method is a switch that falls back to "UNKNOWN (n)" with n in decimal, so no
 * code is rejected. Failure statuses are matched against the negative FailCallback reasons first,
 * then against the GATT status table.
 */
package com.obvelio.android.ble.error;

import com.obvelio.android.ble.callback.FailCallback;
import com.obvelio.android.ble.observer.ConnectionObserver;

/**
 * Names of the status and reason codes, for the log.
 */
public class GattError {

    /**
     * Covers the ConnectionObserver reasons except REASON_UNKNOWN, which as -1 falls to the
     * default and reads "UNKNOWN (-1)".
     */
    public static String parseConnectionReason(int reason) {
        switch (reason) {
            // The case labels are the interface constants, so each name follows its constant if
            // the constant's value changes.
            case ConnectionObserver.REASON_SUCCESS:
                return "SUCCESS";
            case ConnectionObserver.REASON_TERMINATE_LOCAL_HOST:
                return "TERMINATE_LOCAL_HOST";
            case ConnectionObserver.REASON_TERMINATE_PEER_USER:
                return "TERMINATE_PEER_USER";
            case ConnectionObserver.REASON_LINK_LOSS:
                return "LINK_LOSS";
            case ConnectionObserver.REASON_NOT_SUPPORTED:
                return "NOT_SUPPORTED";
            case ConnectionObserver.REASON_CANCELLED:
                return "CANCELLED";
            case ConnectionObserver.REASON_TIMEOUT:
                return "TIMEOUT";
            default:
                return "UNKNOWN (" + reason + ")";
        }
    }

    /** Status codes of BluetoothGattCallback.onConnectionStateChange. */
    public static String parseConnectionError(int status) {
        // Unknown codes are printed in decimal, e.g. a status 0x93 gives "UNKNOWN (147)".
        switch (status) {
            case 0:
                return "SUCCESS";
            case 0x01:
                return "GATT_CONN_L2C_FAILURE";
            case 0x08:
                return "GATT_CONN_TIMEOUT";
            case 0x13:
                return "GATT_CONN_TERMINATE_PEER_USER";
            case 0x16:
                return "GATT_CONN_TERMINATE_LOCAL_HOST";
            case 0x22:
                return "GATT_CONN_LMP_TIMEOUT";
            case 0x3E:
                return "GATT_CONN_FAIL_ESTABLISH";
            case 0x85:
                return "GATT_ERROR";
            case 0x100:
                return "GATT_CONN_CANCEL";
            default:
                return "UNKNOWN (" + status + ")";
        }
    }

    /**
     * Statuses that are not a FailCallback reason go on to parseGattError, so 0x85 gives
     * "GATT_ERROR" and an unlisted negative such as -6 gives "UNKNOWN (-6)".
     */
    public static String parseFailCallbackStatus(int status) {
        switch (status) {
            case FailCallback.REASON_DEVICE_DISCONNECTED:
                return "DEVICE_DISCONNECTED";
            case FailCallback.REASON_DEVICE_NOT_SUPPORTED:
                return "DEVICE_NOT_SUPPORTED";
            case FailCallback.REASON_NULL_ATTRIBUTE:
                return "NULL_ATTRIBUTE";
            case FailCallback.REASON_REQUEST_FAILED:
                return "REQUEST_FAILED";
            case FailCallback.REASON_TIMEOUT:
                return "TIMEOUT";
            case FailCallback.REASON_CANCELLED:
                return "CANCELLED";
            case FailCallback.REASON_BLUETOOTH_DISABLED:
                return "BLUETOOTH_DISABLED";
            default:
                return parseGattError(status);
        }
    }

    /** Status codes of the GATT operation callbacks. */
    private static String parseGattError(int status) {
        // Only reached through parseFailCallbackStatus, after the negative reasons have been ruled
        // out; 0x85 reads the same here as in parseConnectionError.
        switch (status) {
            case 0x00:
                return "GATT_SUCCESS";
            case 0x03:
                return "GATT_WRITE_NOT_PERMITTED";
            case 0x05:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case 0x06:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case 0x07:
                return "GATT_INVALID_OFFSET";
            case 0x0D:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case 0x0F:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case 0x85:
                return "GATT_ERROR";
            case 0x101:
                return "GATT_FAILURE";
            default:
                return "UNKNOWN (" + status + ")";
        }
    }
}
