/*
 * Describes packets of command 0x12 and tells, by this packet's key, whether it is a reply
 * (whetherResponse over isRspKeyMap) and which keys answer it (reqRspKeyArray over reqRspKeyMap).
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class TemperaturePkt extends FunDoPkt {
    public static final int CMD = 0x12;

    public static final int KEY_GET_TEMPERATURE_REQ = 0x01;
    public static final int KEY_GET_TEMPERATURE_RSP = 0x02;
    public static final int KEY_ON_TEMPERATURE = 0x03;
    public static final int KEY_GET_TEMPERATURE_RSP_NEW = 0x04;
    public static final int KEY_ON_TEMPERATURE_NEW = 0x05;



    public static final int KEY_SET_MONITORING_CONF_REQ = 0x06;
    public static final int KEY_SET_MONITORING_CONF_RSP = 0x07;
    public static final int KEY_GET_MONITORING_CONF_REQ = 0x08;
    public static final int KEY_GET_MONITORING_CONF_RSP = 0x09;



    public static final int KEY_CALIBRATION_REQ = 0x0A;
    public static final int KEY_CALIBRATION_RSP = 0x0B;

    /**
     * Only the five reply keys are listed; KEY_ON_TEMPERATURE and KEY_ON_TEMPERATURE_NEW are
     * absent, so whetherResponse gives false for them.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {{
        put(KEY_GET_TEMPERATURE_RSP,true);
        put(KEY_GET_TEMPERATURE_RSP_NEW,true);
        put(KEY_SET_MONITORING_CONF_RSP,true);
        put(KEY_GET_MONITORING_CONF_RSP,true);
        put(KEY_CALIBRATION_RSP,true);
    }};

    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {{
        // A temperature request accepts either reply format, KEY_GET_TEMPERATURE_RSP or
        // KEY_GET_TEMPERATURE_RSP_NEW, besides its own key.
        put(KEY_GET_TEMPERATURE_REQ, new int[]{KEY_GET_TEMPERATURE_REQ, KEY_GET_TEMPERATURE_RSP,KEY_GET_TEMPERATURE_RSP_NEW});
        put(KEY_SET_MONITORING_CONF_REQ, new int[]{KEY_SET_MONITORING_CONF_REQ, KEY_SET_MONITORING_CONF_RSP});
        put(KEY_GET_MONITORING_CONF_REQ, new int[]{KEY_GET_MONITORING_CONF_REQ, KEY_GET_MONITORING_CONF_RSP});
        put(KEY_CALIBRATION_REQ, new int[]{KEY_CALIBRATION_REQ, KEY_CALIBRATION_RSP});
    }};

    public TemperaturePkt(byte[] data) {
        super(data);
    }


    protected TemperaturePkt(int cmd, int key, boolean isRsp, boolean needResponse, boolean needCheck, Integer seq, byte[] pdt, Boolean isFromDevice, Long timestampMills) {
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
     * Returns null for any key without a row, which includes each reply key and both KEY_ON_ keys.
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
