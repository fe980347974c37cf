/*
 * Describes an HTTP server by host, scheme, separate HTTP and HTTPS ports and an optional context
 * path, and builds URL strings from them. The string constructor parses a full URL into these
 * fields, while the setters change them one by one. getUrl picks the HTTPS or HTTP form from
 * useSSL, so only the port matching the scheme shows up in it.
 */
package com.lorvezo.vpn.entity;

import com.lorvezo.vpn.utils.StringUtil;

import java.io.Serializable;
import java.net.URL;

public class WebServer implements Serializable {

    private String server;
    private boolean useSSL = true;
    private int httpPort = 8080;
    private int httpsPort = 8443;
    private String context;
    private int delay = -1;

    public WebServer() {
    }

    public WebServer(String server) {
        try {
            URL url = new URL(server);
            this.useSSL = "https".equalsIgnoreCase(url.getProtocol());
            this.server = url.getHost();
            if (this.useSSL) {
                // getPort returns -1 when the URL gives no port, hence the > 0 test before falling
                // back to getDefaultPort.
                if (url.getPort()>0)
                    this.httpsPort = url.getPort();
                else
                    this.httpsPort = url.getDefaultPort();
            } else {
                if (url.getPort()>0)
                    this.httpPort = url.getPort();
                else
                    this.httpPort = url.getDefaultPort();
            }
        } catch (Exception e) {
            // If parsing fails, e.g. for a bare host with no scheme, the whole string becomes the
            // host while useSSL stays true and the ports stay 8443 and 8080.
            this.server = server;
        }
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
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

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getUrl() {
        return useSSL ? getHttpsUrl() : getHttpUrl();
    }

    public String getHttpUrl() {
        StringBuffer url = new StringBuffer("http://");
        url.append(server).append(":").append(httpPort).append("/");
        if (StringUtil.notEmpty(context))
            url.append(context);
        return url.toString();
    }

    public String getHttpsUrl() {
        StringBuffer url = new StringBuffer("https://");
        url.append(server).append(":").append(httpsPort).append("/");
        if (StringUtil.notEmpty(context))
            url.append(context);
        return url.toString();
    }
}
