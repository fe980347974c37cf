package com.lorvezo.vpn.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtil {
	/**
	 * True when no value is given or any value is null or "".
	 */
	public static boolean isEmpty(String... values) {
		// A call with no arguments passes an empty array, which counts as empty.
		if (values == null || values.length < 1) {
			return true;
		}
		for (String value : values) {
			if (value == null || value.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public static boolean notEmpty(String... values) {
		return !isEmpty(values);
	}

	/**
	 * Bytes as B, KB, MB or GB with two decimals.
	 */
	public static String trafficFormat(double traffic) {
		String[] units = { "B", "KB", "MB", "GB" };
		int index = 0;
		// Division stops at GB, so larger values stay in GB. For example, 1536 becomes "1.50 KB"
		// and 3 * 1024^4 becomes "3072.00 GB".
		while (traffic >= 1024 && index < units.length - 1) {
			traffic /= 1024;
			index++;
		}
		return String.format("%.2f %s", traffic, units[index]);
	}

	public static String replace(String text, String target, String replacement) {
		// If any argument is null, text comes back unchanged, and a null text stays null.
		if (text == null || target == null || replacement == null) {
			return text;
		}
		return text.replace(target, replacement);
	}

	// True when text contains any of the items
	public static boolean contains(String text, String[] items) {
		if (text == null || items == null) {
			return false;
		}
		for (String item : items) {
			// Null items are skipped. An empty item matches any non-null text, because every
			// string contains "".
			if (item != null && text.contains(item)) {
				return true;
			}
		}
		return false;
	}

	public static String GBKToUTF8(String text) {
		if (text == null) {
			return null;
		}
		return new String(text.getBytes(Charset.forName("GBK")), StandardCharsets.UTF_8);
	}

	public static String[] split(String text, String separator) {
		return split(text, separator, true);
	}

	/**
	 * Splits on the literal separator and drops empty items; trim also trims each item. Null text
	 * gives null.
	 */
	public static String[] split(String text, String separator, boolean trim) {
		if (text == null || separator == null) {
			return null;
		}
		List<String> result = new ArrayList<>();
		// Pattern.quote makes the separator literal, so "." or "|" split only on that character
		// and not as a regex.
		for (String item : text.split(Pattern.quote(separator))) {
			if (trim) {
				item = item.trim();
			}
			if (!item.isEmpty()) {
				result.add(item);
			}
		}
		return result.toArray(new String[0]);
	}
}
