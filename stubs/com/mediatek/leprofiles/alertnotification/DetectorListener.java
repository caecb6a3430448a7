package com.mediatek.leprofiles.alertnotification;

/**
 * Stand-in for MediaTek's LE alert notification profile (not served): told by an AlertMessage when
 * its text or count changes.
 */
interface DetectorListener {

    void onContentChanged(byte categoryId, String text);

    void onCountChanged(byte categoryId, int count);
}
