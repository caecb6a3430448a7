/*
 * Packet type for command 0x16, covering dial queries, dial operations, compat-info queries and
 * face push requests. Four keys are flagged as responses, and each request key maps to the keys
 * that may answer it. Response wait times come from a timeout table; for the operation request,
 * the lookup in that table also depends on the payload.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

/**
 * 时钟表盘
 */
public class ClockDialPkt extends FunDoPkt {

	// CMD
	public static final int CMD = 0x16;

	// KEY
	/** 询问表盘信息 */
	public static final int KEY_INQUIRE_INFO_REQ = 0x01;
	public static final int KEY_INQUIRE_INFO_RSP = 0x02;
    /**
     * These INQUIRE_INFO values reuse the numbers 0x00 to 0x03 of the key constants, but the
     * lookups in this class do not use them.
     */
    public static final int KEY_INQUIRE_INFO_LIST = 0x01;
    public static final int KEY_INQUIRE_INFO_DATA_ID_STATUS = 0x00;
    public static final int KEY_INQUIRE_INFO_CUSTOM = 0x02;
    public static final int KEY_INQUIRE_INFO_BACKGROUND = 0x03; //表盘背景

	/** 取消询问表盘信息 */
	public static final int KEY_CANCEL_REQ = 0x05;
	
	
	public static final int KEY_OPT_REQ = 0x03;
	public static final int KEY_OPT_RSP = 0x04;
    public static final int KEY_OPT_DATA_ID_SWITCH_TO = 0x00; //type
    public static final int KEY_OPT_DATA_ID_DELETE = 0x01;
    public static final int KEY_OPT_DATA_ID_PUSH_BACKGROUND = 0x02; //表盘背景发送
    public static final int KEY_OPT_DATA_ID_PUSH_DIAL = 0x03; //dial/id dailid
    public static final int KEY_OPT_DATA_ID_DELETE_BACKGROUND = 0x04; //表盘背景删除


	public static final int KEY_GET_COMPAT_INFO_REQ = 0x06;
	public static final int KEY_GET_COMPAT_INFO_RSP = 0x07;

	/**
	 * 请求推送时钟表盘
	 */
	public static final int KEY_REQUEST_PUSH_FACE_REQ = 0x08;
	public static final int KEY_REQUEST_PUSH_FACE_RSP = 0x09;

	public ClockDialPkt(byte[] raw) {
		super(raw);
	}

	protected ClockDialPkt(int cmd, int key, boolean isRequest, boolean isResponse, boolean needResponse, Integer id, byte[] payload, Boolean isRsp, Long waitResponseTimeout) {
		super(cmd, key, isRequest, isResponse, needResponse, id, payload, isRsp, waitResponseTimeout);
	}

	private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
		{
			put(KEY_INQUIRE_INFO_RSP, true);
			put(KEY_OPT_RSP, true);
			put(KEY_GET_COMPAT_INFO_RSP, true);
			put(KEY_REQUEST_PUSH_FACE_RSP, true);
		}
	};

	@Override
	protected boolean whetherResponse() {
		return isRspKeyMap.get(this.getKey(), false);
	}

	@Override
	protected Long waitResponseTimeoutForKey(int key) {
		if (key == KEY_OPT_REQ) {
			// 操作类型(payload第二字节)并入key的高位
			byte[] payload = getPayload();
			// Byte 1 of the payload goes into bits 8 to 15 of the lookup key. Example: payload
			// byte 1 = 0x01 (KEY_OPT_DATA_ID_DELETE) gives 0x03 | 0x100 = 0x103, which maps to
			// 20000 ms. Byte 0x00, or a payload under 2 bytes, leaves 0x03 and gives 6000 ms. Byte
			// 0x02 gives 0x203, which has no entry, so null is returned.
			key |= (payload.length >= 2 ? payload[1] & 0xFF : 0) << 8;
		}
		return waitResponseTimeoutMap.get(key);
	}

	private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
		{
			// Besides its own response key, a dial info request also accepts
			// KEY_GET_COMPAT_INFO_RSP as an answer.
			put(KEY_INQUIRE_INFO_REQ, new int[]{KEY_INQUIRE_INFO_REQ, KEY_INQUIRE_INFO_RSP, KEY_GET_COMPAT_INFO_RSP});
			put(KEY_OPT_REQ, new int[]{KEY_OPT_REQ, KEY_OPT_RSP});
			put(KEY_CANCEL_REQ, new int[]{KEY_CANCEL_REQ});
			put(KEY_GET_COMPAT_INFO_REQ, new int[]{KEY_GET_COMPAT_INFO_REQ, KEY_GET_COMPAT_INFO_RSP});
			put(KEY_REQUEST_PUSH_FACE_REQ, new int[]{KEY_REQUEST_PUSH_FACE_REQ, KEY_REQUEST_PUSH_FACE_RSP});
		}
	};

	private static final SparseArrayCompat<Long> waitResponseTimeoutMap = new SparseArrayCompat<Long>() {
		{
			put(KEY_INQUIRE_INFO_REQ, 5000L); // 5秒
			put(KEY_REQUEST_PUSH_FACE_REQ, 6000L);
			put(KEY_OPT_REQ, 6000L);
			put(KEY_OPT_REQ | (KEY_OPT_DATA_ID_DELETE << 8), 20000L);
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
