/*
 * Immutable description of one watch face: its id, name, feature text, pixel size and file size,
 * whether it is circular, and whether it allows changing one or several backgrounds. All values
 * are set once in the constructor, and toString prints them.
 */
package com.obvelio.fundo.WatchFace;

public class WatchFaceItem {
    public final int faceId;
    public final String name;
    public final int width;
    public final int height;
    public final long fileSize;
    public final String feature;
    public final boolean isCircle;
    public final boolean supportChangeBackground;
    public final boolean supportMultiBackground;

    /**
     * The parameter order differs from the field order: feature comes right after name, and id is
     * stored as faceId.
     */
    public WatchFaceItem(int id, String name, String feature, int width, int height, long fileSize, boolean isCircle, boolean supportChangeBackground, boolean supportMultiBackground) {
        faceId = id;
        this.name = name;
        this.feature = feature;
        this.width = width;
        this.height = height;
        this.fileSize = fileSize;
        this.isCircle = isCircle;
        this.supportChangeBackground = supportChangeBackground;
        this.supportMultiBackground = supportMultiBackground;
    }

    @Override
    public String toString() {
        // The feature text is appended last, without a label.
        return "faceId=" + faceId + " name=" + this.name + " WxH=" + this.width + "x" + this.height + " fileSize=" + this.fileSize + " isCircle=" + this.isCircle + " supportChangeBackground=" + this.supportChangeBackground + " supportMultiBackground=" + this.supportMultiBackground + " " + this.feature;
    }
}
