package com.lorvezo.vpn.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.stub.ApiServer;
import com.lorvezo.vpn.rmi.resp.GetProfileResp;
import com.lorvezo.vpn.rmi.resp.PackageResp;
import com.lorvezo.vpn.rmi.resp.UpgradeResp;

import java.util.List;

import org.junit.jupiter.api.Test;

// The calls InitialService makes at start, in its order.
class StartupCallsTest extends StandIn {

    @Test
    void profileListsOnlyTheStandIn() {
        GetProfile remote = new GetProfile();
        assertTrue(remote.doSubmit(url + "/"));
        GetProfileResp resp = remote.getResult();
        assertEquals(0, resp.getResult());
        assertEquals(List.of(url + "/"), resp.getWebServerUrl());
        assertTrue(resp.getWebDomain().isEmpty() && resp.getMailServer().isEmpty());
    }

    @Test
    void upgradeOffersAVersionOnlyAboveTheApp() {
        Upgrade remote = new Upgrade();
        assertTrue(remote.doSubmit());
        assertEquals(4.0, remote.getResult().version);
        assertEquals("", remote.getResult().url);
        ApiServer.setVersion("4.1");
        try {
            assertTrue(remote.doSubmit());
            UpgradeResp resp = remote.getResult();
            assertEquals(4.1, resp.version);
            assertEquals(url + "/Download/SaveVPN-4.1.zip", resp.url);
        } finally {
            ApiServer.setVersion("4.0");
        }
    }

    @Test
    void locationMobileAndReview() {
        GetLocation location = new GetLocation();
        assertTrue(location.doSubmit());
        assertEquals("127.0.0.1", location.getResult().yourIp);
        assertEquals("001", location.getResult().telCode);

        GetMobile mobile = new GetMobile();
        assertTrue(mobile.doSubmit("US"));
        assertEquals(url + "/Download/SaveVPN.apk", mobile.getResult().android);

        GetReview review = new GetReview();
        assertTrue(review.doSubmit());
        assertEquals(0, review.getResult());
    }

    @Test
    void packagesAndSalesHosts() {
        GetPackage packages = new GetPackage();
        assertTrue(packages.doSubmit());
        PackageResp resp = packages.getResult();
        assertEquals(0, resp.result);
        assertEquals(5, resp.kinds.size());
        assertEquals(3, resp.items.size());
        assertEquals("wechat", resp.channels.get(1).getPayCode());

        GetSalesHost hosts = new GetSalesHost();
        assertTrue(hosts.doSubmit());
        assertEquals(0, hosts.getResult().result);
        assertEquals("vps-us", hosts.getResult().hosts.get(0).getId());
        assertEquals(27.99, hosts.getResult().hosts.get(0).getQuarterly());
    }
}
