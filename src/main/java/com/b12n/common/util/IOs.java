/*
 * Stream helpers.
 */
package com.b12n.common.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOs {
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Copies until the end of in and returns the byte count; neither stream is closed.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			total += n;
		}
		return total;
	}

	/**
	 * Reads until buffer is full and returns it; throws EOFException if the stream ends first.
	 */
	public static byte[] fillBuffer(InputStream in, byte[] buffer) throws IOException {
		int offset = 0;
		while (offset < buffer.length) {
			int n = in.read(buffer, offset, buffer.length - offset);
			if (n == -1) {
				throw new EOFException("Stream ended after " + offset + " of " + buffer.length + " bytes");
			}
			offset += n;
		}
		return buffer;
	}

	private IOs() {
	}
}
