package com.b12n.common.util;

import static org.junit.Assert.assertEquals;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class DateTimeFormatsTest {

	/** AppLog stamps crash-report lines with this format; a half-hour zone keeps its minutes. */
	@Test
	public void iso8601DateTimeKeepsTheWholeOffset() throws Exception {
		DateFormat format = DateTimeFormats.getISO8601DateTimeFormat();
		format.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
		Date date = new Date(1577836800000L); // 2020-01-01T00:00Z
		assertEquals("2020-01-01T05:30:00.000+05:30", format.format(date));
		assertEquals(date, format.parse(format.format(date)));
	}
}
