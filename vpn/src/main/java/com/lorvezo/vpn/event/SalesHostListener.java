/*
 * Callback given each loaded private-host sales response.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.rmi.resp.GetSalesHostResp;

public interface SalesHostListener {

    void onSalesHostLoaded(GetSalesHostResp resp);
}
