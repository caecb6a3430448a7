/*
 * Frames, builds and reassembles packets made of an 8-byte outer head (mark, flag byte, big-endian
 * L2 length, checksum, sequence number) and an L2 section (a 5-byte inner head of cmd, version,
 * key and value length, then the value bytes). A packet comes either from received bytes through
 * the byte[] constructor or from fields through the protected constructor; Builder and Factory
 * pick a subclass by cmd through reflection and fall back to this class. Parser buffers incoming
 * chunks, finds one packet at a time and checks CRC8 over L2 before handing the chunks to the
 * packet with setData. The cached slices raw, L1Head, L2Head, L2, payload and checksumIsOk are
 * cleared whenever setData or append change the chunks.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

import com.valbelia.bluetooth.pkt.Pkt;
import com.valbelia.bluetooth.utils.Crc8;
import com.valbelia.bluetooth.utils.Endian;
import com.valbelia.bluetooth.utils.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class FunDoPkt extends Pkt {
    public static final byte MARK_OF_PKT = (byte) 0xBA;
    public static final int LEN_L1_HEAD = 8;
    public static final int LEN_L2_HEAD = 5;

    /**
     * Only version 0 is written by the field constructor, and looksLikeFunDoPkt accepts nothing
     * else.
     */
    private static final int L1_VER = 0x00;
    /**
     * The flag byte at offset 1 holds the version in its low nibble and three flags in bits 4 to
     * 6; for example 0x30 decodes as version 0, response, ok, no next packet.
     */
    private static final int L1_VER_MASK = 0x0F;
    private static final int L1_RSP_MASK = 0x10;
    private static final int L1_OK_MASK = 0x20;
    private static final int L1_HAS_NEXT_PKT_MASK = 0x40;
    private static final int L2_VER = 0x00;
    private static final int L2_VER_MASK = 0x3F;

    private final int L1Ver;
    /**
     * Not final, because adjust may rewrite it after the constructors from whatever
     * whetherResponse reports.
     */
    protected boolean isRsp;
    private final boolean isOk;
    private final boolean hasNextPkt;
    private final int lenOfL2;
    private final int checksum;
    private final int seq;
    private final int L2Ver;
    private final int cmd;
    private final int key;
    private final int lenOfValue;
    /**
     * L1Head, L2Head, L2 and payload are lazily cut from getBytes, kept only once the data is long
     * enough, and nulled again on setData and append.
     */
    private byte[] L1Head = null;
    private byte[] L2Head = null;
    private byte[] L2 = null;
    private byte[] payload = null;
    /**
     * Tri-state cache for isChecksumSuccess: null means not computed yet for the current data.
     */
    private Boolean checksumIsOk = null;

    public FunDoPkt(byte[] data) {
        super(data);

        // Needs at least the 13 header bytes and the mark at offset 0; all the header fields below
        // are read only from this first array.
        if (data.length < LEN_L1_HEAD + LEN_L2_HEAD ||
                data[Factory.POS_MARK_OF_PKT] != MARK_OF_PKT) {
            throw new RuntimeException("invalid Pkt data");
        }

        L1Ver = data[Factory.POS_SYN] & L1_VER_MASK;
        isRsp = (data[Factory.POS_SYN] & L1_RSP_MASK) != 0;
        isOk = (data[Factory.POS_SYN] & L1_OK_MASK) != 0;
        hasNextPkt = (data[Factory.POS_SYN] & L1_HAS_NEXT_PKT_MASK) != 0;
        lenOfL2 = Endian.Big.toUint16(data, Factory.POS_LEN);
        checksum = Endian.Big.toUint16(data, Factory.POS_CHECKSUM);
        seq = Endian.Big.toUint16(data, Factory.POS_SEQ);
        cmd = data[Factory.POS_CMD] & 0xFF;
        L2Ver = data[Factory.POS_L2VER] & L2_VER_MASK;
        key = data[Factory.POS_KEY] & 0xFF;
        lenOfValue = Endian.Big.toUint16(data, Factory.POS_LEN_OF_VALUE);

        // Requests default to expecting a reply; the Pkt field is only filled when still null, so
        // a value set earlier is kept.
        needResponse = !isRsp;
        if (waitResponseTimeout == null) {
            waitResponseTimeout = waitResponseTimeoutForKey(key);
        }
        // With null, adjust re-derives isRsp and needResponse from whetherResponse, which a
        // subclass may override.
        adjust(null);
    }

    protected FunDoPkt(int cmd, int key, boolean isRsp, boolean isOk, boolean hasNextPkt,
                    Integer seq, byte[] value,
                 Boolean needResponse, Long waitResponseTimeout) {
        // A null value gives an empty payload, so the value length is 0 and L2 is just the 5-byte
        // inner head.
        lenOfValue = (value == null ? 0 : value.length);
        payload = new byte[lenOfValue];
        if (lenOfValue > 0) System.arraycopy(value, 0, payload, 0, payload.length);

        // L2Head = { cmd, L2Ver, key, len_of_value[2] }, L2 = { L2Head, payload[] }
        L2Head = new byte[LEN_L2_HEAD];
        this.cmd = cmd;
        L2Head[Factory.POS_CMD_OF_L2HEAD] = (byte) (cmd & 0xFF);
        L2Ver = L2_VER;
        L2Head[Factory.POS_L2VER_OF_L2HEAD] = (byte) (L2_VER & 0xFF);
        this.key = key;
        L2Head[Factory.POS_KEY_OF_L2HEAD] = (byte) (key & 0xFF);
        // The length field is the real copied payload length; for a 3-byte value it holds 0x00
        // 0x03 and L2 becomes 8 bytes.
        Endian.Big.putUint16(L2Head, Factory.POS_LEN_OF_VALUE_OF_L2HEAD, payload.length);
        L2 = new byte[L2Head.length + payload.length];
        System.arraycopy(L2Head, 0, L2, 0, L2Head.length);
        System.arraycopy(payload, 0, L2, LEN_L2_HEAD, payload.length);

        // L1Head = { mark, syn, len_of_l2, checksum, seq }, raw = {L1Head, L2}
        L1Ver = L1_VER;
        this.isRsp = isRsp;
        this.isOk = isOk;
        this.hasNextPkt = hasNextPkt;
        lenOfL2 = L2.length;
        // Sequence numbers are kept to 16 bits, so 65536 becomes 0; without a seq the shared
        // generator supplies the next one.
        if (seq != null) this.seq = 0xFFFF & seq;
        else this.seq = 0xFFFF & seqGenerator.getAndIncrement();

        this.needResponse = !this.isRsp;
        // An explicit needResponse from the caller beats the default taken from the direction.
        if (needResponse != null) this.needResponse = needResponse;
        if (waitResponseTimeout != null) this.waitResponseTimeout = waitResponseTimeout;

        L1Head = new byte[LEN_L1_HEAD];
        L1Head[Factory.POS_MARK_OF_PKT] = FunDoPkt.MARK_OF_PKT;
        L1Head[Factory.POS_SYN] = (byte) (L1_VER & L1_VER_MASK);
        if (this.isRsp) L1Head[Factory.POS_SYN] |= L1_RSP_MASK;
        if (this.isOk) L1Head[Factory.POS_SYN] |= L1_OK_MASK;
        if (this.hasNextPkt) L1Head[Factory.POS_SYN] |= L1_HAS_NEXT_PKT_MASK;
        Endian.Big.putUint16(L1Head, Factory.POS_LEN_OF_L2HEAD_SAND_L2, L2.length);
        // The checksum covers L2 only, never the outer head, and is stored in the 2-byte field at
        // offset 4.
        checksum = Crc8.checksum(L2);
        Endian.Big.putUint16(L1Head, Factory.POS_C, checksum);
        Endian.Big.putUint16(L1Head, Factory.POS_SEQ_OF_L1HEAD, this.seq);
        // A field-built packet is complete at once: raw is set and is also the single chunk in
        // dataList, so getBytes returns it directly.
        raw = new byte[L1Head.length + L2.length];
        System.arraycopy(L1Head, 0, raw, 0, L1Head.length);
        System.arraycopy(L2, 0, raw, L1Head.length, L2.length);
        dataList.add(raw);

        if (this.waitResponseTimeout == null) {
            this.waitResponseTimeout = waitResponseTimeoutForKey(key);
        }

        // adjust only changes direction fields when needResponse is null, so an explicit caller
        // choice is kept.
        adjust(needResponse);
    }

    /**
     * Replaces the chunks and drops every cached slice, so later getters rebuild from the new
     * data; the header fields stay as parsed.
     */
    public synchronized void setData(List<byte[]> dataList) {
        this.dataList.clear();
        this.dataList.addAll(dataList);
        raw = null;
        checksumIsOk = null;
        L1Head = null;
        L2Head = null;
        L2 = null;
        payload = null;
    }

    @Override
    public synchronized void append(byte[] data) {
        super.append(data);
        raw = null;
        checksumIsOk = null;
        L1Head = null;
        L2Head = null;
        L2 = null;
        payload = null;
    }

    @Override
    public synchronized byte[] getBytes() {
        // raw is cached only once the full computed length was available, so partial data is
        // reassembled on every call.
        if (raw != null) return raw;
        if (dataList.isEmpty()) return new byte[0];

        int totalLen = 0;
        for (byte[] data : dataList) totalLen += data.length;
        // Chunks are joined up to the computed packet length and never past it; extra trailing
        // bytes are dropped. With lenOfValue 3 and lenOfL2 8 both lengths are 16, so chunks of 10
        // and 10 bytes give a buffer of 10 plus the first 6 bytes of the second chunk.
        int calcLenOfPkt = calcLenOfPkt(totalLen);
        int targetLen = Math.min(calcLenOfPkt, totalLen);
        byte[] buf = new byte[targetLen];

        int offset = 0;
        for (int i = 0; i < dataList.size(); i++) {
            if (offset >= targetLen) break;
            byte[] data = dataList.get(i);
            int len = Math.min(data.length, targetLen - offset);
            System.arraycopy(data, 0, buf, offset, len);
            offset += len;
        }

        if (targetLen >= calcLenOfPkt) {
            raw = buf;
        }

        return buf;
    }

    /**
     * Picks between the length implied by the value-length field and the one implied by the
     * L2-length field, taking whichever is nearer to remainingLen; ties go to the L2-length one.
     * With lenOfValue 3 (16) and lenOfL2 20 (28), 18 available bytes gives 16.
     */
    private int calcLenOfPkt(int remainingLen) {
        int lenCase1 = LEN_L1_HEAD + LEN_L2_HEAD + lenOfValue;
        int lenCase2 = LEN_L1_HEAD + lenOfL2;
        return Math.abs(remainingLen - lenCase1) < Math.abs(remainingLen - lenCase2) ?
                lenCase1 : lenCase2;
    }

    /**
     * Hook used by adjust to decide the direction; by default it keeps the flag decoded or passed
     * in.
     */
    protected boolean whetherResponse() {
        return isRsp;
    }

    protected void adjust(Boolean needResponse) {
        if (needResponse == null) {
            if (whetherResponse()) {
                isRsp = true;
                this.needResponse = false;
            } else {
                isRsp = false;
                this.needResponse = true;
            }
        }
    }

    public boolean isResponse() {
        return isRsp;
    }

    public boolean isRequest() {
        return !isResponse();
    }

    @Override
    public boolean hasNextPkt() {
        return hasNextPkt;
    }

    public boolean isOk() {
        return isOk;
    }

    public int getLenOfL2() {
        return lenOfL2;
    }

    public int getChecksum() {
        return checksum;
    }

    public int getSeq() {
        return seq;
    }

    public int getCmd() {
        return cmd;
    }

    public int getKey() {
        return key;
    }

    public int getLenOfValue() {
        return lenOfValue;
    }

    public boolean isChecksumMatch(int checksum) {
        return isChecksumMatch(checksum, lenOfL2);
    }

    /**
     * lenOfL2 here is the L2 length being checked, which Parser passes as its candidate length
     * rather than the header value.
     */
    public boolean isChecksumMatch(int _checksum, int lenOfL2) {
        return _checksum == checksum ||
                (checksum == 0 && lenOfL2 > 200);// a zero checksum is accepted for long L2 sections
    }

    /**
     * Recomputes CRC8 over the L2 cut from the current data and caches the result until the data
     * changes.
     */
    public synchronized boolean isChecksumSuccess() {
        if (checksumIsOk != null) return checksumIsOk;

        byte[] bytes = getL2();
        Crc8 crc8 = new Crc8(bytes);
        return checksumIsOk = isChecksumMatch(crc8.getCrc());
    }

    public synchronized byte[] getL1Head() {
        if (L1Head != null) return L1Head;
        byte[] data = getBytes();
        // Too-short data caches an empty head, which stays until setData or append clear it.
        if (data.length < LEN_L1_HEAD) return (L1Head = new byte[0]);
        L1Head = new byte[LEN_L1_HEAD];
        System.arraycopy(data, 0, L1Head, 0, L1Head.length);
        return L1Head;
    }

    public synchronized byte[] getL2Head() {
        if (L2Head != null) return L2Head;
        byte[] data = getBytes();
        // Unlike getL1Head, a short result here is not cached, so it is retried on the next call.
        if (data.length < LEN_L1_HEAD + LEN_L2_HEAD) return new byte[0];
        byte[] h2 = new byte[LEN_L2_HEAD];
        System.arraycopy(data, LEN_L1_HEAD, h2, 0, h2.length);
        if (h2.length == LEN_L2_HEAD) {
            L2Head = h2;
        }
        return h2;
    }

    public synchronized byte[] getL2() {
        if (L2 != null) return L2;
        byte[] _data = getBytes();
        byte[] ret;
        if (_data.length < LEN_L1_HEAD) {
            ret = new byte[0];
        } else {
            int calcLenOfPkt = calcLenOfPkt(_data.length);
            int targetLen = _data.length - LEN_L1_HEAD;
            // L2 is cut from offset 8 to the computed packet end; for 20 bytes with a computed
            // length of 16 it holds 8 bytes. It is cached only when at least lenOfL2 bytes were
            // present.
            int retLen = Math.min(targetLen, calcLenOfPkt - LEN_L1_HEAD);
            ret = new byte[retLen];
            System.arraycopy(_data, LEN_L1_HEAD, ret, 0, ret.length);
        }
        if (ret.length >= getLenOfL2()) L2 = ret;
        return ret;
    }

    public synchronized byte[] getPayload() {
        if (payload != null) return payload;
        byte[] _data = getBytes();
        byte[] ret;
        if (_data.length < LEN_L1_HEAD + LEN_L2_HEAD) {
            ret = new byte[0];
        } else {
            int calcLenOfPkt = calcLenOfPkt(_data.length);
            int targetLen = _data.length - (LEN_L1_HEAD + LEN_L2_HEAD);
            int retLen;
            // The value starts at offset 13 and ends at the computed packet end; it is cached only
            // once it reaches lenOfValue bytes.
            retLen = Math.min(targetLen, calcLenOfPkt - LEN_L1_HEAD - LEN_L2_HEAD);
            ret = new byte[retLen];
            System.arraycopy(_data, LEN_L1_HEAD + LEN_L2_HEAD, ret, 0, ret.length);
        }
        if (ret.length >= getLenOfValue()) payload = ret;
        return ret;
    }

    @Override
    public boolean isResponseBy(Pkt prevReq) {
        if (!(prevReq instanceof FunDoPkt)) return false;
        FunDoPkt req = ((FunDoPkt) prevReq);
        return isRequest() &&
                req.getSeq() == getSeq() &&
                isResponseCmdKeyBy(req);
    }

    /**
     * The cmd must always be equal; a subclass key list allows any listed request key, and with no
     * list the keys must be equal.
     */
    protected boolean isResponseCmdKeyBy(FunDoPkt req) {
        if (req.getCmd() != getCmd()) return false;
        int[] reqRspKeyArray = reqRspKeyArray();
        if (reqRspKeyArray == null || reqRspKeyArray.length == 0) {
            return req.getKey() == getKey();
        } else {
            for (int key : reqRspKeyArray) {
                if (req.getKey() == key) return true;
            }
        }
        return false;
    }

    /**
     * Subclass hook listing request keys that this packet's type answers; null or empty means the
     * keys must match exactly.
     */
    protected int[] reqRspKeyArray() {
        return null;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Subclass hook for a per-key reply timeout; the constructors ask it only when no timeout was
     * set.
     */
    protected Long waitResponseTimeoutForKey(int key) {
        return null;
    }

    /**
     * Parsing through the base constructor means any exception, such as too few bytes or a wrong
     * mark, gives false.
     */
    public static boolean looksLikeFunDoPkt(byte[] bytes) {
        FunDoPkt pkt;

        try {
            pkt = new FunDoPkt(bytes);
            if (pkt.L1Ver != L1_VER) return false;
            // Bit 7 of the flag byte has no meaning in this code, so a set bit is treated as not
            // matching.
            if ((bytes[Factory.POS_SYN] & 0x80) != 0) return false;
            // The two length fields must agree: L2 length equals value length plus the 5-byte
            // inner head.
            if (pkt.getLenOfL2() != pkt.getLenOfValue() + LEN_L2_HEAD) return false;
            if (FunDoPkt.Factory.pktClassMap.get(pkt.cmd) == null) return false;
        } catch (Throwable tr) {
            return false;
        }

        return true;
    }

    /**
     * Defaults: request direction, ok set, no next packet, and no seq, so construction draws a
     * sequence number.
     */
    public static class Builder {
        private boolean isRsp = false;
        private boolean isOk = true;
        private boolean hasNextPkt = false;
        private Integer seq;
        private Integer cmd;
        private Integer key;
        private byte[] value;
        private Boolean needResponse;
        private Long waitResponseTimeout;

        public Builder setDirection(boolean isRsp) {
            this.isRsp = isRsp;
            return this;
        }

        private boolean getDirection() {
            return isRsp;
        }

        public Builder setIsOk(boolean isYes) {
            this.isOk = isYes;
            return this;
        }

        private boolean getIsOk() {
            return isRsp;
        }

        public Builder setHasNextPkt(boolean yes) {
            hasNextPkt = yes;
            return this;
        }

        private boolean getHasNextPkt() {
            return hasNextPkt;
        }

        public Builder setSeq(int val) {
            seq = val;
            return this;
        }

        private Integer getSeq() {
            return seq;
        }

        public Builder setCmd(int cmd) {
            this.cmd = cmd;
            return this;
        }

        private Integer getCmd() {
            return cmd;
        }

        public Builder setKey(int key) {
            this.key = key;
            return this;
        }

        private Integer getKey() {
            return key;
        }

        public Builder setValue(byte[] value) {
            this.value = value;
            return this;
        }

        private byte[] getValue() {
            return value;
        }

        public Builder setNeedResponse(boolean val) {
            needResponse = val;
            return this;
        }

        public Builder setWaitResponseTimeout(Long waitResponseTimeout) {
            this.waitResponseTimeout = waitResponseTimeout;
            return this;
        }

        /**
         * cmd and key must be set before build, since they are unboxed for the Factory call and a
         * null would throw.
         */
        public FunDoPkt build() {
            return Factory.valueOf(cmd, key, isRsp, isOk, hasNextPkt, seq, value, needResponse, waitResponseTimeout);
        }

        /**
         * Each call builds a new packet, so without setSeq every call draws a new sequence number.
         */
        public byte[] getBytes() {
            return build().getBytes();
        }
    }

    public static class Factory {
        /**
         * Offsets into the whole packet: mark 0, flags 1, L2 length 2, checksum 4, seq 6, cmd 8,
         * version 9, key 10, value length 11 and 12.
         */
        private static final int POS_MARK_OF_PKT = 0;
        private static final int POS_SYN = POS_MARK_OF_PKT + 1;
        private static final int POS_LEN = POS_SYN + 1;
        private static final int POS_CHECKSUM = POS_LEN + 2;
        private static final int POS_SEQ = POS_CHECKSUM + 2;
        private static final int POS_CMD = POS_SEQ + 2;
        private static final int POS_L2VER = POS_CMD + 1;
        private static final int POS_KEY = POS_L2VER + 1;
        private static final int POS_LEN_OF_VALUE = POS_KEY + 1;

        /**
         * Offsets inside the 5-byte inner head, used when it is built on its own.
         */
        private static final int POS_CMD_OF_L2HEAD = 0;
        private static final int POS_L2VER_OF_L2HEAD = POS_CMD_OF_L2HEAD + 1;
        private static final int POS_KEY_OF_L2HEAD = POS_L2VER_OF_L2HEAD + 1;
        private static final int POS_LEN_OF_VALUE_OF_L2HEAD = POS_KEY_OF_L2HEAD + 1;
        private static final int POS_C = POS_SEQ - 2;
        private static final int POS_LEN_OF_L2HEAD_SAND_L2 = POS_LEN;
        private static final int POS_SEQ_OF_L1HEAD = POS_SEQ;

        /**
         * Maps each cmd byte to its packet subclass; cmds with no entry fall back to FunDoPkt, and
         * looksLikeFunDoPkt rejects them.
         */
        private static final SparseArrayCompat<Class<? extends FunDoPkt>> pktClassMap = new SparseArrayCompat<Class<? extends FunDoPkt>>() {
            {
                put(1, FirmwarePkt.class);
                put(2, SettingPkt.class);
                put(3, WeatherPkt.class);
                put(4, DevicePkt.class);
                put(5, FindMePkt.class);
                put(6, RemindPkt.class);
                put(7, SportModePkt.class);
                put(8, SleepPkt.class);
                put(9, HeartRatePkt.class);
                put(10, SyncPkt.class);
                put(12, FactoryTestPkt.class);
                put(13, EventPkt.class);
                put(14, PushPkt.class);
                put(15, CalibrationPkt.class);
                put(16, ClockMovementPkt.class);
                put(17, EcgPkt.class);
                put(18, TemperaturePkt.class);
                put(19, eSIMPkt.class);
                put(20, FlashDataPkt.class);
                put(21, CarPkt.class);
                put(22, ClockDialPkt.class);
                put(23, RRIPkt.class);
                put(25, GPSInterconnPkt.class);
                put(26, SportAssistPkt.class);
                put(253, LeSecurityConnPkt.class);
                put(254, MiscPkt.class);
                put(255, HandshakePkt.class);
            }
        };

        public static FunDoPkt valueOf(byte[] _byte) {
            return valueOf(_byte, false);
        }

        public static FunDoPkt valueOf(byte[] _byte, boolean isSeqChange) {
            // Reads the cmd at offset 8 before any length check, so an array shorter than 9 bytes
            // throws here.
            int cmd = _byte[POS_CMD] & 0xFF;
            Class<? extends FunDoPkt> clazz = pktClassMap.get(cmd);
            if (clazz != null) {
                try {
                    // The new sequence number is written straight into the caller's array before
                    // it is parsed.
                    if (isSeqChange) {
                        int oldSeq = Endian.Big.toUint16(_byte, POS_SEQ);
                        int newSeq = seqGenerator.getAndIncrement();
                        Log.v("FunDoPkt.Factory", "valueOf: seq change " + oldSeq + " to " + newSeq);
                        Endian.Big.putUint16(_byte, POS_SEQ, newSeq);
                    }
                    // Needs a public byte[] constructor in the subclass; any reflection failure,
                    // or an exception from that constructor, is logged and the base constructor is
                    // tried instead, and that one may still throw.
                    Constructor<? extends FunDoPkt> constr = clazz.getConstructor(byte[].class);
                    return constr.newInstance(new Object[]{_byte});
                } catch (Exception e) {
                    Log.w("Pkt", String.format("newInstance: 0x%02X", cmd), e);
                }
            }
            return new FunDoPkt(_byte);
        }

        public static FunDoPkt valueOf(int cmd, int key, boolean isRsp, boolean isOk, boolean hasNextPkt,
                                       Integer seq, byte[] value,
                                       Boolean needResponse, Long waitResponseTimeout) {
            Class<? extends FunDoPkt> clazz = pktClassMap.get(cmd);
            if (clazz != null) {
                try {
                    // Looks up the subclass's field constructor even when it is not public; on any
                    // failure the packet is built as the base class.
                    Constructor<? extends FunDoPkt> constr =
                            clazz.getDeclaredConstructor(int.class, int.class, boolean.class, boolean.class, boolean.class,
                                    Integer.class, byte[].class, Boolean.class, Long.class);
                    return constr.newInstance(cmd, key, isRsp, isOk, hasNextPkt, seq, value, needResponse, waitResponseTimeout);
                } catch (Exception e) {
                    Log.w("Pkt", String.format("newInstance: 0x%02X", cmd), e);
                }
            }
            return new FunDoPkt(cmd, key, isRsp, isOk, hasNextPkt, seq, value, needResponse, waitResponseTimeout);
        }

        public static FunDoPkt valueOfL2(byte[] value) {
            return valueOfL2(false, true, false, null, value, null, null);
        }

        public static FunDoPkt valueOfL2(byte[] value, boolean needResponse) {
            return valueOfL2(false, true, false, null, value, needResponse, null);
        }

        public static FunDoPkt valueOfL2(boolean isRsp, boolean isOk, int seq, byte[] value) {
            return valueOfL2(isRsp, isOk, false, seq, value, null, null);
        }

        /**
         * value is an L2 section: cmd comes from byte 0 and key from byte 2, while its version and
         * length bytes are ignored and the length is taken from the real payload. An 8-byte
         * section gives a 3-byte payload; a section of 5 bytes or less gives none, and fewer than
         * 3 bytes throws.
         */
        public static FunDoPkt valueOfL2(boolean isRsp, boolean isOk, boolean hasNextPkt,
                                         Integer seq, byte[] value,
                                         Boolean needResponse, Long waitResponseTimeout) {
            int cmd = value[0] & 0xFF;
            int key = value[2] & 0xFF;

            byte[] payload = null;
            if (value.length > LEN_L2_HEAD) {
                int lenOfPayload = value.length - LEN_L2_HEAD;

                payload = new byte[lenOfPayload];
                System.arraycopy(value, LEN_L2_HEAD, payload, 0, payload.length);
            }
            return valueOf(cmd, key, isRsp, isOk, hasNextPkt,
                    seq, payload, needResponse, waitResponseTimeout);
        }
    }

    public static class Parser {
        private static final String TAG = "Parser";
        /**
         * Chunks not yet consumed, in arrival order; a packet's chunks are removed only when it is
         * returned or dropped.
         */
        private final List<byte[]> mDataChunkList = new ArrayList<byte[]>();

        /**
         * head joins the leading chunks until the 13 header bytes are present; nextIdxOfDataList
         * is the next chunk not yet joined, and incompletePkt is the header-parsed packet waiting
         * for its body.
         */
        private byte[] head = null;
        int nextIdxOfDataList = 0;
        private FunDoPkt incompletePkt = null;
        /**
         * Sum of the lengths of the chunks in mDataChunkList, compared against the expected packet
         * length.
         */
        private int totalBytes;

        /**
         * Buffers {@code rawData} and tries to assemble a packet from the pending chunks.
         * Returns null while more data is needed.
         */
        public synchronized Result tryPkt(byte[] rawData) {
            // A null rawData only retries with the chunks already buffered.
            if (rawData != null) {
                mDataChunkList.add(rawData);
                totalBytes += rawData.length;
            }
            if (mDataChunkList.isEmpty()) return null;

            if (incompletePkt == null) {
                if (head == null) {
                    nextIdxOfDataList = 0;
                    head = mDataChunkList.get(nextIdxOfDataList++);
                }
                // A first chunk without the mark is dropped and returned as invalid, and the next
                // call starts over with the following chunk.
                if (head[Factory.POS_MARK_OF_PKT] != FunDoPkt.MARK_OF_PKT) {
                    Log.i(TAG, "try: invalid protocol");
                    return unexpectedData();
                } else {
                    // head is a merged copy; the chunks stay in the list, so the body is later
                    // read from the original chunks, header included.
                    while (head.length < LEN_L1_HEAD + LEN_L2_HEAD) {
                        if (mDataChunkList.size() <= nextIdxOfDataList) return null;
                        byte[] _data = mDataChunkList.get(nextIdxOfDataList++);
                        byte[] newH = new byte[head.length + _data.length];
                        System.arraycopy(head, 0, newH, 0, head.length);
                        System.arraycopy(_data, 0, newH, head.length, _data.length);
                        head = newH;
                    }
                }
                try {
                    incompletePkt = Factory.valueOf(head);
                } catch (Exception e) {
                    Log.i(TAG, "try: invalid data", e);
                    return unexpectedData();
                }
            }

            FunDoPkt incorrectPkt = null;
            // When the two length fields disagree, each candidate length is tried once enough
            // bytes exist; it is kept only if it ends exactly on a chunk boundary and its CRC
            // matches. For example, with lenOfValue 3 and lenOfL2 20, a single 16-byte chunk with
            // a good CRC is returned as incorrect.
            if (incompletePkt.getLenOfL2() != incompletePkt.getLenOfValue() + LEN_L2_HEAD) {
                if (totalBytes >= LEN_L1_HEAD + LEN_L2_HEAD + incompletePkt.getLenOfValue()) {
                    incorrectPkt = incompletePkt;
                    int tryLen = LEN_L1_HEAD + LEN_L2_HEAD + incorrectPkt.getLenOfValue();
                    List<byte[]> chunks = takeChunkSubList(tryLen);
                    if (incorrectPktCheck(incorrectPkt, chunks, tryLen)) {
                        Log.w(TAG, "try: invalid len1 or len2: get h1 + h2 + len_of_v");
                        return makeIncorrectPkt(incorrectPkt, chunks);
                    }
                }

                if (totalBytes >= LEN_L1_HEAD + incompletePkt.getLenOfL2()) {
                    incorrectPkt = incompletePkt;
                    int tryLen = LEN_L1_HEAD + incorrectPkt.getLenOfL2();
                    List<byte[]> chunks = takeChunkSubList(tryLen);
                    if (incorrectPktCheck(incorrectPkt, chunks, tryLen)) {
                        Log.w(TAG, "try: invalid len1 or len2: get h1 + len_of_h2AndV");
                        return makeIncorrectPkt(incorrectPkt, chunks);
                    }
                }

                // No candidate reachable yet means wait; a reachable candidate that failed drops
                // the first chunk.
                if (incorrectPkt == null) {
                    Log.i(TAG, "try: invalid len1 or len2: wait more");
                    return null;
                } else {
                    Log.i(TAG, "try: invalid len1 or len2");
                    return unexpectedData();
                }
            }

            int lenOfPkt = LEN_L1_HEAD + LEN_L2_HEAD + incompletePkt.getLenOfValue();
            if (totalBytes < lenOfPkt) return null;

            // Whole chunks are taken until they cover the packet; getBytes later trims the packet
            // to its computed length.
            List<byte[]> chunks = takeChunkSubList(lenOfPkt);
            int checksum = calcCrc(chunks, lenOfPkt);

            if (!incompletePkt.isChecksumMatch(checksum)) {//crc check error
                Log.i(TAG, "try: the c is error: getC=" + incompletePkt.getChecksum() + ", c=" + checksum);
                return unexpectedData();
            }

            //prepare result
            incompletePkt.setData(new ArrayList<>(chunks));
            clearChunkSubList(chunks);
            Result ret = new Result(incompletePkt, null, null);
            head = null;
            nextIdxOfDataList = 0;
            incompletePkt = null;
            return ret;
        }

        public synchronized byte[] removeFirstChunk() {
            if (mDataChunkList.isEmpty()) return null;
            Result ret = unexpectedData();
            return ret.invalid;
        }

        public synchronized int pendingChunkSize() {
            return mDataChunkList.size();
        }

        /**
         * Expects a non-empty list: drops the first chunk, clears assembly state and returns that
         * chunk as invalid.
         */
        private Result unexpectedData() {
            byte[] chunk = mDataChunkList.remove(0);
            totalBytes -= chunk.length;
            head = null;
            nextIdxOfDataList = 0;
            incompletePkt = null;
            return new Result(null, null, chunk);
        }

        private boolean incorrectPktCheck(FunDoPkt incorrectPkt, List<byte[]> chunks, int tryLen) {
            int actualLen = 0;
            for (byte[] chunk : chunks) {
                actualLen += chunk.length;
            }
            // The candidate must end exactly at the end of the taken chunks; otherwise it is
            // rejected before any CRC work.
            if (actualLen != tryLen) return false;

            int checksum = calcCrc(chunks, tryLen);
            return incorrectPkt.isChecksumMatch(checksum, tryLen - LEN_L1_HEAD);
        }

        private Result makeIncorrectPkt(FunDoPkt incorrectPkt, List<byte[]> chunks) {
            incorrectPkt.setData(new ArrayList<byte[]>(chunks));
            clearChunkSubList(chunks);
            incompletePkt = null;
            head = null;
            nextIdxOfDataList = 0;
            return new Result(null, incorrectPkt, null);
        }

        /**
         * Computes the CRC over L2 only, skipping the 8-byte L1 head. The L1 head may span several
         * chunks.
         */
        private int calcCrc(List<byte[]> chunks, int lenOfChunk) {
            Crc8 crc = null;
            int remainLen = lenOfChunk - LEN_L1_HEAD;
            int skip = LEN_L1_HEAD;
            for (int i = 0; i < chunks.size() && remainLen >= 0; i++) {
                byte[] chunk = chunks.get(i);
                int start = Math.min(skip, chunk.length);
                skip -= start;
                if (crc == null && skip > 0) continue;
                int lenOfL2 = Math.min(remainLen, chunk.length - start);
                if (crc == null) crc = new Crc8(chunk, start, lenOfL2);
                else crc.update(chunk, start, lenOfL2);
                remainLen -= lenOfL2;
            }
            return crc.getCrc();
        }

        /**
         * Returns a view of the leading chunks whose lengths first reach lenOfChunk, or every
         * chunk if they never do; clearing the view removes them from the buffer.
         */
        private List<byte[]> takeChunkSubList(int lenOfChunk) {
            int i;
            int lenOfChunktTotal = 0;
            for (i = 0; i < mDataChunkList.size(); i++) {
                lenOfChunktTotal += mDataChunkList.get(i).length;
                if (lenOfChunktTotal >= lenOfChunk) {
                    i++;
                    break;
                }
            }
            return mDataChunkList.subList(0, i);
        }

        /**
         * Recounts totalBytes from the remaining chunks after the sub-list is removed.
         */
        private void clearChunkSubList(List<byte[]> chunks) {
            chunks.clear();
            totalBytes = 0;
            for (byte[] data : mDataChunkList) {
                totalBytes += data.length;
            }
        }

        public synchronized FunDoPkt getIncompletePkt() {
            return incompletePkt;
        }

        /**
         * Hands back a copy of the pending chunks and empties the parser, so the next tryPkt
         * starts fresh.
         */
        public synchronized List<byte[]> reset() {
            head = null;
            nextIdxOfDataList = 0;
            incompletePkt = null;
            List<byte[]> list = new ArrayList<byte[]>(mDataChunkList);
            mDataChunkList.clear();
            totalBytes = 0;
            return list;
        }

        /**
         * Each Result made here has exactly one field set: a complete packet, a packet accepted
         * with inconsistent length fields, or a dropped chunk.
         */
        public static class Result {
            public final FunDoPkt complete;
            public final FunDoPkt incorrect;
            public final byte[] invalid;

            private Result(FunDoPkt complete, FunDoPkt incorrect, byte[] invalid) {
                this.complete = complete;
                this.incorrect = incorrect;
                this.invalid = invalid;
            }
        }
    }
}
