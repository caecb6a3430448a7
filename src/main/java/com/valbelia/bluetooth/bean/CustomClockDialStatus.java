/*
 * An immutable answer about the device's dial. toString puts both fields on one line, for example
 * "dialId=0 supportChangeBackground=false" for the default.
 */
package com.valbelia.bluetooth.bean;

/**
 * The device's current custom dial. The no-argument form is the answer when the device gave none
 * (not connected, unsupported or failed): dial id 0 and no background change.
 */
public class CustomClockDialStatus {
    public final int dialId;
    public final boolean supportChangeBackground;

    public CustomClockDialStatus() {
        this(0, false);
    }

    public CustomClockDialStatus(int dialId, boolean supportChangeBackground) {
        this.dialId = dialId;
        this.supportChangeBackground = supportChangeBackground;
    }

    @Override
    public String toString() {
        return "dialId=" + dialId + " supportChangeBackground=" + supportChangeBackground;
    }
}
