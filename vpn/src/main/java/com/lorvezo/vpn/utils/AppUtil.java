package com.lorvezo.vpn.utils;

import java.io.File;
import java.util.function.Consumer;

/**
 * Hands a URL or file to the system's default program.
 */
public class AppUtil {
	/** Tests set it to take the URL instead of starting the system's program. */
	public static Consumer<String> opener;

	public static boolean openUrl(String url) {
		if (opener != null) {
			opener.accept(url);
			return true;
		}
		String[] cmd;
		if (OSUtil.isWindows()) {
			// rundll32 with url.dll,FileProtocolHandler hands the URL or path to its default
			// handler, as open does on macOS and xdg-open elsewhere.
			cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
		} else if (OSUtil.isMacOS()) {
			cmd = new String[] { "open", url };
		} else {
			cmd = new String[] { "xdg-open", url };
		}
		try {
			// exec returns once the process starts, so true means the command launched, not that
			// anything opened.
			Runtime.getRuntime().exec(cmd);
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}

	public static boolean exec(File file) {
		return openUrl(file.getAbsolutePath());
	}

	public static void toMail(String address) {
		openUrl("mailto:" + address);
	}
}
