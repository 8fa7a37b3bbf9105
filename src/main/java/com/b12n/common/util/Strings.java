/*
 * String helpers that accept null.
 */
package com.b12n.common.util;

import java.security.SecureRandom;
import java.util.Random;

public final class Strings {
	private static final String ALPHANUMERICS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final Random RANDOM = new SecureRandom();

	/**
	 * Random letters and digits.
	 */
	public static String random(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(ALPHANUMERICS.charAt(RANDOM.nextInt(ALPHANUMERICS.length())));
		}
		return sb.toString();
	}

	/**
	 * True for null, empty or whitespace only.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/**
	 * Null stays null.
	 */
	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	private Strings() {
	}
}
