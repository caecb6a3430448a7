/*
 * Packet type for command 0x04, the largest key set in this group. Most queries come as pairs in
 * which the response key is the request key plus one, such as 0x40 and 0x41 for battery status.
 * The camera, gesture, contact, wifi, input and dial push keys are paired only with themselves.
 * Only the bond authentication request has its own wait time.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

/**
 * 设备命令
 */
public class DevicePkt extends FunDoPkt {

    // CMD
    public static final int CMD = 0x04;

    // KEY
    public static final int KEY_BATTERY_STATUS_REQ = 0x40;
    public static final int KEY_BATTERY_STATUS_RSP = 0x41;
    public static final int KEY_UNBOND_REQ = 0x42;
    public static final int KEY_UNBOND_RSP = 0x43;
    public static final int KEY_BOND_REQ = 0x44;
    public static final int KEY_BOND_RSP = 0x45;
    public static final int KEY_CAMERA_OPEN = 0x46;
    public static final int KEY_CAMERA_TAKE = 0x47;
    public static final int KEY_CAMERA_CLOSE = 0x48;
    public static final int KEY_SCREEN_ORIENTATION = 0x49;
    public static final int KEY_GESTURE = 0x4A;
    public static final int KEY_SYNC_CONTACTS = 0x4B;
    public static final int KEY_JOIN_WIFI = 0x4C;
    public static final int KEY_ASSIST_INPUT = 0x4D;
    public static final int KEY_CLOCK_DIAL_PUSH = 0x4E;
    public static final int KEY_CLOCK_DIAL_INFO_REQ = 0x4F;
    public static final int KEY_CLOCK_DIAL_INFO_RSP = 0x50;
    public static final int KEY_GET_SN_REQ = 0x51;
    public static final int KEY_GET_SN_RSP = 0x52;
    public static final int KEY_GET_VER_REQ = 0x53;
    public static final int KEY_GET_VER_RSP = 0x54;
    /**
     * This key is 0x15, outside the 0x40 to 0x56 range of the other keys, and the map below pairs
     * it only with itself.
     */
    public static final int KEY_EMERGENCY_CONTACTS = 0x15;
    /** 配对需要认证 */
    public static final int KEY_BOND_AUTH_REQ = 0x55;
    public static final int KEY_BOND_AUTH_RSP = 0x56;

    public DevicePkt(byte[] raw) {
        super(raw);
    }

    protected DevicePkt(int cmd, int key, boolean isRequest, boolean isResponse, boolean needResponse, Integer id, byte[] payload, Boolean isRsp, Long waitResponseTimeout) {
        super(cmd, key, isRequest, isResponse, needResponse, id, payload, isRsp, waitResponseTimeout);
    }

    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
        {
            // Seven keys are flagged as responses, one for each request/response pair in the map
            // below; every other key, requests included, yields false.
            put(KEY_BATTERY_STATUS_RSP, true);
            put(KEY_UNBOND_RSP, true);
            put(KEY_BOND_RSP, true);
            put(KEY_CLOCK_DIAL_INFO_RSP, true);
            put(KEY_GET_SN_RSP, true);
            put(KEY_GET_VER_RSP, true);
            put(KEY_BOND_AUTH_RSP, true);
        }
    };

    @Override
    protected boolean whetherResponse() {
        return isRspKeyMap.get(this.getKey(), false);
    }

    private static final SparseArrayCompat<Long> waitResponseTimeoutMap = new SparseArrayCompat<Long>() {
        {
            // Bond authentication waits 10000 ms. Every other key, KEY_BOND_REQ included, has no
            // entry, so waitResponseTimeoutForKey returns null for it.
            put(KEY_BOND_AUTH_REQ, 10000L);
        }
    };

    @Override
    protected Long waitResponseTimeoutForKey(int key) {
        // The key is used as given; no payload byte is merged into it.
        return waitResponseTimeoutMap.get(key);
    }

    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            put(KEY_BATTERY_STATUS_REQ, new int[]{KEY_BATTERY_STATUS_REQ, KEY_BATTERY_STATUS_RSP});
            put(KEY_UNBOND_REQ, new int[]{KEY_UNBOND_REQ, KEY_UNBOND_RSP});
            put(KEY_BOND_REQ, new int[]{KEY_BOND_REQ, KEY_BOND_RSP});

            // The keys from here to KEY_CLOCK_DIAL_PUSH have no response key, so each array holds
            // only the request key.
            put(KEY_CAMERA_OPEN, new int[]{KEY_CAMERA_OPEN});
            put(KEY_CAMERA_TAKE, new int[]{KEY_CAMERA_TAKE});
            put(KEY_CAMERA_CLOSE, new int[]{KEY_CAMERA_CLOSE});
            put(KEY_SCREEN_ORIENTATION, new int[]{KEY_SCREEN_ORIENTATION});
            put(KEY_GESTURE, new int[]{KEY_GESTURE});
            put(KEY_SYNC_CONTACTS, new int[]{KEY_SYNC_CONTACTS});
            put(KEY_JOIN_WIFI, new int[]{KEY_JOIN_WIFI});
            put(KEY_ASSIST_INPUT, new int[]{KEY_ASSIST_INPUT});
            put(KEY_CLOCK_DIAL_PUSH, new int[]{KEY_CLOCK_DIAL_PUSH});

            // KEY_CLOCK_DIAL_INFO_REQ at 0x4F is answered by 0x50, following the same plus-one
            // pattern as the other pairs.
            put(KEY_CLOCK_DIAL_INFO_REQ, new int[]{KEY_CLOCK_DIAL_INFO_REQ, KEY_CLOCK_DIAL_INFO_RSP});

            put(KEY_GET_SN_REQ, new int[]{KEY_GET_SN_REQ, KEY_GET_SN_RSP});
            put(KEY_GET_VER_REQ, new int[]{KEY_GET_VER_REQ, KEY_GET_VER_RSP});
            put(KEY_EMERGENCY_CONTACTS, new int[]{KEY_EMERGENCY_CONTACTS});
            // Bond authentication is the one pair that also has an entry in the timeout table
            // above.
            put(KEY_BOND_AUTH_REQ, new int[]{KEY_BOND_AUTH_REQ, KEY_BOND_AUTH_RSP});
        }
    };

    @Override
    protected int[] reqRspKeyArray() {
        return reqRspKeyMap.get(getKey());
    }

    public static Builder newBuilder() {
        return new Builder().setCmd(CMD);
    }

}
