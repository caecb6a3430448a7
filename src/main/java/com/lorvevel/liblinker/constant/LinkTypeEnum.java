/*
 * Names the link kinds a connection may use: SPP, GATT or UNKNOWN.
 */
package com.lorvevel.liblinker.constant;

public enum LinkTypeEnum {
    UNKNOWN,
    SPP,
    GATT,
}
