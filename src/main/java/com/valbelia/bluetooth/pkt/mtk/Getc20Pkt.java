/*
 * Packet that forwards each of its four constructors unchanged to MtkPkt and overrides
 * makeReqRspClassArray to pass only its own class to genReqRspClassArray.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class Getc20Pkt extends MtkPkt {
	protected Getc20Pkt(byte[] cmdpkt){
		super(cmdpkt);
	}
	protected Getc20Pkt(String cmdpkt){
		super(cmdpkt);
	}
	protected Getc20Pkt(byte[] cmdpkt, String token){
		super(cmdpkt, token);
	}
	protected Getc20Pkt(byte[] cmdpkt, String token, String[] dlmt){
		super(cmdpkt, token, dlmt);
	}
	
	@Override
	protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
		return genReqRspClassArray(Getc20Pkt.class);
	}
}
