/*
 * Derives JavaBeans-style getter and setter names from a reflected field.
 */
package com.b12n.common.util;

import java.lang.reflect.Field;

public final class Fields {
	public static String getGetterName(Field field) {
		final String fName = field.getName();
		final boolean isBoolean = field.getType().equals(boolean.class);

		// A primitive boolean field already named like isActive is its own getter name. A boxed
		// Boolean gets the get prefix.
		if (isBoolean && fName.startsWith("is") && fName.length() > 2 && !Character.isLowerCase(fName.charAt(2))) {
			return fName;
		}

		return buildAccessorName(isBoolean?"is":"get", field.getName());
	}

	public static String getSetterName(Field field) {
		return buildAccessorName("set", field.getName());
	}

	private static String buildAccessorName(final String prefix, final String fName) {
		// Only a leading lowercase letter is changed: name becomes Name, and xValue becomes XValue
		// because its second letter is uppercase. A name such as URL is kept as is, giving getURL.
		final String name = (Character.isLowerCase(fName.charAt(0)))?(
			String.format("%s%s",
				(fName.length() > 2 && (Character.isTitleCase(fName.charAt(1)) || Character.isUpperCase(fName.charAt(1))))?(
					Character.toUpperCase(fName.charAt(0))
				):(
					Character.toTitleCase(fName.charAt(0))
				),
				fName.subSequence(1, fName.length())
			)
		):(
			fName
		);

		return String.format("%s%s", prefix, name);
	}

	private Fields() {
		/* don't instantiate me bro */
	}
}
