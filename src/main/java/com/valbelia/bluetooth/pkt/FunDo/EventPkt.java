/*
 * Packet type for command 0x0D, carrying gesture, call, media and SOS event keys. No key is
 * flagged as a response, and only the SOS cancel key has a request/response entry. For that key,
 * adjust also sets a fixed outcome.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

/**
 * 事件
 */
public class EventPkt extends FunDoPkt {

	// CMD
	public static final int CMD = 0x0D;

	// KEY
	public static final int KEY_ON_GESTURE_CONF = 0x01;

	/**
     * 拒接
     */
    public static final int KEY_ON_REJECT_CALL = 0x02;

    /**
     * 接听
     */
    public static final int KEY_ON_ANSWER_CALL = 0x03;

	/**
	 * 音乐操作
	 */
    public static final int KEY_ON_MEDIA_PREVIOUS = 0x06;
    /**
     * The media keys are not in numeric order: play and pause use 0x04 and 0x05, which come before
     * previous at 0x06.
     */
    public static final int KEY_ON_MEDIA_NEXT = 0x07;
    public static final int KEY_ON_MEDIA_VOLUME_UP = 0x08;
    public static final int KEY_ON_MEDIA_VOLUME_DOWN = 0x09;
    public static final int KEY_ON_MEDIA_PLAY = 0x04;
    public static final int KEY_ON_MEDIA_PAUSE = 0x05;

	/**
     * SOS
     */
    public static final int KEY_ON_SOS = 0x0A;
    public static final int KEY_ON_SOS_CANCEL = 0x0B;

	public EventPkt(byte[] raw) {
		super(raw);
	}
	
	protected EventPkt(int cmd, int key, boolean isRequest, boolean isResponse, boolean needResponse, Integer id, byte[] payload, Boolean isRsp, Long waitResponseTimeout) {
		super(cmd, key, isRequest, isResponse, needResponse, id, payload, isRsp, waitResponseTimeout);
	}

	/**
	 * Empty, so whetherResponse is false for every event key.
	 */
	private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
	};

	@Override
	protected boolean whetherResponse() {
		return isRspKeyMap.get(this.getKey(), false);
	}

	private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
		{
			put(KEY_ON_SOS_CANCEL, new int[] { KEY_ON_SOS_CANCEL });
		}
	};

	@Override
	protected int[] reqRspKeyArray() {
		return reqRspKeyMap.get(getKey());
	}

	@Override
	protected void adjust(Boolean isRsp) {
		// With no explicit isRsp, an SOS cancel packet is forced to be a non-response that needs
		// no reply; every other case is left to the superclass.
		if (isRsp == null && getKey() == KEY_ON_SOS_CANCEL) {
			this.isRsp = false; // KEY_ON_SOS_CANCEL类型的事件包默认不是响应, 也不需要回复
			needResponse = false;
		} else {
			super.adjust(isRsp);
		}
	}

	public static Builder newBuilder() {
		return new Builder().setCmd(CMD);
	}
	
}
