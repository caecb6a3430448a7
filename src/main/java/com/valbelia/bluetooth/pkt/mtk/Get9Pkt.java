/*
 * Packet tagged with key "GET,9" that forwards each of its four constructors unchanged to MtkPkt
 * and passes only its own class to genReqRspClassArray.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key="GET,9")
public class Get9Pkt extends MtkPkt {
	protected Get9Pkt(byte[] cmdpkt){
		super(cmdpkt);
	}
	protected Get9Pkt(String cmdpkt){
		super(cmdpkt);
	}
	protected Get9Pkt(byte[] cmdpkt, String token){
		super(cmdpkt, token);
	}
	protected Get9Pkt(byte[] cmdpkt, String token, String[] dlmt){
		super(cmdpkt, token, dlmt);
	}
	
	@Override
	protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
		return genReqRspClassArray(Get9Pkt.class);
	}
}
