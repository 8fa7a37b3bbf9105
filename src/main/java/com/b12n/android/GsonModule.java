/*
 * Provides one app-wide Gson that supports polymorphic types and writes byte arrays as Base64
 * strings instead of arrays of numbers. The codec comes from CodecModule's @Base64 binding, so the
 * two modules have to be installed together, as B12nApp does.
 */
package com.b12n.android;

import com.b12n.common.util.Base64;
import com.b12n.common.util.Codec;
import com.github.mibelix.gson.GsonPolymorphicTypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.lang.reflect.Type;

public class GsonModule extends AbstractModule {

	/**
	 * Bound as a singleton, so B12nAppSettings and every other injectee share this one instance
	 * and its adapters.
	 */
	@Provides @Singleton
	public Gson getGson(@Base64 Codec base64Codec) {
		return
				GsonPolymorphicTypeAdapterFactory.newGsonBuilderWithPolymorphicTypeSupport()
				.registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter(base64Codec))
				.create();
	}

	private static class ByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {

		private final Codec base64Codec;

		public ByteArrayToBase64TypeAdapter(Codec base64Codec) {
			this.base64Codec = base64Codec;
		}

		@Override
		public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// Expects a JSON string that holds Base64 text.
			return base64Codec.decode(json.getAsString());
		}

		@Override
		public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
			return new JsonPrimitive(base64Codec.encode(src));
		}

	}

}
