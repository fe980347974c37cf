package com.lorvezo.vpn.core;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.ProxyUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Local HTTP server that serves the PAC file (ProxyUtil.getPacFile()) at
 * http://127.0.0.1:port/proxy.pac, the auto-config URL the system proxy is pointed at.
 */
public class HttpService {

    private HttpServer server = null;

    public synchronized boolean start(int port) {
        try {
            // The server is bound to loopback only. A backlog of 0 makes it use the system
            // default, and a port already in use ends in false.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            LogUtil.e(e);
            server = null;
            return false;
        }
        // The file is read on every request, so each connect's rewritten PAC is served.
        server.createContext("/" + ProxyUtil.pacFileName, exchange -> {
            String text = ProxyUtil.getPacText();
            if (text == null) {
                // -1 means no response body is sent.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = text.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/x-ns-proxy-autoconfig");
                // The length is of the UTF-8 bytes, not of the characters.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        // Requests run on the shared pool rather than on the server's own thread.
        server.setExecutor(Settings.Variable.threadPool);
        server.start();
        return true;
    }

    public boolean isRunning() {
        return server != null;
    }
}
