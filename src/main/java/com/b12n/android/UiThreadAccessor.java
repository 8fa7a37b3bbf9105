/*
 * Runs a Runnable on the UI thread.
 */
package com.b12n.android;

public interface UiThreadAccessor {
	void runOnUiThread(Runnable r);
}
