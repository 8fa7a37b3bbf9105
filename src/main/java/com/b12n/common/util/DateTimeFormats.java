/*
 * Builds date and time formats. Each call returns a new instance because SimpleDateFormat is not
 * thread-safe.
 */
package com.b12n.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DateTimeFormats {
	public static DateFormat getISO8601DateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}

	public static DateFormat getISO8601DateTimeFormat() {
		// XXX prints the time zone as an ISO 8601 offset with its minutes, such as +05:30.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	}

	public static DateFormat getBasicYMDDateFormat() {
		return new SimpleDateFormat("yyyyMMdd");
	}

	public static DateFormat getBasicHMSTimeFormat() {
		return new SimpleDateFormat("HHmmss");
	}

	public static DateFormat getSimpleTimeFormat() {
		return new SimpleDateFormat("HH:mm");
	}

	public static DateFormat getShortDateFormatWithoutYear() {
		final SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
		// Removes the year field and the separators around it from the default locale's short
		// pattern: "M/d/yy" becomes "M/d" and "dd.MM.yy" becomes "dd.MM".
		return new SimpleDateFormat(dateFormat.toPattern().replaceAll("[^DdMm]*[Yy]+[^DdMm]*", ""));
	}

	private DateTimeFormats() {
		/* don't instantiate me bro */
	}
}
