package org.icmp4j;

/**
 * Stand-in for icmp4j's IcmpPingResponse: the round trip in ms, Integer.MAX_VALUE when no reply
 * came.
 */
public class IcmpPingResponse {
    private final int rtt;

    public IcmpPingResponse(int rtt) {
        this.rtt = rtt;
    }

    public int getRtt() {
        return rtt;
    }
}
