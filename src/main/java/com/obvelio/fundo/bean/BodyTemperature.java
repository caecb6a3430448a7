/*
 * Holds one temperature reading with its time and a mode code. The short constructor leaves the
 * surface and ambient readings null, and toString turns the mode into a readable label.
 */
package com.obvelio.fundo.bean;

import java.util.Date;

public class BodyTemperature {
    public Date date;
    public Double surfaceTemperature;
    public Double bodyTemperature;
    public Double ambientTemperature;
    public int mode;

    public BodyTemperature(Date date, double bodyTemperature, int mode) {
        this(date, null, bodyTemperature, null, mode);
    }

    public BodyTemperature(Date date, Double surfaceTemperature, Double bodyTemperature, Double ambientTemperature, int mode) {
        this.date = date;
        this.surfaceTemperature = surfaceTemperature;
        this.bodyTemperature = bodyTemperature;
        this.ambientTemperature = ambientTemperature;
        this.mode = mode;
    }

    @Override
    public String toString() {
        String modeLabel;
        // Modes 0 and 2 are manual, 1 and 3 automatic; 0 and 1 are final, 2 and 3 interim; any
        // other code prints as unknown.
        switch (mode) {
            case 0: modeLabel = "manual measure final: "; break;
            case 1: modeLabel = "auto measure final: "; break;
            case 2: modeLabel = "manual measure interim: "; break;
            case 3: modeLabel = "auto measure interim: "; break;
            default: modeLabel = "unknown measure data: ";
        }
        // The label is appended straight after the date, and a null reading prints as null.
        return date + modeLabel + bodyTemperature + " surface=" + surfaceTemperature + " ambient=" + ambientTemperature;
    }
}
