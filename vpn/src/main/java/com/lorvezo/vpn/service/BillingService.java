package com.lorvezo.vpn.service;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.BillingType;
import com.lorvezo.vpn.entity.BooleanResult;
import com.lorvezo.vpn.rmi.GetBilling;
import com.lorvezo.vpn.rmi.resp.GetBillingResp;

/**
 * Queries the account's balance (rmi GetBilling) and keeps the last good answer in
 * Settings.Variable.residual and billingType.
 */
public class BillingService {

    // Below these the user is reminded before connecting: 1 GB of traffic, 3 days of a period.
    private static final double LowTraffic = 1024D * 1024 * 1024;
    /**
     * 3 × 24 × 3600 = 259,200, compared against resp.duration. The L suffix makes the product a
     * long.
     */
    private static final long LowDuration = 3 * 24 * 3600L;

    public static BooleanResult<GetBillingResp> get() {
        return get(false, null);
    }

    /**
     * @param connected true for the check while a connection runs
     * @param remoteIp  the connected node, or null
     * @return not succeeded when no server answered; otherwise the reply
     */
    public static BooleanResult<GetBillingResp> get(boolean connected, String remoteIp) {
        GetBilling remote = new GetBilling();
        if (!remote.doSubmit(connected, remoteIp)) {
            return new BooleanResult<>(false);
        }
        GetBillingResp resp = remote.getResult();
        // Only a result-0 reply is stored. Any other reply keeps the previous values but is still
        // returned as succeeded.
        if (resp != null && resp.result == 0) {
            Settings.Variable.residual = resp;
            Settings.Variable.billingType = resp.billingType;
        }
        return new BooleanResult<>(true, resp);
    }

    public static void asyncQuery() {
        // The returned result is discarded. Only the Settings.Variable update remains.
        Settings.Variable.threadPool.execute(BillingService::get);
    }

    // True when a good reply shows little traffic or time left for its billing type.
    public static boolean isPrompt(BooleanResult<GetBillingResp> bill) {
        GetBillingResp resp = bill.getResult();
        if (!bill.isSucceed() || resp == null || resp.result != 0) {
            return false;
        }
        // Both checks are strictly less-than. Other billing types never prompt.
        switch (resp.billingType) {
            case BillingType.Traffics:
                return resp.traffic < LowTraffic;
            case BillingType.Periodic:
                return resp.duration < LowDuration;
            default:
                return false;
        }
    }
}
