/*
 * Callback receiving the pay code, order id, kind and QR text of an order.
 */
package com.lorvezo.vpn.ui.event;

public interface QRPayListener {

    void onQRCodePay(String payCode, String orderId, byte kind, String qrCode);
}
