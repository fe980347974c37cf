/*
 * Static helpers that turn text into numbers, booleans and dates. Each parser trims first and
 * catches every exception, so null (whose trim() throws) and malformed text both fall through to
 * the fallback. The one-argument toInt, toLong and toBool delegate to their two-argument forms
 * with 0, 0L or false.
 */
package com.lorvezo.vpn.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Conversions from text. Null becomes "", and text that does not parse becomes 0, false, null or
 * the given default.
 */
public class Tools {
	public static String toString(String value) {
		return value == null ? "" : value;
	}

	public static String toString(int value) {
		return String.valueOf(value);
	}

	public static int toInt(String value) {
		return toInt(value, 0);
	}

	public static int toInt(String value, int defaultValue) {
		try {
			// For example, " 42 " gives 42, while "1.5" or "99999999999" throws
			// NumberFormatException and returns defaultValue.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long toLong(String value) {
		return toLong(value, 0L);
	}

	public static long toLong(String value, long defaultValue) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static byte toByte(String value) {
		try {
			return Byte.parseByte(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static double toDouble(String value) {
		try {
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static float toFloat(String value) {
		try {
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean toBool(Boolean value) {
		return value != null && value;
	}

	public static boolean toBool(String value) {
		return toBool(value, false);
	}

	// "1", "true" and "yes" are true, "0", "false" and "no" are false
	public static boolean toBool(String value, boolean defaultValue) {
		// toString turns null into "", which matches no case and so gives defaultValue; " YES "
		// trims and lowercases to "yes", which gives true.
		switch (toString(value).trim().toLowerCase()) {
		case "1":
		case "true":
		case "yes":
			return true;
		case "0":
		case "false":
		case "no":
			return false;
		}
		return defaultValue;
	}

	// Format yyyy-MM-dd HH:mm:ss, local time
	public static Date toDate(String value) {
		try {
			// A new formatter is built on each call, so callers share no formatter state.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value.trim());
		} catch (Exception e) {
			return null;
		}
	}
}
