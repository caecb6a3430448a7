/*
 * Sleep card data; reports TYPE_SLEEP. The adapter rounds totalSleepTime, splits it by 60, and
 * draws the four stage values in order.
 */
package com.valbelia.fundo.btnotification.newui2.home;

public class HomeSleepBean extends BaseHomeBean {
    public String totalSleepTimeStr;
    public float totalSleepTime;
    public float deepSleepTime;
    public float lightSleepTime;
    public float rapidEyeMovementTime;
    public float wakeupTime;

    @Override
    public int getItemType() {
        return HomeAdapter.TYPE_SLEEP;
    }
}
