/*
 * Byte codes 0 through 4 that tag a package's kind; they are contiguous and start at zero.
 */
package com.lorvezo.vpn.define;

public class PackageKind {

    public static final byte Prepaid = 0;  //按时计费
    public static final byte Traffic = 1;  //按流量计费
    public static final byte Monthly = 2;  //月包
    public static final byte Bridger = 3;  //附加流量包
    public static final byte Prihost = 4;  //私用主机
}
