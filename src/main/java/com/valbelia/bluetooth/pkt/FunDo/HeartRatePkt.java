/*
 * Defines the FunDoPkt subtype for command 9. It holds one data request with its reply and one
 * configuration key that stands alone. Static tables keyed by the packet's key back the overrides,
 * and newBuilder presets the command.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class HeartRatePkt extends FunDoPkt {
    public static final int CMD = 9;

    public static final int KEY_GET_HEART_RATE_DATA_REQ = 0x90;
    public static final int KEY_GET_HEART_RATE_DATA_RSP = 0x91;
    public static final int KEY_CONF_AUTO_HEART_RATE_MONITOR = 0x92;

    /**
     * A data request at 0x90 expects {0x90, 0x91}. The configuration key 0x92 maps only to itself,
     * so its sequence holds no reply key.
     */
    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            put(KEY_GET_HEART_RATE_DATA_REQ, new int[]{KEY_GET_HEART_RATE_DATA_REQ, KEY_GET_HEART_RATE_DATA_RSP});
            put(KEY_CONF_AUTO_HEART_RATE_MONITOR, new int[]{KEY_CONF_AUTO_HEART_RATE_MONITOR});
        }
    };
    /**
     * Only 0x91 counts as a reply. whetherResponse returns false for 0x90, 0x92 and any unlisted
     * key.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
        {
            put(KEY_GET_HEART_RATE_DATA_RSP, true);
        }
    };

    public HeartRatePkt(byte[] bytes) {
        super(bytes);
    }

    protected HeartRatePkt(int cmd, int key, boolean isWrite,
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
