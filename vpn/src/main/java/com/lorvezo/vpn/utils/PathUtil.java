package com.lorvezo.vpn.utils;

import java.io.File;

/**
 * Folders the program works in; each ends with a separator.
 */
public class PathUtil {
	// The program's folder is the working directory
	public static String getRealPath() {
		return withSeparator(System.getProperty("user.dir"));
	}

	public static String getTempPath() {
		return withSeparator(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Data lives beside the program, in the working directory.
	 */
	public static String getDataPath() {
		return getRealPath();
	}

	private static String withSeparator(String path) {
		// A path that already ends with the separator is returned unchanged.
		return path.endsWith(File.separator) ? path : path + File.separator;
	}
}
