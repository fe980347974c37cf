/*
 * Trade reply: long result plus prepay id, nonce, timestamp, signature and extra data strings.
 */
package com.lorvezo.vpn.rmi.resp;

public class WechatTradeResp
{
    public long result = -1;
    public String prepayid;
    public String noncestr;
    public String timestamp;
    public String sign;
    public String extData;
}
