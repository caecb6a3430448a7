/*
 * Blood-pressure card data: string fields label the readings, int fields draw BloodView; reports
 * TYPE_BP.
 */
package com.valbelia.fundo.btnotification.newui2.home;

public class HomeBpBean extends BaseHomeBean {
    public String highBpStr;
    public String lowBpStr;

    public int highBp;
    public int lowBp;

    @Override
    public int getItemType() {
        return HomeAdapter.TYPE_BP;
    }
}
