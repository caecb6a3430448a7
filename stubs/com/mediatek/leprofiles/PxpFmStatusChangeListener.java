package com.mediatek.leprofiles;

/**
 * Stand-in for MediaTek's LE profiles (not served): told when the find-me status changes.
 */
public interface PxpFmStatusChangeListener {

    void onStatusChange();
}
