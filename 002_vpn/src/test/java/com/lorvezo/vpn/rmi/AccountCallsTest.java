package com.lorvezo.vpn.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.stub.ApiServer;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.APICode;

import java.net.URL;

import org.junit.jupiter.api.Test;

// Register, activate, log in, reset and change the password, bind a phone.
class AccountCallsTest extends StandIn {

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
        assertTrue(regist.doSubmit("new@example.com", "secret1"));
        assertEquals(APICode.AccountExists, regist.getResult());
        assertEquals(APICode.AccountNotActive, loginCode("new@example.com", "secret1"));

        SendActive send = new SendActive();
        assertTrue(send.doSubmit("new@example.com"));
        assertEquals(0, send.getResult());
        // The activation mail holds a link to the server.
        new URL(ApiServer.lastMessage("new@example.com")).openStream().close();
        assertEquals(0, loginCode("new@example.com", "secret1"));
    }

    @Test
    void loginChecksAccountAndPassword() {
        assertEquals(APICode.AccountNotFound, loginCode("nobody@example.com", "secret1"));
        assertEquals(APICode.AuthFailed, loginCode("demo@example.com", "wrong1"));
        UserLogin byPhone = new UserLogin();
        assertTrue(byPhone.doSubmit("0015550100001", "demo123"));
        assertEquals(0, byPhone.getResult().result);
        assertEquals("demo@example.com", byPhone.getResult().vpnAccount);
    }

    @Test
    void resetThenChangePassword() {
        GetPassword reset = new GetPassword();
        assertTrue(reset.doSubmit("empty@example.com", ""));
        assertEquals(0, reset.getResult());
        String mailed = ApiServer.lastMessage("empty@example.com");
        assertEquals(0, loginCode("empty@example.com", mailed));

        Settings.Variable.account = "empty@example.com";
        SetPassword change = new SetPassword();
        assertTrue(change.doSubmit("wrong1", "changed1"));
        assertEquals(APICode.AuthFailed, change.getResult());
        assertTrue(change.doSubmit(mailed, "changed1"));
        assertEquals(0, change.getResult());
        assertEquals(0, loginCode("empty@example.com", "changed1"));
    }

    @Test
    void bindPhoneWithTheCodeSent() {
        Settings.Variable.account = "demo@example.com";
        String phone = "0015550100009";
        GetAuthCode code = new GetAuthCode();
        assertTrue(code.doSubmit(phone, "US", 1));
        assertEquals(0, code.getResult());
        assertTrue(code.doSubmit(phone, "US", 1));
        assertEquals(APICode.RequestOverflow, code.getResult());

        BindPhone bind = new BindPhone();
        assertTrue(bind.doSubmit(phone, ApiServer.lastMessage(phone) + "0"));
        assertEquals(APICode.VerifyFailed, bind.getResult().result);
        assertTrue(bind.doSubmit(phone, ApiServer.lastMessage(phone)));
        assertEquals(0, bind.getResult().result);
        assertEquals(phone, bind.getResult().phoneNum);
        assertTrue(code.doSubmit(phone, "US", 1));
        assertEquals(APICode.TargetExists, code.getResult());
    }
}
