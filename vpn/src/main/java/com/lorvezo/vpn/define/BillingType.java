/*
 * Byte codes, contiguous from 0 to 3, for how usage is charged.
 */
package com.lorvezo.vpn.define;

public class BillingType {

    public static final byte Free = 0;     //不收费
    public static final byte Traffics = 1; //流量收费
    public static final byte Periodic = 2; //周期收费
    public static final byte UsedTime = 3; //按时收费
}
