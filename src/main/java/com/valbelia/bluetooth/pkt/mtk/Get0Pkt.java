/*
 * Packet tagged with key "GET,0" that forwards each of its four constructors unchanged to MtkPkt
 * and passes only its own class to genReqRspClassArray.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key="GET,0")
public class Get0Pkt extends MtkPkt {
	protected Get0Pkt(byte[] cmdpkt){
		super(cmdpkt);
	}
	protected Get0Pkt(String cmdpkt){
		super(cmdpkt);
	}
	protected Get0Pkt(byte[] cmdpkt, String token){
		super(cmdpkt, token);
	}
	protected Get0Pkt(byte[] cmdpkt, String token, String[] dlmt){
		super(cmdpkt, token, dlmt);
	}
	
	@Override
	protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
		return genReqRspClassArray(Get0Pkt.class);
	}
}
