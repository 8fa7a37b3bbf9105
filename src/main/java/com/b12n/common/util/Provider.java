/*
 * Supplies a T on each call to get.
 */
package com.b12n.common.util;

public interface Provider<T> {
	T get();
}
