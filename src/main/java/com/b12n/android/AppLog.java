/*
 * Static logger that passes each message to Android's Log and also keeps a bounded, timestamped
 * in-memory copy for later upload. The overloads without a tag take the calling class's simple
 * name from getCaller. Every path ends in addMessage, which drops the oldest entries once the list
 * grows past a size read lazily from the injector. send takes a snapshot of that list and hands it
 * to the injected AppLogSender on a new thread. B12nApp must exist before the first log call,
 * because both the buffer size and the sender come from its injector.
 */
package com.b12n.android;

import android.util.Log;

import com.b12n.common.util.DateTimeFormats;
import com.google.inject.Key;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public final class AppLog {

	/**
	 * Entries are kept oldest first, and every read and write synchronizes on this list.
	 */
	private static final List<String> RECENT_MESSAGES = new LinkedList<String>();

	private static final DateFormat DATE_FORMAT = DateTimeFormats.getISO8601DateTimeFormat();

	/**
	 * Stays null until getBufferSize first resolves the Integer bound with AppLogBufferSize.
	 */
	private static Integer bufferSize = null;

	/**
	 * Returns a copy made under the lock, so callers can iterate it while other threads keep
	 * logging.
	 */
	public static List<String> getRecentMessages() {
		synchronized (RECENT_MESSAGES) {
			return new ArrayList<String>(RECENT_MESSAGES);
		}
	}

	public static void i(String message) {
		i(getCaller(), message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
		addMessage("INFO", tag, message, null);
	}

	public static void i(String message, Throwable exception) {
		i(getCaller(), message, exception);
	}

	public static void i(String tag, String message, Throwable exception) {
		Log.i(tag, message, exception);
		addMessage("INFO", tag, message, exception);
	}

	public static void w(String message) {
		w(getCaller(), message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
		addMessage("WARN", tag, message, null);
	}

	public static void w(String message, Throwable exception) {
		w(getCaller(), message, exception);
	}

	public static void w(String tag, String message, Throwable exception) {
		Log.w(tag, message, exception);
		addMessage("WARN", tag, message, exception);
	}

	public static void e(String message) {
		e(getCaller(), message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
		addMessage("ERROR", tag, message, null);
	}

	public static void e(String message, Throwable exception) {
		e(getCaller(), message, exception);
	}

	public static void e(String tag, String message, Throwable exception) {
		Log.e(tag, message, exception);
		addMessage("ERROR", tag, message, exception);
	}

	/**
	 * Returns the started thread so callers can join it, or null when the buffer is empty and
	 * nothing is sent.
	 */
	public static Thread send() {
		// The snapshot is taken on the caller's thread, so messages logged after this point,
		// including the two below, wait for a later send.
		final List<String> recentLogs = getRecentMessages();
		if (!recentLogs.isEmpty()) {
			final AppLogSender sender = B12nApp.getInstance().getInjector().getInstance(AppLogSender.class);
			final Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						sender.send(recentLogs);
						// The success note goes through AppLog itself, so it is written to the
						// buffer and included in the next upload.
						AppLog.e("App logs sent");

					} catch (Exception e) {
						AppLog.e("Failed sending app logs", e);
					}
				}

			});
			thread.start();
			return thread;
		} else {
			return null;
		}
	}

	/**
	 * On Android's runtime, index 4 skips VMStack.getThreadStackTrace, Thread.getStackTrace, getCaller
	 * and the overload that calls it, landing on the code that called AppLog; adding or removing a
	 * wrapper layer shifts this.
	 */
	protected static String getCaller() {
		String caller = Thread.currentThread().getStackTrace()[4].getClassName();
		// For example, com.b12n.android.MainActivity becomes MainActivity, and a name with no dot
		// is kept whole.
		int index = caller.lastIndexOf('.');
		if (index != -1) {
			caller = caller.substring(index + 1);
		}
		return caller;
	}

	protected static void addMessage(String level, String tag, String message, Throwable ex) {
		synchronized (RECENT_MESSAGES) {
			// Each entry reads "timestamp [thread name] LEVEL tag - message", and when an
			// exception is given its stack trace follows on new lines.
			String formattedMessage =
					String.format(
							"%s [%s] %s %s - %s",
							DATE_FORMAT.format(new Date()),
							Thread.currentThread().getName(),
							level,
							tag,
							message);
			RECENT_MESSAGES.add(formattedMessage + (ex != null ? "\n" + Log.getStackTraceString(ex) : ""));

			// Trimming runs after the add, so the list never holds more than bufferSize entries.
			// For example, with a size of 2, a third add drops the first entry.
			int bufferSize = getBufferSize();
			while (RECENT_MESSAGES.size() > bufferSize) {
				RECENT_MESSAGES.remove(0);
			}
		}
	}

	/**
	 * Reads the size from the injector on the first call and caches it in the static field; later
	 * calls skip the lock.
	 */
	protected static int getBufferSize() {
		if (bufferSize == null) {
			synchronized (AppLog.class) {
				if (bufferSize == null) {
					bufferSize = B12nApp
							.getInstance()
							.getInjector()
							.getInstance(Key.get(Integer.class, AppLogBufferSize.class));
				}
			}
		}

		return bufferSize;
	}

	private AppLog() {}

}
