/*
 * Checks that parseVersionToCode packs each dotted number into one byte with the first number
 * highest: "1.2.3" gives 0x010203 and "5" gives 5.
 */
package com.obvelio.fundo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionUtilsTest {

    @Test
    public void eachNumberIsPackedOnce() {
        assertEquals(0x010203, VersionUtils.parseVersionToCode("1.2.3"));
        assertEquals(5, VersionUtils.parseVersionToCode("5"));
    }
}
