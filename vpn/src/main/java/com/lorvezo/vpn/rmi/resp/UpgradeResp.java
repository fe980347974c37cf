/*
 * Upgrade reply: result, URL, force flag defaulting false, version starting at 0.
 */
package com.lorvezo.vpn.rmi.resp;

public class UpgradeResp
{
    public long    result = -1L;
    public String  url;
    public boolean force  = false;
    public double  version = 0D;
}
