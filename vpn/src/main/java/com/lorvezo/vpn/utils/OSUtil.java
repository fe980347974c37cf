/*
 * Every check tests a substring of os.name, which is read and lowercased once when the class
 * loads. getOSname tries Windows, macOS, then Linux in that order. Any other system, such as
 * FreeBSD or Solaris, maps to Others even though a check exists for it.
 */
package com.lorvezo.vpn.utils;

/**
 * Tells the host system from the os.name, os.version and os.arch properties.
 */
public class OSUtil {
	public enum OSName {
		Windows, MacOSX, Linux, Others
	}

	private static final String OS = System.getProperty("os.name").toLowerCase();

	public static OSName getOSname() {
		if (isWindows()) {
			return OSName.Windows;
		}
		if (isMacOS()) {
			return OSName.MacOSX;
		}
		if (isLinux()) {
			return OSName.Linux;
		}
		return OSName.Others;
	}

	public static String getVersion() {
		return System.getProperty("os.version");
	}

	public static boolean is64Bit() {
		// "amd64", "x86_64" and "aarch64" count as 64-bit; "x86" does not.
		return System.getProperty("os.arch").contains("64");
	}

	public static boolean isWindows() {
		return OS.contains("windows");
	}

	public static boolean isMacOS() {
		// "mac os x" matches through "mac".
		return OS.contains("mac");
	}

	public static boolean isLinux() {
		return OS.contains("linux");
	}

	public static boolean isFreeBSD() {
		return OS.contains("freebsd");
	}

	public static boolean isDigitalUnix() {
		return OS.contains("digital") && OS.contains("unix");
	}

	public static boolean isOS2() {
		return OS.contains("os/2");
	}

	public static boolean isAix() {
		return OS.contains("aix");
	}

	public static boolean isIrix() {
		return OS.contains("irix");
	}

	public static boolean isOSF1() {
		return OS.contains("osf1");
	}

	public static boolean isOS390() {
		return OS.contains("os/390");
	}

	public static boolean isSunOS() {
		return OS.contains("sunos");
	}

	public static boolean isMPEiX() {
		return OS.contains("mpe/ix");
	}

	public static boolean isOpenVMS() {
		return OS.contains("openvms");
	}

	public static boolean isNetWare() {
		return OS.contains("netware");
	}

	public static boolean isSolaris() {
		return OS.contains("solaris");
	}
}
