package com.lorvezo.vpn.ui.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Asks for the QR code payment view of an order.
 * Listeners are called on the calling thread.
 */
public class QRPayNotifier {

    private static final QRPayNotifier instance = new QRPayNotifier();

    private final List<QRPayListener> listeners = new CopyOnWriteArrayList<>();

    public static QRPayNotifier getInstance() {
        return instance;
    }

    public void addListener(QRPayListener listener) {
        // A listener added twice is kept once, so it hears each request once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notify(String payCode, String orderId, byte kind, String qrCode) {
        // Listeners run in the order they were added. The copy-on-write list lets one register
        // during a call.
        for (QRPayListener listener : listeners) {
            listener.onQRCodePay(payCode, orderId, kind, qrCode);
        }
    }
}
