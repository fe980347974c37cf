package com.lorvezo.vpn.utils;

public class IPAddrUtil {
	// Dotted IPv4 address
	public static boolean isIpAddress(String value) {
		// "1?\d?\d" covers 0 to 199 and also accepts leading zeros such as "01"; 256 fails.
		return value != null && value.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
	}

	// Prefix length to netmask, e.g. 24 -> 255.255.255.0
	public static String getMask(Byte prefix) {
		// Prefix 0 shifts all 32 bits out of the low word: 0xFFFFFFFF00000000 masked gives 0, so
		// the mask is 0.0.0.0.
		long mask = (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
		return (mask >> 24) + "." + (mask >> 16 & 0xFF) + "." + (mask >> 8 & 0xFF) + "." + (mask & 0xFF);
	}
}
