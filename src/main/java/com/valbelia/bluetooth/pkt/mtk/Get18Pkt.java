package com.valbelia.bluetooth.pkt.mtk;

/**
 * This class has no KctMtkPkt key. Its layout is shifted by one from Get11Pkt: total is in
 * fields[3] and index in fields[4].
 */
public class Get18Pkt extends MtkPkt {
	protected Get18Pkt(byte[] cmdpkt){
		super(cmdpkt);
	}
	protected Get18Pkt(String cmdpkt){
		super(cmdpkt);
	}
	protected Get18Pkt(byte[] cmdpkt, String token){
		super(cmdpkt, token);
	}
	protected Get18Pkt(byte[] cmdpkt, String token, String[] dlmt){
		super(cmdpkt, token, dlmt);
	}
	
	@Override
	protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
		return genReqRspClassArray(Get18Pkt.class);
	}
	
	
	//largePkt, fields[3] is total count, and fields[4] is the idx; a "|" in fields[3] marks the legacy format
	@Override
	public boolean hasNextPkt(){
		return !(packetCurrent().equals(packetTotal()));
	}

	@Override
	public String packetTotal() {
		if(fields.length > 3){
			if( !fields[3].contains("|")){
				if( fields.length > 4 ){
					return fields[3];
				}
			}
		}
		return super.packetTotal();
	}
	
	@Override
	public String packetCurrent(){
		if(fields.length > 3){
			if( !fields[3].contains("|")){
				if( fields.length > 4 ){
					return fields[4];
				}
			}
		}
		return super.packetCurrent();
	}

	@Override
	public boolean shouldWaitOfferRetCmdOnDone() {
		if (fields.length > 3 && fields[3].contains("|")) {//legacy largePkt
			return false;
		}
		return fields.length < 5 //singleOrStartPkt
			|| !fields[3].equals(fields[4]);//not yet the last pkt
	}
}
