/*
 * Pairs each LPA error kind with a fixed numeric code, with related kinds grouped by range: 20xx
 * network, 22xx the steps of a profile download, 3xxx card and Bluetooth device, 4001 user cancel,
 * 5001 SDK setup, 6001 app install, 8xxx and 9999 the remaining cases.
 */
package com.bravonor.lpa;

public enum LpaError {
    NO_NETWORK(2001),
    NETWORK_TIMEOUT(2003),
    HTTP_ERROR(2004),
    UNDEFINED_NETWORK_ERROR(2099),

    DOWNLOAD_FAIL(2200),
    GET_EUICC_CHALLENGE_ERROR(2201),
    GET_EUICC_INFO1_ERROR(2202),
    INITIATE_AUTHENTICATION_ERROR(2203),
    AUTHENTICATE_SERVER_ERROR(2204),
    AUTHENTICATE_CLIENT_ERROR(2205),
    PREPARE_DOWNLOAD_ERROR(2206),
    GET_BOUND_PROFILE_PACKAGE_ERROR(2207),
    LOAD_BOUND_PROFILE_PACKAGE_ERROR(2208),
    HANDLE_NOTIFICATION_ERROR(2209),

    UNDEFINED_CARD_ERROR(3002),
    INVALID_AC(3003),
    LPA_BUSY(3005),
    NEED_CONFIRM_CODE(3006),
    APDU_TIMEOUT(3007),
    NO_ICCID(3102),
    NO_CERT_IN_UICC(3103),

    FAILED_TO_CONNECT_BLE_DEVICE(3201),
    BLE_DEVICE_NOT_CONNECTED(3202),

    INVALID_CARD(3204),
    INSECURE_DATA(3205),

    SW_CONDITION_NOT_SATISFIED(3007),

    USER_CANCEL(4001),
    SDK_NOT_INITAILIZED(5001),

    APP_NOT_INSTALLED(6001),

    MSISDN_NOT_MATCH(8003),

    UNDEFINED_CMP_ERROR(8999),

    UNDEFINED_ERROR(9999);

    /**
     * Set once by the constructor and never changed, so getCode always returns the value given in
     * the constant's declaration.
     */
    private final int code;

    LpaError(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
