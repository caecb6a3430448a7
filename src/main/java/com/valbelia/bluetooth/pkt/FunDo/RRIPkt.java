/*
 * Defines the FunDoPkt subtype for command 23. It has two request keys, a data description request
 * and a data detail request, each paired with a reply key. Static tables keyed by the packet's key
 * back the overrides, and newBuilder presets the command.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class RRIPkt extends FunDoPkt {
    public static final int CMD = 23;

    public static final int KEY_GET_DATA_DESC_REQ = 1;
    public static final int KEY_GET_DATA_DESC_RSP = 2;
    public static final int KEY_GET_DATA_DETAIL_REQ = 3;
    public static final int KEY_GET_DATA_DETAIL_RSP = 4;

    /**
     * Request keys map to themselves followed by their replies: 1 yields {1, 2} and 3 yields {3,
     * 4}. Reply keys and unlisted keys give null.
     */
    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            put(KEY_GET_DATA_DESC_REQ, new int[]{KEY_GET_DATA_DESC_REQ, KEY_GET_DATA_DESC_RSP});
            put(KEY_GET_DATA_DETAIL_REQ, new int[]{KEY_GET_DATA_DETAIL_REQ, KEY_GET_DATA_DETAIL_RSP});
        }
    };
    /**
     * Keys 2 and 4 are the replies. whetherResponse returns false for 1, 3 and any other key.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
        {
            put(KEY_GET_DATA_DESC_RSP, true);
            put(KEY_GET_DATA_DETAIL_RSP, true);
        }
    };

    public RRIPkt(byte[] bytes) {
        super(bytes);
    }

    protected RRIPkt(int cmd, int key, boolean isWrite,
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
        return new FunDoPkt.Builder()
                .setCmd(CMD);
    }
}
