/*
 * Fetches VPN profiles through several channels and orders candidate web servers by how quickly
 * they answer. getFromGithub downloads an encrypted address and decrypts it, then passes that
 * single address to getFromWeb. getFromWeb queries every server in parallel and returns the first
 * usable response. The mail path reads a configuration message from each mailbox in turn, parses
 * it, and then stores the result. convert and pingWebServer turn configured domains into WebServer
 * entries and order them by measured delay, using the shared Settings thread pool for the pings.
 */
package com.lorvezo.vpn.service;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.MailServer;
import com.lorvezo.vpn.entity.WebDomain;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.parser.ProfileParser;
import com.lorvezo.vpn.rmi.GetProfile;
import com.lorvezo.vpn.rmi.resp.GetProfileResp;
import com.lorvezo.vpn.utils.DesBase64;
import com.lorvezo.vpn.utils.HttpClient;
import com.lorvezo.vpn.utils.HttpPing;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;

import okhttp3.Request;
import okhttp3.Response;

/**
 * <h1>PropService</h1>
 *
 * 获取VpnProfile的服务，提供多种渠道的获取方式
 *
 */

public class PropService {

    private static PropService instance;
    private ConfigService config = ConfigService.getInstance();

    private PropService(){}

    public static PropService getInstance() {
        if (instance == null) {
            instance = new PropService();
        }
        return instance;
    }

    /**
     * <h1>convert()</h1>
     *
     * 将WebDomain列表转为WebServer列表
     *
     * @param domains => WebDomain列表
     *
     * @return List<WebServer>
     *
     */

    public List<WebServer> convert(List<WebDomain> domains){
        // Null or empty input yields null. If every URL in a non-empty list fails to parse, the
        // result is an empty list, and each failure is only logged.
        if(domains == null || domains.size() < 1) return null;
        List<WebServer> webServer = new CopyOnWriteArrayList<>();
        for (WebDomain row : domains){
            try{
                URL url = new URL(row.getUrl());
                WebServer server = new WebServer();
                server.setServer(url.getHost());
                server.setContext(url.getPath());
                server.setUseSSL("https".equalsIgnoreCase(url.getProtocol()));
                int port = url.getPort()>0 ? url.getPort() : url.getDefaultPort();
                if (server.isUseSSL()){
                    server.setHttpsPort(port);
                    server.setHttpPort(row.getHttpPort());
                }else {
                    server.setHttpPort(port);
                    server.setHttpsPort(row.getHttpsPort());
                }
                webServer.add(server);
            }catch (Exception e){LogUtil.e(e);}
        }
        return webServer;
    }

    /**
     * <h1>pingWebServer()</h1>
     *
     * 排序http连通性
     *
     * @param webServer => WebServer列表
     *
     * @return List<WebServer>
     *
     */

    public List<WebServer> pingWebServer(List<WebServer> webServer){
        if(webServer == null || webServer.size() < 1) return null;
        // The comparator returns only the sign of the long difference, so casting a large
        // difference to int cannot flip the order. For delays 30 and 120, the difference is -90,
        // which gives -1, so the 30 ms server is polled first.
        Queue<WebServer> priority = new PriorityBlockingQueue<>(5, (v1, v2)->{
            long result = v1.getDelay() - v2.getDelay();
            if (result > 0) return 1;
            if (result < 0) return -1;
            return 0;
        });
        // The latch is sized to the whole list, and every task counts it down whether or not its
        // ping succeeded. The wait therefore ends when all pings finish or after 120 seconds.
        CountDownLatch count = new CountDownLatch(webServer.size());
        for (WebServer record : webServer) {
            Settings.Variable.threadPool.execute(()->{
                int delay = (int) HttpPing.pingHttp(record.getUrl());
                // Servers whose ping returns zero or less are dropped, so the result can be
                // shorter than the input.
                if (delay > 0) {
                    record.setDelay(delay);
                    priority.add(record);
                }
                count.countDown();
            });
        }
        try {
            count.await(120, TimeUnit.SECONDS);
        } catch (Exception e) {}
        List<WebServer> result = new ArrayList<>();
        // poll() gives the servers in delay order; iteration would not.
        WebServer record;
        while ((record = priority.poll()) != null) {
            result.add(record);
        }
        return result;
    }

