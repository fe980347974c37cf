/*
 * Reply with long result, native flag defaulting false, order id, data and URL.
 */
package com.lorvezo.vpn.rmi.resp;

public class StripeSourceResp
{
    public long    result   = -1;
    public boolean isNative = false;
    public String  orderId;
    public String  data;
    public String  url;
}
