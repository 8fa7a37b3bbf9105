/*
 * Function from two inputs to one output.
 */
package com.b12n.common.util;

public interface Func2<I1, I2, O> {
	O call(I1 i1, I2 i2);
}
