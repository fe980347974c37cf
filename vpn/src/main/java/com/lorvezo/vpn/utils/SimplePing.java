package com.lorvezo.vpn.utils;

import org.icmp4j.Icmp4jUtil;
import org.icmp4j.IcmpPingRequest;

/**
 * One ICMP echo to a host; start() returns when the delay is known (ms, -1 when no reply came
 * within a second).
 */
public class SimplePing {
	private final String host;
	private long delay = -1;

	public SimplePing(String host) {
		this.host = host;
	}

	public void start() {
		IcmpPingRequest request = new IcmpPingRequest();
		request.setHost(host);
		request.setTimeout(1000L);
		int rtt = Icmp4jUtil.getNativeBridge().executePingRequest(request).getRtt();
		// Any RTT over the 1000 ms timeout counts as no reply, so delay is either -1 or 0 to 1000.
		delay = rtt > request.getTimeout() ? -1 : rtt;
	}

	public long getDelay() {
		return delay;
	}
}
