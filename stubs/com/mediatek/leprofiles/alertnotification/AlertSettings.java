package com.mediatek.leprofiles.alertnotification;

/**
 * Stand-in for MediaTek's LE alert notification profile (not served): which categories and alert
 * types (1 new, 2 unread) the remote device asked for.
 */
interface AlertSettings {

    boolean isAlertEnabled(byte categoryId, int alertType);

    byte[] getCategoryIds();
}
