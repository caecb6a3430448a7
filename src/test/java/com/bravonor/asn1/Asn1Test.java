/*
 * Exercises the ASN.1 DER code in both directions. One test decodes a nested response, looks up
 * children by tag or by tag path, and re-encodes it unchanged. The other builds elements with
 * Builder and checks their exact bytes.
 */
package com.bravonor.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravonor.kotlinextension.HexExtensionKt;

import org.junit.Test;

public class Asn1Test {

    /** SGP.22 ProfileInfoListResponse: one profile, with a 150-byte name (length in long form 81 96). */
    @Test
    public void decodesProfileInfoListAndWritesItBack() {
        // The lengths nest. The E3 body is 12 + 4 + 153 + 3 = 172 bytes (AC). A0 adds E3's 3-byte
        // head for 175 (AF), and BF2D's body is 175 + 3 = 178 (B2).
        String hex = "BF2D81B2" + "A081AF" + "E381AC" + "5A0A98100021436587092143" + "9F700101"
                + "928196" + "50".repeat(150) + "910141";
        Asn1Node root = new Asn1Decoder(hex).nextNode();
        Asn1Node profile = root.getChild(0xA0).getChildren(0xE3).get(0);
        // Swapping the nibbles of the 5A bytes turns 9810002143… into 8901001234….
        assertEquals("89010012345678901234",
                HexExtensionKt.toHexStringNoSpace(HexExtensionKt.nibbleSwap(profile.getChild(0x5A).asBytes())));
        assertEquals(1, profile.getChild(0x9F70).asInteger());
        assertEquals("P".repeat(150), profile.getChild(0x92).asString());
        assertEquals("A", root.getChild(0xA0, 0xE3, 0x91).asString());
        assertTrue(root.hasChild(0xA0, 0xE3, 0x92));
        assertFalse(root.hasChild(0xA0, 0xE3, 0x90));
        // Re-encoding must reproduce the input byte for byte, long-form lengths included.
        assertEquals(hex, root.toHex());
        assertEquals("BF2D81B2", root.getHeadAsHex());
    }

    /** SGP.22 ListNotificationRequest, EnableProfileRequest and a long value built child by child. */
    @Test
    public void buildsDerElements() {
        // The value 15 sets bits 0 to 3, which encode as F0 with 4 unused bits; 2 sets only bit 1,
        // giving 40 with 6 unused bits.
        assertEquals("BF28048102" + "04F0", new Asn1Node.Builder(0xBF28).addChildAsBits(0x81, 15).build().toHex());
        assertEquals("BF280481020640", new Asn1Node.Builder(0xBF28).addChildAsBits(0x81, 2).build().toHex());
        assertEquals("BF3111A00C5A0A98100021436587092143" + "8101FF",
                new Asn1Node.Builder(0xBF31)
                        .addChild(new Asn1Node.Builder(0xA0).addChildAsBytes(0x5A,
                                HexExtensionKt.hexStringToBytes("98100021436587092143")))
                        .addChildAsBoolean(0x81, true)
                        .build().toHex());
        Asn1Node integers = new Asn1Node.Builder(0xA0).addChildAsInteger(0x80, 128).addChildAsInteger(0x81, -1).build();
        // 128 needs a leading 00 so its top bit is not read as a sign, while -1 fits in the single
        // byte FF.
        assertEquals("A007800200808101FF", integers.toHex());
        assertEquals(128, integers.getChild(0x80).asInteger());
        assertEquals(-1, integers.getChild(0x81).asInteger());

        byte[] value = new byte[300];
        Asn1Node big = new Asn1Node.Builder(0xA3).addChildAsBytes(0x86, value).build();
        // A 300-byte value needs two length bytes (82 01 2C), and the outer A3 body is 4 + 300 =
        // 304 bytes (82 01 30).
        assertEquals("A38201308682012C", big.toHex().substring(0, 16));
        assertArrayEquals(value, new Asn1Decoder(big.toBytes()).nextNode().getChild(0x86).asBytes());
    }
}
