/*
 * Immutable description of a watch's custom-dial support: adaptation number, feature flags, screen
 * size and an optional feature blob, whose byte 15 also decides the screen shape.
 */
package com.valbelia.bluetooth.bean;

import android.util.Base64;

@Deprecated
public class CustomClockDialCompatInfo {
    public final int adaptiveNumber;
    public final boolean supportCustomDial;
    @Deprecated
    public final boolean supportChangeBackground;
    public final int screenW;
    public final int screenH;
    public final byte[] feature;
    public final Boolean isCircleScreen;

    /**
     * Defaults to adaptation number -1, no dial support, a 0x0 screen and no feature bytes.
     */
    public CustomClockDialCompatInfo() {
        this(-1);
    }

    public CustomClockDialCompatInfo(int adaptiveNumber) {
        this(adaptiveNumber, false, false, 0, 0);
    }

    public CustomClockDialCompatInfo(int adaptiveNumber, boolean supportCustomDial, boolean supportChangeBackground, int screenW, int screenH) {
        this(adaptiveNumber, supportCustomDial, supportChangeBackground, screenW, screenH, (byte[])null);
    }

    public CustomClockDialCompatInfo(int adaptiveNumber, boolean supportCustomDial, boolean supportChangeBackground, int screenW, int screenH, byte[] feature) {
        this.adaptiveNumber = adaptiveNumber;
        this.supportCustomDial = supportCustomDial;
        this.supportChangeBackground = supportChangeBackground;
        this.screenW = screenW;
        this.screenH = screenH;
        this.feature = feature;
        // Needs at least 16 bytes. Bit 0 of byte 15 clear means circular and set means not;
        // shorter or null data leaves the shape unknown (null).
        if (feature != null && feature.length > 15) {
            this.isCircleScreen = (feature[15] & 1) == 0 ? true : false;
        } else {
            this.isCircleScreen = null;
        }

    }

    public String featureString() {
        // Flag 8 is Base64.URL_SAFE, which still wraps lines, so trim drops the trailing line
        // break. Null or empty data gives an empty string.
        return this.feature != null && this.feature.length != 0 ? Base64.encodeToString(this.feature, 8).trim() : "";
    }

    @Override
    public String toString() {
        return "supportCustomDial=" + this.supportCustomDial + " supportChangeBackground=" + this.supportChangeBackground + " screen=" + this.screenW + "x" + this.screenH + " " + this.featureString();
    }
}
