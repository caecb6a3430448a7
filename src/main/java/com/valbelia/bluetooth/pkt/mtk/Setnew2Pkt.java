/*
 * Defines the MtkPkt subtype keyed "SETNEW,2", whose log text lists at most its first six fields
 * and is cached after it is first built.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key = "SETNEW,2")
public class Setnew2Pkt extends MtkPkt {
	
	/**
	 * Null until logString first runs, then holds the text it built.
	 */
	private String logStr = null;
	
    protected Setnew2Pkt(String packetStr) {
		super(packetStr);
	}

	protected Setnew2Pkt(byte[] packetBytes) {
        super(packetBytes);
    }

    protected Setnew2Pkt(byte[] packetBytes, String packetStr) {
        super(packetBytes, packetStr);
    }

    protected Setnew2Pkt(byte[] packetBytes, String packetStr, String[] fields) {
        super(packetBytes, packetStr, fields);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends MtkPkt>[] makeReqRspClassArray() {
        return genReqRspClassArray(RetSetnew2Pkt.class);
    }
    
    //日志只打印前几个字段
    @Override
    public String logString() {
		// Built only on the first call, so later changes to fields never show up; fields {"A","B"}
		// yield "send: A,B,...".
		if (null == logStr) {
			StringBuilder sb = new StringBuilder("send: ");
			for (int i = 0; i < 6 && i < fields.length; i++) {
				sb.append(fields[i]).append(",");
			}
			sb.append("...");
			logStr = sb.toString();
		}
		return logStr;
	}
}
