/*
 * Records one dial download as a mutable bean extending BaseDbEntity. It keeps which dial it is
 * for, the source URL, the local save path, a download id, and a status of NOT_COMPLETE or
 * COMPLETE.
 */
package com.valbelia.fundo.entity.db;

public class DialDownloadStatus extends BaseDbEntity {
    public static final int NOT_COMPLETE = 0;
    public static final int COMPLETE = 1;

    private String dialPanelId;

    private String url;
    /** 保存的本地路径 */
    private String path;
    private int downloadId;
    /** {@link #NOT_COMPLETE} or {@link #COMPLETE}*/
    private int status;

    /**
     * Leaves status at 0, which equals NOT_COMPLETE, and the string fields null.
     */
    public DialDownloadStatus() {
    }
    public void setDialPanelId(String dialPanelId) {
        this.dialPanelId = dialPanelId;
    }
    public String getDialPanelId() {
        return this.dialPanelId;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    /**
     * setSavePath and getSavePath read and write the field named path, so the accessor names
     * differ from the field.
     */
    public void setSavePath(String path) {
        this.path = path;
    }
    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUrl() {
        return this.url;
    }
    public String getSavePath() {
        return this.path;
    }
    public int getDownloadId() {
        return this.downloadId;
    }

    public int getStatus() {
        return this.status;
    }


}
