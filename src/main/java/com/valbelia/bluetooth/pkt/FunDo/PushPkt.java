/*
 * Defines the FunDoPkt subtype for command 0x0E, with two keys, 0xE0 and 0xE1, whose sequences
 * hold no reply key. Static tables keyed by the packet's key back the overrides, and newBuilder
 * presets the command.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class PushPkt extends FunDoPkt {
    public static final int CMD = 0x0E;

    public static final int KEY_QR_CODE = 0xE0;
    public static final int KEY_WEATHER_INDEX = 0xE1;

    /**
     * Each key maps only to itself. reqRspKeyArray gives {0xE0} for 0xE0 and null for any unlisted
     * key.
     */
    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            put(KEY_QR_CODE, new int[]{KEY_QR_CODE});
            put(KEY_WEATHER_INDEX, new int[]{KEY_WEATHER_INDEX});
        }
    };
    /**
     * Holds no entries, so whetherResponse returns false for every key of this command.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
        {
        }
    };

    public PushPkt(byte[] bytes) {
        super(bytes);
    }

    protected PushPkt(int cmd, int key, boolean isWrite,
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
