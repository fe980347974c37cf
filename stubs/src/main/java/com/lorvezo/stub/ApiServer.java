// Stand-in for the service's API server (what it serves: see the class comment).
package com.lorvezo.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Stands in for the vendor's API server that the client's rmi classes call: form POSTs to
 * .../Win/1.0/Name or .../AOS/1.0/Name answered with XML, DES (first 8 key bytes, ECB/PKCS5) and
 * Base64 encoded with the key string the calling rmi class decrypts with. GET serves /Download/...
 * (helper packages), /Active?token= (activation links), /pay/ID (payment pages that never pay) and
 * / (the support site's page).
 * State is in memory, seeded from stub/seed.properties; mail and SMS are kept (lastMessage) and
 * printed on the standard output, one line each ("to: text").
 * A plain socket server: the client asks for "//Download?item=", which com.sun.net.httpserver
 * reads as a host name and answers 404 before any handler runs.
 */
public class ApiServer {
    private static final String K1 = "YOUR_DES_KEY", K2 = "YOUR_DES_KEY_HERE", K3 = "DES_KEY_PLACEHOLDER";
    private static final List<ApiServer> RUNNING = new CopyOnWriteArrayList<>();
    private static volatile String version = "4.0";

    private interface Call { Xml apply(Map<String, String> f, String peer); }
    private record Route(String key, Call call) {}

    private static class Account {
        String email, password, phone, vpnPassword = UUID.randomUUID().toString().substring(0, 8);
        boolean active;
        int billingType;
        double traffic;
        long expiry, bridgeExpiry, lastLogin;
        final List<String[]> hosts = new ArrayList<>(); // id, location, isoCode, expiry ms
    }

    private static class Order {
        String id, account, product;
        boolean host, paid;
        int total;
    }

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-api");
        t.setDaemon(true);
        return t;
    });
    private final Properties seed = new Properties();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String[]> nodes = new LinkedHashMap<>(); // id -> server, id, name, load, refuse code
    private final Map<String, String> sessions = new HashMap<>(), links = new HashMap<>(), activations = new HashMap<>();
    private final Map<String, String> messages = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Random random = new Random();
    private String lastOrder;

    private ApiServer(String host, int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/stub/seed.properties")) {
            seed.load(in);
        }
        for (String[] a; (a = list("account", accounts.size() + 1)) != null; ) {
            Account acc = new Account();
            acc.email = a[0];
            acc.password = a[1];
            acc.active = "1".equals(a[2]);
            acc.phone = a[3];
            acc.billingType = Integer.parseInt(a[4]);
            accounts.put(acc.email.toLowerCase(), acc);
        }
        for (String[] n; (n = list("node", nodes.size() + 1)) != null; )
            nodes.put(n[1], n);
        on(K1, this::userLogin, "UserLogin");
        on(K1, this::userRegist, "UserRegist");
        on(K3, this::sendActive, "SendActive");
        on(K3, this::getPassword, "GetPassword");
        on(K2, this::setPassword, "SetPassword");
        on(K2, this::getAuthCode, "GetAuthCode");
        on(K2, this::bindPhone, "BindPhone");
        on(K3, this::getProfile, "GetProfile");
        on(K1, this::upgrade, "Upgrade");
        on(K3, this::getLocation, "GetLocation");
        on(K3, this::getMobile, "GetMobile");
        on(K3, (f, p) -> root(Integer.parseInt(seed.getProperty("review"))), "GetReview");
        on(K3, this::getPackage, "GetPackage");
        on(K3, this::getSalesHost, "GetSalesHost");
        on(K2, this::serverList, "ServerList");
        on(K2, this::serverPing, "ServerPing");
        on(K3, this::makeV2Ray, "MakeV2Ray");
        on(K2, (f, p) -> root(links.remove(s(f, "session")) != null ? 0 : 36), "FreeConnect");
        on(K2, this::getBilling, "GetBilling");
        on(K3, this::routeList, "RouteList");
        on(K1, (f, p) -> trade(f, "stripe"), "StripeSource");
        on(K3, (f, p) -> trade(f, "paddle"), "PaddleTrade");
        on(K3, (f, p) -> trade(f, "paypal"), "PaypalTrade");
        on(K2, this::checkOrder, "CheckOrder");
        on(K3, this::getShareData, "GetShareData");
        on(K2, this::shareByEmail, "ShareByEmail");
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket so = socket.accept();
                    pool.execute(() -> serve(so));
                } catch (IOException ignored) {
                }
            }
        });
    }

    public static ApiServer start(int port) {
        return start("127.0.0.1", port);
    }

    public static ApiServer start(String host, int port) {
        try {
            ApiServer server = new ApiServer(host, port);
            RUNNING.add(server);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer server = start(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("Stand-in API server on " + server.self());
        Thread.currentThread().join();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() {
        RUNNING.remove(this);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    /** Version the Upgrade call reports (default 4.0); above 4.0 it also gives a download URL. */
    public static void setVersion(String value) {
        version = value;
    }

    /** Pays an order as its payment provider would; false if no running server knows it. */
    public static boolean pay(String orderId) {
        for (ApiServer server : RUNNING)
            synchronized (server) {
                Order order = server.orders.get(orderId);
                if (order != null && !order.paid) {
                    order.paid = true;
                    server.credit(order);
                    return true;
                }
            }
        return false;
    }

    /** Id of the order created last by any running server. */
    public static String lastOrder() {
        for (ApiServer server : RUNNING)
            if (server.lastOrder != null) return server.lastOrder;
        return null;
    }

    /**
     * The last message "sent" to an e-mail address or phone number: the activation link, the new
     * password, the phone code or the shared link.
     */
    public static String lastMessage(String to) {
        for (ApiServer server : RUNNING)
            synchronized (server) {
                String text = server.messages.get(to.contains("@") ? to.toLowerCase() : phone(to));
                if (text != null) return text;
            }
        return null;
    }

    /** True while a session MakeV2Ray handed out is not freed by FreeConnect. */
    public static boolean linked(String session) {
        for (ApiServer server : RUNNING)
            synchronized (server) {
                if (server.links.containsKey(session)) return true;
            }
        return false;
    }

    private void serve(Socket so) {
        try (so; InputStream in = new BufferedInputStream(so.getInputStream()); OutputStream out = so.getOutputStream()) {
            so.setSoTimeout(30000);
            String[] request = line(in).split(" ");
            int length = 0;
            for (String header; !(header = line(in)).isEmpty(); )
                if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
            String target = request[1], query = "";
            if (target.contains("?")) {
                query = target.substring(target.indexOf('?') + 1);
                target = target.substring(0, target.indexOf('?'));
            }
            Map<String, String> f = form(query);
            f.putAll(form(new String(in.readNBytes(length), StandardCharsets.UTF_8)));
            List<String> path = new ArrayList<>();
            for (String part : target.split("/"))
                if (!part.isEmpty()) path.add(part);
            String name = path.isEmpty() ? "" : path.get(path.size() - 1), head = "text/plain; charset=UTF-8\r\n", text = null;
            Route route = routes.get(name.toLowerCase());
            byte[] body = null;
            if ("POST".equals(request[0]) && route != null) {
                Xml xml;
                synchronized (this) {
                    xml = route.call.apply(f, so.getInetAddress().getHostAddress());
                }
                text = encrypt(route.key, xml.toString());
            } else if (path.contains("Download") && (f.containsKey("item") || !"Download".equals(name))) {
                String file = f.containsKey("item") ? s(f, "item") + ".zip" : name;
                body = pack(file);
                head = "application/octet-stream\r\nContent-Disposition: attachment; filename=\"" + file + "\"\r\n";
            } else if (path.size() == 2 && "pay".equals(path.get(0))) {
                synchronized (this) {
                    Order order = orders.get(name);
                    text = order == null ? null : "Order " + name + (order.paid ? " is paid" : " is not paid");
                }
            } else if ("Active".equals(name)) {
                synchronized (this) {
                    Account acc = accounts.get(activations.remove(s(f, "token")));
                    if (acc != null) acc.active = true;
                    text = acc == null ? null : acc.email + " is active";
                }
            } else if ("Share".equals(name)) {
                text = seed.getProperty("share");
            } else if (path.isEmpty()) {
                head = "text/html; charset=UTF-8\r\n";
                text = "<html><body><h3>Help</h3><p>Stand-in support site: no help articles here.</p></body></html>";
            }
            if (text != null) body = text.getBytes(StandardCharsets.UTF_8);
            String status = body == null ? "404 Not Found" : "200 OK";
            body = body == null ? new byte[0] : body;
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + head + "Content-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
        } catch (Exception ignored) {
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; )
            if (c != '\r') text.append((char) c);
        return text.toString();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> f = new HashMap<>();
        for (String pair : text.split("&"))
            if (pair.indexOf('=') > 0)
                f.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        return f;
    }

    private static String encrypt(String key, String xml) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A download: the V2R helper packages hold the machine's v2ray and v2ctl (from /usr/bin, as
     * run.sh copies them); any other file is a small stand-in, and a .zip holds one text entry.
     */
    private static byte[] pack(String file) throws IOException {
        byte[] text = ("Stand-in for " + file + "\n").getBytes(StandardCharsets.UTF_8);
        if (!file.endsWith(".zip")) return text;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (file.endsWith("-V2R.zip")) {
                for (String name : new String[]{"v2ray", "v2ctl"}) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(Files.readAllBytes(Path.of("/usr/bin", name)));
                }
            } else {
                zip.putNextEntry(new ZipEntry(file.replace(".zip", ".txt")));
                zip.write(text);
            }
        }
        return bytes.toByteArray();
    }

    private void on(String key, Call call, String name) {
        routes.put(name.toLowerCase(), new Route(key, call));
    }

    private String self() {
        return "http://" + socket.getInetAddress().getHostAddress() + ":" + getPort();
    }

    private String[] list(String name, int index) {
        String value = seed.getProperty(name + "." + index);
        return value == null ? null : value.split(",", -1);
    }

    /** The seed row of a list whose column (from 1) holds the id. */
    private String[] item(String name, int column, String id) {
        for (int i = 1; list(name, i) != null; i++)
            if (list(name, i)[column - 1].equals(id)) return list(name, i);
        return null;
    }

    private static String s(Map<String, String> f, String key) {
        return f.getOrDefault(key, "");
    }

    private static Xml root(int result) {
        return new Xml("root").a("result", result);
    }

    private static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    private static String phone(String text) {
        String digits = text == null ? "" : text.replaceAll("\\D", "");
        return digits.startsWith("00") ? digits.substring(2) : digits;
    }

    private static boolean isEmail(String text) {
        return text.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private Account find(String account) {
        if (account.contains("@")) return accounts.get(account.toLowerCase());
        for (Account acc : accounts.values())
            if (!phone(account).isEmpty() && phone(account).equals(phone(acc.phone))) return acc;
        return null;
    }

    private void send(String to, String text) {
        messages.put(to.contains("@") ? to.toLowerCase() : phone(to), text);
        System.out.println(to + ": " + text);
    }

    /** The account the form names when its password or session is right, else null. */
    private Account auth(Map<String, String> f) {
        Account acc = find(s(f, "account"));
        boolean valid = acc != null && (acc.password.equals(s(f, "password")) || acc.email.equals(sessions.get(s(f, "session"))));
        return valid ? acc : null;
    }

    private int authCode(Map<String, String> f) {
        return find(s(f, "account")) == null ? 4 : 1;
    }

    /** 0 only while a paid order left something to use, else AccountArrearage: billing answers unpaid. */
    private int balance(Account acc) {
        long now = System.currentTimeMillis();
        return (acc.billingType == 1 ? acc.traffic > 0 : acc.expiry > now) ? 0 : 6;
    }

    private Xml userLogin(Map<String, String> f, String peer) {
        Account acc = find(s(f, "account"));
        if (acc == null) return root(4);
        if (!acc.password.equals(s(f, "password"))) return root(1);
        if (!acc.active) return root(3);
        String session = token();
        sessions.put(session, acc.email);
        long last = acc.lastLogin > 0 ? acc.lastLogin : System.currentTimeMillis();
        acc.lastLogin = System.currentTimeMillis();
        String[] location = seed.getProperty("location").split(",");
        return root(0).a("session", session).a("lastLogin", time(last))
                .a("stopdate", acc.billingType >= 2 ? time(acc.expiry) : "").a("yourip", peer)
                .a("username", acc.email).a("password", acc.vpnPassword).a("phoneNum", acc.phone)
                .a("isocode", location[0]).a("telcode", location[1]).a("managedWeb", 0);
    }

    private Xml userRegist(Map<String, String> f, String peer) {
        String email = s(f, "account").toLowerCase();
        if (!isEmail(email)) return root(5);
        if (accounts.containsKey(email)) return root(2);
        if (s(f, "password").length() < 5) return root(12);
        Account acc = new Account();
        acc.email = email;
        acc.password = s(f, "password");
        acc.phone = "";
        accounts.put(email, acc);
        activation(acc);
        return root(13);
    }

    private Xml sendActive(Map<String, String> f, String peer) {
        Account acc = find(s(f, "account"));
        if (acc == null) return root(4);
        activation(acc);
        return root(0);
    }

    private void activation(Account acc) {
        String code = token();
        activations.put(code, acc.email);
        send(acc.email, self() + "/Active?token=" + code);
    }

    private Xml getPassword(Map<String, String> f, String peer) {
        String to = s(f, "account").isEmpty() ? s(f, "phoneNum") : s(f, "account");
        Account acc = find(to);
        if (acc == null) return root(4);
        acc.password = token().substring(0, 8);
        send(to, acc.password);
        return root(0);
    }

    private Xml setPassword(Map<String, String> f, String peer) {
        Account acc = find(s(f, "account"));
        if (acc == null) return root(4);
        if (!acc.password.equals(s(f, "oldpwd"))) return root(1);
        if (s(f, "newpwd").length() < 5) return root(12);
        acc.password = s(f, "newpwd");
        return root(0);
    }

    private Xml getAuthCode(Map<String, String> f, String peer) {
        String number = phone(s(f, "phoneNum"));
        if (number.length() < 7 || number.length() > 15) return root(23);
        if (find(number) != null) return root(22);
        String[] last = codes.get(number);
        if (last != null && System.currentTimeMillis() - Long.parseLong(last[1]) < 60000) return root(20);
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(number, new String[]{code, String.valueOf(System.currentTimeMillis())});
        send(number, code);
        return root(0);
    }

    private Xml bindPhone(Map<String, String> f, String peer) {
        Account acc = find(s(f, "account"));
        String number = phone(s(f, "phoneNum"));
        String[] code = codes.get(number);
        if (acc == null) return root(4);
        if (number.length() < 7 || number.length() > 15) return root(23);
        if (code == null || !code[0].equals(s(f, "authcode"))) return root(21);
        Account owner = find(number);
        if (owner != null && owner != acc) return root(22);
        acc.phone = s(f, "phoneNum");
        codes.remove(number);
        return root(0).a("phoneNum", acc.phone);
    }

    private Xml getProfile(Map<String, String> f, String peer) {
        return root(0).a("supportSite", self() + "/").a("standbySite", self() + "/")
                .add(new Xml("webServer").a("server", socket.getInetAddress().getHostAddress()).a("useSSL", 0)
                        .a("httpPort", getPort()).a("httpsPort", getPort()).a("context", ""));
    }

    private Xml upgrade(Map<String, String> f, String peer) {
        String current = version;
        boolean newer = Double.parseDouble(current) > 4.0;
        return root(0).a("url", newer ? self() + "/Download/SaveVPN-" + current + ".zip" : "").a("force", 0).a("version", current);
    }

    private Xml getLocation(Map<String, String> f, String peer) {
        String[] location = seed.getProperty("location").split(",");
        return root(0).a("yourip", peer).a("isocode", location[0]).a("telcode", location[1]);
    }

    private Xml getMobile(Map<String, String> f, String peer) {
        String[] files = seed.getProperty("mobile").split(",");
        String base = self() + "/Download/";
        return root(0).a("android", base + files[0]).a("iphone", base + files[1]).a("qrcode", base + files[2]);
    }

    private Xml getPackage(Map<String, String> f, String peer) {
        Xml xml = root(0);
        for (int i = 1; list("kind", i) != null; i++) {
            String[] k = list("kind", i);
            xml.add(new Xml("kind").a("id", k[0]).a("name", k[1]).a("ishot", k[2]));
        }
        for (int i = 1; list("package", i) != null; i++) {
            String[] p = list("package", i);
            xml.add(new Xml("package").a("id", p[0]).a("kind", p[1]).a("name", p[2]).a("description", p[3])
                    .a("price", p[4]).a("currency", p[5]).a("quantity", p[6]).a("units", p[7])
                    .a("validUnit", p[8]).a("validValue", p[9]).a("hotFlag", p[10]).a("purchase", 1).a("subscribe", 0));
        }
        hosts(xml);
        String config = "{\"pubkey\":\"pk_stand_in\",\"payurl\":\"" + self() + "/pay/\"}";
        for (int i = 1; list("channel", i) != null; i++) {
            String[] c = list("channel", i);
            xml.add(new Xml("channel").a("id", c[0]).a("payName", c[1]).a("payCode", c[2]).a("imgName", c[3])
                    .a("isoCode", "").a("gateway", c[4]).a("config", Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8))));
        }
        return xml;
    }

    private Xml getSalesHost(Map<String, String> f, String peer) {
        return hosts(root(0));
    }

    private Xml hosts(Xml xml) {
        for (int i = 1; list("host", i) != null; i++) {
            String[] h = list("host", i);
            xml.add(new Xml("host").a("id", h[0]).a("location", h[1]).a("isoCode", h[2]).a("monthly", h[3])
                    .a("quarterly", h[4]).a("semiannually", h[5]).a("yearly", h[6]).a("currency", h[7]).a("desc", h[8]).a("priority", i));
        }
        return xml;
    }

    private Xml node(String[] n) {
        return new Xml("node").a("id", n[1]).a("name", n[2]).a("comment", "").a("load", n[3])
                .a("pingHost", "127.0.0.1").a("pingPort", getPort()).a("bridgeable", 1);
    }

    private Xml serverList(Map<String, String> f, String peer) {
        Xml xml = root(0).a("route", seed.getProperty("route").split(",")[0]).a("isocode", seed.getProperty("location").split(",")[0]);
        for (int i = 1; list("server", i) != null; i++) {
            String[] s = list("server", i);
            Xml server = new Xml("server").a("type", s[0]).a("name", s[2]).a("code", s[1]);
            for (String[] n : nodes.values())
                if (n[0].equals(String.valueOf(i))) server.add(node(n));
            xml.add(server);
        }
        Xml bridge = new Xml("bridge");
        for (int i = 1; list("bridge", i) != null; i++) {
            String[] b = list("bridge", i);
            String[] n = nodes.get(b[0]);
            bridge.add(node(n).a("code", list("server", Integer.parseInt(n[0]))[1]).a("brgeId", b[1]).a("brgeIso", b[2]).a("brgeName", b[3]));
        }
        Account acc = find(s(f, "account"));
        Xml own = new Xml("private");
        for (String[] h : acc == null ? List.<String[]>of() : acc.hosts)
            own.add(new Xml("node").a("id", h[0]).a("ip", "127.0.0.1").a("name", h[1]).a("expire", h[3]).a("code", h[2])
                    .a("pingHost", "127.0.0.1").a("pingPort", getPort()));
        if (bridge.size() > 0) xml.add(bridge);
        return own.size() > 0 ? xml.add(own) : xml;
    }

    private Xml serverPing(Map<String, String> f, String peer) {
        if (!nodes.containsKey(s(f, "hostId"))) return root(40);
        Xml xml = root(0);
        for (String host : s(f, "hosts").trim().split(" +")) {
            long begin = System.nanoTime(), delay = -1;
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(host, getPort()), 1000);
                delay = Math.max(1, (System.nanoTime() - begin) / 1000000);
            } catch (Exception ignored) {
            }
            xml.add(new Xml("ping").a("host", host).a("delay", delay));
        }
        return xml;
    }

    private Xml makeV2Ray(Map<String, String> f, String peer) {
        Account acc = auth(f);
        if (acc == null) return root(authCode(f));
        String id = s(f, "remoteId"), bridgeId = s(f, "bridgeId");
        String[] node = nodes.get(id);
        String[] host = acc.hosts.stream().filter(h -> h[0].equals(id)).findFirst().orElse(null);
        if (node == null && host == null) return root(40);
        if (node != null && !"0".equals(node[4])) return root(Integer.parseInt(node[4]));
        if (host != null && Long.parseLong(host[3]) < System.currentTimeMillis()) return root(30);
        boolean bridged = !bridgeId.isEmpty();
        if (bridged && !nodes.containsKey(bridgeId) && item("bridge", 2, bridgeId) == null) return root(26);
        if (host == null && balance(acc) != 0) return root(balance(acc));
        if (bridged && acc.bridgeExpiry < System.currentTimeMillis()) return root(29);
        String session = token();
        sessions.put(session, acc.email);
        links.put(session, id);
        int port = Integer.getInteger("stub.node.port", 10086);
        String data = "{\"protocol\":\"vmess\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":" + port
                + ",\"users\":[{\"id\":\"" + System.getProperty("stub.node.id", "6f1d3c0e-5a2b-4c8d-9e7f-0a1b2c3d4e5f")
                + "\",\"alterId\":0,\"security\":\"auto\"}]}]},\"streamSettings\":{\"network\":\"tcp\"}}";
        return root(0).a("session", session).a("app", "vm").a("remoteIp", "127.0.0.1").a("remotePort", port)
                .a("bridgeIp", bridged ? "127.0.0.1" : "").a("bridgePort", bridged ? port : 0)
                .a("timeZone", TimeZone.getDefault().getRawOffset() / 3600000).a("serverTime", time(System.currentTimeMillis()))
                .a("enablePac", 1).a("enableSsc", 0).add(new Xml("data").text(data));
    }

    private Xml getBilling(Map<String, String> f, String peer) {
        Account acc = auth(f);
        if (acc == null) return root(authCode(f));
        long now = System.currentTimeMillis();
        return root(balance(acc)).a("traffic", acc.traffic).a("duration", acc.billingType >= 2 ? Math.max(0, (acc.expiry - now) / 1000) : 0)
                .a("serverTime", time(now)).a("billingType", acc.billingType)
                .a("timeZone", TimeZone.getDefault().getRawOffset() / 3600000).a("bridgeTime", Math.max(0, (acc.bridgeExpiry - now) / 1000));
    }

    private Xml routeList(Map<String, String> f, String peer) {
        String[] route = seed.getProperty("route").split(",");
        Xml xml = root(0).a("version", route[0]);
        for (int i = 1; i < route.length; i++)
            xml.add(new Xml("route").a("ip", route[i].split("/")[0]).a("prefix", route[i].split("/")[1]));
        return xml;
    }

    private Xml trade(Map<String, String> f, String gateway) {
        Account acc = find(s(f, "account"));
        String[] channel = item("channel", 1, s(f, "channel"));
        Order order = new Order();
        order.host = f.containsKey("vpsMarket");
        order.product = order.host ? s(f, "vpsMarket") : s(f, "packageId");
        order.total = s(f, "total").matches("\\d{1,3}") ? Integer.parseInt(s(f, "total")) : 0;
        if (acc == null) return root(4);
        if (channel == null) return root(43);
        if (!"1".equals(channel[5])) return root(44);
        if (!gateway.equals(channel[4])) return root(41);
        if (item(order.host ? "host" : "package", 1, order.product) == null) return root(19);
        if (order.total < 1) return root(15);
        order.id = token().substring(0, 16);
        order.account = acc.email.toLowerCase();
        orders.put(order.id, order);
        lastOrder = order.id;
        String url = Base64.getEncoder().encodeToString((self() + "/pay/" + order.id).getBytes(StandardCharsets.UTF_8));
        Xml xml = root(0).a("orderId", order.id);
        return "wechat".equals(channel[2]) ? xml.a("data", url).a("native", 0) : xml.a("url", url);
    }

    private Xml checkOrder(Map<String, String> f, String peer) {
        Order order = orders.get(s(f, "orderId"));
        return root(order == null ? 33 : order.paid ? 0 : 17);
    }

    private void credit(Order order) {
        Account acc = accounts.get(order.account);
        long now = System.currentTimeMillis(), day = 86400000L;
        if (order.host) {
            String[] h = item("host", 1, order.product);
            acc.hosts.add(new String[]{order.id, h[1], h[2], String.valueOf(now + order.total * 30 * day)});
            return;
        }
        String[] p = item("package", 1, order.product);
        long days = Long.parseLong(p[9]) * order.total;
        if ("1".equals(p[1])) {
            acc.billingType = 1;
            acc.traffic += Double.parseDouble(p[6]) * Double.parseDouble(p[7]) * order.total;
        } else if ("3".equals(p[1])) {
            acc.bridgeExpiry = Math.max(now, acc.bridgeExpiry) + days * day;
        } else {
            acc.billingType = 2;
            acc.expiry = Math.max(now, acc.expiry) + days * day;
        }
    }

    private Xml getShareData(Map<String, String> f, String peer) {
        String[] share = seed.getProperty("share").split(",");
        String from = s(f, "account").isEmpty() ? s(f, "deviceId") : s(f, "account");
        return root(0).a("title", share[0]).a("content", share[1]).a("url", self() + "/Share?ref=" + from);
    }

    private Xml shareByEmail(Map<String, String> f, String peer) {
        Account acc = auth(f);
        if (acc == null) return root(authCode(f));
        if (!isEmail(s(f, "email"))) return root(5);
        send(s(f, "email"), self() + "/Share?ref=" + acc.email);
        return root(0);
    }

    /** Writes one element with its attributes in the order given, then its text and children. */
    private static class Xml {
        private final String name;
        private final StringBuilder attrs = new StringBuilder();
        private final List<Xml> children = new ArrayList<>();
        private String text = "";

        Xml(String name) {
            this.name = name;
        }

        Xml a(String key, Object value) {
            attrs.append(' ').append(key).append("=\"").append(escape(value)).append('"');
            return this;
        }

        Xml add(Xml child) {
            children.add(child);
            return this;
        }

        int size() {
            return children.size();
        }

        Xml text(String value) {
            text = escape(value);
            return this;
        }

        private static String escape(Object value) {
            return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder("<" + name + attrs + ">" + text);
            children.forEach(out::append);
            return out.append("</").append(name).append(">").toString();
        }
    }
}
