/*
 * A single shared registry that hands each chosen ChannelData to every registered listener in
 * registration order.
 */
package com.lorvezo.vpn.ui.event.radio;

import com.lorvezo.vpn.ui.plan.ChannelData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Announces the pay channel whose radio was chosen.
 * Listeners are called on the calling thread.
 */
public class ChannelNotifier {

    private static final ChannelNotifier instance = new ChannelNotifier();

    /**
     * Copy-on-write lets notify iterate while listeners register; one added during a notify misses
     * that round.
     */
    private final List<ChannelListener> listeners = new CopyOnWriteArrayList<>();

    public static ChannelNotifier getInstance() {
        return instance;
    }

    public void addListener(ChannelListener listener) {
        // A listener already present by equals is not added a second time.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notify(ChannelData data) {
        for (ChannelListener listener : listeners) {
            listener.onRadioSelected(data);
        }
    }
}
