/*
 * Callback given the upgrade response and the isLoad flag passed to notify.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.rmi.resp.UpgradeResp;

public interface AppUpdateListener {

    void onAppUpgradable(UpgradeResp resp, boolean isLoad);
}
