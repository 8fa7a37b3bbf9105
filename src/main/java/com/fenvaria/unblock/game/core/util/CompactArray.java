/*
 * Packs small unsigned values of one fixed bit width into a byte array, most significant bit
 * first, so an element may straddle two bytes; the getter and setter derive the same bit offset
 * and walk it one bit at a time.
 */
package com.fenvaria.unblock.game.core.util;

import java.util.Arrays;

public class CompactArray {

	private static final int BITS_PER_BYTE = 8;

	/**
	 * Rounds the bit count up to whole bytes: 10 elements of 3 bits are 30 bits, or 3.75 bytes, so
	 * 4.
	 */
	public static int computeByteArrayLength(int elementCount, int bitsPerElement) {
		return (int) Math.ceil(elementCount * bitsPerElement / (float)BITS_PER_BYTE);
	}

	private final int bitsPerElement;
	private final byte[] data;

	public CompactArray(int elementCount, int bitsPerElement) {
		if (bitsPerElement > BITS_PER_BYTE)
			throw new IllegalArgumentException();

		this.bitsPerElement = bitsPerElement;
		this.data = new byte[computeByteArrayLength(elementCount, bitsPerElement)];

		Arrays.fill(this.data, (byte)0);
	}

	public CompactArray(byte[] data, int bitsPerElement) {
		if (bitsPerElement > BITS_PER_BYTE)
			throw new IllegalArgumentException();

		this.bitsPerElement = bitsPerElement;
		this.data = data;
	}

	public byte[] getBytes() {
		return data;
	}

	/**
	 * With 3 bits, index 2 starts at bit offset 6 and reads the last two bits of byte 0, then the
	 * top bit of byte 1; an 8-bit value above 127 comes back negative after the cast.
	 */
	public byte getElement(int index) {
		int bitOffset = index * bitsPerElement;
		int byteIndex = bitOffset / BITS_PER_BYTE;
		int bitIndexWithinByte = bitOffset % BITS_PER_BYTE;
		int val = 0;

		for (int bit = 0; bit < bitsPerElement; bit++) {
			val <<= 1;
			val |= (data[byteIndex] >>> (BITS_PER_BYTE - bitIndexWithinByte - 1)) & 1;
			bitIndexWithinByte++;

			if (bitIndexWithinByte >= BITS_PER_BYTE) {
				byteIndex++;
				bitIndexWithinByte -= BITS_PER_BYTE;
			}
		}

		return (byte)val;
	}

	/**
	 * Only the low bitsPerElement bits of val are stored, and the other bits of any shared byte
	 * are kept.
	 */
	public void setElement(int index, byte val) {
		int bitOffset = index * bitsPerElement;
		int byteIndex = bitOffset / BITS_PER_BYTE;
		int bitIndexWithinByte = bitOffset % BITS_PER_BYTE;

		for (int bit = 1; bit <= bitsPerElement; bit++) {
			// Clears the bit, then writes the value's bit into it.
			data[byteIndex] = (byte)(data[byteIndex] & ~(1 << (BITS_PER_BYTE - bitIndexWithinByte - 1))
					| ((val >>> (this.bitsPerElement - bit)) & 1) << (BITS_PER_BYTE - bitIndexWithinByte - 1));
			bitIndexWithinByte++;

			if (bitIndexWithinByte >= BITS_PER_BYTE) {
				byteIndex++;
				bitIndexWithinByte -= BITS_PER_BYTE;
			}
		}
	}
}
