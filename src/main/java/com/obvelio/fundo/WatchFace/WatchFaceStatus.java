/*
 * A plain value object. Both fields are final and set once by a constructor, and the no-argument
 * constructor passes its defaults on to the two-argument one.
 */
package com.obvelio.fundo.WatchFace;

/**
 * The face the watch shows and whether it takes a custom background. Without an answer from the
 * watch the face id is -1 and no background change is supported.
 */
public class WatchFaceStatus {
    public final int faceId;
    public final boolean supportChangeBackground;

    public WatchFaceStatus() {
        this(-1, false);
    }

    public WatchFaceStatus(int faceId, boolean supportChangeBackground) {
        this.faceId = faceId;
        this.supportChangeBackground = supportChangeBackground;
    }
}
