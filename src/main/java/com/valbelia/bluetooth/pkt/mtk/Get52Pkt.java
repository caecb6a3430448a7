/*
 * Packet that forwards each of its four constructors unchanged to MtkPkt and overrides
 * makeReqRspClassArray to pass only its own class to genReqRspClassArray.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class Get52Pkt extends MtkPkt {
	protected Get52Pkt(byte[] cmdpkt){
		super(cmdpkt);
	}
	protected Get52Pkt(String cmdpkt){
		super(cmdpkt);
	}
	protected Get52Pkt(byte[] cmdpkt, String token){
		super(cmdpkt, token);
	}
	protected Get52Pkt(byte[] cmdpkt, String token, String[] dlmt){
		super(cmdpkt, token, dlmt);
	}
	
	@Override
	protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
		return genReqRspClassArray(Get52Pkt.class);
	}
}
