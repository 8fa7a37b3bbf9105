/*
 * Base class for typed settings stores backed by one SharedPreferences file named after the app's
 * package. Each setter writes with commit, so the call blocks until the value is stored. A null
 * value removes the key, so later reads return the caller's default. Enums are stored by name and
 * other objects as JSON through the injector's shared Gson, so byte arrays inside them become
 * Base64 text. B12nApp must exist before this class is constructed.
 */
package com.b12n.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.b12n.common.util.Strings;
import com.google.gson.Gson;

import java.lang.reflect.Type;

public class B12nAppSettings {

	private final SharedPreferences sharedPreferences;

	private final Gson gson;

	public B12nAppSettings() {
		// MODE_PRIVATE limits the file to this app.
		sharedPreferences =
				B12nApp
				.getInstance()
				.getSharedPreferences(
						B12nApp.getInstance().getPackageName(),
						Context.MODE_PRIVATE);

		gson = B12nApp.getInstance().getInjector().getInstance(Gson.class);
	}

	protected int getInt(String key, int defaultValue) {
		return sharedPreferences.getInt(key, defaultValue);
	}

	protected void setInt(String key, Integer value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (value != null) {
			editor.putInt(key, value);
		} else {
			editor.remove(key);
		}
		// commit writes synchronously on the calling thread, so avoid calling the setters in tight
		// loops on the UI thread.
		editor.commit();
	}

	protected long getLong(String key, long defaultValue) {
		return sharedPreferences.getLong(key, defaultValue);
	}

	protected void setLong(String key, Long value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (value != null) {
			editor.putLong(key, value);
		} else {
			editor.remove(key);
		}
		editor.commit();
	}

	protected float getFloat(String key, float defaultValue) {
		return sharedPreferences.getFloat(key, defaultValue);
	}

	protected void setFloat(String key, Float value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (value != null) {
			editor.putFloat(key, value);
		} else {
			editor.remove(key);
		}
		editor.commit();
	}

	protected boolean getBoolean(String key, boolean defaultValue) {
		return sharedPreferences.getBoolean(key, defaultValue);
	}

	protected void setBoolean(String key, Boolean value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (value != null) {
			editor.putBoolean(key, value);
		} else {
			editor.remove(key);
		}
		editor.commit();
	}

	protected String getString(String key, String defaultValue) {
		return sharedPreferences.getString(key, defaultValue);
	}

	protected void setString(String key, String value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (value != null) {
			editor.putString(key, value);
		} else {
			editor.remove(key);
		}
		editor.commit();
	}

	/**
	 * Blank or unknown stored names fall back to the default. For example, a stored "GREEN" read
	 * with an enum that has no GREEN returns defaultValue. Matching uses name(), which is what
	 * setEnum writes.
	 */
	protected <T extends Enum<T>> T getEnum(String key, Class<T> enumClass, T defaultValue) {
		String value = sharedPreferences.getString(key, null);
		if (Strings.isBlank(value)) {
			return defaultValue;
		} else {
			for (T enumConstant : enumClass.getEnumConstants()) {
				if (enumConstant.name().equals(value)) {
					return enumConstant;
				}
			}
			return defaultValue;
		}
	}

	protected void setEnum(String key, Enum<?> value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (value != null) {
			editor.putString(key, value.name());
		} else {
			editor.remove(key);
		}
		editor.commit();
	}

	/**
	 * A blank string counts as missing; otherwise Gson parses the text, and its errors on
	 * malformed JSON reach the caller.
	 */
	protected <T> T getObject(String key, Class<T> type, T defaultValue) {
		String value = sharedPreferences.getString(key, null);
		if (Strings.isBlank(value)) {
			return defaultValue;
		} else {
			return gson.fromJson(value, type);
		}
	}

	/**
	 * This overload takes a Type for generic targets such as a list of some class, whose element
	 * type a plain Class cannot carry.
	 */
	protected <T> T getObject(String key, Type type, T defaultValue) {
		String value = sharedPreferences.getString(key, null);
		if (Strings.isBlank(value)) {
			return defaultValue;
		} else {
			return gson.fromJson(value, type);
		}
	}

	/**
	 * Serialized from the value's runtime class, so read it back with a matching type in
	 * getObject.
	 */
	protected void setObject(String key, Object value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (value != null) {
			editor.putString(key, gson.toJson(value));
		} else {
			editor.remove(key);
		}
		editor.commit();
	}

	/**
	 * Has the same effect as passing null to any of the setters.
	 */
	protected void remove(String key) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(key);
		editor.commit();
	}


}
