package com.lorvezo.vpn.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A shadowsocksR server for the native SSR client.
 */
@Getter
@Setter
public class SsrNative {

    private String address;
    private int port;
    private String password;
    private String method;
    private String protocol;
    /**
     * V2RayParser sets this from proParam, which is empty when the reply omits it.
     */
    private String proParam;
    private String obfs;
    private String obfsParam;
}
