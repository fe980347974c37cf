/*
 * Callback given each node list response as it is loaded.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.rmi.resp.ServiceListResp;

public interface NodeLoadListener {

    void onNodeLoaded(ServiceListResp resp);
}
