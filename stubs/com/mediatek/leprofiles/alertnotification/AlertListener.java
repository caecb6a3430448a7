package com.mediatek.leprofiles.alertnotification;

/**
 * Stand-in for MediaTek's LE alert notification profile (not served): receives the alerts of
 * AlertCategoryManager.
 */
interface AlertListener {

    void onNewAlert(byte categoryId, byte count, String text);

    void onUnreadAlert(byte categoryId, byte count);
}
