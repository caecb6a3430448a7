/*
 * Per-day payload stored as a calendar scheme's object, which CycleWeekView reads to pick colors
 * by schemeType and to draw icons from the boolean flags. Serializable, with only primitive and
 * String fields.
 */
package com.valbelia.fundo.view.menstrual;

import java.io.Serializable;

public class SchemeData implements Serializable {
    /**
     * 0 matches SchemeConstants.TYPE_DEFAULT, so a fresh instance draws the number in the default
     * color.
     */
    private int schemeType = 0;
    private String periodType = "PERIOD_COMING";
    private String temperatureValue;
    private String temperatureValueF;


    /**
     * CycleWeekView reads isLove and isTemperature for every type, isPeriodStart and isPeriodEnd
     * only for TYPE_PERIOD, and isOvulation only for TYPE_PREGNANT.
     */
    private boolean isLove;
    private boolean isTemperature;
    private boolean isPeriodStart;
    private boolean isPeriodEnd;
    private boolean isOvulation;

    public String getTemperatureValueF() {
        return temperatureValueF;
    }

    public void setTemperatureValueF(String temperatureValueF) {
        this.temperatureValueF = temperatureValueF;
    }

    public int getSchemeType() {
        return schemeType;
    }

    public String getPeriodType() {
        return periodType;
    }

    public String getTemperatureValue() {
        return temperatureValue;
    }

    public void setTemperatureValue(String temperatureValue) {
        this.temperatureValue = temperatureValue;
    }

    public void setSchemeType(int schemeType) {
        this.schemeType = schemeType;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    public boolean isLove() {
        return isLove;
    }

    /**
     * Besides the temperature icon, this flag also stops the today label from being drawn for the
     * current day.
     */
    public boolean isTemperature() {
        return isTemperature;
    }

    public void setLove(boolean love) {
        isLove = love;
    }

    public void setTemperature(boolean temperature) {
        isTemperature = temperature;
    }

    public boolean isPeriodStart() {
        return isPeriodStart;
    }

    public void setPeriodStart(boolean periodStart) {
        isPeriodStart = periodStart;
    }

    public boolean isPeriodEnd() {
        return isPeriodEnd;
    }

    public void setPeriodEnd(boolean periodEnd) {
        isPeriodEnd = periodEnd;
    }

    public boolean isOvulation() {
        return isOvulation;
    }

    public void setOvulation(boolean ovulation) {
        isOvulation = ovulation;
    }
}
