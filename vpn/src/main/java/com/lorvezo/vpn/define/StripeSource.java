/*
 * String names of Stripe payment sources, plus a check of which ones are accepted.
 */
package com.lorvezo.vpn.define;

public class StripeSource {

    public static final String stripe = "stripe"; //Stripe 账户
    public static final String wechat = "wechat"; //智能微信app支付
    public static final String alipay = "alipay"; //智能支付宝时付
    public static final String goopay = "goopay";

    /**
     * The parameter shadows the stripe constant, which is why that case is written
     * StripeSource.stripe. Matching is exact and case-sensitive; a null argument throws
     * NullPointerException.
     */
    public static boolean isSupported(String stripe) {
        switch (stripe) {
            case wechat:
            case alipay:
            case StripeSource.stripe:
                return true;
            case goopay:
            default:
                return false;
        }
    }
}
