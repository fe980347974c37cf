/*
 * Callback given the GetMobile response each time one is announced.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.rmi.resp.GetMobileResp;

public interface GetMobileListener {

    void onMobileLoaded(GetMobileResp resp);
}
