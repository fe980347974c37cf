package com.lorvezo.vpn.ui.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.Button;

/**
 * Announces a click on a prompt button; the button's user data holds its PromptData flag.
 * Listeners are called on the calling thread.
 */
public class PromptNotifier {

    private static final PromptNotifier instance = new PromptNotifier();

    private final List<PromptListener> listeners = new CopyOnWriteArrayList<>();

    public static PromptNotifier getInstance() {
        return instance;
    }

    public void addListener(PromptListener listener) {
        // A listener added twice is kept once, so it hears each click once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Every listener is called, including the sender's own view. That view has to ignore its own
     * button.
     */
    public void notifyConfirm(Button button) {
        for (PromptListener listener : listeners) {
            listener.onConfirmClicked(button);
        }
    }

    public void notifyCancel(Button button) {
        for (PromptListener listener : listeners) {
            listener.onCancelClicked(button);
        }
    }
}
