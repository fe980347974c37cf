/*
 * Reply holding only a long result code that starts at -1.
 */
package com.lorvezo.vpn.rmi.resp;

public class StripeTradeResp
{
    public long result = -1;
}
