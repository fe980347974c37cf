/*
 * Checks how WebServer builds plain and HTTPS URLs from an address and a context, and how
 * WebDomain lowercases its host and picks a scheme.
 */
package com.lorvezo.vpn.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WebServerTest {

    @Test
    void formsUrlsFromTheAddress() {
        WebServer server = new WebServer("http://127.0.0.1:8090");
        assertEquals("http://127.0.0.1:8090/", server.getUrl());
        // The HTTPS URL uses port 8443 although the address gives 8090.
        assertEquals("https://127.0.0.1:8443/", server.getHttpsUrl());
        server.setContext("api/");
        assertEquals("http://127.0.0.1:8090/api/", server.getUrl());
        // An empty context gives back the bare root URL with its single slash.
        server.setContext("");
        assertEquals("http://127.0.0.1:8090/", server.getUrl());

        WebDomain domain = new WebDomain("Example.COM");
        assertEquals("https://example.com", domain.getUrl());
        domain.setUseSSL(false);
        assertEquals("http://example.com", domain.getUrl());
    }
}
