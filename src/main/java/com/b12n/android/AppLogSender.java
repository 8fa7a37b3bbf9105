/*
 * Receives AppLog's buffered messages, which AppLog.send passes to it on a background thread.
 */
package com.b12n.android;

import java.util.List;

public interface AppLogSender {

	void send(List<String> logs);

}
