/*
 * Logging helpers: w, d and i pass messages to output with err set to false, and both e overloads
 * pass it with err set to true. toString renders a throwable's stack trace as a string and returns
 * empty text for null.
 */
package com.lorvezo.vpn.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {
	public static void w(String msg) {
		output(msg, false);
	}

	public static void d(String msg) {
		output(msg, false);
	}

	public static void i(String msg) {
		output(msg, false);
	}

	public static void e(Exception e) {
		output(e, true);
	}

	public static void e(String msg) {
		output(msg, true);
	}

	private static void output(Object object, boolean err) {
	}

	public static String toString(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
