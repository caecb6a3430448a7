/*
 * Defines the FunDoPkt subtype for command 0xFD, which holds a single request key 1 and its reply
 * key 2. Static tables keyed by the packet's key back the overrides, and newBuilder presets the
 * command.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class LeSecurityConnPkt extends FunDoPkt {
    public static final int CMD = 0xFD;

    public static final int KEY_REQ = 1;
    public static final int KEY_RSP = 2;

    /**
     * Key 1 yields {1, 2}. Any other key, including the reply key 2, gives null from
     * reqRspKeyArray.
     */
    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            put(KEY_REQ, new int[]{KEY_REQ, KEY_RSP});
        }
    };
    /**
     * whetherResponse is true only for key 2 and falls back to false for the request and every
     * other key.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
        {
            put(KEY_RSP, true);
        }
    };

    public LeSecurityConnPkt(byte[] bytes) {
        super(bytes);
    }

    protected LeSecurityConnPkt(int cmd, int key, boolean isWrite,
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
