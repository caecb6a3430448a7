/*
 * A plain persisted bean for one dial's local state that only stores values. It adds no checks or
 * defaults beyond Java's, so a new entity has downloadStatus 0, null paths and a usage count of 0.
 */
package com.valbelia.fundo.btnotification.newui2.dialpush;

import com.valbelia.fundo.entity.db.BaseDbEntity;

/**
 * What the app keeps of a dial (through LiteOrmDBUtil, one row a dialPanelId): its download (id,
 * url, saved file, status 1 when complete), the backgrounds chosen for it ("path|path|..."), and
 * how often it was installed.
 */
public class DialLocalInfoEntity extends BaseDbEntity {
    private long id;
    private String dialPanelId;
    private int downloadId;
    private String url;
    private String savePath;
    /**
     * Only 1 means complete; any other value, including the initial 0, means the file cannot yet
     * be taken as downloaded.
     */
    private int downloadStatus;
    private boolean selectBackground;
    private String backgroundPath;
    /**
     * Changes only through setDialUsageCount; nothing here increments it, so counting is left to
     * the code that loads and saves the row.
     */
    private int dialUsageCount;

    public String getDialPanelId() {
        return dialPanelId;
    }

    public void setDialPanelId(String dialPanelId) {
        this.dialPanelId = dialPanelId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setSelectBackground(boolean selectBackground) {
        this.selectBackground = selectBackground;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    public int getDialUsageCount() {
        return dialUsageCount;
    }

    public void setDialUsageCount(int dialUsageCount) {
        this.dialUsageCount = dialUsageCount;
    }
}
