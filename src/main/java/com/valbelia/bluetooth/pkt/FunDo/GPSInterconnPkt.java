/*
 * Defines the FunDoPkt subtype for command 25, whose keys pair position requests with their
 * replies. Two static tables keyed by the packet's own key back its overrides. newBuilder presets
 * the command, so callers set only the key and body.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class GPSInterconnPkt extends FunDoPkt {
    public static final int CMD = 25;

    public static final int KEY_REQUIRE_REQ = 1;
    public static final int KEY_REQUIRE_RSP = 2;
    public static final int KEY_TELL_POSITION_REQ = 3;
    public static final int KEY_TELL_POSITION_RSP = 4;
    public static final int KEY_SPORT_END_EV = 5;
    public static final int KEY_SPORT_END_EV_REPLY = 6;

    /**
     * Maps a request key to itself and then its reply key, so key 3 yields {3, 4}. A key with no
     * entry, such as 5, gives null from reqRspKeyArray.
     */
    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            put(KEY_REQUIRE_REQ, new int[]{KEY_REQUIRE_REQ, KEY_REQUIRE_RSP});
            put(KEY_TELL_POSITION_REQ, new int[]{KEY_TELL_POSITION_REQ, KEY_TELL_POSITION_RSP});
        }
    };
    /**
     * Lists only reply keys. whetherResponse falls back to false for any key absent here, so keys
     * 1, 3 and 5 all report false.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
        {
            put(KEY_REQUIRE_RSP, true);
            put(KEY_TELL_POSITION_RSP, true);
            put(KEY_SPORT_END_EV_REPLY, true);
        }
    };

    public GPSInterconnPkt(byte[] bytes) {
        super(bytes);
    }

    protected GPSInterconnPkt(int cmd, int key, boolean isWrite,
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
