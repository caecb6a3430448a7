/*
 * Defines the FunDoPkt subtype for command 0xFF, where key 0 is the request and key 1 is its
 * reply. Two static tables keyed by the packet's key back the overrides, and newBuilder presets
 * the command.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class HandshakePkt extends FunDoPkt {
    public static final int CMD = 0xFF;

    public static final int KEY_HANDSHAKE_REQ = 0;
    public static final int KEY_HANDSHAKE_RSP = 1;

    /**
     * Key 0 expects the sequence {0, 1}. reqRspKeyArray returns null for key 1 or for any other
     * key.
     */
    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            put(KEY_HANDSHAKE_REQ, new int[]{KEY_HANDSHAKE_REQ, KEY_HANDSHAKE_RSP});
        }
    };
    /**
     * Only key 1 is marked, so whetherResponse returns false for key 0 and for every unlisted key.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
        {
            put(KEY_HANDSHAKE_RSP, true);
        }
    };

    public HandshakePkt(byte[] bytes) {
        super(bytes);
    }

    protected HandshakePkt(int cmd, int key, boolean isWrite,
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
