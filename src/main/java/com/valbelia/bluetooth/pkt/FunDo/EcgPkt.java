/*
 * Packet type for command 0x11. Six keys are flagged as responses, and the start and history-sync
 * requests map to the keys that answer them. When a start packet has no explicit response flag,
 * adjust makes it a non-response that needs no reply.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

/**
 * 心电
 */
public class EcgPkt extends FunDoPkt {

	// CMD
	public static final int CMD = 0x11;

	// KEY
    public static final int KEY_START = 0x01;
	public static final int KEY_ON_START = 0x02;
	public static final int KEY_CONFIGURATION = 0x03;
	public static final int KEY_CONTENT = 0x04;
	public static final int KEY_HISTORY_CONTENT = 0x05;
	/**
	 * The EXAMIN keys appear in neither map, so they are not responses and reqRspKeyArray returns
	 * null for them.
	 */
	public static final int KEY_EXAMIN_START = 0x06;
	public static final int KEY_EXAMIN_VALUE = 0x07;
	public static final int KEY_EXAMIN_FINISH = 0x08;


	public static final int KEY_SYNC_HISTORY_REQ = 0x09;
	public static final int KEY_SYNC_HISTORY_RSP = 0x0a;
	public static final int KEY_ON_LIFEON_ECG_CONTENT = 0x0b;
	
	public EcgPkt(byte[] raw) {
		super(raw);
	}
	
	protected EcgPkt(int cmd, int key, boolean isRequest, boolean isResponse, boolean needResponse, Integer id, byte[] payload, Boolean isRsp, Long waitResponseTimeout) {
		super(cmd, key, isRequest, isResponse, needResponse, id, payload, isRsp, waitResponseTimeout);
	}

	private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
		{
			put(KEY_ON_START, true);
			put(KEY_CONFIGURATION, true);
			put(KEY_CONTENT, true);
			put(KEY_HISTORY_CONTENT, true);

			put(KEY_SYNC_HISTORY_RSP, true);
			put(KEY_ON_LIFEON_ECG_CONTENT, true);
		}
	};

	@Override
	protected boolean whetherResponse() {
		return isRspKeyMap.get(this.getKey(), false);
	}

	private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
		{
			put(KEY_START, new int[]{KEY_START, KEY_ON_START});
			/* 两个响应包都属于请求为KEY_SYNC_HISTORY_REQ的包 */
			put(KEY_SYNC_HISTORY_REQ, new int[]{KEY_SYNC_HISTORY_REQ, KEY_SYNC_HISTORY_RSP, KEY_ON_LIFEON_ECG_CONTENT});
		}
	};

	@Override
	protected int[] reqRspKeyArray() {
		return reqRspKeyMap.get(getKey());
	}

	@Override
	protected void adjust(Boolean isRsp) {
		// This branch runs only when no explicit isRsp was given; a caller-supplied value, or any
		// other key, goes to the superclass logic. Example: key 0x01 with isRsp null ends with
		// isRsp false and needResponse false.
		if (isRsp == null && getKey() == KEY_START) {
			this.isRsp = false; // KEY_START类型的包默认不是响应, 也不需要回复
			needResponse = false;
		} else {
			super.adjust(isRsp);
		}
	}

	public static Builder newBuilder() {
		return new Builder().setCmd(CMD);
	}



}
