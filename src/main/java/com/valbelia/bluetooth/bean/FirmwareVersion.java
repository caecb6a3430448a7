/*
 * Immutable result of a firmware version check for a device series: current and newest version
 * strings, release notes, update time, reminder level, file size and download URL.
 */
package com.valbelia.bluetooth.bean;

import java.util.Date;

public class FirmwareVersion {
    public final int seriesNumber;
    public final String currentVersion;
    public final String newestVersion;
    public final String description;
    public final Date updateTime;
    /**
     * Boxed types let remindLevel and firmwareFileSize be null when absent; the Date and strings
     * are stored as passed, without copying.
     */
    public final Integer remindLevel;
    public final Long firmwareFileSize;
    public final String firmwareFileUrl;

    public FirmwareVersion(int seriesNumber, String currentVersion, String newestVersion, String description, Date updateTime, Integer remindLevel, Long firmwareFileSize, String firmwareFileUrl) {
        this.seriesNumber = seriesNumber;
        this.currentVersion = currentVersion;
        this.newestVersion = newestVersion;
        this.description = description;
        this.updateTime = updateTime;
        this.remindLevel = remindLevel;
        this.firmwareFileSize = firmwareFileSize;
        this.firmwareFileUrl = firmwareFileUrl;
    }

    @Override
    public String toString() {
        // firmwareFileUrl is left out of this string, and updateTime prints through Date.toString.
        return "FirmwareVersion{seriesNumber=" + this.seriesNumber + ", currentVersion='" + this.currentVersion + '\'' + ", newestVersion='" + this.newestVersion + '\'' + ", description='" + this.description + '\'' + ", updateTime=" + this.updateTime + ", remindLevel=" + this.remindLevel + ", firmwareFileSize=" + this.firmwareFileSize + '}';
    }
}
