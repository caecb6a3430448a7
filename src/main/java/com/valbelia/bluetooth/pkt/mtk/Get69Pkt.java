/*
 * Packet that forwards each of its four constructors unchanged to MtkPkt and overrides
 * makeReqRspClassArray to pass only its own class to genReqRspClassArray.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class Get69Pkt extends MtkPkt {
	protected Get69Pkt(byte[] cmdpkt){
		super(cmdpkt);
	}
	protected Get69Pkt(String cmdpkt){
		super(cmdpkt);
	}
	protected Get69Pkt(byte[] cmdpkt, String token){
		super(cmdpkt, token);
	}
	protected Get69Pkt(byte[] cmdpkt, String token, String[] dlmt){
		super(cmdpkt, token, dlmt);
	}
	
	@Override
	protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
		return genReqRspClassArray(Get69Pkt.class);
	}
}
