/*
 * Base packet that holds its raw bytes as a list of fragments, joined into one cached array on
 * demand. Appending a fragment clears the cache, so the next getBytes call rebuilds it. The nested
 * Factory picks a subclass from the first byte and the length of received data.
 */
package com.valbelia.bluetooth.pkt;

import com.valbelia.bluetooth.pkt.FunDo.FirmwarePkt;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Pkt {

    protected final static AtomicInteger seqGenerator = new AtomicInteger(); // 包序号生成器，溢出后重新从最小值开始重复

    protected final List<byte[]> dataList = new ArrayList<>();

    /**
     * Cached concatenation of dataList; null means getBytes must rebuild it.
     */
    protected byte[] raw;

    protected Boolean needResponse;

    protected Long waitResponseTimeout;

    protected Pkt() {
    }

    public Pkt(List<byte[]> dataList) {
        this.dataList.addAll(dataList);
    }

    public Pkt(byte[] data) {
        this.raw = data;
        // A null array leaves both raw and the list empty, so getBytes later returns a zero-length
        // array.
        if (data != null) {
            this.dataList.add(data);
        }
    }

    protected List<byte[]> getDataList() {
        return this.dataList;
    }

    public synchronized void append(byte[] data) {
        this.raw = null;
        this.dataList.add(data);
    }

    public void setNeedResponse(boolean needResponse) {
        this.needResponse = needResponse;
    }

    public boolean needResponse() {
        // An unset value counts as false.
        return this.needResponse != null && this.needResponse;
    }

    public void setWaitResponseTimeout(Long waitResponseTimeout) {
        this.waitResponseTimeout = waitResponseTimeout;
    }

    public Long waitResponseTimeout() {
        return this.waitResponseTimeout;
    }

    synchronized
    public byte[] getBytes() {
        if (this.raw != null) {
            return this.raw;
        }
        if(this.dataList.isEmpty()) {
            return this.raw = new byte[0];
        }
        int length = 0;
        for(byte[] data : this.dataList) {
            length += data.length;
        }
        // Example: fragments of 3 and 5 bytes give an 8-byte array, with the second fragment
        // copied in at offset 3.
        this.raw = new byte[length];
        int offset = 0;
        for(int i = 0; i < this.dataList.size(); i++) {
            byte[] data = this.dataList.get(i);
            System.arraycopy(data, 0, raw, offset, data.length);
            offset += data.length;
        }
        return this.raw;
    }

    public boolean hasNextPkt() {
        return false;
    }

    public boolean isResponseBy(Pkt pkt) {
        return false;
    }

    public static class Factory {

        public static Pkt valueOf(byte[] raw) {
            return valueOf(raw, false);
        }

        public static Pkt valueOf(byte[] raw, boolean isFailFast) {
            // raw must hold at least one byte, because raw[0] is read before any length check. A
            // 0xBA packet shorter than 13 bytes, or a 1-byte 0xAB packet, falls through to a plain
            // Pkt. isFailFast is passed on only for the 0xBA route.
            if(raw[0] == (byte) 0xBA && raw.length >= 13) {
                return FunDoPkt.Factory.valueOf(raw, isFailFast);
            } else if(raw[0] == (byte) 0xAB && raw.length >= 2) {
                return new FirmwarePkt.FileTransmitFramePkt(raw);
            } else {
                return new Pkt(raw);
            }
        }
    }

}
