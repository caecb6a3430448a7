/*
 * Immutable record of one custom watch dial: id, name, screen size, file size, shape, background
 * options and a feature string, all printed by toString.
 */
package com.valbelia.bluetooth.bean;

@Deprecated
public class CustomClockDialItem {
    public final int dialId;
    public final String name;
    public final int width;
    public final int height;
    public final long dialFileSize;
    public final boolean isCircle;
    public final boolean supportMultiBg;
    public final boolean supportSwitchBg;
    public final String feature;

    /**
     * Parameter order differs from field order: feature comes third, and supportSwitchBg precedes
     * supportMultiBg, so positional callers must follow this signature.
     */
    public CustomClockDialItem(int dialId, String name, String feature, int width, int height, long dialFileSize, boolean isCircle, boolean supportSwitchBg, boolean supportMultiBg) {
        this.dialId = dialId;
        this.name = name;
        this.feature = feature;
        this.width = width;
        this.height = height;
        this.dialFileSize = dialFileSize;
        this.isCircle = isCircle;
        this.supportSwitchBg = supportSwitchBg;
        this.supportMultiBg = supportMultiBg;
    }

    @Override
    public String toString() {
        return "dialId=" + this.dialId + " name=" + this.name + " WxH=" + this.width + "x" + this.height + " dialFileSize=" + this.dialFileSize + " isCircle=" + this.isCircle + " supportSwitchBg=" + this.supportSwitchBg + " supportMultiBg=" + this.supportMultiBg + " " + this.feature;
    }
}
