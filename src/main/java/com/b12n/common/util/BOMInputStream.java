/*
 * Skips one byte-order mark at the start of a stream, if the stream starts with it.
 */
package com.b12n.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

public class BOMInputStream extends PushbackInputStream {
	private final ByteOrderMark bom;
	private boolean checked = false;

	public BOMInputStream(InputStream in, ByteOrderMark bom) {
		super(in, bom.getBytes().length);
		this.bom = bom;
	}

	/**
	 * Runs before the first read rather than in the constructor, so the constructor does no I/O.
	 * Bytes that are not the mark are pushed back.
	 */
	private void skipMark() throws IOException {
		if (checked) {
			return;
		}
		checked = true;
		byte[] mark = bom.getBytes();
		byte[] head = new byte[mark.length];
		int n = 0;
		int r;
		while (n < head.length && (r = super.read(head, n, head.length - n)) > 0) {
			n += r;
		}
		if (!Arrays.equals(head, mark)) {
			unread(head, 0, n);
		}
	}

	@Override
	public int read() throws IOException {
		skipMark();
		return super.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		skipMark();
		return super.read(b, off, len);
	}
}
