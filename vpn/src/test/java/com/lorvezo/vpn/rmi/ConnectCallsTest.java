/*
 * Runs the node list, ping, connection, billing and route calls against the server that StandIn
 * starts. The demo account is logged in and paid for once before all tests. It is logged in again
 * before each test, because emptyBalanceIsRefused switches the stored session to another account.
 */
package com.lorvezo.vpn.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.rmi.resp.GetBillingResp;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Node list, pings, connection, billing, route table.
class ConnectCallsTest extends StandIn {

    @BeforeAll
    static void payForDemo() {
        login("demo@example.com", "demo123");
        payMonth();
    }

    @BeforeEach
    void logIn() {
        login("demo@example.com", "demo123");
    }

    @Test
    void serverListAndPing() {
        ServerList list = new ServerList();
        assertTrue(list.doSubmit());
        ServiceListResp resp = list.getResult();
        assertEquals(2, resp.publicServer.size());
        // The first node of the first public group is cast to PublicNode; its ping port must equal
        // the API server's own port.
        ServiceListResp.PublicNode node = (ServiceListResp.PublicNode) resp.publicServer.get(0).node.get(0);
        assertEquals("us-1", node.getHostId());
        assertEquals(server.getPort(), node.getPingPort());
        assertEquals("br-sg", ((ServiceListResp.RelayNode) resp.bridgeServer.node.get(0)).getBrgeId());

        ServerPing ping = new ServerPing();
        assertTrue(ping.doSubmit("us-1", "127.0.0.1"));
        // The result maps each pinged address to a number, which must be above zero for 127.0.0.1.
        assertTrue(ping.getResult().get("127.0.0.1") > 0);
    }

    @Test
    void emptyBalanceIsRefused() {
        MakeV2Ray make = new MakeV2Ray();
        // This login replaces the demo session in Settings, so the next calls run as the empty
        // account, and their refusal arrives as a result code, not as a failed submit.
        login("empty@example.com", "demo123");
        assertTrue(make.doSubmit("us-1", null));
        assertEquals(APICode.AccountArrearage, make.getResult().getResult());
        GetBilling billing = new GetBilling();
        assertTrue(billing.doSubmit(false, null));
        assertEquals(APICode.AccountArrearage, billing.getResult().result);
    }

    @Test
    void billingOfAPeriodicAccount() {
        GetBilling billing = new GetBilling();
        assertTrue(billing.doSubmit(true, "127.0.0.1"));
        GetBillingResp resp = billing.getResult();
        assertEquals(0, resp.result);
        assertEquals(2, resp.billingType);
        // One paid month must leave more than 29 and at most 30 days of seconds: 29 × 86400 =
        // 2505600 < duration ≤ 30 × 86400 = 2592000.
        assertTrue(resp.duration > 29 * 86400L && resp.duration <= 30 * 86400L);
    }

    @Test
    void routeList() {
        RouteList remote = new RouteList();
        assertTrue(remote.doSubmit());
        assertEquals(1, remote.getResult().version);
        assertEquals((byte) 23, remote.getResult().cidr.get("1.0.2.0"));
    }
}
