/*
 * Temperature card data; reports TYPE_TEMPERATURE. The adapter shows lastTemperatureStr and
 * lastTemperature unconverted under whichever unit the preference selects.
 */
package com.valbelia.fundo.btnotification.newui2.home;

import java.util.Date;

public class HomeTemperatureBean extends BaseHomeBean {
    public double lastTemperatureSurface;
    public double lastTemperature;
    public String lastTemperatureStr;
    public Date lastMeasureTime;
    @Override
    public int getItemType() {
        return HomeAdapter.TYPE_TEMPERATURE;
    }
}
