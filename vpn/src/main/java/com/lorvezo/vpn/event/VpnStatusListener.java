/*
 * Two callbacks: a status change with its code, and each connect phase.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.core.VpnPhases;
import com.lorvezo.vpn.core.VpnStatus;

public interface VpnStatusListener {

    void onVpnStatusChanged(VpnStatus status, int code);

    void onVpnConnectPhases(VpnPhases phase);
}
