/*
 * Converts in both directions between byte arrays and strings.
 */
package com.b12n.common.util;

public interface Codec {
	byte[] decode(String encoded);
	String encode(byte[] data);
}
