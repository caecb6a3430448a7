/*
 * Builds and classifies packets for FunDo command 0x14, which write data of a given category into
 * device flash. A key 1 request describes the target: category, id and, optionally, address, mode,
 * length, CRC and version. Key 3 requests carry slices of the payload, each with its own index,
 * count, size and checksum header. Static tables tell the overridden hooks which keys are replies
 * and which reply answers each request. Every factory goes through newBuilder, so the command byte
 * is always preset.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;

import com.valbelia.bluetooth.utils.Crc8;
import com.valbelia.bluetooth.utils.Endian;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FlashDataPkt extends FunDoPkt {

    public static final int CATEGORY_AGPS = 0; //AGPS
    public static final int CATEGORY_UI = 1; //Watch UI
    public static final int CATEGORY_FONT = 2; //Font
    public static final int CATEGORY_CLOCK_DIAL = 3;//Clock Dial
    public static final int CATEGORY_GPS_FIRMWARE = 4;//GPS Firmware
    public static final int CATEGORY_FREQUENT_CONTACTS = 5;//Frequent Contacts
    public static final int CATEGORY_TP_FIRMWARE = 6;//Touch Panel Firmware
    public static final int CATEGORY_DEVICE_FW = 7;//Device firmware
    public static final int CATEGORY_MEDICINE_REMIND = 8;//Medicine remind
    public static final int CATEGORY_VITA_COURSE_BP_CO = 9;//Vita Course blood pressure

    /**
     * This restricts the category arguments of the factory methods to the listed constants at
     * compile time only. The annotation is not kept at runtime.
     */
    @IntDef({CATEGORY_AGPS, CATEGORY_UI, CATEGORY_FONT, CATEGORY_CLOCK_DIAL, CATEGORY_GPS_FIRMWARE, CATEGORY_FREQUENT_CONTACTS, CATEGORY_TP_FIRMWARE, CATEGORY_DEVICE_FW, CATEGORY_MEDICINE_REMIND, CATEGORY_VITA_COURSE_BP_CO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Category{}


    public static final int CMD = 0x14;

    public static final int KEY_START_REQ = 0x01;
    public static final int KEY_START_RSP = 0x02;
    public static final int KEY_WRITE_REQ = 0x03;
    public static final int KEY_WRITE_RSP = 0x04;
    public static final int KEY_GET_DATA_VER_REQ = 0x05;
    public static final int KEY_GET_DATA_VER_RSP = 0x06;


    private static final SparseArrayCompat<Boolean> isRspKeyMap = new SparseArrayCompat<Boolean>() {{
        put(KEY_START_RSP, true);
        put(KEY_WRITE_RSP, true);
        put(KEY_GET_DATA_VER_RSP, true);
    }};

    /**
     * Maps each request key to {request, reply}. Reply keys have no entry, so reqRspKeyArray
     * returns null for them.
     */
    private static final SparseArrayCompat<int[]> reqRspKeyMap = new SparseArrayCompat<int[]>() {{
        put(KEY_START_REQ, new int[]{KEY_START_REQ, KEY_START_RSP});
        put(KEY_WRITE_REQ, new int[]{KEY_WRITE_REQ, KEY_WRITE_RSP});
        put(KEY_GET_DATA_VER_REQ, new int[]{KEY_GET_DATA_VER_REQ, KEY_GET_DATA_VER_RSP});
    }};

    public FlashDataPkt(byte[] data) {
        super(data);
    }

    protected FlashDataPkt(int cmd, int key, boolean withValue, boolean response, boolean copyParams, Integer allLen, byte[] allDatas, Boolean isCopy, Long interval) {
        super(cmd, key, withValue, response, copyParams, allLen, allDatas, isCopy, interval);
    }

    @Override
    protected boolean whetherResponse() {
        // Keys not listed default to false, meaning not a response.
        return isRspKeyMap.get(getKey(), false);
    }

    @Override
    protected int[] reqRspKeyArray() {
        return reqRspKeyMap.get(getKey());
    }

    public static Builder newBuilder() {
        return new Builder().setCmd(CMD);
    }

    /**
     * key=1
     *
     * @param category {@link Category}
     */
    public static FunDoPkt makeStartWriteFlashDataPkt(@Category int category, int id) {
        // With every optional null, the value is only 5 bytes: category plus id.
        return makeStartWriteFlashDataPkt(category, id, null, null, null, null);
    }

    /**
     * key=1
     *
     * @param category {@link Category}
     */
    public static FunDoPkt makeStartWriteFlashDataPkt(@Category int category, int id, @Nullable Long address, @Nullable Integer mode, @Nullable Integer dataLen, @Nullable Long crc) {
        // Leaving valueVer null keeps the long form at 17 bytes instead of 21.
        return makeStartWriteFlashDataPkt(category, id, address, mode, dataLen, crc, null);
    }

    /**
     * key=1
     *
     * @param category {@link Category}
     */
    public static FunDoPkt makeStartWriteFlashDataPkt(@Category int category, int id, @Nullable Long address, @Nullable Integer mode, @Nullable Integer dataLen, @Nullable Long crc, @Nullable Long valueVer) {
        byte[] valueArr;
        // The size is chosen from which optionals are set. When mode, dataLen and crc are all
        // null, the value is 5 bytes, or 9 if address is given, and valueVer is ignored. Otherwise
        // it is 17 bytes, or 21 with valueVer, and any null address, mode, length or CRC is
        // written as zero.
        if (mode == null && dataLen == null && crc == null) {
            if (address != null) {
                valueArr = new byte[1 + 4 + 4];
            } else {
                valueArr = new byte[1 + 4];
            }
        } else {
            if (valueVer != null) {
                valueArr = new byte[1 + 4 + 4 + 4 + 4 + 4];
            } else {
                valueArr = new byte[1 + 4 + 4 + 4 + 4];
            }
        }

        // Fields are filled from the tail backwards, and each block checks the array length, so
        // shorter forms skip the later offsets. Layout: byte 0 category, 1-4 id, 5-8 address, 9
        // mode, 10-12 dataLen, 13-16 crc, 17-20 valueVer.
        if (valueArr.length >= 1 + 4 + 4 + 4 + 4 + 4) {
            Endian.Big.putUint32(valueArr, 17, valueVer != null ? valueVer : 0);
        }
        if (valueArr.length >= 1 + 4 + 4 + 4 + 4) {
            Endian.Big.putUint32(valueArr, 13, crc != null ? crc : 0);
            // The length field is only three bytes wide.
            Endian.Big.putUint24(valueArr, 10, dataLen != null ? dataLen : 0);
            // The cast keeps only the low 8 bits of mode.
            valueArr[9] = (byte) (mode != null ? mode : 0);
        }
        if (valueArr.length >= 1 + 4 + 4) {
            Endian.Big.putUint32(valueArr, 5, address != null ? address : 0);
        }
        // Example: category 3 and id 7 with no optionals give a 5-byte value, where byte 0 holds 3
        // and bytes 1-4 hold 7.
        Endian.Big.putInt32(valueArr, 1, id);
        valueArr[0] = (byte) category;

        return newBuilder().setKey(KEY_START_REQ).setValue(valueArr).build();
    }

    /**
     * key=3
     */
    public static FunDoPkt makeWriteFlashDataPkt(int idx, int groupCount, byte[] data) {
        return makeWriteFlashDataPkt(idx, groupCount, data, 0);
    }

    /**
     * key=3
     */
    public static FunDoPkt makeWriteFlashDataPkt(int idx, int groupCount, byte[] data, int pos) {
        // The size defaults to the rest of the array. With pos 40 in a 100-byte array, it sends 60
        // bytes.
        return makeWriteFlashDataPkt(idx, groupCount, data, pos, data.length - pos);
    }

    /**
     * key=3
     */
    public static FunDoPkt makeWriteFlashDataPkt(int idx, int groupCount, byte[] data, int pos, int size) {
        // The value is an 8-byte header of four 16-bit fields (idx, groupCount, size, checksum)
        // followed by size payload bytes, so size 60 gives 68 bytes. The range pos to pos+size
        // must lie inside data.
        byte[] valueArr = new byte[2 + 2 + 2 + 2 + size];
        Endian.Big.putUint16(valueArr, 0, idx);
        Endian.Big.putUint16(valueArr, 2, groupCount);
        Endian.Big.putUint16(valueArr, 4, size);
        // The checksum covers only the payload slice, not the header, and is stored in the 16-bit
        // slot at offset 6.
        Endian.Big.putUint16(valueArr, 6, Crc8.checksum(data, pos, size));
        System.arraycopy(data, pos, valueArr, 8, size);
        return newBuilder().setKey(KEY_WRITE_REQ).setValue(valueArr).build();
    }

}
