/*
 * Packet tagged with key "GET,11" whose hasNextPkt compares packetCurrent to packetTotal, while
 * shouldWaitOfferRetCmdOnDone tests the same fields directly.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key="GET,11")
public class Get11Pkt extends MtkPkt {
	protected Get11Pkt(byte[] cmdpkt){
		super(cmdpkt);
	}
	protected Get11Pkt(String cmdpkt){
		super(cmdpkt);
	}
	protected Get11Pkt(byte[] cmdpkt, String token){
		super(cmdpkt, token);
	}
	protected Get11Pkt(byte[] cmdpkt, String token, String[] dlmt){
		super(cmdpkt, token, dlmt);
	}
	
	@Override
	protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
		return genReqRspClassArray(Get11Pkt.class);
	}
	
	//largePkt, fields[2] is total count, and fields[3] is the idx; a "|" in fields[2] marks the legacy format
	@Override
	public boolean hasNextPkt(){
		return !(packetCurrent().equals(packetTotal()));
	}

	/**
	 * Falls back to super when fields has three or fewer entries or fields[2] contains "|";
	 * packetCurrent uses the identical test.
	 */
	@Override
	public String packetTotal() {
		if(fields.length > 2){
			if( !fields[2].contains("|")){
				if( fields.length > 3 ){
					return fields[2];
				}
			}
		}
		return super.packetTotal();
	}
	
	@Override
	public String packetCurrent(){
		if(fields.length > 2){
			if( !fields[2].contains("|")){
				if( fields.length > 3 ){
					return fields[3];
				}
			}
		}
		return super.packetCurrent();
	}

	/**
	 * With fields[2]="5", index "2" gives true and "5" gives false, matching hasNextPkt; a "|"
	 * total gives false, other short packets true.
	 */
	@Override
	public boolean shouldWaitOfferRetCmdOnDone() {
		if (fields.length > 2 && fields[2].contains("|")) {//legacy largePkt
			return false;
		}
		return fields.length < 4//singleOrStartPkt
			|| !fields[2].equals(fields[3]);//not yet the last pkt
	}
}
