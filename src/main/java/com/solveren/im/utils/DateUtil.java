/*
 * Converts Date and Calendar values to and from the fixed text form used for stored dates, and
 * divides a millisecond span into whole days, hours, minutes or seconds. Each call creates its own
 * SimpleDateFormat, which uses the default time zone and locale.
 */
package com.solveren.im.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates as the local database stores them: "yyyy-MM-dd HH:mm:ss", which sorts as text.
 */
public class DateUtil {

	public static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** Units of {@link #duration(long, long, int)}. */
	public static final int UNIT_DAY = 1;
	public static final int UNIT_HOUR = 2;
	public static final int UNIT_MINUTE = 3;
	public static final int UNIT_SECOND = 4;

	public static String date2Str(Calendar calendar) {
		return date2Str(calendar.getTime());
	}

	public static String date2Str(Date date) {
		// A new formatter is made on every call, so no formatter state is shared between callers.
		return new SimpleDateFormat(PATTERN).format(date);
	}

	public static Date str2Date(String str) throws ParseException {
		return new SimpleDateFormat(PATTERN).parse(str);
	}

	/**
	 * The time from start to end (milliseconds) in the given unit; any other unit gives milliseconds.
	 */
	public static long duration(long start, long end, int unit) {
		// Integer division truncates toward zero. With UNIT_MINUTE, 90,000 ms gives 1 and -90,000
		// ms gives -1. An end earlier than the start gives zero or a negative number.
		long millis = end - start;
		switch (unit) {
		case UNIT_DAY:
			return millis / 86400000L;
		case UNIT_HOUR:
			return millis / 3600000L;
		case UNIT_MINUTE:
			return millis / 60000L;
		case UNIT_SECOND:
			return millis / 1000L;
		default:
			return millis;
		}
	}
}
