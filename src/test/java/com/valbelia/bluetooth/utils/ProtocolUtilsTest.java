/*
 * Checks Crc32, Crc8, Endian and BytesUtils against values computed without them. These are
 * java.util.zip.CRC32 for the 32-bit checksum, the catalogued check values over "123456789", and
 * byte layouts worked out by hand. Each checksum must give the same result whether the data
 * arrives in one pass or in chunks.
 */
package com.valbelia.bluetooth.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * The checksums and byte orders the watch protocol is built on, against values worked out
 * independently of the classes under test.
 */
public class ProtocolUtilsTest {
    /**
     * This nine-byte ASCII input is the conventional input for published CRC check values.
     */
    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void crc32MatchesZipCrcAcrossChunks() {
        byte[] data = new byte[1000];
        // The loop gives varied, repeatable filler; the byte cast keeps only the low 8 bits of i *
        // 31 + 7.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + 7);
        CRC32 zip = new CRC32();
        zip.update(data, 4, data.length - 4);

        // The first chunk covers 300 bytes from offset 4 and the update covers the rest from 304,
        // so together they span exactly what zip read from offset 4.
        Crc32 crc = new Crc32(data, 4, 300);
        crc.update(data, 304, data.length - 304);
        // CRC32.getValue returns an unsigned long, so it is narrowed to int to compare with
        // getCrc.
        assertEquals((int) zip.getValue(), crc.getCrc());
        // the catalogued CRC-32 check value
        assertEquals(0xCBF43926, new Crc32(CHECK, 0, CHECK.length).getCrc());
    }

    @Test
    public void crc8KnownValuesAndChunking() {
        // hand-worked: one byte 0x01 shifts out after 8 steps leaving the polynomial 0x07
        assertEquals(0x07, Crc8.checksum(new byte[]{0x01}));
        // the catalogued check value of CRC-8 (poly 0x07, init 0)
        assertEquals(0xF4, Crc8.checksum(CHECK));
        // The chunks cover 4 then 5 bytes, which is all nine bytes of the check input.
        Crc8 crc = new Crc8(CHECK, 0, 4);
        crc.update(CHECK, 4, 5);
        assertEquals(0xF4, crc.getCrc());
        // Offset 3 with length 3 selects '4', '5', '6' of "123456789".
        assertEquals(Crc8.checksum(new byte[]{'4', '5', '6'}), Crc8.checksum(CHECK, 3, 3));
    }

    @Test
    public void endianReadsAndWritesBothOrders() {
        byte[] b = {(byte) 0xFF, (byte) 0xFE, 0x01, 0x02};
        // Read big-endian, FF FE 01 02 gives 0xFFFE0102; the long return keeps it unsigned.
        assertEquals(0xFFFE0102L, Endian.Big.toUint32(b, 0));
        assertEquals(0x0201FEFFL, Endian.Little.toUint32(b, 0));
        // The first two bytes, 0xFFFE, read as a signed 16-bit value give -2.
        assertEquals(-2, Endian.Big.toInt16(b, 0));
        // The form without an offset reads from index 0; little-endian puts 0xFE high and 0xFF
        // low.
        assertEquals(0xFEFF, Endian.Little.toUint16(b));
        // From offset 1, three bytes FE 01 02 give 0xFE0102.
        assertEquals(0xFE0102, Endian.Big.toUint24(b, 1));
        // The high byte is 0x02, so the signed 32-bit read is positive and equals the unsigned
        // one.
        assertEquals(0x0201FEFF, Endian.Little.toInt32(b));

        byte[] out = new byte[6];
        Endian.Little.putUint32(out, 1, 0x12345678L);
        // Little-endian writes the low byte 0x78 first at offset 1; bytes 0 and 5 are untouched.
        assertArrayEquals(new byte[]{0, 0x78, 0x56, 0x34, 0x12, 0}, out);
        Endian.Big.putUint16(out, 4, 0x1ABCD); // only the low 16 bits fit
        // The value is cut to 0xABCD and written high byte first at offset 4, overwriting the 0x12
        // left by the previous write.
        assertArrayEquals(new byte[]{0, 0x78, 0x56, 0x34, (byte) 0xAB, (byte) 0xCD}, out);
        Endian.Big.putInt32(out, 0, -1);
        // Writing -1 fills all 32 bits, which read back unsigned give 0xFFFFFFFF.
        assertEquals(0xFFFFFFFFL, Endian.Big.toUint32(out, 0));
    }

    @Test
    public void hexAndSearch() {
        byte[] raw = {0x0A, (byte) 0xFF, 0x00};
        // The hex output is upper case, while the parser below accepts lower case.
        assertEquals("0AFF00", BytesUtils.rawToHexStr(raw));
        assertArrayEquals(raw, BytesUtils.hexStrToRaw("0aff00"));
        // indexOf returns the index where the match starts: "a " comes first, so the result is 2.
        assertEquals(2, BytesUtils.indexOf("a KCT b".getBytes(StandardCharsets.US_ASCII), "KCT".getBytes(StandardCharsets.US_ASCII)));
        // A null array to search gives -1 rather than an exception.
        assertEquals(-1, BytesUtils.indexOf(null, raw));
    }

    @Test(expected = IllegalArgumentException.class)
    public void hexRejectsNonHex() {
        // 'G' is not a hex digit.
        BytesUtils.hexStrToRaw("0G");
    }
}
