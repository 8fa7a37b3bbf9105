/*
 * Binds the two Codec implementations under the Base64 and Hex qualifiers; B12nApp always installs
 * this module.
 */
package com.b12n.android;

import com.b12n.common.util.Base64;
import com.b12n.common.util.Codec;
import com.b12n.common.util.Hex;
import com.google.inject.AbstractModule;

public class CodecModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(Codec.class).annotatedWith(Base64.class).to(Base64Codec.class);
		bind(Codec.class).annotatedWith(Hex.class).to(HexCodec.class);
	}

}
