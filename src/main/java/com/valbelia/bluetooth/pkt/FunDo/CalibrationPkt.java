/*
 * Packet type for command 0x0F, with one key defined. No key is flagged as a response, so
 * whetherResponse is false for every packet of this type, and the request key is paired only with
 * itself.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

/**
 * 时钟校准
 */
public class CalibrationPkt extends FunDoPkt {

    // CMD
    public static final int CMD = 0x0F;

    // KEY
    /**
     * 本地开始计步
     */
    public static final int KEY_DAY_SPORTS = 0xF0;


    public CalibrationPkt(byte[] raw) {
        super(raw);
    }

    protected CalibrationPkt(int cmd, int key, boolean isRequest, boolean isResponse, boolean needResponse, Integer id, byte[] payload, Boolean isRsp, Long waitResponseTimeout) {
        super(cmd, key, isRequest, isResponse, needResponse, id, payload, isRsp, waitResponseTimeout);
    }

    /**
     * Left empty, so the lookup in whetherResponse falls back to false for any key.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
    };

    @Override
    protected boolean whetherResponse() {
        return isRspKeyMap.get(this.getKey(), false);
    }


    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            // The array holds only the request key, with no separate response key.
            put(KEY_DAY_SPORTS, new int[]{KEY_DAY_SPORTS});
        }
    };

    @Override
    protected int[] reqRspKeyArray() {
        return reqRspKeyMap.get(getKey());
    }


    public static Builder newBuilder() {
        return new Builder().setCmd(CMD);
    }

}
