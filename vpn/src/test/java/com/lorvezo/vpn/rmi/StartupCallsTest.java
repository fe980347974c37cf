/*
 * Checks two requests made at startup: GetLocation returns the loopback address with tel code 001,
 * and GetMobile for "US" returns an Android download link.
 */
package com.lorvezo.vpn.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// Location and the mobile links that InitialService asks for at start.
class StartupCallsTest extends StandIn {

    @Test
    void locationAndMobileLinks() {
        GetLocation location = new GetLocation();
        assertTrue(location.doSubmit());
        assertEquals("127.0.0.1", location.getResult().yourIp);
        assertEquals("001", location.getResult().telCode);

        GetMobile mobile = new GetMobile();
        assertTrue(mobile.doSubmit("US"));
        // The expected link is the url field inherited from StandIn followed by the download path,
        // so it changes with that base address.
        assertEquals(url + "/Download/SaveVPN.apk", mobile.getResult().android);
    }
}
