/*
 * Singleton that hands a ServiceListResp to each registered NodeLoadListener, in order of
 * registration. If a listener throws, the remaining ones are skipped for that response, and the
 * caller of notify gets the exception.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.rmi.resp.ServiceListResp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Announces the node list loaded by ServerList.
 * Listeners are called on the calling thread.
 */
public class NodeLoadNotifier {

    private static final NodeLoadNotifier instance = new NodeLoadNotifier();

    /**
     * Copy-on-write, so listeners can be added from any thread while notify runs.
     */
    private final List<NodeLoadListener> listeners = new CopyOnWriteArrayList<>();

    public static NodeLoadNotifier getInstance() {
        return instance;
    }

    public void addListener(NodeLoadListener listener) {
        // A listener already in the list is not added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notify(ServiceListResp resp) {
        for (NodeLoadListener listener : listeners) {
            listener.onNodeLoaded(resp);
        }
    }
}
