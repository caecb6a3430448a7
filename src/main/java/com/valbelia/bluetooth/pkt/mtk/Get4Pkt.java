/*
 * Packet tagged with key "GET,4" that forwards each of its four constructors unchanged to MtkPkt
 * and passes only its own class to genReqRspClassArray.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key="GET,4")
public class Get4Pkt extends MtkPkt {
	protected Get4Pkt(byte[] cmdpkt){
		super(cmdpkt);
	}
	protected Get4Pkt(String cmdpkt){
		super(cmdpkt);
	}
	protected Get4Pkt(byte[] cmdpkt, String token){
		super(cmdpkt, token);
	}
	protected Get4Pkt(byte[] cmdpkt, String token, String[] dlmt){
		super(cmdpkt, token, dlmt);
	}
	
	@Override
	protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
		return genReqRspClassArray(Get4Pkt.class);
	}
}
