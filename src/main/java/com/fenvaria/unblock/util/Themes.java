/*
 * Resolves a theme attribute, following resource references, and returns the TypedValue's raw data
 * int, which for color attributes is the color value.
 */
package com.fenvaria.unblock.util;

import android.content.res.Resources;
import android.util.TypedValue;

public final class Themes {
    private Themes() {
    }

    public static final int getColor(Resources.Theme theme, int attr) {
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }
}
