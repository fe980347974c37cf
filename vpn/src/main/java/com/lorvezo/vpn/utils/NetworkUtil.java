/*
 * Network helpers: timing a TCP connect, finding a free port, picking adapters from the
 * NetworkInterface list, reading the default gateway from per-OS route sources, and asking Windows
 * RAS for the dial-up entry through JNA. The adapter lookups share getInterfaces, which returns an
 * empty list on error. They therefore end in null or an empty array rather than throwing.
 */
package com.lorvezo.vpn.utils;

import com.lorvezo.vpn.entity.IntegerResult;
import com.sun.jna.platform.win32.Rasapi32;
import com.sun.jna.platform.win32.WinRas;
import com.sun.jna.ptr.IntByReference;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkUtil {
	// TCP connect time in ms, rounded up; -1 on failure
	public static long pingPort(String host, int port, int timeout) {
		long start = System.nanoTime();
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), timeout);
			// Adding 999999 before dividing rounds up, so 1.2 ms reports 2 and any positive time
			// under 1 ms reports 1.
			return (System.nanoTime() - start + 999999) / 1000000;
		} catch (Exception e) {
			// Unknown hosts, refusals and timeouts all give -1.
			return -1;
		}
	}

	// First port from port on that can be bound, 0 when none
	public static int getAvailablePort(int port) {
		// The loop stops after 65535, and a start of 0 or less returns 0 at once. Each socket is
		// closed right after binding, so the port is only known to have been free at that moment.
		for (; port > 0 && port < 65536; port++) {
			try (ServerSocket socket = new ServerSocket(port)) {
				return port;
			} catch (Exception ignored) {
			}
		}
		return 0;
	}

	// The TAP adapter: code is its index, result its name; null when none
	public static IntegerResult<String> getTapInterface() {
		for (NetworkInterface netInt : getInterfaces()) {
			String display = Tools.toString(netInt.getDisplayName()).toLowerCase();
			// The first adapter whose name starts with "tap" or whose display name contains
			// "tap-windows" wins.
			if (netInt.getName().startsWith("tap") || display.contains("tap-windows")) {
				return new IntegerResult<>(netInt.getIndex(), netInt.getName());
			}
		}
		return null;
	}

	// The first up, physical adapter with an IPv4 address
	public static IntegerResult<String> getExtInterface() {
		NetworkInterface netInt = getExtNetwork();
		return netInt == null ? null : new IntegerResult<>(netInt.getIndex(), netInt.getName());
	}

	public static String getLocalIPv4() {
		NetworkInterface netInt = getExtNetwork();
		return netInt == null ? null : getIPv4(netInt).getHostAddress();
	}

	/**
	 * Default gateway from /proc/net/route (Linux), "route -n get default" (macOS) or "route print"
	 * (Windows); null when none is found.
	 */
	public static String getGatewayIP() {
		if (OSUtil.isLinux()) {
			String table = Tools.toString(FileUtil.getString("/proc/net/route"));
			for (String line : table.split("\n")) {
				String[] items = line.trim().split("\\s+");
				// Columns are Iface, Destination, Gateway; a destination of 00000000 marks the
				// default route, and the header line never matches it.
				if (items.length > 2 && "00000000".equals(items[1])) {
					// The gateway is stored in hex with its low byte first: 0101A8C0 gives
					// 192.168.1.1.
					long hex = Long.parseLong(items[2], 16);
					return (hex & 0xFF) + "." + (hex >> 8 & 0xFF) + "." + (hex >> 16 & 0xFF) + "." + (hex >> 24 & 0xFF);
				}
			}
		} else if (OSUtil.isMacOS()) {
			for (String line : Tools.toString(SysUtil.exec("route", "-n", "get", "default")).split("\n")) {
				if (line.trim().startsWith("gateway:")) {
					// substring(8) drops the 8 characters of "gateway:".
					return line.trim().substring(8).trim();
				}
			}
		} else if (OSUtil.isWindows()) {
			for (String line : Tools.toString(SysUtil.exec("route", "print", "0.0.0.0")).split("\n")) {
				String[] items = line.trim().split("\\s+");
				if (items.length > 2 && "0.0.0.0".equals(items[0]) && "0.0.0.0".equals(items[1])) {
					return items[2];
				}
			}
		}
		return null;
	}

	// The active Windows dial-up entry, null for LAN
	public static String getRasDialName() {
		if (!OSUtil.isWindows()) {
			return null;
		}
		// A buffer for one connection; toArray keeps the struct memory contiguous for the native
		// call, and size tells RasEnumConnections how big it is.
		WinRas.RASCONN[] conns = (WinRas.RASCONN[]) new WinRas.RASCONN().toArray(1);
		IntByReference size = new IntByReference(conns[0].size());
		IntByReference count = new IntByReference();
		// A nonzero return, as when more connections exist than the buffer holds, or a count of
		// none gives null.
		if (Rasapi32.INSTANCE.RasEnumConnections(conns, size, count) != 0 || count.getValue() < 1) {
			return null;
		}
		// trim also strips the NUL characters that pad the fixed-size name array.
		return new String(conns[0].szEntryName).trim();
	}

	// MAC addresses of the adapters, e.g. 00-1A-2B-3C-4D-5E
	public static String[] getMacAddr() {
		List<String> result = new ArrayList<>();
		for (NetworkInterface netInt : getInterfaces()) {
			try {
				byte[] mac = netInt.getHardwareAddress();
				// Loopback adapters and adapters without a hardware address are skipped; an
				// exception skips just that adapter.
				if (netInt.isLoopback() || mac == null || mac.length < 1) {
					continue;
				}
				StringBuilder builder = new StringBuilder();
				for (byte b : mac) {
					// %02X formats a byte as unsigned, so -1 becomes "FF".
					builder.append(builder.length() > 0 ? "-" : "").append(String.format("%02X", b));
				}
				result.add(builder.toString());
			} catch (Exception ignored) {
			}
		}
		return result.toArray(new String[0]);
	}

	private static List<NetworkInterface> getInterfaces() {
		try {
			return Collections.list(NetworkInterface.getNetworkInterfaces());
		} catch (Exception e) {
			LogUtil.e(e);
			return new ArrayList<>();
		}
	}

	private static NetworkInterface getExtNetwork() {
		for (NetworkInterface netInt : getInterfaces()) {
			try {
				// The adapter must be up, not loopback, not a virtual sub-interface, not
				// point-to-point, and must have an IPv4 address.
				if (netInt.isUp() && !netInt.isLoopback() && !netInt.isVirtual() && !netInt.isPointToPoint()
						&& getIPv4(netInt) != null) {
					return netInt;
				}
			} catch (Exception ignored) {
			}
		}
		return null;
	}

	private static InetAddress getIPv4(NetworkInterface netInt) {
		// The first IPv4 address in enumeration order; an adapter with only IPv6 gives null.
		for (InetAddress address : Collections.list(netInt.getInetAddresses())) {
			if (address instanceof Inet4Address) {
				return address;
			}
		}
		return null;
	}
}
