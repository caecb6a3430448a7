/*
 * Packet class that the factory builds for lines keyed GETNEW then 3. It keeps the base parsing
 * but turns off the size-based wait timeout by returning zero.
 */
package com.valbelia.bluetooth.pkt.mtk;

@KctMtkPkt(key = "GETNEW,3")
public class Getnew3Pkt extends MtkPkt {
    protected Getnew3Pkt(byte[] array_data) {
        super(array_data);
    }

    protected Getnew3Pkt(String string) {
        super(string);
    }

    protected Getnew3Pkt(byte[] array_data, String string) {
        super(array_data, string);
    }

    protected Getnew3Pkt(byte[] array_data, String string, String[] fields) {
        super(array_data, string, fields);
    }

    @Override
    public Long waitResponseTimeout() {
        return 0l;
    }
}
