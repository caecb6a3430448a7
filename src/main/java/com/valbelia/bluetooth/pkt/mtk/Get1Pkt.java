/*
 * Packet tagged with key "GET,1" that forwards each of its four constructors unchanged to MtkPkt
 * and passes only its own class to genReqRspClassArray.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key="GET,1")
public class Get1Pkt extends MtkPkt {
	protected Get1Pkt(byte[] cmdpkt){
		super(cmdpkt);
	}
	protected Get1Pkt(String cmdpkt){
		super(cmdpkt);
	}
	protected Get1Pkt(byte[] cmdpkt, String token){
		super(cmdpkt, token);
	}
	protected Get1Pkt(byte[] cmdpkt, String token, String[] dlmt){
		super(cmdpkt, token, dlmt);
	}
	
	@Override
	protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
		return genReqRspClassArray(Get1Pkt.class);
	}
}
