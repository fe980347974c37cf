package com.lorvezo.vpn.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	public enum Type {
		Second(1000L), Minute(60000L), Day(86400000L);

		private final long millis;

		Type(long millis) {
			this.millis = millis;
		}
	}

	// date1 - date2 in whole units
	public static long dateDiff(Type type, Date date1, Date date2) {
		// Integer division truncates toward zero: 1999 ms is 1 second and -1999 ms is -1.
		return (date1.getTime() - date2.getTime()) / type.millis;
	}

	// Now plus the days, in epoch ms
	public static long addDays(int days) {
		// days is widened to long before multiplying, so large counts do not overflow int.
		return System.currentTimeMillis() + days * Type.Day.millis;
	}

	// date - local clock, in seconds
	public static long SecDiff(Date date) {
		return dateDiff(Type.Second, date, new Date());
	}

	/**
	 * Calendar.SECOND gives "yyyy-MM-dd HH:mm:ss", the text the date command takes; other types
	 * give the day.
	 */
	public static String format(Date date, int type) {
		String pattern = type == Calendar.SECOND ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
		// A new formatter is made per call, since SimpleDateFormat is not thread-safe; it uses the
		// default time zone.
		return new SimpleDateFormat(pattern).format(date);
	}
}
