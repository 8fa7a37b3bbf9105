/*
 * Function from four inputs to one output.
 */
package com.b12n.common.util;

public interface Func4<I1, I2, I3, I4, O> {
	O call(I1 i1, I2 i2, I3 i3, I4 i4);
}
