/*
 * Oxygen card data: lastOxygenStr is shown as text and lastOxygen drives WaveProgress; reports
 * TYPE_OXYGEN.
 */
package com.valbelia.fundo.btnotification.newui2.home;

public class HomeOxygenBean extends BaseHomeBean {
    public String lastOxygenStr;
    public int lastOxygen;

    @Override
    public int getItemType() {
        return HomeAdapter.TYPE_OXYGEN;
    }
}
