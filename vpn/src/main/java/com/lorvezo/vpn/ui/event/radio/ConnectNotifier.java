package com.lorvezo.vpn.ui.event.radio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.ToggleGroup;

/**
 * Keeps the route and drive radio groups of several views in step; the sender passes its own group.
 * Listeners are called on the calling thread.
 */
public class ConnectNotifier {

    private static final ConnectNotifier instance = new ConnectNotifier();

    private final List<ConnectListener> listeners = new CopyOnWriteArrayList<>();

    public static ConnectNotifier getInstance() {
        return instance;
    }

    public void addListener(ConnectListener listener) {
        // A listener added twice is kept once, so it hears each change once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notifyRoute(ToggleGroup group, boolean global) {
        // The sender is called too and must skip the call when the group is its own. Otherwise
        // each view would re-select in turn.
        for (ConnectListener listener : listeners) {
            listener.onRouteChanged(group, global);
        }
    }

    public void notifyDrive(ToggleGroup group, boolean drive) {
        for (ConnectListener listener : listeners) {
            listener.onDriveChanged(group, drive);
        }
    }
}
