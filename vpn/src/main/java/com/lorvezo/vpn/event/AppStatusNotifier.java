/*
 * Process-wide singleton that hands a status text to every registered AppStatusListener, in order
 * of registration. A listener that throws ends the loop, so later listeners miss that text, and
 * the exception reaches the caller of notify.
 */
package com.lorvezo.vpn.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Announces the startup status texts of InitialService.
 * Listeners are called on the calling thread.
 */
public class AppStatusNotifier {

    private static final AppStatusNotifier instance = new AppStatusNotifier();

    /**
     * Copy-on-write, so notify iterates over a snapshot while other threads add listeners.
     */
    private final List<AppStatusListener> listeners = new CopyOnWriteArrayList<>();

    public static AppStatusNotifier getInstance() {
        return instance;
    }

    public void addListener(AppStatusListener listener) {
        // Adding the same listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notify(String text) {
        for (AppStatusListener listener : listeners) {
            listener.onAppStatusChanged(text);
        }
    }
}
