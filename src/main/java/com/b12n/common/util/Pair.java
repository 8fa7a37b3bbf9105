/*
 * Two values of any types, compared by value.
 */
package com.b12n.common.util;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Pair<A, B> {
	private A a;
	private B b;
}
