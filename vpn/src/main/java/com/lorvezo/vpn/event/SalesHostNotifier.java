/*
 * Singleton that hands each GetSalesHostResp to every registered SalesHostListener, in order of
 * registration. If one listener throws, the rest are not called for that response, and the
 * exception reaches the caller of notify.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.rmi.resp.GetSalesHostResp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Announces the private hosts loaded by GetSalesHost.
 * Listeners are called on the calling thread.
 */
public class SalesHostNotifier {

    private static final SalesHostNotifier instance = new SalesHostNotifier();

    /**
     * Copy-on-write, so a listener added while notify runs does not disturb the current loop.
     */
    private final List<SalesHostListener> listeners = new CopyOnWriteArrayList<>();

    public static SalesHostNotifier getInstance() {
        return instance;
    }

    public void addListener(SalesHostListener listener) {
        // A listener that is already present is not added again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notify(GetSalesHostResp resp) {
        for (SalesHostListener listener : listeners) {
            listener.onSalesHostLoaded(resp);
        }
    }
}
