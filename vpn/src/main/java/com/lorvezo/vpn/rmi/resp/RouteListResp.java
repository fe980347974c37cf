/*
 * Route table reply; version starts at 0 and cidr stays null until set.
 */
package com.lorvezo.vpn.rmi.resp;

import java.util.Map;

public class RouteListResp
{
    public int           result = -1;
    public int           version = 0;
    public Map<String, Byte> cidr = null;
}
