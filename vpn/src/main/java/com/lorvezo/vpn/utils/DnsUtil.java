/*
 * Flushes the operating system's DNS cache by running a shell command. On Windows the result is
 * true once the command launches; Linux runs through SysUtil.exec.
 */
package com.lorvezo.vpn.utils;

import java.io.IOException;

public class DnsUtil {
	public static boolean flushCache() {
		String cmd = null;
		if (OSUtil.isWindows()) {
			cmd = "ipconfig /flushdns";
			try {
				Runtime.getRuntime().exec(cmd);
				return true;
			} catch (IOException e) {
				LogUtil.e(e);
			}
		} else if (OSUtil.isMacOS()) {
		} else if (OSUtil.isLinux()) {
			cmd = "sudo service nscd restart";
			SysUtil.exec(cmd);
		}
		return false;
	}
}
