/*
 * Takes one account through registration. UserRegist answers RegistVerify, and login is refused as
 * not active until SendActive mails a link and the test opens it. After that, login returns 0.
 */
package com.lorvezo.vpn.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.stub.ApiServer;
import com.lorvezo.vpn.define.APICode;

import java.net.URL;

import org.junit.jupiter.api.Test;

// Register, activate through the mailed link, log in.
class AccountCallsTest extends StandIn {

    /**
     * doSubmit is asserted true even for a refused login, so a refusal shows only in the returned
     * result code.
     */
    static int loginCode(String account, String password) {
        UserLogin remote = new UserLogin();
        assertTrue(remote.doSubmit(account, password));
        return remote.getResult().result;
    }

    @Test
    void registerActivateAndLogIn() throws Exception {
        UserRegist regist = new UserRegist();
        assertTrue(regist.doSubmit("new@example.com", "secret1"));
        assertEquals(APICode.RegistVerify, regist.getResult());
        assertEquals(APICode.AccountNotActive, loginCode("new@example.com", "secret1"));

        SendActive send = new SendActive();
        assertTrue(send.doSubmit("new@example.com"));
        assertEquals(0, send.getResult());
        // The activation mail holds a link to the server.
        new URL(ApiServer.lastMessage("new@example.com")).openStream().close();
        assertEquals(0, loginCode("new@example.com", "secret1"));
    }
}
