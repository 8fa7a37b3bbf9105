/*
 * Converts dp and sp sizes to pixels using the context's display metrics.
 */
package com.b12n.android;

import android.content.Context;
import android.util.DisplayMetrics;

public final class Pixels {
	public static float dp2px(final float dp, final Context cx) {
		final DisplayMetrics dm = cx.getResources().getDisplayMetrics();
		// Adds 0.5 so a later int cast rounds: 7 dp at density 1.5 gives 11.0. sp2px adds no such
		// offset.
		return dp * dm.density + 0.5f;
	}

	public static float sp2px(final float sp, final Context cx) {
		final DisplayMetrics dm = cx.getResources().getDisplayMetrics();
		return sp * dm.scaledDensity;
	}

	private Pixels() {
		/* don't instantiate me bro */
	}
}
