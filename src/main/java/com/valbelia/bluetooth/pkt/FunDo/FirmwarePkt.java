/*
 * Defines the packets for FunDo command 0x01, which covers firmware update: key constants, which
 * keys count as replies, and which reply key answers each request key. Both lookup tables are
 * static and shared by every instance. The overridden hooks look them up with the packet's own
 * key. File content is sent outside this framing, in FileTransmitFramePkt, whose bytes are a 0xAB
 * mark, a one-byte sequence number and then the frame body.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

import com.valbelia.bluetooth.pkt.Pkt;

public class FirmwarePkt extends FunDoPkt {
    public static final int CMD = 0x01;

    public static final int KEY_START_DFU_REQ = 0x10;
    public static final int KEY_START_DFU_RSP = 0x11;
    public static final int KEY_FIRMWARE_INFO_REQ = 0x12;
    public static final int KEY_FIRMWARE_INFO_RSP = 0x13;
    public static final int KEY_COMPAT_INFO_REQ = 0x14;
    public static final int KEY_COMPAT_INFO_RSP = 0x15;
    public static final int KEY_ALGO_VER_INFO_REQ = 0x16;
    public static final int KEY_ALGO_VER_INFO_RSP = 0x17;

    /**
     * This key has no reply constant: it is not in isRspKeyMap, and its entry in reqRspKeyMap
     * holds only itself.
     */
    public static final int KEY_GET_DFU_WAY=0x1e;

    /** 0x18(KEY_FILE_TRANSMIT_START_REQ) 发送升级文件的开始信息 */
    public static final int KEY_FILE_TRANSMIT_START_REQ = 0x18;
    /** 0x19(KEY_FILE_TRANSMIT_START_RSP) 升级文件传输开始的应答 */
    public static final int KEY_FILE_TRANSMIT_START_RSP = 0x19;
    /** 0x1a(KEY_FILE_TRANSMIT_GROUP_CHECKSUM_REQ) 读取到一组数据后，通知此组数据的校验码*/
    public static final int KEY_FILE_TRANSMIT_GROUP_CHECKSUM_REQ = 0x1a;
    /** 0x1b(KEY_FILE_TRANSMIT_GROUP_CHECKSUM_RSP) 当前组校验的应答 */
    public static final int KEY_FILE_TRANSMIT_GROUP_CHECKSUM_RSP = 0x1b;
    /** 0x1c(KEY_FILE_TRANSMIT_FILE_CHECKSUM_REQ) 文件传输结束后，通知整个文件的校验码 */
    public static final int KEY_FILE_TRANSMIT_FILE_CHECKSUM_REQ = 0x1c;
    /** 0x1d(KEY_FILE_TRANSMIT_FILE_CHECKSUM_RSP) 文件校验的应答 */
    public static final int KEY_FILE_TRANSMIT_FILE_CHECKSUM_RSP = 0x1d;


    /**
     * whetherResponse looks the current key up here. Any key not listed, including every request
     * key and KEY_GET_DFU_WAY, counts as not a response.
     */
    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {{
        put(KEY_START_DFU_RSP, true);
        put(KEY_FIRMWARE_INFO_RSP, true);
        put(KEY_COMPAT_INFO_RSP, true);
        put(KEY_ALGO_VER_INFO_RSP, true);

        put(KEY_FILE_TRANSMIT_START_RSP, true);
        put(KEY_FILE_TRANSMIT_GROUP_CHECKSUM_RSP, true);
        put(KEY_FILE_TRANSMIT_FILE_CHECKSUM_RSP, true);
    }};

    /**
     * Each request key maps to a pair {request, reply}. Reply keys have no entry, so
     * reqRspKeyArray returns null for them.
     */
    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {{
        put(KEY_START_DFU_REQ, new int[]{KEY_START_DFU_REQ, KEY_START_DFU_RSP});
        put(KEY_FIRMWARE_INFO_REQ, new int[]{KEY_FIRMWARE_INFO_REQ, KEY_FIRMWARE_INFO_RSP});
        put(KEY_COMPAT_INFO_REQ, new int[]{KEY_COMPAT_INFO_REQ, KEY_COMPAT_INFO_RSP});
        put(KEY_ALGO_VER_INFO_REQ, new int[]{KEY_ALGO_VER_INFO_REQ, KEY_ALGO_VER_INFO_RSP});

        put(KEY_FILE_TRANSMIT_START_REQ, new int[]{KEY_FILE_TRANSMIT_START_REQ, KEY_FILE_TRANSMIT_START_RSP});
        put(KEY_FILE_TRANSMIT_GROUP_CHECKSUM_REQ, new int[]{KEY_FILE_TRANSMIT_GROUP_CHECKSUM_REQ, KEY_FILE_TRANSMIT_GROUP_CHECKSUM_RSP});
        put(KEY_FILE_TRANSMIT_FILE_CHECKSUM_REQ, new int[]{KEY_FILE_TRANSMIT_FILE_CHECKSUM_REQ, KEY_FILE_TRANSMIT_FILE_CHECKSUM_RSP});
        put(KEY_GET_DFU_WAY,new int[]{KEY_GET_DFU_WAY});
    }};

    public FirmwarePkt(byte[] data) {
        super(data);
    }

    protected FirmwarePkt(int cmd, int key, boolean withValue, boolean response, boolean copyParams, Integer allLen, byte[] allDatas, Boolean isCopy, Long interval) {
        super(cmd, key, withValue, response, copyParams, allLen, allDatas, isCopy, interval);
    }

    @Override
    protected boolean whetherResponse() {
        // The false default makes unknown keys read as requests instead of throwing or returning
        // null.
        return isRspKeyMap.get(getKey(), false);
    }

    @Override
    protected int[] reqRspKeyArray() {
        return reqRspKeyMap.get(getKey());
    }

    public static Builder newBuilder() {
        // Presets command 0x01, so callers only set the key and value.
        return new Builder().setCmd(CMD);
    }

    /**
     * 升级文件传输时，发送的文件正文帧数据对应的Pkt<br/>
     * 此Pkt的数据第一个字节是标记MARK_OF_PKT，第二个字节是传输帧的序号，以后的数据为帧正文内容
     */
    public static class FileTransmitFramePkt extends Pkt {
        public static final byte MARK_OF_PKT = (byte)0xAB;

        public static final int LEN_MIN = 2;

        private int frameSeq;
        private byte[] frameData;

        public FileTransmitFramePkt(int seq, byte[] data) {
            super();
            this.frameSeq = seq;
            this.frameData = data;

            // The two header bytes are always present, so a null body gives a 2-byte frame.
            int lenData = 2;
            if(data != null) {
                lenData += data.length;
            }
            byte[] pktData = new byte[lenData];
            pktData[0] = MARK_OF_PKT;
            // Only the low 8 bits of seq are kept, so seq 256 is sent as 0 and 257 as 1.
            pktData[1] = (byte)seq;
            if(data != null) {
                System.arraycopy(data, 0, pktData, 2, data.length);
            }
            // The whole frame is stored as one entry in the inherited dataList.
            dataList.add(pktData);
        }

        public FileTransmitFramePkt(byte[] data) {
            super(data);
            // Rejects frames shorter than mark plus sequence, or frames that do not start with
            // MARK_OF_PKT.
            if(data.length < LEN_MIN || data[0] != MARK_OF_PKT) {
                throw new RuntimeException("invalid Pkt data");
            }

            // Masking reads the sequence as unsigned, so a byte 0xFF gives 255, not -1.
            this.frameSeq = data[1] & 0xFF;

            // The body is everything after the two header bytes. A 2-byte frame gives an empty
            // body.
            this.frameData = new byte[data.length - LEN_MIN];
            System.arraycopy(data, LEN_MIN, this.frameData, 0, this.frameData.length);
        }
    }
}
