/*
 * Plain constants with no fields; UNKNOWN comes first, with ordinal 0.
 */
package com.lorvevel.libfota.constant;

/**
 * What a single device's queried state lets the app do next.
 */
public enum FotaSingleActionEnum {
    UNKNOWN,
    StartFota,
    RestartFota,
    RestartNvKeyUpdate,
    Commit,
    FotaComplete,
}
