package com.lorvezo.vpn.utils.jna;

/**
 * 跨平台  设置代理
 */
public interface SetProxy {

    // API  HTTP Proxy  所有网络
    boolean offProxyServer();

    // API  HTTP Proxy
    boolean offProxyServer(String connName);

    // API  HTTP Proxy
    boolean setProxyServer(String value);

    // API  HTTP Proxy
    boolean setProxyServer(String value, String connName);

    // API  SOCKS
    boolean offSocksServer();

    // API  SOCKS
    boolean offSocksServer(String connName);

    // API  SOCKS
    boolean setSocksServer(String value);

    // API  SOCKS
    boolean setSocksServer(String value, String connName);

    // API  PAC AutoProxyUrl
    boolean offAutoProxyUrl();

    // API  PAC AutoProxyUrl
    boolean offAutoProxyUrl(String connName);

    // API  PAC AutoProxyUrl
    boolean setAutoProxyUrl(String value);

    // API  PAC AutoProxyUrl
    boolean setAutoProxyUrl(String value, String connName);

}
