/*
 * Checks that ProxyUtil.writePac succeeds and that the PAC text read back contains the proxy
 * string it was given.
 */
package com.lorvezo.vpn.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProxyUtilTest {

    @Test
    void writesThePacWithTheProxy() {
        assertTrue(ProxyUtil.writePac("PROXY 127.0.0.1:18080;DIRECT;"));
        assertTrue(ProxyUtil.getPacText().contains("PROXY 127.0.0.1:18080;DIRECT;"));
    }
}
