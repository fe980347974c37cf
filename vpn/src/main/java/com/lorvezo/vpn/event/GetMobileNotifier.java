/*
 * Singleton that hands each GetMobile response to every registered listener, in order of
 * registration. An exception from one listener stops the loop and propagates to the caller of
 * notify, and the listeners after it are not called.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.rmi.resp.GetMobileResp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Announces the mobile app links loaded by GetMobile.
 * Listeners are called on the calling thread.
 */
public class GetMobileNotifier {

    private static final GetMobileNotifier instance = new GetMobileNotifier();

    /**
     * Copy-on-write, so a listener added during notify is not called for that response.
     */
    private final List<GetMobileListener> listeners = new CopyOnWriteArrayList<>();

    public static GetMobileNotifier getInstance() {
        return instance;
    }

    public void addListener(GetMobileListener listener) {
        // A listener that is already registered is not added again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notify(GetMobileResp resp) {
        for (GetMobileListener listener : listeners) {
            listener.onMobileLoaded(resp);
        }
    }
}
