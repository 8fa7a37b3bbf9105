/*
 * Fluent wrapper around one Intent: each call sets the action or an extra and returns the builder,
 * so calls can be chained. Putting the same name twice keeps the last value.
 */
package com.b12n.android;

import android.content.Intent;

public class IntentBuilder {

	/**
	 * Created once per builder. build returns this same object, not a copy, so calls made after
	 * build still change the Intent it returned.
	 */
	private final Intent intent = new Intent();

	public IntentBuilder action(String action) {
		intent.setAction(action);
		return this;
	}

	public IntentBuilder putExtra(String name, byte value) {
		intent.putExtra(name, value);
		return this;
	}

	public IntentBuilder putExtra(String name, byte[] value) {
		intent.putExtra(name, value);
		return this;
	}

	public IntentBuilder putExtra(String name, int value) {
		intent.putExtra(name, value);
		return this;
	}

	public IntentBuilder putExtra(String name, int[] value) {
		intent.putExtra(name, value);
		return this;
	}

	public IntentBuilder putExtra(String name, long value) {
		intent.putExtra(name, value);
		return this;
	}

	public IntentBuilder putExtra(String name, float value) {
		intent.putExtra(name, value);
		return this;
	}

	public IntentBuilder putExtra(String name, double value) {
		intent.putExtra(name, value);
		return this;
	}

	public IntentBuilder putExtra(String name, boolean value) {
		intent.putExtra(name, value);
		return this;
	}

	public IntentBuilder putExtra(String name, String value) {
		intent.putExtra(name, value);
		return this;
	}

	public Intent build() {
		return intent;
	}

}
