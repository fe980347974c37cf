package com.lorvezo.vpn.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A way to pay: gateway picks the payment flow, payCode the method within it.
 */
@Getter
@Setter
public class PayChannel {

    private String id;
    private String payName;
    private String payCode;
    private String imgName;
    private String isoCode;
    /**
     * Read together with payCode; neither alone picks the payment method.
     */
    private String gateway;
    private String config;
}
