/*
 * Null helpers.
 */
package com.b12n.common.util;

public final class Objects {
	/**
	 * Returns defaultValue only when value is null, so it may still return null.
	 */
	public static <T> T defaultIfNull(T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}

	private Objects() {
	}
}
