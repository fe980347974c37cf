/*
 * Plain holder for a billing query's result code, usage figures and server clock details.
 */
package com.lorvezo.vpn.rmi.resp;

import java.util.Date;

public class GetBillingResp
{
    public int result = -1;
    public double traffic;
    public long duration;

    public Date serverTime;

    public int billingType;
    public int timeZone;
    public long bridgeTime;
}
