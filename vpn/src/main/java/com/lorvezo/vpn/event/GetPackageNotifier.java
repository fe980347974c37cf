/*
 * Singleton that passes a PackageResp to each registered GetPackageListener, in order of
 * registration and on the caller's thread. A throwing listener aborts the rest of the loop, and
 * its exception reaches the caller of notify.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.rmi.resp.PackageResp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Announces the packages loaded by GetPackage.
 * Listeners are called on the calling thread.
 */
public class GetPackageNotifier {

    private static final GetPackageNotifier instance = new GetPackageNotifier();

    /**
     * Copy-on-write, so iteration sees a snapshot and registration from another thread cannot
     * break it.
     */
    private final List<GetPackageListener> listeners = new CopyOnWriteArrayList<>();

    public static GetPackageNotifier getInstance() {
        return instance;
    }

    public void addListener(GetPackageListener listener) {
        // A duplicate registration is ignored, so each listener is called once per response.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notify(PackageResp resp) {
        for (GetPackageListener listener : listeners) {
            listener.onPackageLoaded(resp);
        }
    }
}
