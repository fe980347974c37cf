/*
 * Checks that HttpPing.pingHttp returns a non-negative time only for a 200 answer, and -1 for an
 * error status or a server that has gone. It uses a JDK HttpServer on a free local port.
 */
package com.lorvezo.vpn.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class HttpPingTest {

    @Test
    void timesOnlySuccessfulAnswers() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends no body; only the root path gets 200.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertTrue(HttpPing.pingHttp(url + "/") >= 0);
            assertEquals(-1, HttpPing.pingHttp(url + "/missing"));
        } finally {
            server.stop(0);
        }
        // Called after the server has stopped, so the connection fails.
        assertEquals(-1, HttpPing.pingHttp(url + "/", 1));
    }
}
