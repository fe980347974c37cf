/*
 * Download links and a QR code string; the int constructor presets only the result.
 */
package com.lorvezo.vpn.rmi.resp;

public class GetMobileResp
{
    public int    result = -1;
    public String iphone;
    public String android;
    public String qrcode;

    public GetMobileResp() {}

    public GetMobileResp(int result ) { this.result = result; }
}
