/*
 * Pins down BitConverter's little-endian reads and writes and its hex printing, and Utils' list
 * building, hex and version text, including their handling of empty, null and out-of-range input.
 */
package com.melvitix.audiocontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The byte conversions the frames are built and read with. */
public class ConvertersTest {

    @Test
    public void bitConverterIsLittleEndianBothWays() throws Exception {
        assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12}, BitConverter.GetBytes(0x12345678));
        assertArrayEquals(new byte[] {(byte) 0xA0, 0x0F}, BitConverter.GetBytes((short) 4000));
        byte[] frame = {0x02, 0x0B, 0x05, 0x00, 0x05, 0x01, 0x03, (byte) 0x80};
        // Reads four bytes from index 4, least significant first: 05 01 03 80 gives 0x80030105,
        // which is a negative int.
        assertEquals(0x80030105, BitConverter.ToInt32(frame, 4));
        assertEquals((short) 0x0105, BitConverter.ToInt16(frame, 4));
        // Bytes 03 80 give 0x8003, which as a signed short is -32765.
        assertEquals((short) -32765, BitConverter.ToInt16(frame, 6));
        // Four bytes from index 5 would need index 8, past the eight-byte frame, so the call
        // throws rather than reading short.
        assertThrows(IndexOutOfBoundsException.class, () -> BitConverter.ToInt32(frame, 5));
        // The middle argument is a byte count, so 3 prints only the first three bytes.
        assertEquals("02-0B-05", BitConverter.ToString(frame, 3, "-"));
        assertEquals("02:0B:05:00:05:01:03:80", BitConverter.ToString(frame, 0, ":"));
        assertEquals("", BitConverter.ToString(new byte[0]));
    }

    @Test
    public void utilsBuildFramesAndPrintThem() {
        List<Byte> buf = new ArrayList<>(Arrays.asList((byte) 0x82, (byte) 0x01));
        Utils.append(buf, new byte[] {0x02, 0x04, (byte) 0xFF});
        Utils.append(buf, null);
        // Neither a null array nor a null list throws.
        Utils.append(null, new byte[] {1});
        assertArrayEquals(new byte[] {(byte) 0x82, 0x01, 0x02, 0x04, (byte) 0xFF}, Utils.toArray(buf));
        assertEquals("82-01-02-04-FF", Utils.toHexString(buf));
        assertEquals("82-01", Utils.toHexString(Utils.toArray(buf), 2));
        // A count past the end, or a negative one, prints the whole array.
        assertEquals("82-01-02-04-FF", Utils.toHexString(Utils.toArray(buf), 9));
        assertEquals("82-01-02-04-FF", Utils.toHexString(Utils.toArray(buf), -1));
        assertEquals("", Utils.toHexString(null, -1));
        assertEquals("1.0.7", Utils.toVersionText(new byte[] {1, 0, 7}));
        // Each byte is printed as a signed number, so 0xFF shows as -1.
        assertEquals("1.2.-1", Utils.toVersionText(new byte[] {1, 2, -1}));
        assertEquals("", Utils.toVersionText(new byte[0]));
    }
}
