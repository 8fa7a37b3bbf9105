/*
 * Closes resources while collecting or discarding failures instead of stopping at the first one.
 */
package com.b12n.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class Closeables {
	/**
	 * A null argument raises a NullPointerException, which is swallowed along with any other
	 * Exception. Errors still propagate.
	 */
	public static void closeQuietly(AutoCloseable closeable) {
		try {
			closeable.close();
		} catch (Exception e) {
			/* who cares */
		}
	}

	public static List<Throwable> closeAll(AutoCloseable ... closeables) {
		return closeAll(Arrays.asList(closeables));
	}
	
	/**
	 * Skips null entries and keeps closing after a failure.
	 */
	public static List<Throwable> closeAll(Collection<? extends AutoCloseable> closeables) {
		List<Throwable> caught = null;
		for (AutoCloseable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (Throwable t) {
					if (caught == null) {
						caught = new ArrayList<>();
					}
					caught.add(t);
				}
			}
		}
		// Returns null, not an empty list, when every close succeeded.
		return caught;
	}
	
	private Closeables() {
		/* don't instantiate me bro */
	}
}
