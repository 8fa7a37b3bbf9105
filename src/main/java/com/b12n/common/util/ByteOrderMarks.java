/*
 * Finds the byte-order mark for a charset and wraps a stream in BOMInputStream when one exists.
 */
package com.b12n.common.util;

import com.google.common.collect.ImmutableMap;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ByteOrderMarks {
	private static final Map<String, ByteOrderMark> MAPPINGS = ImmutableMap.<String, ByteOrderMark>builder()
		.put(StandardCharsets.UTF_8.name(),    ByteOrderMark.UTF_8)
		.put(StandardCharsets.UTF_16LE.name(), ByteOrderMark.UTF_16LE)
		.put(StandardCharsets.UTF_16BE.name(), ByteOrderMark.UTF_16BE)
	.build();

	/**
	 * Exact map lookup on the name, so only the canonical names UTF-8, UTF-16LE and UTF-16BE
	 * match. Any other name returns null.
	 */
	public static ByteOrderMark get(String charset) {
		return MAPPINGS.get(charset);
	}

	public static ByteOrderMark get(Charset charset) {
		return get(charset.name());
	}

	public static InputStream skip(InputStream in, Charset charset) {
		final ByteOrderMark bom = get(charset);
		// Charsets without a mapping get the original stream back unchanged.
		return (bom != null)?(new BOMInputStream(in, bom)):(in);
	}
}
