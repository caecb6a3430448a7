/*
 * Packet tagged with key "GET,10" that forwards each of its four constructors unchanged to MtkPkt
 * and passes only its own class to genReqRspClassArray.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key="GET,10")
public class Get10Pkt extends MtkPkt {
	protected Get10Pkt(byte[] cmdpkt){
		super(cmdpkt);
	}
	protected Get10Pkt(String cmdpkt){
		super(cmdpkt);
	}
	protected Get10Pkt(byte[] cmdpkt, String token){
		super(cmdpkt, token);
	}
	protected Get10Pkt(byte[] cmdpkt, String token, String[] dlmt){
		super(cmdpkt, token, dlmt);
	}
	
	@Override
	protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
		return genReqRspClassArray(Get10Pkt.class);
	}
}
