/*
 * Runs InitialService.init and then load against a local ApiServer. load finishes asynchronously,
 * so the test hears about it through the AppStatus, NodeLoad and GetPackage notifiers, whose
 * listeners complete futures it can wait on with timeouts. The stored profile and ping dates are
 * reset first so that load has to fetch both again. A second test checks that
 * PropService.getFromWeb returns null quickly when none of its servers answers.
 */
package com.lorvezo.vpn.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.stub.ApiServer;
import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.event.AppStatusListener;
import com.lorvezo.vpn.event.AppStatusNotifier;
import com.lorvezo.vpn.event.GetPackageListener;
import com.lorvezo.vpn.event.GetPackageNotifier;
import com.lorvezo.vpn.event.NodeLoadListener;
import com.lorvezo.vpn.event.NodeLoadNotifier;
import com.lorvezo.vpn.rmi.resp.PackageResp;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;
import com.lorvezo.vpn.utils.NetworkUtil;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Startup as MainController runs it (init, then load) against the stand-in API server.
 */
class InitialServiceTest {

    @Test
    void startupLoadsProfileNodesAndPackages() throws Exception {
        ApiServer server = ApiServer.start(0);
        String url = "http://127.0.0.1:" + server.getPort() + "/";
        ResourceBundle res = Main.getResources();
        CompletableFuture<String> finished = new CompletableFuture<>();
        CompletableFuture<ServiceListResp> nodes = new CompletableFuture<>();
        CompletableFuture<PackageResp> packages = new CompletableFuture<>();
        // Either final status ends the wait, so a failed load is reported by the assertion below
        // instead of a 30-second timeout.
        AppStatusListener status = text -> {
            if (text.equals(res.getString("LOAD_FINISH")) || text.equals(res.getString("LOAD_SERVER_FAILED")))
                finished.complete(text);
        };
        // The listeners complete the futures from whichever thread notifies, and the test thread
        // blocks on get.
        NodeLoadListener nodeListener = nodes::complete;
        GetPackageListener packageListener = packages::complete;
        AppStatusNotifier.getInstance().addListener(status);
        NodeLoadNotifier.getInstance().addListener(nodeListener);
        GetPackageNotifier.getInstance().addListener(packageListener);
        try {
            Settings.Variable.webServer = List.of(new WebServer(url));
            Settings.Variable.account = null;
            ConfigService config = ConfigService.getInstance();
            // A profile and a ping older than 7 days are fetched again.
            config.setDate("GetProfileTime", new Date(0));
            config.setDate("PingServerTime", new Date(0));
            // An empty supportSite makes the later assertions prove that the value came from the
            // server's profile.
            config.setString("supportSite", "");

            InitialService loader = new InitialService(res);
            // init has to succeed before load is started.
            assertTrue(loader.init());
            loader.load();

            assertEquals(res.getString("LOAD_FINISH"), finished.get(30, TimeUnit.SECONDS));
            ServiceListResp resp = nodes.get(5, TimeUnit.SECONDS);
            assertEquals("Tokyo", resp.bridgeServer.node.get(0).getName());
            assertEquals(2, resp.publicServer.get(0).node.size());
            assertFalse(packages.get(5, TimeUnit.SECONDS).items.isEmpty());
            assertNotNull(Settings.Variable.payChannels);
            // The profile came from the stand-in.
            assertEquals(url, Settings.Variable.supportSite);
            assertEquals(url, config.getString("supportSite"));
            // A PingServerTime later than the epoch shows that load ran the ping again and saved
            // its time.
            assertTrue(config.getDate("PingServerTime").after(new Date(0)));
        } finally {
            // load() also stops any VPN processes on the pool; let that end before other tests run.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) Settings.Variable.threadPool;
            // Waits at most 100 × 100 ms = 10 s for the pool's active threads to drain. The cast
            // relies on threadPool being a ThreadPoolExecutor.
            for (int i = 0; i < 100 && pool.getActiveCount() > 0; i++)
                Thread.sleep(100);
            server.stop();
        }
    }

    @Test
    void profileFromServersThatAllFailGivesUpWithoutWaiting() {
        // The test expects nothing to listen on this port, so both entries, which are the same
        // address, fail to connect.
        String url = "http://127.0.0.1:" + NetworkUtil.getAvailablePort(20000) + "/";
        // assertTimeoutPreemptively runs the call on another thread and aborts it after 10 s, so
        // slow retries fail the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertNull(PropService.getInstance().getFromWeb(List.of(new WebServer(url), new WebServer(url)))));
    }
}
