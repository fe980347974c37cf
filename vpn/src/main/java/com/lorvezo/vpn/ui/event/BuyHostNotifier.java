/*
 * A single shared registry that passes each selected SalesHostItem to every registered listener in
 * registration order.
 */
package com.lorvezo.vpn.ui.event;

import com.lorvezo.vpn.ui.plan.host.SalesHostItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Announces the host price item the user selected.
 * Listeners are called on the calling thread.
 */
public class BuyHostNotifier {

    private static final BuyHostNotifier instance = new BuyHostNotifier();

    /**
     * Copy-on-write lets notify iterate while a listener registers; one added mid-notify is not
     * called in that round.
     */
    private final List<BuyHostListener> listeners = new CopyOnWriteArrayList<>();

    public static BuyHostNotifier getInstance() {
        return instance;
    }

    public void addListener(BuyHostListener listener) {
        // An equal listener already present is not added again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notify(SalesHostItem item) {
        for (BuyHostListener listener : listeners) {
            listener.onPackageItemSelected(item);
        }
    }
}
