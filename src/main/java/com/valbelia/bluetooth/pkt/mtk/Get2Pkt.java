/*
 * Packet tagged with key "GET,2" that forwards each of its four constructors unchanged to MtkPkt
 * and passes only its own class to genReqRspClassArray.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key="GET,2")
public class Get2Pkt extends MtkPkt {
	protected Get2Pkt(byte[] cmdpkt){
		super(cmdpkt);
	}
	protected Get2Pkt(String cmdpkt){
		super(cmdpkt);
	}
	protected Get2Pkt(byte[] cmdpkt, String token){
		super(cmdpkt, token);
	}
	protected Get2Pkt(byte[] cmdpkt, String token, String[] dlmt){
		super(cmdpkt, token, dlmt);
	}
	
	@Override
	protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
		return genReqRspClassArray(Get2Pkt.class);
	}
}
