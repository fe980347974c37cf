package org.icmp4j;

import org.icmp4j.platform.NativeBridge;

/**
 * Stand-in for icmp4j's Icmp4jUtil (org.icmp4j, not served by any registry): only the members the
 * client calls. There is no native library to load, so initialize() and destroy() do nothing.
 */
public class Icmp4jUtil {
    private static final NativeBridge nativeBridge = new NativeBridge();

    public static void initialize() {
    }

    public static NativeBridge getNativeBridge() {
        return nativeBridge;
    }

    public static void destroy() {
    }
}
