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

	/**
	 * Errors go to standard error, everything else to standard output.
	 */
	private static void output(Object object, boolean err) {
		String text = object instanceof Throwable ? toString((Throwable) object) : String.valueOf(object);
		(err ? System.err : System.out).println(text);
	}

	/**
	 * Returns the full stack trace as text, or an empty string for null.
	 */
	public static String toString(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
