/*
 * Function from one input to one output.
 */
package com.b12n.common.util;

public interface Func<I, O> {
	O call(I input);
}