    /**
     * <h1>getFromGithub()</h1>
     *
     * 从Github仓库获取VpnConfig地址，再从该地址获取
     *
     * @return GetProfileResp => 请求结果
     *
     */

    public GetProfileResp getFromGithub(){
        // The fixed address returns an encrypted body, which is decrypted with the fixed key into
        // the URL of a profile server.
        String github = "https://raw.githubusercontent.com/example-owner/resolver/master/vpns";
        String cryptKey = "CRYPT_KEY_PLACEHOLDER";
        Response response = null;
        Request.Builder builder = new Request.Builder();
        Request request = builder.url(github).build();
        String url = null;
        try {
            response = HttpClient.execute(request);
            if (response.isSuccessful()) {
                String v = response.body().string();
                url = DesBase64.decrypt(cryptKey, v);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            // 关闭response
            HttpClient.close(response);
        }
        // Any download or decryption failure leaves url empty, and the method returns null without
        // contacting a web server.
        if (StringUtil.isEmpty(url)) return null;
        List<WebServer> webServer = new ArrayList<>();
        webServer.add(new WebServer(url));
        return getFromWeb(webServer);
    }

    /**
     * <h1>getFromWeb()</h1>
     *
     * 从Web地址获取
     *
     * @param webServer => WebServer列表，只需要包含url
     *
     * @return GetProfileResp => 请求结果
     *
     */

    public GetProfileResp getFromWeb(List<WebServer> webServer) {
        // A latch of one releases the caller either on the first acceptable response or when the
        // last task finishes. The running counter tracks how many tasks are still pending, which
        // gives the second case.
        if (webServer == null || webServer.size() < 1) return null;
        // 通过CountDownLatch实现并行化，一旦有一个请求成功且结果不为空，或全部请求结束，则返回
        CountDownLatch count = new CountDownLatch(1);
        AtomicInteger running = new AtomicInteger(webServer.size());
        List<GetProfileResp> list = new CopyOnWriteArrayList<>();
        for (WebServer server : webServer) {
            Settings.Variable.threadPool.execute(() -> {
                try {
                    GetProfile remote = new GetProfile();
                    // Each early return still passes through the finally block, so failed servers
                    // count toward the "all finished" release.
                    if (!remote.doSubmit(server.getUrl())) return;
                    GetProfileResp resp = remote.getResult();
                    if( resp == null || resp.getResult() != 0) return;
                    List<WebServer> rows = resp.getWebServer();
                    // A response counts as acceptable only if its result code is 0 and it carries
                    // at least one web server. Responses without web servers are ignored even when
                    // their result code is 0.
                    if (rows != null && rows.size() > 0) {
                        list.add(remote.getResult());
                        count.countDown();
                    }
                } finally {
                    if (running.decrementAndGet() == 0) count.countDown();
                }
            });
        }
        try {
            count.await(120, TimeUnit.SECONDS);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        // Slower servers may still append to the list after the wait returns, so only the first
        // element is reported.
        return list.size() < 1 ? null: list.get(0);
    }

    /**
     * <h1>getFromMail()</h1>
     *
     * 从邮箱获取getProfile
     *
     * @param mailServer => 包含要获取邮箱连接信息的MailServer列表
     *
     * @return Mail中发送的GetProfileResp
     *
     */

    public GetProfileResp getFromMail(List<MailServer> mailServer){
        // Mailboxes are tried in order. A parsed profile is accepted only if it lists both mail
        // servers and web servers, and any profile that fails this check is skipped.
        if (mailServer == null || mailServer.size() < 1) return null;
        for (int i=0;i<mailServer.size();i++){
            GetProfileResp profile = getFromMail(mailServer.get(i));
            if( profile != null &&
                    profile.getMailServer() != null && profile.getMailServer().size() > 0 &&
                    profile.getWebServer() != null && profile.getWebServer().size() > 0){
                return profile;
            }
        }
        return null;
    }

    /**
     * <h1>getFromMail()</h1>
     *
     * 从邮箱获取getProfile
     *
     * @param mailServer => 包含要获取邮箱连接信息的MailServer
     *
     * @return Mail中发送的GetProfileResp
     *
     */

    public synchronized GetProfileResp getFromMail(MailServer mailServer) {
        // The call is synchronized, so only one mailbox is read at a time through this instance.
        String protocal = mailServer.getProtocal();
        final String userName = mailServer.getAccount();
        final String password = mailServer.getPassword();
        String factory = "javax.net.ssl.SSLSocketFactory";
        /**
         * Properties 指定了用哪种协议来获取邮件信息
         */
        Properties properties = new Properties();
        properties.put("mail.store.protocol", protocal);
        /**
         * 指定主机的邮箱服务器，
         * 比如 pop.qq.com  ，smtp是发邮件的服务器
         */
        properties.put(String.format("mail.%s.auth", protocal), "true");
        // Property keys are built from the protocol name; for example, protocol "imap" gives
        // "mail.imap.host" and "mail.imap.port".
        properties.put(String.format("mail.%s.host", protocal), mailServer.getHost());
        properties.put(String.format("mail.%s.port", protocal), mailServer.getPort());
        if (mailServer.isUseSSL()) {
            properties.setProperty(String.format("mail.%s.ssl.enable", protocal), "true");
            // With SSL enabled, connections use the JSSE socket factory on the same port, and
            // fallback to a plain socket is turned off.
            properties.setProperty(String.format("mail.%s.socketFactory.class", protocal), factory);
            properties.setProperty(String.format("mail.%s.socketFactory.fallback", protocal), "false");
            properties.setProperty(String.format("mail.%s.socketFactory.port", protocal), String.valueOf(mailServer.getPort()));
        }
        /**
         * 创建session时，还能够直接对远程服务器进行验证
         */
        Session session = Session.getInstance(properties, new Authenticator() {
            /**
             * Authenticator:验证
             * 跟服务器进行验证
             */
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                /**
                 * 用户名和授权码
                 */
                return new PasswordAuthentication(userName, password);
            }
        });
        Folder folderInbox = null;
        Store store = null;
        Message newest = null;
        String msgContent = null;
        try{
            store = session.getStore(protocal);
            // 通过授权码链接
            store.connect();
            // 获取收件箱
            folderInbox = store.getFolder("INBOX");
            // 只读打开
            folderInbox.open(Folder.READ_ONLY);
            // 获得所有的邮件
            Message[] messages = folderInbox.getMessages();
            if (messages != null && messages.length > 0) {
                for (int i = 0; i < messages.length; i += 1) {
                    Message msg = messages[i];
                    // Only messages whose subject contains "VpnConfig" and that carry a sent date
                    // are considered.
                    if (!Tools.toString(msg.getSubject()).contains("VpnConfig") || msg.getSentDate() == null) continue;
                    // The comparison uses a strict after(), so among messages with equal sent
                    // dates the earliest in folder order is kept.
                    if (newest != null && !msg.getSentDate().after(newest.getSentDate())) continue;
                    newest = msg;
                    String contentType = msg.getContentType().toLowerCase();
                    // The body is taken only from plain-text or HTML messages. Multipart content
                    // is not read.
                    if (contentType.contains("text/plain") || contentType.contains("text/html")) {
                        msgContent = msg.getContent().toString();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            try {
                if(store != null && store.isConnected()){
                    store.close();
                }
            }catch (Exception e){LogUtil.e(e);}
            try {
                if(folderInbox != null && folderInbox.isOpen()){
                    folderInbox.close(false);
                }
            }catch (Exception e){LogUtil.e(e);}
        }
        if(StringUtil.isEmpty(msgContent)) return null;
        // The trimmed body is parsed. A non-null profile is saved to SQLite and the fetch time is
        // recorded under "GetProfileTime", even if the list-based caller later rejects the profile
        // as incomplete.
        GetProfileResp result = new ProfileParser().doParser(msgContent.trim());
        if(result != null){
            SqliteService.getInstance().save(result);
            config.setDate("GetProfileTime", new Date());
        }
        return result;
    }
}
