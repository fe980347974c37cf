/*
 * Plain holder for one network interface's identifier, connection name and traffic counters.
 */
package com.lorvezo.vpn.utils.define;

public class NetEntry {

    public String uuid;         // win下是Guid 其他平台未知
    public String friendlyName; // windows 下存在
    public long bytesSent;
    public long packetsSent;
    public long bytesRecv;
    public long packetsRecv;

}
