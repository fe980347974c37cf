/*
 * Holds a long result code, starting at -1, plus one data string.
 */
package com.lorvezo.vpn.rmi.resp;

/**
 * 支付完成的返回结果包装
 *
 * 用于服务端返回客户端请求
 */
public class AlipayTradeResp
{
    public long   result = -1;
    public String data;
}
