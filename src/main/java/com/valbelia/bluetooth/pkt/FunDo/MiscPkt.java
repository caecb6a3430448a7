/*
 * Defines the FunDoPkt subtype for command 0xFE, holding one flash-erase request at key 0xF1 with
 * its reply at 0xF2. Static tables keyed by the packet's key back the overrides, and newBuilder
 * presets the command.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class MiscPkt extends FunDoPkt {
    public static final int CMD = 0xFE;

    public static final int KEY_ERASE_FLASH_BEFORE_DFU_FOR_BEKEN_REQ = 0xF1;
    public static final int KEY_ERASE_FLASH_BEFORE_DFU_FOR_BEKEN_RSP = 0xF2;

    /**
     * Key 0xF1 yields {0xF1, 0xF2}. Every other key, the reply included, gives null from
     * reqRspKeyArray.
     */
    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            put(KEY_ERASE_FLASH_BEFORE_DFU_FOR_BEKEN_REQ, new int[]{KEY_ERASE_FLASH_BEFORE_DFU_FOR_BEKEN_REQ, KEY_ERASE_FLASH_BEFORE_DFU_FOR_BEKEN_RSP});
        }
    };
    /**
     * Only 0xF2 is a reply. whetherResponse returns false for any other key, including the request
     * 0xF1.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
        {
            put(KEY_ERASE_FLASH_BEFORE_DFU_FOR_BEKEN_RSP, true);
        }
    };

    public MiscPkt(byte[] bytes) {
        super(bytes);
    }

    protected MiscPkt(int cmd, int key, boolean isWrite,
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
