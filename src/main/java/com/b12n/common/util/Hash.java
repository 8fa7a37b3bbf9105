/*
 * Computes a byte array from a string input.
 */
package com.b12n.common.util;

public interface Hash {
	byte[] compute(String input);
}
