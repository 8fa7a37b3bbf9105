/*
 * Turns a value into the text a tabular writer puts in a cell.
 */
package com.b12n.common.util;

public interface Stringifier {
	String stringify(Object o);

	/**
	 * toString, with null as "".
	 */
	class DefaultStringifier implements Stringifier {
		@Override
		public String stringify(Object o) {
			return o == null ? "" : o.toString();
		}
	}
}
