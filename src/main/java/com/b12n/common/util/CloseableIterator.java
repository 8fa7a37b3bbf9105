/*
 * An iterator that can also be closed, so it fits try-with-resources.
 */
package com.b12n.common.util;

import java.io.Closeable;
import java.util.Iterator;

public interface CloseableIterator<E> extends Iterator<E>, Closeable {
}
