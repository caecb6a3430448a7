/*
 * Packet tagged with key "GETNEW,1" that forwards each of its four constructors unchanged to
 * MtkPkt and passes its own class to genReqRspClassArray.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key="GETNEW,1")
public class Getnew1Pkt extends MtkPkt {
	protected Getnew1Pkt(byte[] cmdpkt){
		super(cmdpkt);
	}
	protected Getnew1Pkt(String cmdpkt){
		super(cmdpkt);
	}
	protected Getnew1Pkt(byte[] cmdpkt, String token){
		super(cmdpkt, token);
	}
	protected Getnew1Pkt(byte[] cmdpkt, String token, String[] dlmt){
		super(cmdpkt, token, dlmt);
	}
	
	@Override
	protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
		return genReqRspClassArray(Getnew1Pkt.class);
	}
}
