package com.lorvezo.vpn.utils;

import com.lorvezo.vpn.utils.jna.MacSetProxy;
import com.lorvezo.vpn.utils.jna.SetProxy;
import com.lorvezo.vpn.utils.jna.WinSetProxy;

import java.io.File;

public class ProxyUtil {

    /**
     * Class-path location of the template read by writePac, not a path on disk.
     */
    public static final String pacFilePath = "resources/data/proxy.pac";
    public static final String pacFileName = "proxy.pac";

    // pac文件路径
    public static String getPacPath() {
        String path = PathUtil.getRealPath();
        // The trailing separator lets pacFileName be appended directly, as getPacFile does.
        return path + File.separator;
    }

    // pac文件位置
    public static String getPacFile() {
        return getPacPath() + pacFileName;
    }

    // 获取pac文件内容
    public static String getPacText() {
        return FileUtil.getString(getPacFile());
    }

    // 写入pac文件
    public static boolean writePac(String proxy) {
        // 加载资源文件
        String pacBody = FileUtil.getResourceAsString(pacFilePath);
        if (StringUtil.isEmpty(pacBody)) {
            return false;
        }
        // 替换代理地址
        pacBody = StringUtil.replace(pacBody, "__PROXY__", proxy);
        // Fails when the replaced text does not contain the proxy address, for example a template
        // without the "__PROXY__" placeholder, so no file without the address gets written.
        if (StringUtil.isEmpty(pacBody) || !pacBody.contains(proxy)) {
            return false;
        }
        // 写入pac文件
        File file = FileUtil.write(getPacPath(), pacFileName, false, pacBody.getBytes());
        if (file == null) {
            return false;
        }
        // 设置退出时删除pac文件
        file.deleteOnExit();
        return true;
    }

    // 设置自动代理
    public static boolean setAutoConfigURL(final String value) {
        if (StringUtil.isEmpty(value)) {
            return false;
        }
        if (value.toLowerCase().startsWith("file://")) {
            // 文件路径不存在
            if (!FileUtil.isExists(value.substring(7))) {
                return false;
            }
        }
        switch (OSUtil.getOSname()) {
            case Windows: {
                return new WinSetProxy().setAutoProxyUrl(value);
            }
            case MacOSX:
                return new MacSetProxy().setAutoProxyUrl(value);
            case Linux:
                // The URL is stored before the mode switches to auto, and && stops at the first
                // failing call, so the mode changes only after the URL was set.
                return gsettings("", "autoconfig-url", value) && gsettings("", "mode", "auto");
            default:
                // 暂时不支持其他类型的系统
                break;
        }
        return false;
    }

    // 设置http代理
    public static boolean setProxyServer(String value) {
        switch (OSUtil.getOSname()) {
            case Windows: {
                return new WinSetProxy().setProxyServer(value);
            }
            case MacOSX: {
                // On macOS the value goes to the SOCKS setting, which is why disableProxy also
                // clears the SOCKS server there.
                return new MacSetProxy().setSocksServer(value);
            }
            case Linux: {
                String[] hostPort = value.split(":");
                return gsettings(".http", "host", hostPort[0]) && gsettings(".http", "port", hostPort[1])
                        && gsettings("", "mode", "manual");
            }
            default:
                // 暂时不支持其他类型的系统
                break;
        }
        return false;
    }

    // 取消代理
    public static boolean disableProxy() {
        switch (OSUtil.getOSname()) {
            case Windows: {
                SetProxy setProxy = new WinSetProxy();
                // 关闭自动代理地址
                boolean pac = setProxy.offAutoProxyUrl();
                // 关闭http代理
                boolean pxy = setProxy.offProxyServer();
                return pac && pxy;
            }
            case MacOSX: {
                MacSetProxy macProxy = new MacSetProxy();
                // 关闭自动代理地址
                boolean pac = macProxy.offAutoProxyUrl();
                // 关闭http代理
                boolean pxy = macProxy.offProxyServer();
                // 关闭socks代理
                boolean soc = macProxy.offSocksServer();
                return pac && pxy && soc;
            }
            case Linux:
                // Mode "none" leaves the stored host, port and URL keys unchanged but unused.
                return gsettings("", "mode", "none");
            default:
                // 暂时不支持其他类型的系统
                break;
        }
        return false;
    }

    // Linux desktop proxy (GNOME schema org.gnome.system.proxy); true when gsettings ran
    private static boolean gsettings(String schema, String key, String value) {
        // An empty schema targets org.gnome.system.proxy and ".http" targets
        // org.gnome.system.proxy.http. Because exec returns non-null once the process has started,
        // this reports true regardless of gsettings' exit status.
        return SysUtil.exec("gsettings", "set", "org.gnome.system.proxy" + schema, key, value) != null;
    }

}
