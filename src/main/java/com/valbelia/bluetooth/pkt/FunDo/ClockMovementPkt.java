/*
 * Packet type for command 0x10. Only KEY_SET expects an answer, and either a reject key or an
 * accept key may answer it. Both of those keys are flagged as responses, while KEY_ENTER and
 * KEY_GET_STATUS are paired only with themselves.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class ClockMovementPkt extends FunDoPkt {

	// CMD
	public static final int CMD = 0x10;

	// KEY
	public static final int KEY_ENTER = 0x01;
	public static final int KEY_SET = 0x02;
    public static final int KEY_ON_REJECT = 0x03;
    public static final int KEY_ON_ACCEPT = 0x04;
	public static final int KEY_GET_STATUS = 0x05;
	
	public ClockMovementPkt(byte[] raw) {
		super(raw);
	}
	
	protected ClockMovementPkt(int cmd, int key, boolean isRequest, boolean isResponse, boolean needResponse, Integer id, byte[] payload, Boolean isRsp, Long waitResponseTimeout) {
		super(cmd, key, isRequest, isResponse, needResponse, id, payload, isRsp, waitResponseTimeout);
	}

	private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
		{
            // Reject and accept are both responses, so whetherResponse is true for either one and
            // false for every other key.
            put(KEY_ON_REJECT, true);
            put(KEY_ON_ACCEPT, true);
		}
	};

	@Override
	protected boolean whetherResponse() {
		return isRspKeyMap.get(this.getKey(), false);
	}


    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            put(KEY_ENTER, new int[]{KEY_ENTER});
            // KEY_SET is listed first, then both possible outcome keys.
            put(KEY_SET, new int[]{KEY_SET, KEY_ON_REJECT, KEY_ON_ACCEPT});
            put(KEY_GET_STATUS, new int[]{KEY_GET_STATUS});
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
