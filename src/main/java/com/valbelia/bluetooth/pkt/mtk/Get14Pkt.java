/*
 * Packet that forwards each of its four constructors unchanged to MtkPkt and overrides
 * makeReqRspClassArray to pass only its own class to genReqRspClassArray.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class Get14Pkt extends MtkPkt {
	protected Get14Pkt(byte[] cmdpkt){
		super(cmdpkt);
	}
	protected Get14Pkt(String cmdpkt){
		super(cmdpkt);
	}
	protected Get14Pkt(byte[] cmdpkt, String token){
		super(cmdpkt, token);
	}
	protected Get14Pkt(byte[] cmdpkt, String token, String[] dlmt){
		super(cmdpkt, token, dlmt);
	}
	
	@Override
	protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
		return genReqRspClassArray(Get14Pkt.class);
	}
}
