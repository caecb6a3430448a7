/*
 * Pins CRC8 with initial value 0 and SHA256.calculate to fixed results for the inputs "123456789"
 * and "abc"; RaceWatchStandIn uses the same routines to check pages and ranges.
 */
package com.lorvevel.libutils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/**
 * The checks the device applies to what is written: CRC8 of each page, SHA-256 of each range.
 */
public class ChecksumTest {

    @Test
    public void crc8AndSha256MatchTheirReferenceValues() {
        CRC8 crc8 = new CRC8((byte) 0);
        crc8.update("123456789".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0xF4, crc8.getValue());

        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                Converter.byte2HexStr(SHA256.calculate("abc".getBytes(StandardCharsets.US_ASCII))));
    }
}
