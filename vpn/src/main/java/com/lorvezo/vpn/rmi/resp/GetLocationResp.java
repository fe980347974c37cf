/*
 * Result code, starting at -1, plus client address and country codes.
 */
package com.lorvezo.vpn.rmi.resp;

public class GetLocationResp
{
    public int    result = -1;
    public String yourIp;
    public String isoCode;  // ISO3166 代码
    public String telCode;  // 电话前缀
}
