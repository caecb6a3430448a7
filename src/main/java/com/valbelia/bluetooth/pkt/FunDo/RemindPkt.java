/*
 * Defines the FunDoPkt subtype for command 6, whose keys each stand alone without a reply key.
 * Static tables keyed by the packet's key back the overrides, and newBuilder presets the command.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class RemindPkt extends FunDoPkt {
    public static final int CMD = 6;

    public static final int KEY_REMIND = 96;
    public static final int KEY_DONOT_DISTURB_MODE = 100;
    public static final int KEY_REMIND_MODE = 101;
    public static final int KEY_ON_CONF  = 102;
    public static final int KEY_NOTIFICATION = 103;

    /**
     * Each listed key maps only to itself, so 100 yields {100}. KEY_ON_CONF (102) has no entry, so
     * reqRspKeyArray returns null for it.
     */
    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            put(KEY_REMIND, new int[]{KEY_REMIND});
            put(KEY_DONOT_DISTURB_MODE, new int[]{KEY_DONOT_DISTURB_MODE});
            put(KEY_REMIND_MODE, new int[]{KEY_REMIND_MODE});
            put(KEY_NOTIFICATION, new int[]{KEY_NOTIFICATION});
        }
    };
    /**
     * Holds no entries, so whetherResponse returns false for every key of this command, from 96
     * through 103.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
        {
        }
    };

    public RemindPkt(byte[] bytes) {
        super(bytes);
    }

    protected RemindPkt(int cmd, int key, boolean isWrite,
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
