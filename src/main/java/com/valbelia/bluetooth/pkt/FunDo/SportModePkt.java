/*
 * Defines the FunDoPkt subtype for command 7, with one request at 0x70 and its reply at 0x71.
 * Alongside the key sequence and reply tables, a third table gives the request its own wait value
 * through waitResponseTimeoutForKey. newBuilder presets the command.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class SportModePkt extends FunDoPkt {
    public static final int CMD = 7;

    public static final int KEY_GET_SPORT_DATA_REQ = 0x70;
    public static final int KEY_GET_SPORT_DATA_RSP = 0x71;

    /**
     * Key 0x70 yields {0x70, 0x71}. Any other key gives null from reqRspKeyArray.
     */
    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            put(KEY_GET_SPORT_DATA_REQ, new int[]{KEY_GET_SPORT_DATA_REQ, KEY_GET_SPORT_DATA_RSP});
        }
    };
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
        {
            put(KEY_GET_SPORT_DATA_RSP, true);
        }
    };

    /**
     * Holds 10 * 1000 = 10000 for key 0x70 only. Every other key returns null from
     * waitResponseTimeoutForKey.
     */
    private static final SparseArrayCompat<Long> waitResponseTimeoutMap = new SparseArrayCompat<Long>() {
        {
            put(KEY_GET_SPORT_DATA_REQ, 10 * 1000L);
        }
    };

    public SportModePkt(byte[] bytes) {
        super(bytes);
    }

    protected SportModePkt(int cmd, int key, boolean isWrite,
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
    protected Long waitResponseTimeoutForKey(int key) {
        // Looks up the key argument, not getKey(), so 0x71 or any unlisted key gives null.
        return waitResponseTimeoutMap.get(key);
    }

    @Override
    protected int[] reqRspKeyArray() {
        return reqRspKeyMap.get(getKey());
    }

    public static FunDoPkt.Builder newBuilder() {
        return new FunDoPkt.Builder().setCmd(CMD);
    }
}
