/*
 * Describes packets of command 0x0a and decides which incoming packets count as answers to one
 * that was sent. A request's key, plus the first payload byte read by getSyncId, selects a row of
 * reqRspKeyMap. isResponseCmdKeyBy then accepts a packet whose key is in that row, with a separate
 * rule for command 0x11 packets tied to SYNC_ID_ECG. isRspKeyMap marks which keys are replies, and
 * adjust overrides the reply flags of the status keys.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class SyncPkt extends FunDoPkt {
    /**
     * Command preset by newBuilder; outside the 0x11 rule in isResponseCmdKeyBy, a candidate reply
     * must carry the same command as the packet it answers.
     */
    public static final int CMD = 0x0a;

    //SyncID
    public static final int SYNC_HISTORY_ID_SLEEP = 0x01;
    public static final int SYNC_HISTORY_ID_HEART_RATE = 0x02;
    public static final int SYNC_HISTORY_ID_PEDOMETER = 0x03;
    public static final int SYNC_HISTORY_ID_SPORTS = 0x04;
    public static final int SYNC_HISTORY_ID_BLOOD_PRESSURE = 0x05;
    public static final int SYNC_ID_ECG = 0x06;
    public static final int SYNC_HISTORY_ID_BLOOD_OXYGEN = 0x07;
    public static final int SYNC_HISTORY_ID_STRESS = 0x08;
    /**
     * Returned by getSyncId when no id byte is available; its value lies outside 0..255, so it
     * never equals an id read from a byte.
     */
    public static final int SYNC_HISTORY_ID_INVALID = 0xFFFF0000;

    /**
     * These ids are looked up combined with KEY_SYNC_CURRENT_REQ, and the history ids with
     * KEY_SYNC_HISTORY_REQ, so equal values in the two groups do not clash.
     */
    public static final int SYNC_CURRENT_ID_PLAT_72 = 0x00;
    public static final int SYNC_CURRENT_ID_SLEEP = 0x01;
    public static final int SYNC_CURRENT_ID_HEART_RATE = 0x02;
    public static final int SYNC_CURRENT_ID_SPORT = 0x03;
    public static final int SYNC_CURRENT_ID_SPORT_MODE = 0x04;
    public static final int SYNC_CURRENT_ID_BLOOD_PRESSURE_OXYGEN = 0x05;
    public static final int SYNC_CURRENT_ID_INVALID = 0xFFFF0000;

    //历史数据上传
    public static final int KEY_SYNC_HISTORY_REQ = 0xa0;
    public static final int KEY_SYNC_HISTORY_RSP = 0xa1;
    //睡眠
    public static final int KEY_HISTORY_SLEEP_DATA_RSP = 0xa2;
    public static final int KEY_HISTORY_HEART_RATE_DATA_RSP = 0xa4;
    public static final int KEY_HISTORY_PEDOMETER_DATA_RSP = 0xa3;
    public static final int KEY_HISTORY_SPORTS_DATA_RSP = 0xa5;
    public static final int KEY_HISTORY_SWIM_DATA_RSP = 0xb6;
    public static final int KEY_HISTORY_SPORTS_DATA_TIME_SEC_RSP = 0xb7;
    public static final int KEY_HISTORY_STRESS_RSP = 0xbb;
    // history blood pressure.
    public static final int KEY_HISTORY_BLOOD_PRESSURE_DATA_RSP = 0xad;

    public static final int KEY_HISTORY_BLOOD_OXYGEN_RSP = 0xAE;
    public static final int KEY_HISTORY_BLOOD_OXYGEN_NEW_RSP = 0xAF;
    public static final int KEY_HISTORY_SPORTS_DATA_20190613_RSP = 0xba;

    //当前数据上传
    public static final int KEY_SYNC_CURRENT_REQ = 0xa6;
    public static final int KEY_SYNC_CURRENT_STEPS_RSP = 0xa7;
    public static final int KEY_CURRENT_SLEEP_DATA_RSP = 0xa8;
    public static final int KEY_CURRENT_HEART_RATE_DATA_RSP = 0xa9;
    public static final int KEY_CURRENT_SPORTS_DATA_RSP = 0xaa;
    //主动上传当前运动数据
    public static final int KEY_ON_CURRENT_SPORTS_DATA_RSP = 0xac;

    //心率
    public static final int KEY_ON_CURRENT_HEART_RATE_DATA_RSP = 0xab;

    //同步运动数据
    public static final int KEY_SYNC_SPORT_STATUS_REQ = 0xb3;
    public static final int KEY_ON_SPORT_STATUS = 0xb4;
    public static final int KEY_SYNC_GPS_STATUS_REQ = 0xb5;
    public static final int KEY_HISTORY_ECG_ANS = 0xb6;

    //主动上传血压血氧数据的回复
    public static final int KEY_ON_CURRENT_BLOOD_PRESSURE_DATA_RSP = 0xb1;
    public static final int KEY_ON_CURRENT_BLOOD_OXYGEN_DATA_RSP = 0xb2;

    /**
     * Keys for which whetherResponse reports true; any key missing here, such as
     * KEY_ON_SPORT_STATUS or KEY_HISTORY_STRESS_RSP, reads as false.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {{
        put(KEY_SYNC_HISTORY_RSP, true);
        put(KEY_HISTORY_SLEEP_DATA_RSP, true);
        put(KEY_HISTORY_PEDOMETER_DATA_RSP, true);
        put(KEY_HISTORY_HEART_RATE_DATA_RSP, true);
        put(KEY_HISTORY_SPORTS_DATA_RSP, true);
        put(KEY_SYNC_CURRENT_STEPS_RSP, true);
        put(KEY_CURRENT_SLEEP_DATA_RSP, true);
        put(KEY_CURRENT_HEART_RATE_DATA_RSP, true);
        put(KEY_CURRENT_SPORTS_DATA_RSP, true);
        put(KEY_ON_CURRENT_HEART_RATE_DATA_RSP, true);
        put(KEY_ON_CURRENT_SPORTS_DATA_RSP, true);
        put(KEY_ON_CURRENT_BLOOD_PRESSURE_DATA_RSP, true);
        put(KEY_ON_CURRENT_BLOOD_OXYGEN_DATA_RSP, true);
        put(KEY_HISTORY_BLOOD_OXYGEN_RSP, true);
        put(KEY_HISTORY_BLOOD_OXYGEN_NEW_RSP, true);
        put(KEY_HISTORY_BLOOD_PRESSURE_DATA_RSP, true);
        put(KEY_HISTORY_SPORTS_DATA_TIME_SEC_RSP, true);
        put(KEY_HISTORY_SPORTS_DATA_20190613_RSP, true);
    }};



    // keyed by request key, or by (request key << 8) | sync id
    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {{
        // Every row starts with its own request key, so a packet echoing the request key also
        // matches. The plain request-key row lists all reply keys of that sync kind and is the
        // fallback when no per-id row exists.
        put(KEY_SYNC_HISTORY_REQ, new int[]{KEY_SYNC_HISTORY_REQ, KEY_SYNC_HISTORY_RSP,
                KEY_HISTORY_SLEEP_DATA_RSP, KEY_HISTORY_HEART_RATE_DATA_RSP,
                KEY_HISTORY_PEDOMETER_DATA_RSP, KEY_HISTORY_SPORTS_DATA_RSP,
                KEY_HISTORY_SWIM_DATA_RSP, KEY_HISTORY_SPORTS_DATA_TIME_SEC_RSP,
                KEY_HISTORY_BLOOD_PRESSURE_DATA_RSP, KEY_HISTORY_SPORTS_DATA_20190613_RSP,
                KEY_HISTORY_BLOOD_PRESSURE_DATA_RSP, KEY_HISTORY_BLOOD_OXYGEN_RSP, KEY_HISTORY_BLOOD_OXYGEN_NEW_RSP});
        // The composite key 0xa0 << 8 = 0xa000 covers a history request whose first payload byte
        // is 0, and accepts only the request key back.
        put(KEY_SYNC_HISTORY_REQ << 8, new int[]{KEY_SYNC_HISTORY_REQ});
        put((KEY_SYNC_HISTORY_REQ << 8) | SYNC_HISTORY_ID_SLEEP, new int[]{KEY_SYNC_HISTORY_REQ, KEY_HISTORY_SLEEP_DATA_RSP});
        put((KEY_SYNC_HISTORY_REQ << 8) | SYNC_HISTORY_ID_HEART_RATE, new int[]{KEY_SYNC_HISTORY_REQ, KEY_HISTORY_HEART_RATE_DATA_RSP});
        put((KEY_SYNC_HISTORY_REQ << 8) | SYNC_HISTORY_ID_PEDOMETER, new int[]{KEY_SYNC_HISTORY_REQ, KEY_HISTORY_PEDOMETER_DATA_RSP});
        put((KEY_SYNC_HISTORY_REQ << 8) | SYNC_HISTORY_ID_SPORTS, new int[]{KEY_SYNC_HISTORY_REQ, KEY_HISTORY_SPORTS_DATA_RSP, KEY_HISTORY_SWIM_DATA_RSP, KEY_HISTORY_SPORTS_DATA_TIME_SEC_RSP, KEY_HISTORY_SPORTS_DATA_20190613_RSP});
        put((KEY_SYNC_HISTORY_REQ << 8) | SYNC_HISTORY_ID_BLOOD_PRESSURE, new int[]{KEY_SYNC_HISTORY_REQ, KEY_HISTORY_BLOOD_PRESSURE_DATA_RSP});
        put((KEY_SYNC_HISTORY_REQ << 8) | SYNC_HISTORY_ID_BLOOD_OXYGEN, new int[]{KEY_SYNC_HISTORY_REQ, KEY_HISTORY_BLOOD_OXYGEN_RSP, KEY_HISTORY_BLOOD_OXYGEN_NEW_RSP});
        put((KEY_SYNC_HISTORY_REQ << 8) | SYNC_HISTORY_ID_STRESS, new int[]{KEY_SYNC_HISTORY_REQ, KEY_HISTORY_STRESS_RSP});
        // Fallback for current-sync requests: for example, SYNC_CURRENT_ID_PLAT_72 gives 0xa600,
        // which has no row, so this full list applies.
        put(KEY_SYNC_CURRENT_REQ, new int[]{KEY_SYNC_CURRENT_REQ, KEY_SYNC_CURRENT_STEPS_RSP,
                KEY_CURRENT_SLEEP_DATA_RSP, KEY_CURRENT_HEART_RATE_DATA_RSP, KEY_CURRENT_SPORTS_DATA_RSP,
                KEY_ON_CURRENT_HEART_RATE_DATA_RSP, KEY_ON_CURRENT_SPORTS_DATA_RSP,
                KEY_ON_CURRENT_BLOOD_PRESSURE_DATA_RSP, KEY_ON_CURRENT_BLOOD_OXYGEN_DATA_RSP});
        put((KEY_SYNC_CURRENT_REQ << 8) | SYNC_CURRENT_ID_SLEEP, new int[]{KEY_SYNC_CURRENT_REQ, KEY_CURRENT_SLEEP_DATA_RSP});
        put((KEY_SYNC_CURRENT_REQ << 8) | SYNC_CURRENT_ID_HEART_RATE, new int[]{KEY_SYNC_CURRENT_REQ, KEY_CURRENT_HEART_RATE_DATA_RSP, KEY_ON_CURRENT_HEART_RATE_DATA_RSP});
        put((KEY_SYNC_CURRENT_REQ << 8) | SYNC_CURRENT_ID_SPORT, new int[]{KEY_SYNC_CURRENT_REQ, KEY_CURRENT_SPORTS_DATA_RSP, KEY_ON_CURRENT_SPORTS_DATA_RSP});
        put((KEY_SYNC_CURRENT_REQ << 8) | SYNC_CURRENT_ID_BLOOD_PRESSURE_OXYGEN, new int[]{KEY_SYNC_CURRENT_REQ, KEY_ON_CURRENT_BLOOD_PRESSURE_DATA_RSP, KEY_ON_CURRENT_BLOOD_OXYGEN_DATA_RSP});
        // Status requests map to themselves only; getSyncId ignores their payload, so no composite
        // lookup is made for them.
        put(KEY_SYNC_SPORT_STATUS_REQ, new int[]{KEY_SYNC_SPORT_STATUS_REQ});
        put(KEY_SYNC_GPS_STATUS_REQ, new int[]{KEY_SYNC_GPS_STATUS_REQ});

    }};

    public SyncPkt(byte[] data) {
        super(data);
    }


    protected SyncPkt(int cmd, int key, boolean isRsp, boolean needResponse, boolean needCheck, Integer seq, byte[] pdt, Boolean isFromDevice, Long timestampMills) {
        super(cmd, key, isRsp, needResponse, needCheck, seq, pdt, isFromDevice, timestampMills);
    }

    /**
     * Reads the sync id as the unsigned first payload byte, for the two sync request keys only;
     * other keys or an empty payload give SYNC_HISTORY_ID_INVALID. Because of the mask, a first
     * byte of 0xff gives 255, not -1.
     */
    public int getSyncId() {
        int key = getKey();
        if (key == KEY_SYNC_HISTORY_REQ || key == KEY_SYNC_CURRENT_REQ) {
            byte[] pdt = getPayload();
            if (pdt.length > 0) {
                return pdt[0] & 0xff;
            }
        }
        return SYNC_HISTORY_ID_INVALID;
    }

    /**
     * The status request keys are marked as neither a reply nor awaiting one, and
     * KEY_ON_SPORT_STATUS as a reply that awaits nothing; all other keys keep the base-class rule.
     */
    @Override
    protected void adjust(Boolean isFromDevice) {
        int key = getKey();
        switch (key) {
            case KEY_SYNC_SPORT_STATUS_REQ:
            case KEY_SYNC_GPS_STATUS_REQ:
                isRsp = false;
                needResponse = false;
                break;
            case KEY_ON_SPORT_STATUS:
                isRsp = true;
                needResponse = false;
                break;
            default:
                super.adjust(isFromDevice);
                break;
        }
    }

    /**
     * Missing keys read as false through the default argument of SparseArrayCompat.get.
     */
    @Override
    protected boolean whetherResponse() {
        return isRspKeyMap.get(getKey(), false);
    }

    /**
     * Only the history sync request gets the fixed wait of 6000; other keys use the base-class
     * value.
     */
    @Override
    protected Long waitResponseTimeoutForKey(int key) {
        if (key == KEY_SYNC_HISTORY_REQ) {
            return 6000L;
        }
        return super.waitResponseTimeoutForKey(key);
    }

    @Override
    protected boolean isResponseCmdKeyBy(FunDoPkt pkt) {
        // Command 0x11 packets match only ECG-related sync packets: key 0x05 matches
        // KEY_HISTORY_ECG_ANS or a history request with SYNC_ID_ECG, and keys 0x0a and 0x0b match
        // that history request alone. Other 0x11 keys fall through to the command check.
        if (pkt.getCmd() == 0x11) {
            switch (pkt.getKey()) {
                case 0x05:
                    if (getKey() == KEY_HISTORY_ECG_ANS || (getKey() == KEY_SYNC_HISTORY_REQ && getSyncId() == SYNC_ID_ECG)) {
                        return true;
                    } else {
                        return false;
                    }
                case 0x0a:
                case 0x0b:
                    if (getKey() == KEY_SYNC_HISTORY_REQ && getSyncId() == SYNC_ID_ECG) {
                        return true;
                    } else {
                        return false;
                    }
            }
        }
        // Outside that rule, packets with differing commands never match.
        if (pkt.getCmd() != getCmd()) {
            return false;
        }
        int[] keys = null;
        // The per-id row wins. Example: a history request whose first payload byte is 0x03 looks
        // up 0xa003 and gets {0xa0, 0xa3}, so a packet of key 0xa3 matches while one of key 0xa4
        // does not.
        int id = getSyncId();
        if (id != SYNC_HISTORY_ID_INVALID) {
            keys = reqRspKeyMap.get((getKey() << 8) | id);
        }
        // When there is no per-id row, as for SYNC_ID_ECG (0xa006), the row of the plain request
        // key is used.
        if (keys == null) {
            keys = reqRspKeyMap.get(getKey());
        }
        // A key with no row, such as a reply key itself, accepts any packet of the same command.
        if (keys == null || keys.length == 0) {
            return true;
        }
        for (int key : keys) {
            if (pkt.getKey() == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a base-class builder with CMD set.
     */
    public static FunDoPkt.Builder newBuilder() {
        return new FunDoPkt.Builder()
                .setCmd(CMD);
    }
}
