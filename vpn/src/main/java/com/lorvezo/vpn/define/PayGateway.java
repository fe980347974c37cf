/*
 * Names payment gateways as string constants and decides which of them the client accepts.
 */
package com.lorvezo.vpn.define;

public class PayGateway {

    public static final String qqpay = "qqpay";
    public static final String wxpay = "wxpay"; //微信支付
    public static final String alipay = "alipay"; //阿里支付
    public static final String gooiap = "gooiap";
    public static final String stripe = "stripe";
    public static final String paddle = "paddle";
    public static final String paypal = "paypal";
    public static final String paywall = "paywall";
    public static final String payssion = "payssion";

    /**
     * Matches by exact, case-sensitive string: alipay, payssion, paddle, paypal and stripe return
     * true, and every other value, including an unknown or differently cased name, returns false.
     * A null argument throws NullPointerException, because a switch on a String calls hashCode on
     * it.
     */
    public static boolean isSupported(String gateway) {
        switch (gateway) {
            case wxpay:
            case qqpay:
            case gooiap:
            case paywall:
                return false;
            case alipay:
            case payssion:
            case paddle:
            case paypal:
            case stripe:
                return true;
            default:
                return false;
        }
    }
}
