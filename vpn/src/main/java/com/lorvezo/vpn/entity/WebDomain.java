/*
 * Stores a web address with its scheme preference, two ports and a delay value that starts at -1,
 * and builds a URL string on request.
 */
package com.lorvezo.vpn.entity;

import java.io.Serializable;

public class WebDomain implements Serializable {

    private String url;
    private boolean useSSL = true;
    private int httpPort = 8080;
    private int httpsPort = 8443;
    private int delay = -1;

    public WebDomain(String url) {
        // The constructor lower-cases its input, e.g. "ABC" becomes "abc"; setUrl stores its
        // argument as given.
        this.url = url.toLowerCase();
    }

    public String getUrl() {
        if (this.url.startsWith("http"))
            return this.url;
        return useSSL ? "https://"+this.url : "http://"+this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
