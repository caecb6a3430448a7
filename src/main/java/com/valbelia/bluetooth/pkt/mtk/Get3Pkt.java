/*
 * Packet tagged with key "GET,3" that forwards each of its four constructors unchanged to MtkPkt
 * and passes only its own class to genReqRspClassArray.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key="GET,3")
public class Get3Pkt extends MtkPkt {
	protected Get3Pkt(byte[] cmdpkt){
		super(cmdpkt);
	}
	protected Get3Pkt(String cmdpkt){
		super(cmdpkt);
	}
	protected Get3Pkt(byte[] cmdpkt, String token){
		super(cmdpkt, token);
	}
	protected Get3Pkt(byte[] cmdpkt, String token, String[] dlmt){
		super(cmdpkt, token, dlmt);
	}
	
	@Override
	protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
		return genReqRspClassArray(Get3Pkt.class);
	}
}
