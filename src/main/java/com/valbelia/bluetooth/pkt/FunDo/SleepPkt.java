/*
 * Defines the FunDoPkt subtype for command 8, with one data request at 0x80 and its reply at 0x81.
 * Static tables keyed by the packet's key back the overrides, and newBuilder presets the command.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class SleepPkt extends FunDoPkt {
    public static final int CMD = 8;

    public static final int KEY_GET_SLEEP_DATA_REQ = 0x80;
    public static final int KEY_GET_SLEEP_DATA_RSP = 0x81;

    /**
     * Key 0x80 yields {0x80, 0x81}. Any other key, the reply included, gives null from
     * reqRspKeyArray.
     */
    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            put(KEY_GET_SLEEP_DATA_REQ, new int[]{KEY_GET_SLEEP_DATA_REQ, KEY_GET_SLEEP_DATA_RSP});
        }
    };
    /**
     * whetherResponse is true only for 0x81 and false for the request 0x80 and for every unlisted
     * key.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
        {
            put(KEY_GET_SLEEP_DATA_RSP, true);
        }
    };

    public SleepPkt(byte[] bytes) {
        super(bytes);
    }

    protected SleepPkt(int cmd, int key, boolean isWrite,
                           boolean isReply, boolean encrypt,
                           Integer requestId, byte[] body,
                           Boolean isVerifiedParams, Long curTime) {
        super(cmd, key, isWrite, isReply, encrypt, requestId, body, isVerifiedParams, curTime);
    }

    @Override
    protected boolean whetherResponse() {
        return isRspKeyMap.get(getKey(), false);
    }

    @Override
    protected int[] reqRspKeyArray() {
        return reqRspKeyMap.get(getKey());
    }

    public static FunDoPkt.Builder newBuilder() {
        return new FunDoPkt.Builder().setCmd(CMD);
    }
}
