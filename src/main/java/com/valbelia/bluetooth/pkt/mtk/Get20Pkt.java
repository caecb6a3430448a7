/*
 * Packet whose genReqRspClassArray call lists both Get20Pkt and Get100Pkt, and whose paging reads
 * fields[2] and fields[3] once fields has more than three entries, with no "|" legacy check.
 */
package com.valbelia.bluetooth.pkt.mtk;

public class Get20Pkt extends MtkPkt {
	protected Get20Pkt(byte[] cmdpkt){
		super(cmdpkt);
	}
	protected Get20Pkt(String cmdpkt){
		super(cmdpkt);
	}
	protected Get20Pkt(byte[] cmdpkt, String token){
		super(cmdpkt, token);
	}
	protected Get20Pkt(byte[] cmdpkt, String token, String[] dlmt){
		super(cmdpkt, token, dlmt);
	}
	
	@Override
	protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
		return genReqRspClassArray(Get20Pkt.class,Get100Pkt.class);
	}
	
	//largePkt, fields[2] is total count, and fields[3] is the idx
	@Override
	public boolean hasNextPkt(){
		return !(packetCurrent().equals(packetTotal()));
	}
	
	@Override
	public String packetTotal() {
		if(fields.length > 3){
			return fields[2];
		}
		return super.packetTotal();
	}
	
	@Override
	public String packetCurrent(){
		if(fields.length > 3){
			return fields[3];
		}
		return super.packetCurrent();
	}

	/**
	 * Example: fields[2]="3", fields[3]="3" returns false and hasNextPkt is also false; "3","1"
	 * returns true for both.
	 */
	@Override
	public boolean shouldWaitOfferRetCmdOnDone() {
		return fields.length<4//no total/idx fields
				|| !fields[2].equals(fields[3]);//not yet the last pkt
	}
}
