/*
 * Int result code, -1 until set, and the bound phone number.
 */
package com.lorvezo.vpn.rmi.resp;

public class BindPhoneResp
{
    public int    result = -1;
    public String phoneNum;
}
