/*
 * Callback given a node once its delay has been measured.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.rmi.resp.ServiceListResp;

public interface NodePingListener {

    void onNodePinged(ServiceListResp.NodeBase node);
}
