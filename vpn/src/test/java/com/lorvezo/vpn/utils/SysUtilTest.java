/*
 * Checks that SysUtil.getDeviceId gives 32 lowercase hex characters and the same value on each
 * call. The test is skipped when NetworkUtil finds no MAC address.
 */
package com.lorvezo.vpn.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.Test;

class SysUtilTest {

    @Test
    void deviceIdStaysWhileTheMachineHasAMac() {
        assumeTrue(NetworkUtil.getMacAddr().length > 0);
        String id = SysUtil.getDeviceId();
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, SysUtil.getDeviceId());
    }
}
