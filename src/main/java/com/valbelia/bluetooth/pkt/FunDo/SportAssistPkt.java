/*
 * Defines the FunDoPkt subtype for command 26. It declares eight keys, but only the pair 5 and 6
 * appears in the tables. Static tables keyed by the packet's key back the overrides, and
 * newBuilder presets the command.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class SportAssistPkt extends FunDoPkt {
    public static final int CMD = 26;

    public static final int KEY_REQUIRE_ASSIST = 1;
    public static final int KEY_NOTIFY_ASSIST_STATUS = 2;
    public static final int KEY_WATCH_SEND_DATA = 3;
    public static final int KEY_PHONE_SEND_DATA = 4;
    public static final int KEY_GPS_ASSIST_REQ = 5;
    public static final int KEY_GPS_ASSIST_RSP = 6;
    public static final int KEY_NOTIFY_GPS_ASSIST_END = 7;
    public static final int KEY_GPS_ASSIST_KEEP = 8;

    /**
     * Key 5 yields {5, 6}. Keys 1 to 4, 7 and 8 have no entry, so reqRspKeyArray returns null for
     * them.
     */
    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            put(KEY_GPS_ASSIST_REQ, new int[]{KEY_GPS_ASSIST_REQ, KEY_GPS_ASSIST_RSP});
        }
    };
    /**
     * Only key 6 is a reply. whetherResponse returns false for the other seven declared keys.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
        {
            put(KEY_GPS_ASSIST_RSP, true);
        }
    };

    public SportAssistPkt(byte[] bytes) {
        super(bytes);
    }

    protected SportAssistPkt(int cmd, int key, boolean isWrite,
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
