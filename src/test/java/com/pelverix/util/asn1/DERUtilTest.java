/*
 * Tests DERUtil element lookup, DERBytes length decoding and X.500 name comparison on small
 * hand-built DER inputs.
 */
package com.pelverix.util.asn1;

import static org.junit.Assert.*;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Test;

public class DERUtilTest {
    // SEQUENCE { INTEGER 5, [1] EXPLICIT OCTET STRING "ab" }
    private static final byte[] SEQ = {0x30, 0x09, 0x02, 0x01, 0x05, (byte) 0xA1, 0x04, 0x04, 0x02, 0x61, 0x62};

    @Test
    public void readElements() throws Exception {
        // With false, element 0 comes back whole as 02 01 05. With true, element 1 comes back
        // without its A1 04 wrapper, as 04 02 61 62.
        assertArrayEquals(new byte[] {0x02, 0x01, 0x05}, DERUtil.readConstructedElementByIndex(SEQ, 0, false));
        assertArrayEquals(new byte[] {0x04, 0x02, 0x61, 0x62}, DERUtil.readConstructedElementByIndex(SEQ, 1, true));
        assertArrayEquals(new byte[] {0x04, 0x02, 0x61, 0x62}, DERUtil.readConstructedElementByTag(SEQ, 1, true));
        assertNull(DERUtil.readConstructedElementByTag(SEQ, 3, false));
        // The check is true for 2, the INTEGER's tag number, and false for 4, whose OCTET STRING
        // sits inside the [1] wrapper.
        assertTrue(DERUtil.checkConstructedElementByTag(SEQ, 2));
        assertFalse(DERUtil.checkConstructedElementByTag(SEQ, 4));
        try {
            // Index 2 is past the two elements and a bare INTEGER is not constructed, so both
            // calls throw.
            DERUtil.readConstructedElementByIndex(SEQ, 2, false);
            fail();
        } catch (DERDecodeException expected) {
        }
        try {
            DERUtil.readConstructedElementByIndex(new byte[] {0x02, 0x01, 0x05}, 0, false);
            fail();
        } catch (DERDecodeException expected) {
        }
    }

    @Test
    public void lengthRules() throws Exception {
        // 0x81 is a long-form length with one length byte, so the content starts at offset 3,
        // after the bytes 04, 81 and 01.
        assertEquals(3, new DERBytes(new byte[] {0x04, (byte) 0x81, 0x01, 0x61}, 0).getContentOffset());
        try {
            // 0x80 is the indefinite length that BER allows and DER forbids, so it is refused.
            new DERBytes(new byte[] {0x30, (byte) 0x80, 0x00, 0x00}, 0);
            fail();
        } catch (DERDecodeException expected) {
        }
        try {
            // A declared length of 5 with only one content byte present is refused.
            new DERBytes(new byte[] {0x04, 0x05, 0x61}, 0);
            fail();
        } catch (DERDecodeException expected) {
        }
    }

    @Test
    public void compareNames() {
        assertTrue(DERUtil.compareX500Name(new X500Name("CN=TSA, O=Test"), new X500Name("O=Test, CN=TSA")));
        assertFalse(DERUtil.compareX500Name(new X500Name("CN=TSA, O=Test"), new X500Name("CN=TSA, O=Other")));
    }
}
