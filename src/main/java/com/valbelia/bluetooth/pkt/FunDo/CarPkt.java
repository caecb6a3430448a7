/*
 * Packet type for command 0x15 with one request/response pair, in which key 0x01 asks and key 0x02
 * answers.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

/**
 * 车钥匙
 */
public class CarPkt extends FunDoPkt {

	public static final int CMD = 0x15;

    public static final int KEY_ON_QUERY_DATA_REQ = 0x01;
    public static final int KEY_ON_QUERY_DATA_RSP = 0x02;
	
	public CarPkt(byte[] raw) {
        super(raw);
	}
	
	protected CarPkt(int cmd, int key, boolean isRequest, boolean isResponse, boolean needResponse, Integer id, byte[] payload, Boolean isRsp, Long waitResponseTimeout) {
		super(cmd, key, isRequest, isResponse, needResponse, id, payload, isRsp, waitResponseTimeout);
	}

	private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {
		{
            // Only the answer key counts as a response; the request key and any unknown key fall
            // back to false in whetherResponse.
            put(KEY_ON_QUERY_DATA_RSP, true);
		}
	};

	@Override
	protected boolean whetherResponse() {
		return isRspKeyMap.get(this.getKey(), false);
	}


    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {
        {
            // The request key comes first, followed by the key that answers it; keys not mapped
            // here make reqRspKeyArray return null.
            put(KEY_ON_QUERY_DATA_REQ, new int[]{KEY_ON_QUERY_DATA_REQ, KEY_ON_QUERY_DATA_RSP});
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
