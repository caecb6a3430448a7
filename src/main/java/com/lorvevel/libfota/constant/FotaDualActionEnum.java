/*
 * Plain constants with no fields; UNKNOWN comes first, with ordinal 0.
 */
package com.lorvevel.libfota.constant;

/**
 * What the two devices' queried states let the app do next.
 */
public enum FotaDualActionEnum {
    UNKNOWN,
    StartFota,
    StartNvKeyUpdate,
    RoleSwitch,
    TwsCommit,
    FotaComplete,
}
