/*
 * Checks that Conversion splits a 16-bit value into its low and high bytes and rebuilds it as
 * unsigned, so bytes FF and 80 give 0xFF80, not a negative number.
 */
package com.telrolin.android.ota3435;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OTARulesTest {

    @Test
    public void conversionSplitsAndBuildsUnsigned16BitValues() {
        assertEquals((byte) 0x34, Conversion.loUint16(0x1234));
        assertEquals((byte) 0x12, Conversion.hiUint16(0x1234));
        assertEquals(0xFF80, Conversion.buildUint16((byte) 0xFF, (byte) 0x80));
        assertEquals(0x0100, Conversion.buildUint16((byte) 0x01, (byte) 0x00));
    }
}
