package com.telrolin.android.ota3435;

/**
 * Byte helpers for the OTA packets, which carry 16-bit values low byte first.
 */
public class Conversion {

    public static byte loUint16(long v) {
        return (byte) (v & 0xFF);
    }

    public static byte hiUint16(long v) {
        return (byte) ((v >> 8) & 0xFF);
    }

    /**
     * The unsigned 16-bit value of hi and lo: buildUint16(0x12, 0x34) is 0x1234.
     */
    public static int buildUint16(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }
}
