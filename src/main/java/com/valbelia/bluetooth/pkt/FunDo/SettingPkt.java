/*
 * Defines the FunDoPkt subtype for command 2. It holds many set requests that stand alone and
 * twelve requests paired with a following key. Three static tables keyed by packet key back the
 * overrides: the expected key sequence, which keys are replies, and a per-key wait value.
 * isResponseCmdKeyBy widens the inherited match so that a sedentary-key packet also answers a
 * system setting request, and newBuilder presets the command.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

import com.valbelia.bluetooth.utils.Log;

public class SettingPkt extends FunDoPkt {
    public static final int CMD = 2;

    /**
     * Request and reply keys share one numeric space within this command. Every reply is its
     * request key plus one, as with 0x2E and 0x2F, except the menstrual reply 0x3D, which follows
     * request 0x3B.
     */
    public static final int KEY_SET_UNIT_REQ = 0x01;
    public static final int KEY_SET_TIME_REQ = 0x20;
    public static final int KEY_SET_ALARM_CLOCK_REQ = 0x21;
    public static final int KEY_SET_SPORT_GOAL_REQ = 0x22;
    public static final int KEY_SET_USER_INFO_REQ = 0x23;
    public static final int KEY_SET_ANTI_LOST_REQ = 0x24;
    public static final int KEY_SET_SEDENTARY_REQ = 0x25;
    public static final int KEY_SET_AUTO_SLEEP_TIME_REQ = 0x26;
    public static final int KEY_SYSTEM_SETING_REQ = 0x27;
    public static final int KEY_SET_DRINK_REQ = 0x28;
    public static final int KEY_SET_NOTIFICATION_REQ = 0x29;
    public static final int KEY_GET_INFO_REQ_NEW = 0x2C;
    /**
     * KEY_GET_INFO (0x2D) is both the key that follows KEY_GET_INFO_REQ_NEW and a stand-alone key
     * with its own entry.
     */
    public static final int KEY_GET_INFO = 0x2D;
    public static final int KEY_GET_SETTINGS_REQ = 0x2E;
    public static final int KEY_GET_SETTINGS_RSP = 0x2F;
    public static final int KEY_SET_PRANAYAMA_REQ = 0x30;
    public static final int KEY_SET_SLEEP_TIME_REQ = 0x31;
    public static final int KEY_SET_ACCURATE_BLOOD_PRESSURE_REQ = 0x32;
    public static final int KEY_SET_NIGHT_MODE_REQ = 0x33;
    public static final int KEY_SET_ADDITIONAL_TEXT_REQ = 0x37;
    public static final int KEY_SET_ADDITIONAL_TEXT_RSP = 0x38;
    public static final int KEY_SET_TIME_ZONE_REQ = 0x39;
    public static final int KEY_SET_TIME_ZONE_RSP = 0x3A;
    public static final int KEY_SET_MENSTRUAL_REQ = 0x3B;
    public static final int KEY_SET_MENSTRUAL_RSP = 0x3D;
    public static final int KEY_GET_WATCH_FACE_SIGN_COMPAT_REQ = 0x3E;
    public static final int KEY_GET_WATCH_FACE_SIGN_COMPAT_RSP = 0x3F;
    public static final int KEY_SET_WATCH_FACE_SIGN_REQ = 0x40;
    public static final int KEY_SET_WATCH_FACE_SIGN_RSP = 0x41;
    public static final int KEY_CHANG_SANG_CALIBRATION_REQ = 0x42;
    public static final int KEY_CHANG_SANG_CALIBRATION_RSP = 0x43;
    public static final int KEY_SET_STEP_STRIDE_REQ = 0x44;
    public static final int KEY_SET_STEP_STRIDE_RSP = 0x45;
    /**
     * The three calibration receive keys, 0x50 to 0x52, have no entry in any table here.
     * reqRspKeyArray therefore returns null for them and whetherResponse returns false.
     */
    public static final int KEY_CHANG_SANG_CALIBRATION_RECEIVE_PPG = 0x50;
    public static final int KEY_CHANG_SANG_CALIBRATION_RECEIVE_PM = 0x51;
    public static final int KEY_CHANG_SANG_CALIBRATION_RECEIVE_CANCEL = 0x52;
    public static final int KEY_GET_HFP_BT_ADDR_REQ = 0x4B;
    public static final int KEY_GET_HFP_BT_ADDR_RSP = 0x4C;
    public static final int KEY_SET_ALARM_CLOCK_2_REQ = 0x46;
    public static final int KEY_SET_ALARM_CLOCK_2_RSP = 0x47;
    public static final int KEY_GET_ALARM_CLOCK_2_REQ = 0x48;
    public static final int KEY_GET_ALARM_CLOCK_2_RSP = 0x49;

    /**
     * Set requests without a reply map to a one-key array, while paired requests map to {request,
     * reply}; for example, 0x39 yields {0x39, 0x3A}. Keys listed only as replies, such as 0x3A,
     * have no entry and give null.
     */
    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            put(KEY_SET_UNIT_REQ, new int[]{KEY_SET_UNIT_REQ});
            put(KEY_SET_TIME_REQ, new int[]{KEY_SET_TIME_REQ});
            put(KEY_SET_ALARM_CLOCK_REQ, new int[]{KEY_SET_ALARM_CLOCK_REQ});
            put(KEY_SET_SPORT_GOAL_REQ, new int[]{KEY_SET_SPORT_GOAL_REQ});
            put(KEY_SET_USER_INFO_REQ, new int[]{KEY_SET_USER_INFO_REQ});
            put(KEY_SET_ANTI_LOST_REQ, new int[]{KEY_SET_ANTI_LOST_REQ});
            put(KEY_SET_SEDENTARY_REQ, new int[]{KEY_SET_SEDENTARY_REQ});
            put(KEY_SET_AUTO_SLEEP_TIME_REQ, new int[]{KEY_SET_AUTO_SLEEP_TIME_REQ});
            put(KEY_SYSTEM_SETING_REQ, new int[]{KEY_SYSTEM_SETING_REQ});
            put(KEY_SET_DRINK_REQ, new int[]{KEY_SET_DRINK_REQ});
            put(KEY_SET_NOTIFICATION_REQ, new int[]{KEY_SET_NOTIFICATION_REQ});
            // The newer info request expects 0x2C followed by 0x2D, the same key that is also
            // registered on its own in the next entry.
            put(KEY_GET_INFO_REQ_NEW, new int[]{KEY_GET_INFO_REQ_NEW, KEY_GET_INFO});
            put(KEY_GET_INFO, new int[]{KEY_GET_INFO});
            put(KEY_GET_SETTINGS_REQ, new int[]{KEY_GET_SETTINGS_REQ, KEY_GET_SETTINGS_RSP});
            put(KEY_SET_PRANAYAMA_REQ, new int[]{KEY_SET_PRANAYAMA_REQ});
            put(KEY_SET_SLEEP_TIME_REQ, new int[]{KEY_SET_SLEEP_TIME_REQ});
            put(KEY_SET_ACCURATE_BLOOD_PRESSURE_REQ, new int[]{KEY_SET_ACCURATE_BLOOD_PRESSURE_REQ});
            put(KEY_SET_NIGHT_MODE_REQ, new int[]{KEY_SET_NIGHT_MODE_REQ});
            put(KEY_SET_ADDITIONAL_TEXT_REQ, new int[]{KEY_SET_ADDITIONAL_TEXT_REQ, KEY_SET_ADDITIONAL_TEXT_RSP});
            put(KEY_SET_TIME_ZONE_REQ, new int[]{KEY_SET_TIME_ZONE_REQ, KEY_SET_TIME_ZONE_RSP});
            put(KEY_SET_MENSTRUAL_REQ, new int[]{KEY_SET_MENSTRUAL_REQ, KEY_SET_MENSTRUAL_RSP});
            put(KEY_GET_WATCH_FACE_SIGN_COMPAT_REQ, new int[]{KEY_GET_WATCH_FACE_SIGN_COMPAT_REQ, KEY_GET_WATCH_FACE_SIGN_COMPAT_RSP});
            put(KEY_SET_WATCH_FACE_SIGN_REQ, new int[]{KEY_SET_WATCH_FACE_SIGN_REQ, KEY_SET_WATCH_FACE_SIGN_RSP});
            put(KEY_CHANG_SANG_CALIBRATION_REQ, new int[]{KEY_CHANG_SANG_CALIBRATION_REQ, KEY_CHANG_SANG_CALIBRATION_RSP});
            put(KEY_SET_STEP_STRIDE_REQ, new int[]{KEY_SET_STEP_STRIDE_REQ, KEY_SET_STEP_STRIDE_RSP});
            put(KEY_SET_ALARM_CLOCK_2_REQ, new int[]{KEY_SET_ALARM_CLOCK_2_REQ, KEY_SET_ALARM_CLOCK_2_RSP});
            put(KEY_GET_ALARM_CLOCK_2_REQ, new int[]{KEY_GET_ALARM_CLOCK_2_REQ, KEY_GET_ALARM_CLOCK_2_RSP});
            put(KEY_GET_HFP_BT_ADDR_REQ, new int[]{KEY_GET_HFP_BT_ADDR_REQ, KEY_GET_HFP_BT_ADDR_RSP});
        }
    };
    /**
     * Lists eleven reply keys. KEY_GET_INFO is not among them, so whetherResponse is false for
     * 0x2D even though it is the second key of the 0x2C sequence.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
        {
            put(KEY_GET_SETTINGS_RSP, true);
            put(KEY_SET_ADDITIONAL_TEXT_RSP, true);
            put(KEY_SET_TIME_ZONE_RSP, true);
            put(KEY_SET_MENSTRUAL_RSP, true);
            put(KEY_GET_WATCH_FACE_SIGN_COMPAT_RSP, true);
            put(KEY_SET_WATCH_FACE_SIGN_RSP, true);
            put(KEY_CHANG_SANG_CALIBRATION_RSP, true);
            put(KEY_SET_STEP_STRIDE_RSP, true);
            put(KEY_SET_ALARM_CLOCK_2_RSP, true);
            put(KEY_GET_ALARM_CLOCK_2_RSP, true);
            put(KEY_GET_HFP_BT_ADDR_RSP, true);
        }
    };

    /**
     * Only KEY_GET_HFP_BT_ADDR_REQ has an entry, 8 * 1000 = 8000. Every other key gets null.
     */
    private static final SparseArrayCompat<Long> waitResponseTimeoutMap = new SparseArrayCompat<Long>() {
        {
            put(KEY_GET_HFP_BT_ADDR_REQ, 8 * 1000L);
        }
    };

    public SettingPkt(byte[] bytes) {
        super(bytes);
    }

    protected SettingPkt(int cmd, int key, boolean isWrite,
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
    protected Long waitResponseTimeoutForKey(int key) {
        // Unlike the other two hooks, this one looks up the key argument rather than getKey(). For
        // example, 0x4B gives 8000 and 0x4C gives null.
        return waitResponseTimeoutMap.get(key);
    }

    @Override
    protected int[] reqRspKeyArray() {
        // For KEY_GET_INFO_REQ_NEW this yields {0x2C, 0x2D}, and for 0x2D itself it yields {0x2D}.
        return reqRspKeyMap.get(getKey());
    }

    @Override
    protected boolean isResponseCmdKeyBy(FunDoPkt other) {
        // Starts from the inherited result and only widens it, so a pair that the base class
        // accepts is never rejected here.
        boolean ret = super.isResponseCmdKeyBy(other);
        // The device answers a system setting request with the sedentary key; accept it as the response.
        if (!ret
                && (getKey() == KEY_SYSTEM_SETING_REQ)
                && (other.getKey() == KEY_SET_SEDENTARY_REQ)) {
            // Logs a warning each time the fallback is taken. For a sedentary packet answering a
            // system request, it prints keys 0x25 for 0x02 0x27.
            Log.w(SettingPkt.class.getSimpleName(),
                    String.format("note: device response 0x%02X for 0x%02X 0x%02X",
                            other.getKey(), CMD, getKey()));
            // The match works one way only: a system setting request (0x27) accepts a sedentary
            // packet (0x25), but not the reverse.
            ret = true;
        }
        return ret;
    }

    public static FunDoPkt.Builder newBuilder() {
        return new FunDoPkt.Builder().setCmd(CMD);
    }
}
