package com.lorvezo.vpn.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in review mode (GetReview).
 * Listeners are called on the calling thread.
 */
public class AppReviewNotifier {

    private static final AppReviewNotifier instance = new AppReviewNotifier();

    /**
     * Copy-on-write, so a listener added during notify misses that round and iteration never
     * throws ConcurrentModificationException.
     */
    private final List<AppReviewListener> listeners = new CopyOnWriteArrayList<>();

    public static AppReviewNotifier getInstance() {
        return instance;
    }

    public void addListener(AppReviewListener listener) {
        // A listener that is already present is not added again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notify(boolean isReview) {
        for (AppReviewListener listener : listeners) {
            listener.onReviewChanged(isReview);
        }
    }
}
