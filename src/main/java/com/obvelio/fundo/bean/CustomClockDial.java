/*
 * Collects what a watch reports about dial customization: a Status of capabilities and the current
 * dial, dial and background compatibility details, and the lists of preset and custom dial ids.
 * The outer fields are mutable and are filled one part at a time, while each nested class is
 * immutable. Every nested class carries a nullable legacyProtocolVersion. DialCompatInfo treats
 * any non-null value as the legacy protocol, and the value 0 also sets its
 * theSpaceInFeatureIsRemainingNotTotal flag.
 */
package com.obvelio.fundo.bean;

import android.util.Base64;

public class CustomClockDial {

    /**
     * Starts null; each of the four parts is assigned on its own.
     */
    public Status status;
    /** 表盘信息 */
    public DialCompatInfo dialCompatInfo;
    /** 表盘ID列表信息 */
    public DialIdList dialIdList;
    /** 桌面背景图信息 */
    public BackgroundCompatInfo backgroundCompatInfo;


    public static class Status {
        /** 是否支持自定义表盘 */
        public final boolean supportCustom;
        /** 是否支持切换表盘 */
        public final boolean supportSwitchDial;
        /** 是否支持切换/设置桌面背景 */
        public final boolean supportChangeBackground;
        /** 当前表盘ID */
        public final int currentDialId;
        public final Integer legacyProtocolVersion;

        public Status(boolean supportCustom, boolean supportSwitchDial, boolean supportChangeBackground, int currentDialId, Integer legacyProtocolVersion) {
            this.supportCustom = supportCustom;
            this.supportSwitchDial = supportSwitchDial;
            this.supportChangeBackground = supportChangeBackground;
            this.currentDialId = currentDialId;
            this.legacyProtocolVersion = legacyProtocolVersion;
        }

        @Override
        public String toString() {
            return "supportCustom=" + supportCustom + " supportSwitchDial=" + supportSwitchDial + " supportChangeBackground=" + supportChangeBackground + " currentDialId=" + currentDialId + " legacyProtocolVersion="+legacyProtocolVersion;
        }
    }

    public static class DialCompatInfo {
        public final int magic;
        public final int supportVersion;
        public final int lcdW, lcdH;
        public final int colorMode;
        public final long freeSpace;
        public final byte[] feature;
        public final Integer legacyProtocolVersion;
        public final boolean theSpaceInFeatureIsRemainingNotTotal;

        public DialCompatInfo(int magic, int supportVersion, int lcdW, int lcdH, int colorMode, long freeSpace, byte[] feature, Integer legacyProtocolVersion) {
            this.magic = magic;
            this.supportVersion = supportVersion;
            this.lcdW = lcdW;
            this.lcdH = lcdH;
            this.colorMode = colorMode;
            this.freeSpace = freeSpace;
            this.feature = feature;
            this.legacyProtocolVersion = legacyProtocolVersion;
            // The null test has to come first: comparing a null Integer with 0 unboxes it and
            // throws. Null or any non-zero value gives false; only 0 gives true.
            this.theSpaceInFeatureIsRemainingNotTotal = legacyProtocolVersion!=null && legacyProtocolVersion==0;
        }

        /**
         * An empty array gives the empty string. Otherwise the bytes are encoded with the URL-safe
         * alphabet, which uses - and _ in place of + and /. Without NO_WRAP the encoder ends its
         * output with a newline, which trim removes; line breaks inside long output stay.
         */
        public String featureString() {
            // 以Base64输出, 使二进制内容可打印
            if(feature.length == 0)
                return "";
            else
                return Base64.encodeToString(feature, Base64.URL_SAFE).trim();
        }

        @Override
        public String toString() {
            return "magic=" + magic + " supportVersion=" + supportVersion + " "+lcdW+"x"+lcdH+" colorMode=" + colorMode + " space=" + freeSpace + " legacyProtocolVersion="+legacyProtocolVersion+" " +
                    featureString();
        }

        /**
         * Any non-null value counts as legacy, including 0.
         */
        public boolean isLegacyProtocol() {
            return legacyProtocolVersion != null;
        }
    }

    public static class DialIdList {
        public final int[] preset;
        public final int[] custom;
        public final Integer legacyProtocolVersion;

        public DialIdList(int[] preset, int[] custom, Integer legacyProtocolVersion) {
            this.preset = preset;
            this.custom = custom;
            this.legacyProtocolVersion = legacyProtocolVersion;
        }


        @Override
        public String toString() {
            // split is empty before the first id and is reset between the two arrays, so neither
            // list starts with a comma. For example, preset {1,2} with an empty custom list gives
            // preset=[1,2] custom=[] legacyProtocolVersion=null.
            StringBuilder b = new StringBuilder();
            b.append("preset=[");
            String split = "";
            for(int id: preset) {
                b.append(split).append(id);
                split = ",";
            }
            split = "";
            b.append("] custom=[");
            for(int id: custom) {
                b.append(split).append(id);
                split = ",";
            }
            b.append("] legacyProtocolVersion=").append(legacyProtocolVersion);
            return b.toString();
        }
    }

    /**
     * Background image limits: supported version, screen size, color mode and maximum size, all
     * stored as given.
     */
    public static class BackgroundCompatInfo {
        public final int supportVersion;
        public final int lcdW, lcdH;
        public final int colorMode;
        public final long maxSize;
        public final Integer legacyProtocolVersion;

        public BackgroundCompatInfo(int supportVersion, int lcdW, int lcdH, int colorMode, long maxSize, Integer legacyProtocolVersion) {
            this.supportVersion = supportVersion;
            this.lcdW = lcdW;
            this.lcdH = lcdH;
            this.colorMode = colorMode;
            this.maxSize = maxSize;
            this.legacyProtocolVersion = legacyProtocolVersion;
        }


        @Override
        public String toString() {
            return "supportVersion=" + supportVersion + " "+ lcdW+"x"+lcdH+" colorMode=" + colorMode + " maxSize=" + maxSize + " legacyProtocolVersion=" + legacyProtocolVersion;
        }
    }
}
