/*
 * Switches the Windows per-connection proxy settings through WinINet called over JNA, either to a
 * fixed proxy server or to an automatic configuration (PAC) URL. Each public method takes a
 * connection name, or by default NetworkUtil.getRasDialName(), and hands off to setProxy or
 * setPAC. Those fill a two-entry option list holding the flags word and the server or URL string.
 * refreshOptions then writes the list and tells WinINet to reload it, returning false at the first
 * failed call.
 */
package com.lorvezo.vpn.utils.jna;

import com.lorvezo.vpn.utils.NetworkUtil;
import com.sun.jna.Pointer;

import org.ieproxy.WinInet;

public class WinSetProxy implements SetProxy {
    /**
     * The flags entry replaces the whole flag set. Enabling here writes 2, which also drops any
     * auto-config URL mode, and disabling writes 1, leaving direct access only.
     */
    private boolean setProxy(String value, String rasPhone, boolean enable) {
        WinInet.INTERNET_PER_CONN_OPTION_LIST options = new WinInet.INTERNET_PER_CONN_OPTION_LIST();

        // dwSize must hold the structure's own byte size, which WinINet checks before reading the
        // list.
        options.dwSize = options.size();
        options.pszConnection = rasPhone;
        options.dwOptionCount = 2;
        options.pOptions = new WinInet.INTERNET_PER_CONN_OPTION.ByReference();
        if (null == options.pOptions) {
            return false;
        }

        // toArray lays out dwOptionCount entries next to each other in native memory starting at
        // pOptions, so both slots written below land in the block WinINet reads.
        WinInet.INTERNET_PER_CONN_OPTION[] pOptions = (WinInet.INTERNET_PER_CONN_OPTION[]) options.pOptions.toArray(options.dwOptionCount);
        // PROXY_TYPE_PROXY when enabled, otherwise PROXY_TYPE_DIRECT
        int optionValue = enable ? 2 : 1;
        // INTERNET_PER_CONN_FLAGS
        pOptions[0].dwOption = 1;
        pOptions[0].Value.dwValue = optionValue;
        // setType picks which union member JNA writes to native memory; without it the value would
        // not be marshalled as the intended integer or string.
        pOptions[0].Value.setType(Integer.TYPE);
        // INTERNET_PER_CONN_PROXY_SERVER
        pOptions[1].dwOption = 2;
        pOptions[1].Value.pszValue = value;
        pOptions[1].Value.setType(String.class);
        return refreshOptions(options);
    }

    /**
     * Mirror of setProxy with flag 4 for the auto-config URL. Turning it off writes 1 (direct),
     * which also clears a manual proxy set by setProxy.
     */
    private boolean setPAC(String value, String rasPhone, boolean enable) {
        WinInet.INTERNET_PER_CONN_OPTION_LIST options = new WinInet.INTERNET_PER_CONN_OPTION_LIST();

        options.dwSize = options.size();
        options.pszConnection = rasPhone;
        options.dwOptionCount = 2;
        options.pOptions = new WinInet.INTERNET_PER_CONN_OPTION.ByReference();
        if (null == options.pOptions) {
            return false;
        }

        WinInet.INTERNET_PER_CONN_OPTION[] pOptions = (WinInet.INTERNET_PER_CONN_OPTION[]) options.pOptions.toArray(options.dwOptionCount);
        // PROXY_TYPE_AUTO_PROXY_URL when enabled, otherwise PROXY_TYPE_DIRECT
        int optionValue = enable ? 4 : 1;
        // INTERNET_PER_CONN_FLAGS
        pOptions[0].dwOption = 1;
        pOptions[0].Value.dwValue = optionValue;
        pOptions[0].Value.setType(Integer.TYPE);
        // INTERNET_PER_CONN_AUTOCONFIG_URL
        pOptions[1].dwOption = 4;
        pOptions[1].Value.pszValue = value;
        pOptions[1].Value.setType(String.class);
        return refreshOptions(options);
    }

    /**
     * Order matters: the options are stored first, then WinINet is told the settings changed, then
     * it is told to refresh. A null internet handle applies each call to the global settings
     * rather than to one session. Any failure returns false at once and the later steps are
     * skipped.
     */
    private static boolean refreshOptions(WinInet.INTERNET_PER_CONN_OPTION_LIST options) {
        // INTERNET_OPTION_PER_CONNECTION_OPTION
        int dwOption = 75;
        if (!WinInet.INSTANCE.InternetSetOption(Pointer.NULL, dwOption, options,
                options.size())) {
            return false;
        }

        // INTERNET_OPTION_PROXY_SETTINGS_CHANGED
        dwOption = 95;
        if (!WinInet.INSTANCE.InternetSetOption(Pointer.NULL, dwOption, Pointer.NULL, 0)) {
            return false;
        }

        // INTERNET_OPTION_REFRESH
        dwOption = 37;
        if (!WinInet.INSTANCE.InternetSetOption(Pointer.NULL, dwOption, Pointer.NULL, 0)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean offProxyServer() {
        return offProxyServer(NetworkUtil.getRasDialName());
    }

    @Override
    public boolean offProxyServer(String rasPhone) {
        // A null server with enable false sets the flags to direct access; the null string is
        // still written as the second option.
        return setProxy(null, rasPhone, false);
    }

    @Override
    public boolean setProxyServer(String value) {
        return setProxyServer(value, NetworkUtil.getRasDialName());
    }

    @Override
    public boolean setProxyServer(String value, String rasPhone) {
        return setProxy(value, rasPhone, true);
    }

    @Override
    public boolean offSocksServer() {
        return false;
    }

    @Override
    public boolean offSocksServer(String rasPhone) {
        return false;
    }

    @Override
    public boolean setSocksServer(String value) {
        return false;
    }

    @Override
    public boolean setSocksServer(String value, String rasPhone) {
        return false;
    }

    @Override
    public boolean offAutoProxyUrl() {
        return offAutoProxyUrl(NetworkUtil.getRasDialName());
    }

    @Override
    public boolean offAutoProxyUrl(String rasPhone) {
        return setPAC(null, rasPhone, false);
    }

    @Override
    public boolean setAutoProxyUrl(String value) {
        return setAutoProxyUrl(value, NetworkUtil.getRasDialName());
    }

    @Override
    public boolean setAutoProxyUrl(String value, String rasPhone) {
        return setPAC(value, rasPhone, true);
    }


    /**
     * Manual entry point that points the default connection's auto-config URL at a local address.
     */
    public static void main(String[] args) {
        WinSetProxy winSetProxy = new WinSetProxy();
        winSetProxy.setAutoProxyUrl("http://127.0.0.1:8080");
    }
}
