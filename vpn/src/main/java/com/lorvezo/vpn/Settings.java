/*
 * Holds application-wide settings in two nested holders: Constant with values fixed at build time,
 * and Variable with mutable static state shared by the rest of the program. Variable fields are
 * plain public statics read and written from the FX thread, the Swing thread and the thread pool,
 * and nothing in this class guards them against concurrent access. Variable.supportSite starts
 * from the private Constant.supportSite.
 */
package com.lorvezo.vpn;

import com.lorvezo.vpn.define.VpnProtocol;
import com.lorvezo.vpn.entity.MailServer;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.entity.WebDomain;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.rmi.resp.GetBillingResp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Settings {

    /**
     * Most values here are final, but vpnProtocol is a plain static and can be changed at runtime.
     */
    public static class Constant {

        public static final boolean isUWP = false;

        /**
         * 是否发布版本
         */
        public static final boolean RELEASE = true;

        /**
         * 应用版本
         */
        public static final String appVersion = "4.0";

        /**
         * 应用域名标识
         */
        public static final String appDomain = "MeiDaJS";

        /**
         * VPN连接协议
         */
        public static int vpnProtocol = VpnProtocol.V2RayVL;

        /**
         * 发布时间.
         */
        public static final String releaseDate = "2021-01-28";

        /**
         * 系统语言
         */
        public static final Locale LOCALE = Locale.getDefault();

        /**
         * 联系邮箱
         */
        public static final String email = "live@helpdesk.example";

        /**
         * 官方网址
         */
        public static final String home = "https://www.vpn-home.example";

        /**
         * FXML主目录, app内相对路径
         */
        public static final String FXML_PATH = "/resources/layout/";

        /**
         * 接口服务器地址
         */
        public static final String WEB_SERVER = "api.vpn-service.example";

        /**
         * 接口服务器域名
         */
        public static final String WEB_DOMAIN = "api.vpn-backup.example";

        /**
         * 接口服务器静态IP
         */
        public static final String WEB_STATIC = "203.0.113.10";

        /**
         * RMI数据传输密钥
         */
        public static final String CRYPT_KEY = "CHANGE_ME_CRYPT_KEY";

        /**
         * 应用包名
         */
        public static final String appPackage = "com.lorvezo.jfx.MeiDaJS";

        /**
         * 打包渠道
         */
        public static final String appChannel = "Official";

        /**
         * Private, so it is reachable only as the starting value of Variable.supportSite. That
         * field may later be overwritten while this one stays as built.
         */
        private static final String supportSite = "https://live.helpdesk.example";

        private static final String GITHUB_URL = "https://raw.githubusercontent.com";

        /**
         * The raw-content base joined with a fixed path gives the resolver root.
         */
        public static final String GITHUB_RAW = Constant.GITHUB_URL + "/example-org/resolver/master/vpns";

    }

    /**
     * Runtime state. Many fields start null, and lists start empty or null as written, until other
     * code fills them.
     */
    public static class Variable {

        /**
         * A cached pool creates threads on demand and reuses idle ones. Its default threads are
         * non-daemon, which is one reason the exit paths call System.exit.
         */
        public static final ExecutorService threadPool = Executors.newCachedThreadPool();

        public static int obscure = 0;

        /**
         * 是否全局模式
         */
        public static boolean isGlobalProxy = false;

        /**
         * 是否驱动模式
         */
        public static boolean isDriveMode = false;

        /**
         * 是否第一次运行
         */
        public static boolean isFirstRun = false;

        /**
         * 是否审核模式
         */
        public static boolean isReview = true;

        /**
         * 所有主用域名
         */
        public static List<WebDomain> webDomain = null;

        /**
         * 所有主用API
         */
        public static List<WebServer> webServer = null;

        /**
         * 所有邮箱地址
         */
        public static List<MailServer> mailServer = null;

        /**
         * 用户备用地址
         */
        public static String standbySite = null;

        /**
         * 支持网址
         */
        public static String supportSite = Constant.supportSite;

        /**
         * 应用客户端类型
         */
        public static int appPlatform;

        /**
         * 用户屏幕分辨率-宽度 像素
         */
        public static int screenWidth;

        /**
         * 用户屏幕分辨率-高度 像素
         */
        public static int screenHeight;

        /**
         * 当前设备标识
         */
        public static String deviceId = "";

        /**
         * 联系方式 - 区域编码
         */
        public static String isoCode = "CN";

        /**
         * 联系方式 - 语言
         */
        public static String language = "en";

        /**
         * 联系方式 - 国际区号
         */
        public static String telCode = "0086";

        /**
         * 用户终端
         */
        public static String terminal = "Unknown";

        /**
         * ROOT权限密码
         */
        public static String rootPass;

        /**
         * 币种类型
         */
        public static int billingType;

        /**
         * 手机号码
         */
        public static String phoneNum;

        /**
         * 登录凭证
         */
        public static String session;

        /**
         * 登录账号
         */
        public static String account;

        /**
         * 登录密码
         */
        public static String password;

        /**
         * 公网IP
         */
        public static String publicIp;

        /**
         * 到期时间
         */
        public static Date expiryTime;

        /**
         * VPN认证账号
         */
        public static String vpnAccount;

        /**
         * VPN认证密码
         */
        public static String vpnPassword;

        /**
         * 最后登录时间
         */
        public static Date lastLogin;

        /**
         * 路由规则版本号
         */
        public static int routeVersion;

        /**
         * 是否前端跳转
         */
        public static boolean managedWeb = false;

        /**
         * 剩余数据
         */
        public static GetBillingResp residual;

        /**
         * 所有的充值套餐
         */
        public static List<PackageItem> packageItems = new ArrayList<>();

        /**
         * 所有支付渠道
         */
        public static List<PayChannel> payChannels = new ArrayList<>();

        /**
         * 最后一次获取套餐列表时间
         */
        public static Date getPackageTime;

        /**
         * 本机物理网卡IP
         */
        public static String localIP;

        /**
         * XRay参数设置
         */
        public static boolean onMux = true;
        /**
         * XRay options that default to mux and sniffing on.
         */
        public static boolean sniffing = true;
        /**
         * The domain strategy default comes from the VpnProtocol constants.
         */
        public static int domainStrategy = VpnProtocol.V2Ray.DomainStrategy.AsIs;
    }
}
