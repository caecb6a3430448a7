/*
 * Defines the library's gatt result codes as fixed offsets from one base, grouped by phase, with
 * zero meaning success.
 */
package com.lorvevel.liblinker.physical.gatt;

/**
 * Each error code is the base 3000 plus its offset, so GATT_TASK_TIMEOUT is 3020 and
 * GATT_CONNECTION_ERROR is 3001.
 */
public class GattErrorCode {
    // success
    public static final int SUCCESS =  0;

    // error code base
    private static final int GATT_ERROR_BASE = 3000;

    // general
    public static final int GATT_TASK_TIMEOUT =  GATT_ERROR_BASE + 20;

    // connect
    public static final int GATT_CONNECTION_ERROR =  GATT_ERROR_BASE + 1;
    /**
     * Connect-phase codes use offsets 1 to 3, giving 3001 to 3003.
     */
    public static final int GATT_NOT_CONNECTED =  GATT_ERROR_BASE + 2;
    public static final int GATT_ALREADY_CONNECTED =  GATT_ERROR_BASE + 3;

    // init
    public static final int GATT_INITIALIZE_FAIL =  GATT_ERROR_BASE + 10;
    /**
     * Init-phase codes use offsets 10 and 11, giving 3010 and 3011.
     */
    public static final int GATT_DISCOVER_SERVICES_FAIL =  GATT_ERROR_BASE + 11;

}
