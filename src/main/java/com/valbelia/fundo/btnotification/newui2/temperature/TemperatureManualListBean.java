/*
 * A Serializable event payload carrying manually measured temperatures, a time string and an
 * average temperature, used by TemperatureManualListActivity.
 */
package com.valbelia.fundo.btnotification.newui2.temperature;

import com.pelrinor.weloopbtsmartdevice.data.greendao.Temperature;

import java.io.Serializable;
import java.util.List;

public class TemperatureManualListBean implements Serializable {
    public List<Temperature> manualList;
    public String time;
    public double avgTemperature;
}
