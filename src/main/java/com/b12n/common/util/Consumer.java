/*
 * Callback that takes one value and returns nothing.
 */
package com.b12n.common.util;

public interface Consumer<T> {
	void consume(T object);
}
