/*
 * Holds one dial's preview bitmap, a download flag and an optional dial id as a mutable bean. The
 * no-argument constructor leaves every field at its default.
 */
package com.valbelia.fundo.entity;

import android.graphics.Bitmap;

public class DialInfo {
    private Bitmap bitmap;
    private boolean download;
    private String dialId;

    public DialInfo(Bitmap bitmap, boolean download, String dialId) {
        this.bitmap = bitmap;
        this.download = download;
        this.dialId = dialId;
    }

    /**
     * Leaves dialId null, so getDialId returns null until setDialId is called.
     */
    public DialInfo(Bitmap bitmap, boolean download) {
        this.bitmap = bitmap;
        this.download = download;
    }


    public DialInfo() {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public String getDialId() {
        return dialId;
    }

    public void setDialId(String dialId) {
        this.dialId = dialId;
    }
}
