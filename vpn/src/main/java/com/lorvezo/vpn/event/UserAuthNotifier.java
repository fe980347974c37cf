package com.lorvezo.vpn.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Announces that the user logged in or out.
 * Listeners are called on the calling thread.
 */
public class UserAuthNotifier {

    private static final UserAuthNotifier instance = new UserAuthNotifier();

    /**
     * Copy-on-write, so a listener added during notifyChanged misses that round and iteration
     * never throws.
     */
    private final List<UserAuthListener> listeners = new CopyOnWriteArrayList<>();

    public static UserAuthNotifier getInstance() {
        return instance;
    }

    public void addListener(UserAuthListener listener) {
        // A listener that is already present is not added again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notifyChanged() {
        for (UserAuthListener listener : listeners) {
            listener.onUserAuthChanged();
        }
    }
}
