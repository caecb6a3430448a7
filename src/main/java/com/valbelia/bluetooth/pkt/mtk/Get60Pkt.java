/*
 * Packet that forwards each of its four constructors unchanged to MtkPkt and overrides
 * makeReqRspClassArray to pass only its own class to genReqRspClassArray.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class Get60Pkt extends MtkPkt {
	protected Get60Pkt(byte[] cmdpkt){
		super(cmdpkt);
	}
	protected Get60Pkt(String cmdpkt){
		super(cmdpkt);
	}
	protected Get60Pkt(byte[] cmdpkt, String token){
		super(cmdpkt, token);
	}
	protected Get60Pkt(byte[] cmdpkt, String token, String[] dlmt){
		super(cmdpkt, token, dlmt);
	}
	
	@Override
	protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
		return genReqRspClassArray(Get60Pkt.class);
	}
}
