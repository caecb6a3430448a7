/*
 * Step card data; reports TYPE_STEP. The string fields are shown as is, while step and goalStep
 * compute the ring percentage.
 */
package com.valbelia.fundo.btnotification.newui2.home;

public class HomeStepBean extends BaseHomeBean {
    public String stepStr;

    public int step;
    public String goalStepStr;

    public int goalStep;

    @Override
    public int getItemType() {
        return HomeAdapter.TYPE_STEP;
    }
}
