/*
 * Checks that AppVersion.COMPARATOR orders dotted versions part by part as numbers, so "1.10.3"
 * comes after "1.9.20" although a string compare puts it first, and that toString gives back the
 * parsed text.
 */
package com.b12n.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppVersionTest {

	private static int compare(String left, String right) {
		return AppVersion.COMPARATOR.compare(AppVersion.fromString(left), AppVersion.fromString(right));
	}

	/** The update check announces a version only when it orders after the app's own. */
	@Test
	public void versionsOrderPartByPartAsNumbers() {
		assertTrue(compare("1.10.3", "1.9.20") > 0);
		assertTrue(compare("1.9.20", "1.10.3") < 0);
		assertEquals(0, compare("1.0.600", "1.0.600"));
		assertTrue(compare("2.0.0", "1.99.999") > 0);
		assertTrue(compare("1.0.601", "1.0.600") > 0);
		assertEquals("1.10.3", AppVersion.fromString("1.10.3").toString());
	}
}
