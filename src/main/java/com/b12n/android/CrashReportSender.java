/*
 * Fallback for uncaught exceptions when no started or resumed activity can handle them.
 */
package com.b12n.android;

public interface CrashReportSender {

	void sendCrashReport(Thread thread, Throwable ex);

}
