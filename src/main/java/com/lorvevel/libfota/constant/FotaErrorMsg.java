/*
 * Maps each FotaErrorEnum constant to a fixed English message; FotaStage.getErrorMsg passes its
 * mErrorCode here.
 */
package com.lorvevel.libfota.constant;

public class FotaErrorMsg {
    public static String findErrorMsg(FotaErrorEnum error) {
        // A switch on a null enum throws NullPointerException, so error must not be null.
        switch (error) {
            case EXCEPTION: return "An exception occurred";
            case CONNECTION_ERROR: return "Connection error";
            case ABNORMALLY_DISCONNECTED: return "Disconnected unexpectedly";
            case RESPONSE_TIMEOUT: return "The device did not respond in time";
            case INTERRUPTED: return "Interrupted";
            case USER_CANCELLED: return "Cancelled by the user";
            case BATTERY_LOW: return "Battery level too low";
            case FOTA_BIN_FILE_NOT_FOUND: return "Firmware file not found";
            case FOTA_BIN_FILE_SIZE_TOO_LARGE: return "Firmware file larger than the FOTA partition";
            case WRONG_PARTITION_ADDR: return "Wrong FOTA partition address";
            case DEVICE_CANCELLED: return "Cancelled by the device";
            case DEVICE_CANCELLED_FOTA_FAIL: return "Cancelled by the device: FOTA failed";
            case DEVICE_CANCELLED_FOTA_TIMEOUT: return "Cancelled by the device: timeout";
            case DEVICE_CANCELLED_PARTNER_LOSS: return "Cancelled by the device: partner lost";
            case DEVICE_CANCELLED_FOTA_NOT_ALLOWED: return "Cancelled by the device: FOTA not allowed";
            case DEVICE_CANCELLED_FOTA_UNEXPECTED_RHO_DONE: return "Cancelled by the device: unexpected role handover done";
            case DEVICE_CANCELLED_FOTA_UNEXPECTED_RHO_ONGOING: return "Cancelled by the device: unexpected role handover ongoing";
            case DEVICE_CANCELLED_FOTA_BT_OFF: return "Cancelled by the device: Bluetooth off";
            case DEVICE_CANCELLED_FOTA_AGENT_LOST: return "Cancelled by the device: agent lost";
            case DEVICE_CANCELLED_FOTA_SP_LOST: return "Cancelled by the device: phone lost";
            case DEVICE_CANCELLED_FOTA_UNKNOWN_REASON: return "Cancelled by the device: unknown reason";
            // Any constant without a case, such as FotaErrorEnum.UNKNOWN, gets this message.
            default: return "Unknown error";
        }
    }
}
