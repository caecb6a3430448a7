/*
 * Stress card data: lastStressStr is shown as text and lastStress drives StressView; reports
 * TYPE_STRESS.
 */
package com.valbelia.fundo.btnotification.newui2.home;

public class HomeStressBean extends BaseHomeBean {
    public String lastStressStr;
    public int lastStress;

    @Override
    public int getItemType() {
        return HomeAdapter.TYPE_STRESS;
    }
}
