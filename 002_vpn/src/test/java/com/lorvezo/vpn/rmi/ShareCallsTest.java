package com.lorvezo.vpn.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.stub.ApiServer;
import com.lorvezo.vpn.define.APICode;

import org.junit.jupiter.api.Test;

class ShareCallsTest extends StandIn {

    @Test
    void shareLinkAndMail() {
        login("demo@example.com", "demo123");
        GetShareData data = new GetShareData();
        assertTrue(data.doSubmit());
        String link = data.getResult().url;
        assertEquals(url + "/Share?ref=demo@example.com", link);

        ShareByEmail mail = new ShareByEmail();
        assertTrue(mail.doSubmit("friend@example.com"));
        assertEquals(0, mail.getResult());
        assertEquals(link, ApiServer.lastMessage("friend@example.com"));
        assertTrue(mail.doSubmit("friend"));
        assertEquals(APICode.EmailInvalid, mail.getResult());
    }
}
