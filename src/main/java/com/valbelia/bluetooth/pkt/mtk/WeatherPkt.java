/*
 * Builds a MtkPkt from bytes or from text alone, deriving the missing one with UTF-8, then passes
 * both down to MtkPkt.
 */
package com.valbelia.bluetooth.pkt.mtk;

import com.obvelio.fundo.Utils;

/**
 * 天气
 */
public class WeatherPkt extends MtkPkt {

    public WeatherPkt(byte[] packetBytes) {
        this(packetBytes, new String(packetBytes, Utils.UTF_8));
    }

    public WeatherPkt(String packetStr) {
        this(packetStr.getBytes(Utils.UTF_8), packetStr);
    }

    /**
     * With no split fields given, the whole text becomes the only element of the fields array.
     */
    protected WeatherPkt(byte[] packetBytes, String packetStr) {
        this(packetBytes, packetStr, new String[]{packetStr});
    }

    protected WeatherPkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }

}
