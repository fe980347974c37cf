/*
 * Feeds ProfileParser a root element with webServer, webDomain and mailServer children and checks
 * the parsed response. Text that is not XML must give null rather than throw.
 */
package com.lorvezo.vpn.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lorvezo.vpn.entity.MailServer;
import com.lorvezo.vpn.rmi.resp.GetProfileResp;

import org.junit.jupiter.api.Test;

class ProfileParserTest {

    @Test
    void mailBodyGivesTheProfile() {
        String xml = "<root result=\"0\" supportSite=\"http://127.0.0.1:18090/help\">"
                + "<webServer server=\"127.0.0.1\" useSSL=\"0\" httpPort=\"18090\"/>"
                + "<webDomain url=\"http://127.0.0.1:18091\"/>"
                + "<mailServer protocal=\"imap\" host=\"127.0.0.1\" port=\"1143\" useSSL=\"0\" account=\"box@example.com\"/>"
                + "</root>";
        GetProfileResp resp = new ProfileParser().doParser(xml);
        assertEquals(0, resp.getResult());
        assertEquals("http://127.0.0.1:18090/help", resp.getSupportSite());
        // No standbySite attribute is given, so its getter returns null.
        assertNull(resp.getStandbySite());
        assertEquals("http://127.0.0.1:18090/", resp.getWebServer().get(0).getUrl());
        // The webDomain url is kept exactly as given, with no trailing slash added.
        assertEquals("http://127.0.0.1:18091", resp.getWebDomain().get(0).getUrl());
        MailServer mail = resp.getMailServer().get(0);
        assertEquals(1143, mail.getPort());
        assertFalse(mail.isUseSSL());
        assertEquals("box@example.com", mail.getAccount());
    }

    @Test
    void textThatIsNotXmlGivesNull() {
        assertNull(new ProfileParser().doParser("VpnConfig: see attachment"));
    }
}
