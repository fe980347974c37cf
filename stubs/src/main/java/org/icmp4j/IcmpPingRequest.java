package org.icmp4j;

/**
 * Stand-in for icmp4j's IcmpPingRequest: the ping target and its limits.
 */
public class IcmpPingRequest {
    private String host;
    private int packetSize = 32;
    private long timeout = 5000;
    private int ttl = 255;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }
}
