/*
 * Holds a watch's watch-face compatibility data: series number, custom-face support, screen size
 * and shape, and a raw feature byte array. The shorter constructors chain to the full one with
 * defaults (series -1, no custom faces, 0x0 screen, unknown shape, no feature, flag true). The
 * full constructor derives the screen shape from the feature bytes when no shape is given.
 */
package com.obvelio.fundo.WatchFace;

import android.util.Base64;

public class WatchFaceCompatInfo {
    public final int seriesNumber;
    public final boolean supportCustomFace;
    public final int screenW;
    public final int screenH;
    public final Boolean isCircleScreen;
    public final byte[] feature;
    public final boolean theSpaceInFeatureIsRemainingNotTotal;

    public WatchFaceCompatInfo() {
        this(-1);
    }

    public WatchFaceCompatInfo(int seriesNumber) {
        this(seriesNumber, false);
    }

    public WatchFaceCompatInfo(int seriesNumber, boolean supportCustomFace) {
        this(seriesNumber, supportCustomFace, 0, 0);
    }

    public WatchFaceCompatInfo(int seriesNumber, boolean supportCustomFace, int screenW, int screenH) {
        this(seriesNumber, supportCustomFace, screenW, screenH, null);
    }

    public WatchFaceCompatInfo(int seriesNumber, boolean supportCustomFace, int screenW, int screenH, Boolean isCircleScreen) {
        this(seriesNumber, supportCustomFace, screenW, screenH, isCircleScreen, null, true);
    }

    public WatchFaceCompatInfo(int seriesNumber, boolean supportCustomFace, int screenW, int screenH, Boolean isCircleScreen, byte[] feature, boolean theSpaceInFeatureIsRemainingNotTotal) {
        this.seriesNumber = seriesNumber;
        this.supportCustomFace = supportCustomFace;
        this.screenW = screenW;
        this.screenH = screenH;

        // The array reference is stored as passed, so the caller and this object share it.
        this.feature = feature;
        // An explicit shape wins; otherwise bit 0 of feature byte 15 decides, with a clear bit
        // meaning circular, e.g. 0x02 gives true and 0x03 false. A missing feature, or one shorter
        // than 16 bytes, leaves the shape null.
        if (isCircleScreen == null) {
            if (feature == null || feature.length <= 15) {
                this.isCircleScreen = null;
            } else {
                this.isCircleScreen = ((((int) feature[15]) & 0x1) == 0);
            }
        } else {
            this.isCircleScreen = isCircleScreen;
        }
        this.theSpaceInFeatureIsRemainingNotTotal = theSpaceInFeatureIsRemainingNotTotal;
    }

    public String featureString() {
        // Android's Base64 ends its output with a newline unless NO_WRAP is set, and trim removes
        // it; a null or empty feature gives "".
        return (feature == null || feature.length == 0) ? "" : Base64.encodeToString(feature, Base64.URL_SAFE).trim();
    }

    @Override
    public String toString() {
        return "seriesNumber=" + seriesNumber
                + " screen=" + screenW + "x" + screenH + " isCircleScreen=" + isCircleScreen
                + " supportCustomFace=" + supportCustomFace
                + " theSpaceInFeatureIsRemainingNotTotal=" + theSpaceInFeatureIsRemainingNotTotal
                + " " + featureString();
    }
}
