/*
 * Makes a T on each call to create.
 */
package com.b12n.common.util;

public interface Factory<T> {
	T create();
}
