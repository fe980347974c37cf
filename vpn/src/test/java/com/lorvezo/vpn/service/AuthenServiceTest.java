/*
 * Runs AuthenService's email log-in lifecycle against a local ApiServer: a wrong password, a good
 * log-in saved with remember on, a restart where load then refresh logs in again, and logout after
 * which refresh fails. One server runs for the whole class, and its port goes into
 * Settings.Variable.webServer, which the service reads. State lives in static Settings fields and
 * the remembered account, so the steps depend on this order.
 */
package com.lorvezo.vpn.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.stub.ApiServer;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.BooleanResult;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.UserLoginResp;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthenServiceTest {

    private static ApiServer server;

    @BeforeAll
    static void startServer() {
        // Port 0 lets the system pick a free port, and getPort then reports the one actually
        // bound.
        server = ApiServer.start(0);
        Settings.Variable.webServer = List.of(new WebServer("http://127.0.0.1:" + server.getPort()));
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void logInRememberedLogInAgainAtStartAndLogOut() {
        AuthenService service = AuthenService.getInstance();
        // A wrong password still gets a reply; the failure shows as result code 1, where a good
        // log-in gives 0.
        assertEquals(1, service.doEmailLogin("demo@example.com", "wrong").getResult().result);

        BooleanResult<UserLoginResp> result = service.doEmailLogin("demo@example.com", "demo123");
        assertTrue(result.isSucceed());
        assertEquals(0, result.getResult().result);
        // Saving with remember on fills Settings.Variable.account and session, which the next
        // assertions read.
        service.save(result.getResult(), true);
        assertTrue(AuthenService.isLogined());
        assertEquals("demo@example.com", Settings.Variable.account);
        assertFalse(Settings.Variable.session.isEmpty());

        // A new start reads the remembered account and logs in with it.
        Settings.Variable.session = null;
        // load reads back the remembered account, and refresh then logs in with it and renews the
        // session.
        service.load();
        assertTrue(AuthenService.refresh());
        assertFalse(Settings.Variable.session.isEmpty());

        AuthenService.logout();
        assertFalse(AuthenService.isLogined());
        // After logout there is no remembered log-in, so load finds nothing and refresh returns
        // false.
        service.load();
        assertFalse(AuthenService.refresh());
    }
}
