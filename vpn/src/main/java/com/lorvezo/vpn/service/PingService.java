/*
 * Sends single ICMP echo requests through the icmp4j native bridge from a lazily created
 * singleton. pingHost builds a request, runs it through the checks in execute and returns the
 * round-trip time, or -1 on any error.
 */
package com.lorvezo.vpn.service;

import com.lorvezo.vpn.utils.LogUtil;

import org.icmp4j.Icmp4jUtil;
import org.icmp4j.IcmpPingRequest;
import org.icmp4j.IcmpPingResponse;
import org.icmp4j.platform.NativeBridge;

public class PingService {

	private static PingService instance;
	private final NativeBridge nativeBridge;

	private PingService() {
		// The native bridge is set up once here and released in finalize.
		Icmp4jUtil.initialize();
		nativeBridge = Icmp4jUtil.getNativeBridge();
	}

	synchronized public static PingService getInstance() {
		if (instance == null) {
			instance = new PingService();
		}
		return instance;
	}

	public int pingHost(String ipAddr) {
		// Any exception, including a rejection from execute, is logged and turned into -1.
		try {
			IcmpPingRequest request = create(ipAddr);
			IcmpPingResponse response = execute(request);
			return response.getRtt();

		} catch (Exception e) {
			LogUtil.e(e);
		}
		return -1;
	}

	private IcmpPingRequest create(String host) {
		IcmpPingRequest request = new IcmpPingRequest();
		request.setHost(host);
		// A 1-byte packet with TTL 255 and a timeout of 1000, so execute rejects any reply slower
		// than 1000.
		request.setPacketSize(1);
		request.setTimeout(1000L);
		request.setTtl(255);
		return request;
	}

	private IcmpPingResponse execute(final IcmpPingRequest request) {
		String host = request.getHost();
		if (host == null) {
			throw new RuntimeException("host must be specified");
		}

		int packetSize = request.getPacketSize();
		if (packetSize == 0) {
			throw new RuntimeException("packetSize must be > 0: " + packetSize);
		}

		IcmpPingResponse response = nativeBridge.executePingRequest(request);

		int rtt = response.getRtt();
		// A MAX_VALUE round-trip time or one above the timeout is thrown as an error, which
		// pingHost reports as -1.
		if (rtt == Integer.MAX_VALUE) {
			throw new RuntimeException("rtt should not be MAX_VALUE: " + rtt);
		}
		long timeout = request.getTimeout();
		if (timeout > 0 && rtt > timeout) {
			throw new RuntimeException("rtt should not be > timeout: " + rtt + " / " + timeout);
		}

		return response;
	}

	@Override
	protected void finalize() throws Throwable {
		Icmp4jUtil.destroy();
		super.finalize();
	}
}
