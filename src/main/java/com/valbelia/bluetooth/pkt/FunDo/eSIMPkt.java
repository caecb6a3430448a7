/*
 * Describes packets of command 0x13 and supplies, per key, whether it is a reply, which keys
 * answer a request, and how long to wait for that answer. Each of the nine request keys pairs with
 * one reply key in reqRspKeyMap and has a wait in waitResponseTimeoutMap. The start and stop keys
 * map only to themselves.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class eSIMPkt extends FunDoPkt {
    public static final int CMD = 0x13;

    //key
    public static final int KEY_PREPARE_DATA_REQ = 0x01;
    public static final int KEY_PREPARE_DATA_RSP = 0x02;
    public static final int KEY_PUSH_DATA_REQ = 0x03;
    public static final int KEY_PUSH_DATA_RSP = 0x04;
    public static final int KEY_GET_EID_REQ = 0x05;
    public static final int KEY_GET_EID_RSP = 0x06;
    public static final int KEY_GET_PROFILE_LIST_REQ = 0x07;
    public static final int KEY_GET_PROFILE_LIST_RSP = 0x08;
    public static final int KEY_ENABLE_PROFILE_REQ = 0x09;
    /**
     * The numbering jumps here from 0x09 to 0xA0, so a reply key is not always the request value
     * plus one.
     */
    public static final int KEY_ENABLE_PROFILE_RSP = 0xA0;
    public static final int KEY_DISABLE_PROFILE_REQ = 0xA1;
    public static final int KEY_DISABLE_PROFILE_RSP = 0xA2;
    public static final int KEY_DEL_PROFILE_REQ = 0xA3;
    public static final int KEY_DEL_PROFILE_RSP = 0xA4;
    public static final int KEY_FINISH_REQ = 0xA5;
    public static final int KEY_FINISH_RSP = 0xA6;
    public static final int KEY_GET_STATUS_REQ = 0xA7;
    public static final int KEY_GET_STATUS_RSP = 0xA8;
    public static final int KEY_STOP_OPERATE_SIM = 0xAB;
    /**
     * Key 0 is a valid key, with its own rows in reqRspKeyMap and waitResponseTimeoutMap.
     */
    public static final int KEY_START_OPERATE_SIM = 0x00;


    /**
     * Nine reply keys; KEY_START_OPERATE_SIM and KEY_STOP_OPERATE_SIM are not among them, so
     * whetherResponse gives false for both.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {{
        put(KEY_PREPARE_DATA_RSP, true);
        put(KEY_PUSH_DATA_RSP, true);
        put(KEY_GET_EID_RSP, true);
        put(KEY_GET_PROFILE_LIST_RSP, true);
        put(KEY_ENABLE_PROFILE_RSP, true);
        put(KEY_DISABLE_PROFILE_RSP, true);
        put(KEY_DEL_PROFILE_RSP, true);
        put(KEY_FINISH_RSP, true);
        put(KEY_GET_STATUS_RSP, true);
    }};

    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {{
        put(KEY_PREPARE_DATA_REQ, new int[]{KEY_PREPARE_DATA_REQ, KEY_PREPARE_DATA_RSP});
        put(KEY_PUSH_DATA_REQ, new int[]{KEY_PUSH_DATA_REQ, KEY_PUSH_DATA_RSP});
        put(KEY_GET_EID_REQ, new int[]{KEY_GET_EID_REQ, KEY_GET_EID_RSP});
        put(KEY_GET_PROFILE_LIST_REQ, new int[]{KEY_GET_PROFILE_LIST_REQ, KEY_GET_PROFILE_LIST_RSP});
        put(KEY_ENABLE_PROFILE_REQ, new int[]{KEY_ENABLE_PROFILE_REQ, KEY_ENABLE_PROFILE_RSP});
        put(KEY_DISABLE_PROFILE_REQ, new int[]{KEY_DISABLE_PROFILE_REQ, KEY_DISABLE_PROFILE_RSP});
        put(KEY_DEL_PROFILE_REQ, new int[]{KEY_DEL_PROFILE_REQ, KEY_DEL_PROFILE_RSP});
        put(KEY_FINISH_REQ, new int[]{KEY_FINISH_REQ, KEY_FINISH_RSP});
        put(KEY_GET_STATUS_REQ, new int[]{KEY_GET_STATUS_REQ, KEY_GET_STATUS_RSP});
        put(KEY_START_OPERATE_SIM, new int[]{KEY_START_OPERATE_SIM});
        put(KEY_STOP_OPERATE_SIM, new int[]{KEY_STOP_OPERATE_SIM});

    }};

    /**
     * Waits per request key: the push request gets the longest, 19000, and start, stop and finish
     * get the shortest, 5000. Reply keys have no entry.
     */
    private static final SparseArrayCompat<Long> waitResponseTimeoutMap = new SparseArrayCompat<Long>() {{
        put(KEY_PREPARE_DATA_REQ, 6000L);
        put(KEY_PUSH_DATA_REQ, 19000L);
        put(KEY_GET_EID_REQ, 10000L);
        put(KEY_GET_PROFILE_LIST_REQ, 10000L);
        put(KEY_ENABLE_PROFILE_REQ, 10000L);
        put(KEY_DISABLE_PROFILE_REQ, 10000L);
        put(KEY_DEL_PROFILE_REQ, 10000L);
        put(KEY_FINISH_REQ, 5000L);
        put(KEY_GET_STATUS_REQ, 10000L);
        put(KEY_START_OPERATE_SIM, 5000L);
        put(KEY_STOP_OPERATE_SIM, 5000L);
    }};

    public eSIMPkt(byte[] data) {
        super(data);
    }


    protected eSIMPkt(int cmd, int key, boolean isRsp, boolean needResponse, boolean needCheck, Integer seq, byte[] pdt, Boolean isFromDevice, Long timestampMills) {
        super(cmd, key, isRsp, needResponse, needCheck, seq, pdt, isFromDevice, timestampMills);
    }

    /**
     * Missing keys read as false through the default argument of SparseArrayCompat.get.
     */
    @Override
    protected boolean whetherResponse() {
        return isRspKeyMap.get(getKey(), false);
    }

    /**
     * Never defers to the base-class value: any key absent from the map, including every reply
     * key, yields null.
     */
    @Override
    protected Long waitResponseTimeoutForKey(int key) {
        return waitResponseTimeoutMap.get(key);
    }

    /**
     * Returns null for keys without a row, which covers every reply key.
     */
    @Override
    protected int[] reqRspKeyArray() {
        return reqRspKeyMap.get(getKey());
    }

    /**
     * Starts a base-class builder with CMD set.
     */
    public static Builder newBuilder() {
        return new Builder()
                .setCmd(CMD);
    }
}
