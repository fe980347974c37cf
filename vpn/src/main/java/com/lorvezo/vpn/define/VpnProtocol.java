/*
 * Integer identifiers for tunnel protocols, numbered 0x01 to 0x0B without gaps, plus nested codes
 * for a V2Ray setting.
 */
package com.lorvezo.vpn.define;

public class VpnProtocol {

    public static final int OpenVPN   = 0x01;
    public static final int SSProxy   = 0x02;
    public static final int ShadowVPN = 0x03;
    public static final int V2RayVM   = 0x04;
    public static final int SRProxy   = 0x05;
    public static final int V2RayVC   = 0x06;
    public static final int SSRNative = 0x07;
    public static final int V2RayVL   = 0x08;
    public static final int V2RayTJ   = 0x09;
    public static final int V2RaySS   = 0x0A;
    public static final int V2RayS5   = 0x0B;

    /**
     * Nesting only groups names, so a value is read as VpnProtocol.V2Ray.DomainStrategy.AsIs;
     * these start at 1 and are independent of the protocol numbers above.
     */
    public static class V2Ray {

        public static class DomainStrategy {

            public static final int AsIs = 1;
            public static final int IPIfNonMatch = 2;
            public static final int IPOnDemand = 3;
        }
    }
}
