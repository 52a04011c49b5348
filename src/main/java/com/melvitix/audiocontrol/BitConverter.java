/*
 * Converts ints and shorts to and from little-endian byte arrays and formats bytes as uppercase
 * hex. For example, GetBytes(0x01020304) gives 04 03 02 01, and ToInt32 reads those four bytes
 * back starting at the given offset.
 */
package com.melvitix.audiocontrol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitConverter {
	public static byte[] GetBytes(int i) {
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(i);
		return b.array();
	}

	public static byte[] GetBytes(short i) {
		ByteBuffer b = ByteBuffer.allocate(2);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(i);
		return b.array();
	}

	public static int ToInt32(byte[] ar, int offset) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(ar, offset, 4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		return b.getInt();
	}

	public static short ToInt16(byte[] ar, int offset) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(ar, offset, 2);
		b.order(ByteOrder.LITTLE_ENDIAN);
		return b.getShort();
	}

	public static String ToString(byte[] ar) throws Exception {
		return ToString(ar, 0, "-");
	}

	/**
	 * A length of 0 or less means the whole array, and a length past the end is cut to the array
	 * size. For example, {0x0a, (byte)0xff} with "-" gives "0A-FF". Null or empty input gives "".
	 */
	public static String ToString(byte[] ar, int length, String separator) throws Exception {
		if (ar == null || ar.length == 0)
			return "";
		StringBuilder sb = new StringBuilder();
		if (length <= 0)
			length = ar.length;
		for (int i = 0; i < length && i < ar.length; i++) {
			if (sb.length() > 0)
				sb.append(separator);
			sb.append(String.format("%02x", ar[i]).toUpperCase());
		}
		return sb.toString();
	}
}
