/*
 * Runs VpnService end to end. setUp copies v2ray and v2ctl into bin under the real path and builds
 * geo data there. It starts a v2ray node on a free port and a local web server that answers
 * "hello". It then logs in and pays a month against a local ApiServer. The listener queues every
 * status change in events, and settle() reads the queue up to the next Connected or Disconnected,
 * so each test asserts only on the final code. The tests share VpnService's singleton and
 * Settings.Variable. The connecting tests set isGlobalProxy themselves and stop the VPN, waiting
 * for Disconnected, before they return.
 */
package com.lorvezo.vpn.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.stub.ApiServer;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.ShadowSocks;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.event.VpnStatusListener;
import com.lorvezo.vpn.event.VpnStatusNotifier;
import com.lorvezo.vpn.rmi.StripeSource;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.utils.NetworkUtil;
import com.lorvezo.vpn.utils.PathUtil;
import com.lorvezo.vpn.utils.ProxyUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Connects through VpnService to a real v2ray node (stubs/v2ray/node.json) that the stand-in API
 * server hands out, with bin/ laid out in the working folder as the start script does.
 */
class VpnServiceTest {

    /**
     * Holds {status, code} pairs from the listener. settle() consumes entries only up to the first
     * Connected or Disconnected, so later entries stay queued for the next call.
     */
    private static final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * A pool thread appends the node's output lines while tests read them, hence a copy-on-write
     * list.
     */
    private static final List<String> nodeLog = new CopyOnWriteArrayList<>();
    private static Process node;
    private static ApiServer api;
    private static HttpServer web;

