/*
 * Codec bound to @Base64 that encodes on a single line without '=' padding and decodes with
 * Android's default flags.
 */
package com.b12n.android;

import com.b12n.common.util.Codec;
import com.google.inject.Singleton;

@Singleton
public class Base64Codec implements Codec {

	@Override
	public String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
	}

	@Override
	public byte[] decode(String encoded) {
		return android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
	}

}
