/*
 * Singleton that passes VPN status changes and connect phases to every registered
 * VpnStatusListener, in order of registration. Both callbacks go to the same list, so a listener
 * gets status changes and phases alike. A listener that throws ends that loop early, and the
 * exception reaches the caller of notifyStatus or notifyPhases.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.core.VpnPhases;
import com.lorvezo.vpn.core.VpnStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Announces the VPN status with its code and the connect phases.
 * Listeners are called on the calling thread.
 */
public class VpnStatusNotifier {

    private static final VpnStatusNotifier instance = new VpnStatusNotifier();

    /**
     * Copy-on-write, so iteration in either notify method sees a snapshot and other threads can
     * register during it.
     */
    private final List<VpnStatusListener> listeners = new CopyOnWriteArrayList<>();

    public static VpnStatusNotifier getInstance() {
        return instance;
    }

    public void addListener(VpnStatusListener listener) {
        // A duplicate registration is ignored, so each event reaches a listener once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notifyStatus(VpnStatus status, int code) {
        for (VpnStatusListener listener : listeners) {
            listener.onVpnStatusChanged(status, code);
        }
    }

    public void notifyPhases(VpnPhases phase) {
        for (VpnStatusListener listener : listeners) {
            listener.onVpnConnectPhases(phase);
        }
    }
}
