/*
 * Singleton that passes each measured node to every registered NodePingListener, in order of
 * registration. A listener that throws stops the loop, so later listeners miss that node, and the
 * exception propagates to the caller of notify.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.rmi.resp.ServiceListResp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Announces a node whose delay was measured.
 * Listeners are called on the calling thread.
 */
public class NodePingNotifier {

    private static final NodePingNotifier instance = new NodePingNotifier();

    /**
     * Copy-on-write, so notify works on a snapshot even while another thread registers a listener.
     */
    private final List<NodePingListener> listeners = new CopyOnWriteArrayList<>();

    public static NodePingNotifier getInstance() {
        return instance;
    }

    public void addListener(NodePingListener listener) {
        // Duplicate registrations are ignored, so each listener hears a node once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notify(ServiceListResp.NodeBase node) {
        for (NodePingListener listener : listeners) {
            listener.onNodePinged(node);
        }
    }
}
