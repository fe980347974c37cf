package com.lorvezo.vpn.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.stub.ApiServer;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the stand-in API server for a test class and points the client's server list at it.
 */
abstract class StandIn {
    static ApiServer server;
    static String url;

    @BeforeAll
    static void startServer() {
        server = ApiServer.start(0);
        url = "http://127.0.0.1:" + server.getPort();
        Settings.Variable.webServer = List.of(new WebServer(url));
        Settings.Variable.deviceId = "test-device";
        Settings.Variable.isReview = false;
        Settings.Variable.account = null;
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    // Logs in as the app does after UserLogin: the account, password and session go to Settings.
    static void login(String account, String password) {
        UserLogin login = new UserLogin();
        assertTrue(login.doSubmit(account, password));
        assertEquals(0, login.getResult().result);
        Settings.Variable.account = account;
        Settings.Variable.password = password;
        Settings.Variable.session = login.getResult().session;
    }

    // The stand-in's billing answers unpaid until the test itself pays a month for the account.
    static void payMonth() {
        StripeSource order = new StripeSource();
        assertTrue(order.doSubmit("month-1", "stripe-card", (byte) 2, 1, false));
        assertTrue(ApiServer.pay(order.getResult().orderId));
    }
}
