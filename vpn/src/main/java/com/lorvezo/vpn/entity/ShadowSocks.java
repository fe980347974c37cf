package com.lorvezo.vpn.entity;

import com.lorvezo.vpn.utils.StringUtil;

import lombok.Getter;
import lombok.Setter;

/**
 * A shadowsocks server for the local ss client.
 */
@Getter
@Setter
public class ShadowSocks {

    private String address;
    private int port;
    private String method;
    private String password;

    // Usable when the address, method and password are set and the port is valid.
    public static boolean isNormal(ShadowSocks ss) {
        // Null is checked first, so callers may pass a missing server; port 0 and port 65536 are
        // both rejected.
        return ss != null && StringUtil.notEmpty(ss.address, ss.method, ss.password)
                && ss.port > 0 && ss.port < 65536;
    }
}
