/*
 * Plain data record describing one network interface: names, index, address lists, status flags
 * and an optional per-platform entry.
 */
package com.lorvezo.vpn.utils.define;

import java.util.List;

/**
 *   网络接口
 */
public class NetInter {

    public String name;
    public String displayName;
    public NetEntry netEntry;

    public int interfaceIndex;
    public List<String> ipv4;
    public List<String> ipv6;

    public boolean isUp;
    public boolean isVirtual;
    public boolean isLoopback;
    public boolean isPointToPoint;

}
