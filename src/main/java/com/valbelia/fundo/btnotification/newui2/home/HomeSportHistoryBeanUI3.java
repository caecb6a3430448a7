/*
 * Sport-history card data; reports TYPE_SPORT_HISTORY. The adapter formats lastSportTime as MM/dd
 * HH:mm, divides lastSportDistance by 1000, and uses isHaveGpsData to choose between the two
 * status images.
 */
package com.valbelia.fundo.btnotification.newui2.home;

import com.valbelia.fundo.btnotification.R;

import java.util.Date;

public class HomeSportHistoryBeanUI3 extends BaseHomeBean{
    /*UI3.0定制*/
    public static int[] sportHistoryStatusResIds = {
            R.drawable.home_sport_pic0,
            R.drawable.home_sport_pic1,
    };
    public Date lastSportTime;
    public double lastSportDistance;
    public boolean isHaveGpsData;
    @Override
    public int getItemType() {
        return HomeAdapter.TYPE_SPORT_HISTORY;
    }
}
