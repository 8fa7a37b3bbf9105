package com.b12n.android;

import com.b12n.common.util.Codec;
import com.google.common.io.BaseEncoding;
import com.google.inject.Singleton;

@Singleton
public class HexCodec implements Codec {

	@Override
	public String encode(byte[] data) {
		// Two lowercase digits per byte, no separators.
		return BaseEncoding.base16().lowerCase().encode(data);
	}

	@Override
	public byte[] decode(String encoded) {
		// Accepts lowercase digits only, as encode produces.
		return BaseEncoding.base16().lowerCase().decode(encoded);
	}

}
