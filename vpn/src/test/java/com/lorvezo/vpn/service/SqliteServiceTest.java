/*
 * Checks SqliteService persistence. A profile with a web server, a web domain and an imap mail
 * server is saved and read back field by field. A second profile holding only a web server is then
 * saved, and the stored server list must contain only that entry, showing that save replaces the
 * earlier rows.
 */
package com.lorvezo.vpn.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.vpn.entity.MailServer;
import com.lorvezo.vpn.entity.WebDomain;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.GetProfileResp;

import java.util.List;

import org.junit.jupiter.api.Test;

class SqliteServiceTest {

    @Test
    void savedProfileComesBackAndReplacesTheStoredRows() {
        SqliteService service = SqliteService.getInstance();
        GetProfileResp profile = new GetProfileResp();
        profile.getWebServer().add(new WebServer("http://127.0.0.1:18090"));
        profile.getWebDomain().add(new WebDomain("http://127.0.0.1:18091"));
        MailServer mail = new MailServer();
        mail.setProtocal("imap");
        mail.setHost("127.0.0.1");
        mail.setPort(1143);
        mail.setAccount("box@example.com");
        profile.getMailServer().add(mail);
        assertTrue(service.save(profile));
        assertEquals("http://127.0.0.1:18091", service.getWebDomainList().get(0).getUrl());
        MailServer stored = service.getMailServer().get(0);
        assertEquals(1143, stored.getPort());
        assertEquals("box@example.com", stored.getAccount());

        GetProfileResp next = new GetProfileResp();
        next.getWebServer().add(new WebServer("http://127.0.0.1:18092"));
        // The second save replaces the web server rows instead of adding to them, so one row
        // remains.
        assertTrue(service.save(next));
        List<WebServer> servers = service.getWebServerList();
        assertEquals(1, servers.size());
        // The URL was given without a trailing slash and comes back with one.
        assertEquals("http://127.0.0.1:18092/", servers.get(0).getUrl());
    }
}
