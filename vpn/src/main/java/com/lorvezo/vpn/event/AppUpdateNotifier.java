package com.lorvezo.vpn.event;

import com.lorvezo.vpn.rmi.resp.UpgradeResp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Announces a newer version found at startup or by the version check.
 * Listeners are called on the calling thread.
 */
public class AppUpdateNotifier {

    private static final AppUpdateNotifier instance = new AppUpdateNotifier();

    /**
     * Copy-on-write, so a listener added while notify runs misses that round, and iteration never
     * throws ConcurrentModificationException.
     */
    private final List<AppUpdateListener> listeners = new CopyOnWriteArrayList<>();

    public static AppUpdateNotifier getInstance() {
        return instance;
    }

    public void addListener(AppUpdateListener listener) {
        // A listener that is already present is not added again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notify(UpgradeResp resp, boolean isLoad) {
        for (AppUpdateListener listener : listeners) {
            listener.onAppUpgradable(resp, isLoad);
        }
    }
}
