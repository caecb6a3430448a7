/*
 * Heart-rate card data: the adapter shows lastHeartRate as text and passes heartRateList to
 * HeartView; reports TYPE_HEART.
 */
package com.valbelia.fundo.btnotification.newui2.home;

import java.util.Date;
import java.util.List;

public class HomeHeartBean extends BaseHomeBean {
    public Date lastHeartRateTime;
    public String lastHeartRate;
    public List<HeartEntry> heartRateList;

    @Override
    public int getItemType() {
        return HomeAdapter.TYPE_HEART;
    }
}
