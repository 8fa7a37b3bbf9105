/*
 * Activities that implement this receive uncaught exceptions from B12nApp's handler, run on their
 * UI thread.
 */
package com.b12n.android;

public interface CanHandleUncaughtException {

	void handleUncaughtException(Thread thread, Throwable throwable);

}
