/*
 * Checks BillingService.isPrompt on hand-built replies: bill wraps a GetBillingResp carrying a
 * result code, billing type, traffic and duration in a succeeded BooleanResult, so each case
 * varies one field.
 */
package com.lorvezo.vpn.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.vpn.define.BillingType;
import com.lorvezo.vpn.entity.BooleanResult;
import com.lorvezo.vpn.rmi.resp.GetBillingResp;

import org.junit.jupiter.api.Test;

class BillingServiceTest {

    private static BooleanResult<GetBillingResp> bill(int result, int type, double traffic, long duration) {
        GetBillingResp resp = new GetBillingResp();
        resp.result = result;
        resp.billingType = type;
        resp.traffic = traffic;
        resp.duration = duration;
        return new BooleanResult<>(true, resp);
    }

    @Test
    void remindsOnlyWhenAGoodReplyShowsLittleLeft() {
        // 200 * 1024 * 1024 is 209,715,200, which still fits in an int; the 5D below keeps 5 *
        // 1024³ (5,368,709,120) from overflowing int arithmetic.
        assertTrue(BillingService.isPrompt(bill(0, BillingType.Traffics, 200 * 1024 * 1024, 0)));
        assertFalse(BillingService.isPrompt(bill(0, BillingType.Traffics, 5D * 1024 * 1024 * 1024, 0)));
        // A duration of 86400 prompts, while 30 times that does not.
        assertTrue(BillingService.isPrompt(bill(0, BillingType.Periodic, 0, 86400)));
        assertFalse(BillingService.isPrompt(bill(0, BillingType.Periodic, 0, 30 * 86400)));
        assertFalse(BillingService.isPrompt(bill(0, BillingType.Free, 0, 0)));
        // Result code 6 and a failed call never prompt, whatever is left.
        assertFalse(BillingService.isPrompt(bill(6, BillingType.Traffics, 0, 0)));
        assertFalse(BillingService.isPrompt(new BooleanResult<>(false)));
    }
}
