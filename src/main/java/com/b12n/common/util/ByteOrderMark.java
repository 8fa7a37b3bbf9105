/*
 * The byte-order marks of the Unicode encodings that have one here.
 */
package com.b12n.common.util;

public enum ByteOrderMark {
	UTF_8(0xEF, 0xBB, 0xBF),
	UTF_16LE(0xFF, 0xFE),
	UTF_16BE(0xFE, 0xFF);

	private final byte[] bytes;

	ByteOrderMark(int... bytes) {
		this.bytes = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			this.bytes[i] = (byte) bytes[i];
		}
	}

	/**
	 * A copy, so callers cannot change the mark.
	 */
	public byte[] getBytes() {
		return bytes.clone();
	}
}
