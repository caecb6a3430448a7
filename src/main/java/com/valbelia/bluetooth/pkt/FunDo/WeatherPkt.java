/*
 * Describes packets of command 0x03 and maps each key to whether it is a reply and to the keys
 * accepted as its answer, through whetherResponse and reqRspKeyArray.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class WeatherPkt extends FunDoPkt {
    public static final int CMD = 0x03;

    //KEY
    public static final int KEY_SET_WEATHER_REQ = 0x30;
    public static final int KEY_GET_UV_REQ = 0x31;
    public static final int KEY_GET_UV_RSP = 0x32;
    public static final int KEY_GET_ATMOSPHERIC_PRESSURE_REQ = 0x33;
    public static final int KEY_GET_ATMOSPHERIC_PRESSURE_RSP = 0x34;
    public static final int KEY_GET_ALTITUDE_REQ = 0x35;
    public static final int KEY_GET_ALTITUDE_RSP = 0x36;
    public static final int KEY_SET_WEATHER_2_RSP = 0x37;
    public static final int KEY_ON_REQUEST_HOURLY_WEATHER = 0x38;
    public static final int KEY_SET_HOURLY_WEATHER = 0x39;
    public static final int KEY_ON_REQUEST_SEA_LEVEL_PRESSURE = 0x3A;
    public static final int KEY_SET_SEA_LEVEL_PRESSURE = 0x3B;

    /**
     * Only the three get-style replies count as responses; the set and on-request keys read as
     * false.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {{

        put(KEY_GET_UV_RSP, true);
        put(KEY_GET_ATMOSPHERIC_PRESSURE_RSP, true);
        put(KEY_GET_ALTITUDE_RSP, true);
    }};
    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {{
        // Set keys map to one-element rows holding only themselves, while the rows of the get
        // requests add a distinct reply key.
        put(KEY_SET_WEATHER_REQ, new int[]{KEY_SET_WEATHER_REQ});
        put(KEY_GET_UV_REQ, new int[]{KEY_GET_UV_REQ, KEY_GET_UV_RSP});
        put(KEY_GET_ATMOSPHERIC_PRESSURE_REQ, new int[]{KEY_GET_ATMOSPHERIC_PRESSURE_REQ, KEY_GET_ATMOSPHERIC_PRESSURE_RSP});
        put(KEY_GET_ALTITUDE_REQ, new int[]{KEY_GET_ALTITUDE_REQ, KEY_GET_ALTITUDE_RSP});
        put(KEY_SET_WEATHER_2_RSP, new int[]{KEY_SET_WEATHER_2_RSP});
        put(KEY_SET_HOURLY_WEATHER, new int[]{KEY_SET_HOURLY_WEATHER});
        put(KEY_SET_SEA_LEVEL_PRESSURE, new int[]{KEY_SET_SEA_LEVEL_PRESSURE});
    }};

    public WeatherPkt(byte[] data) {
        super(data);
    }

    protected WeatherPkt(int cmd, int key, boolean isRsp, boolean needResponse, boolean needCheck, Integer seq, byte[] pdt, Boolean isFromDevice, Long timestampMills) {
        super(cmd, key, isRsp, needResponse, needCheck, seq, pdt, isFromDevice, timestampMills);
    }

    /**
     * Missing keys read as false through the default argument of SparseArrayCompat.get.
     */
    @Override
    protected boolean whetherResponse() {
        return isRspKeyMap.get(getKey(), false);
    }

    /**
     * KEY_ON_REQUEST_HOURLY_WEATHER and KEY_ON_REQUEST_SEA_LEVEL_PRESSURE have no row, so for
     * them, and for the reply keys, this returns null.
     */
    @Override
    protected int[] reqRspKeyArray() {
        return reqRspKeyMap.get(getKey());
    }

    /**
     * Starts a base-class builder with CMD set.
     */
    public static Builder newBuilder() {
        return new Builder()
                .setCmd(CMD);
    }
}