    @BeforeAll
    static void setUp() throws Exception {
        // Uses the basedir system property if set, else the working folder; the stubs folder sits
        // one level above it.
        Path stubs = Path.of(System.getProperty("basedir", "."), "..", "stubs", "v2ray");
        Path bin = Path.of(PathUtil.getRealPath(), "bin");
        Files.createDirectories(bin);
        // The copies come from /usr/bin, so v2ray and v2ctl must be installed there;
        // REPLACE_EXISTING lets reruns overwrite earlier copies.
        Files.copy(Path.of("/usr/bin/v2ray"), bin.resolve("v2ray"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Path.of("/usr/bin/v2ctl"), bin.resolve("v2ctl"), StandardCopyOption.REPLACE_EXISTING);
        // make-geo.sh receives the bin folder as its only argument and must exit with 0.
        assertEquals(0, new ProcessBuilder("bash", stubs.resolve("make-geo.sh").toString(), bin.toString()).start().waitFor());

        // Takes the first free port from 20086 upward. Every "10086" in node.json is replaced with
        // it, and the port is also published as the stub.node.port system property.
        int nodePort = NetworkUtil.getAvailablePort(20086);
        File config = File.createTempFile("node", ".json");
        Files.writeString(config.toPath(), Files.readString(stubs.resolve("node.json")).replace("10086", String.valueOf(nodePort)));
        System.setProperty("stub.node.port", String.valueOf(nodePort));
        node = new ProcessBuilder("/usr/bin/v2ray", "-config=" + config).redirectErrorStream(true).start();
        // When getAvailablePort no longer returns nodePort, the port is taken, so this waits up to
        // about 5 s for the node to listen.
        assertTrue(waitFor(() -> NetworkUtil.getAvailablePort(nodePort) != nodePort));
        // Drains the node's merged stdout and stderr into nodeLog, which also keeps the child from
        // stalling on a full pipe.
        Settings.Variable.threadPool.execute(() -> new BufferedReader(new InputStreamReader(node.getInputStream())).lines().forEach(nodeLog::add));

        // Port 0 picks an ephemeral port, read back later through web.getAddress().
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();

        api = ApiServer.start(0);
        Settings.Variable.webServer = List.of(new WebServer("http://127.0.0.1:" + api.getPort()));
        AuthenService service = AuthenService.getInstance();
        service.save(service.doEmailLogin("demo@example.com", "demo123").getResult(), false);
        // Billing answers unpaid until the test itself pays a month for the account.
        StripeSource order = new StripeSource();
        assertTrue(order.doSubmit("month-1", "stripe-card", (byte) 2, 1, false));
        assertTrue(ApiServer.pay(order.getResult().orderId));
        // tearDown restores isReview to true and isGlobalProxy to false.
        Settings.Variable.isReview = false;
        Settings.Variable.isDriveMode = false;
        VpnStatusNotifier.getInstance().addListener(new VpnStatusListener() {
            @Override
            public void onVpnStatusChanged(VpnStatus status, int code) {
                // Only status changes are recorded; phase callbacks are ignored.
                events.add(new Object[]{status, code});
            }

            @Override
            public void onVpnConnectPhases(VpnPhases phase) {
            }
        });
    }

    @AfterAll
    static void tearDown() {
        AuthenService.logout();
        Settings.Variable.isReview = true;
        Settings.Variable.isGlobalProxy = false;
        node.destroy();
        web.stop(0);
        api.stop();
    }

    // Code of the next Connected or Disconnected status: -1 for Connected, -2 when none came.
    private static int settle() throws InterruptedException {
        while (true) {
            // Waits up to 30 s for each event and skips any other status. For example, (Connected,
            // 0) returns -1 whatever its code, and (Disconnected, 9) returns 9.
            Object[] event = events.poll(30, TimeUnit.SECONDS);
            if (event == null)
                return -2;
            if (event[0] == VpnStatus.Connected)
                return -1;
            if (event[0] == VpnStatus.Disconnected)
                return (int) event[1];
        }
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 50 times, 100 ms apart, then checks once more, so the answer reflects the
        // condition after about 5 s.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        return condition.getAsBoolean();
    }

    /**
     * Only the host id is set, and that is all these tests pass to VpnService.start.
     */
    private static ServiceListResp.NodeBase node(String id) {
        ServiceListResp.NodeBase node = new ServiceListResp.NodeBase();
        node.setHostId(id);
        return node;
    }

    private static int httpPort() throws Exception {
        // Reads the port from the config.json the connection wrote to the temp path; the first
        // inbound is the HTTP one.
        String config = Files.readString(Path.of(PathUtil.getTempPath(), "config.json"));
        return new JSONObject(config).getJSONArray("inbounds").getJSONObject(0).getInt("port");
    }

    // Connected comes as soon as v2ray is started, so wait until it listens.
    private static String get(int proxyPort) throws Exception {
        assertTrue(waitFor(() -> NetworkUtil.getAvailablePort(proxyPort) != proxyPort));
        URL url = new URL("http://127.0.0.1:" + web.getAddress().getPort() + "/");
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort));
        // The request goes through the HTTP proxy at proxyPort, so it passes the v2ray inbound and
        // the node before reaching the web server.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy);
        try {
            return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    @Test
    void globalConnectCarriesTrafficThroughTheNodeAndDisconnectFreesIt() throws Exception {
        Settings.Variable.isGlobalProxy = true;
        VpnService vpn = VpnService.getInstance();
        vpn.start(node("us-1"));
        assertEquals(-1, settle());
        int httpPort = httpPort();
        assertEquals("hello", get(httpPort));
        // The node logs an accepted line naming the web server's port only if the request really
        // passed through it, not directly.
        String accepted = "accepted tcp:127.0.0.1:" + web.getAddress().getPort();
        assertTrue(waitFor(() -> nodeLog.stream().anyMatch(line -> line.contains(accepted))));
        String session = Settings.Variable.session;
        // The session must count as linked on the ApiServer while connected and stop counting
        // shortly after stop().
        assertTrue(ApiServer.linked(session));

        vpn.stop();
        // A stop() ends with Disconnected carrying code 0.
        assertEquals(0, settle());
        // The HTTP port must become free again, which shows the local v2ray was stopped.
        assertTrue(waitFor(() -> NetworkUtil.getAvailablePort(httpPort) == httpPort));
        assertTrue(waitFor(() -> !ApiServer.linked(session)));
    }

    @Test
    void overseasConnectWritesThePacForTheLocalProxy() throws Exception {
        Settings.Variable.isGlobalProxy = false;
        VpnService vpn = VpnService.getInstance();
        vpn.start(node("jp-1"));
        assertEquals(-1, settle());
        int httpPort = httpPort();
        // In non-global mode the PAC text sends traffic to the local HTTP port and falls back to
        // DIRECT.
        assertTrue(ProxyUtil.getPacText().contains("PROXY 127.0.0.1:" + httpPort + ";DIRECT;"));
        assertEquals("hello", get(httpPort));
        vpn.stop();
        assertEquals(0, settle());
    }

    @Test
    void refusedNodeEndsWithTheServerCode() throws Exception {
        VpnService.getInstance().start(node("us-2"));
        // Because settle returns on the first Connected or Disconnected, this passes only if
        // Disconnected with the server's code 9 arrives without a Connected first.
        assertEquals(9, settle());
    }

    @Test
    void socksHelperGetsEachOptionAsItsOwnArgument() throws Exception {
        Path args = Files.createTempFile("socks", ".args");
        Path socks = Path.of(PathUtil.getRealPath(), "bin", "socks");
        // The script writes each argument it received on its own line into the args file, then
        // sleeps so the process stays alive until stop.
        Files.writeString(socks, "#!/bin/sh\nprintf '%s\\n' \"$@\" > " + args + "\nsleep 5\n");
        assertTrue(socks.toFile().setExecutable(true));
        ShadowSocks ss = new ShadowSocks();
        ss.setAddress("127.0.0.1");
        ss.setPort(8388);
        ss.setMethod("aes-256-gcm");
        ss.setPassword("secret");
        SocksThread socksThread = new SocksThread();
        try {
            assertEquals(0, socksThread.start(ss, 0, 1080));
            assertTrue(waitFor(() -> args.toFile().length() > 0));
            // One line per argument shows each option reached the process as a separate argv
            // entry, not as one joined string; the third start argument, 1080, appears after -l.
            assertEquals(List.of("-u", "-k", "secret", "-s", "127.0.0.1", "-m", "aes-256-gcm", "-p", "8388",
                    "-l", "1080", "-b", "127.0.0.1"), Files.readAllLines(args));
        } finally {
            // Ends the helper before its script is deleted.
            socksThread.stop();
            Files.delete(socks);
        }
    }
}
