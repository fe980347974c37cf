/*
 * Byte identifiers for transport kinds, compared by value; 0x05 is skipped, so H2 is 0x06.
 */
package com.lorvezo.vpn.define;

public class ObscureDefine {

	public static final byte TCP = 0x00;
	public static final byte HTTP = 0x01;
	public static final byte TLS  = 0x02;
	public static final byte WSS = 0x03;
	public static final byte WS  = 0x04;
	public static final byte H2 = 0x06;
}
