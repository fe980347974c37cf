/*
 * Sets the current user's Windows Internet Settings proxy by writing reg add commands into a batch
 * file in the temp directory and running it. Manual proxy and PAC each have one private builder
 * that the public methods call. The no-argument variants pass the RAS dial name through, and SOCKS
 * is not offered.
 */
package com.lorvezo.vpn.utils.jna;

import com.lorvezo.vpn.utils.FileUtil;
import com.lorvezo.vpn.utils.NetworkUtil;
import com.lorvezo.vpn.utils.PathUtil;
import com.lorvezo.vpn.utils.SysUtil;

/**
 * 调用命令行 reg 方式设置代理
 */
public class WinCmdProxy implements SetProxy {

    /**
     * The key path carries its own quotes because it contains spaces and is pasted straight into
     * each command line.
     */
    private final String path = "\"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\"";

    // 值会写入批处理文件，含引号或换行时可注入命令
    private static boolean isUnsafe(final String value) {
        return value != null && (value.contains("\"") || value.contains("\r") || value.contains("\n"));
    }

    // ProxyEnable  是否启用 proxy
    // ProxyServer  代理服务器地址
    // ProxyOverride  忽略地址
    private boolean setProxy(final String server, final String connName, final boolean enable) {
        // Checked only when enabling, since disabling writes an empty value instead of server.
        if (enable && isUnsafe(server)) {
            return false;
        }
        StringBuilder cmd = new StringBuilder();
        cmd.append("reg add ").append(path).append(" /v ProxyServer /d \"").append(enable ? server : "").append("\" /f\r\n");
        if (enable) {
            // The <local> override, which bypasses the proxy for local names, is written only when
            // enabling and left as it is when disabling.
            cmd.append("reg add ").append(path).append(" /v ProxyOverride /t REG_SZ /d \"<local>\" /f\r\n");
        }
        cmd.append("reg add ").append(path).append(" /v ProxyEnable /t REG_DWORD /d ").append(enable ? 1 : 0).append(" /f\r\n");
        String filePath = PathUtil.getTempPath() + "SettingProxy.bat";
        if (!FileUtil.write(filePath, cmd.toString())) {
            return false;
        }
        // The exit status and output of the batch are not examined; true means only that the file
        // was written.
        SysUtil.exec(filePath);
        return true;
    }

    // AutoConfigURL
    private boolean setPAC(final String server, final String connName, final boolean enable) {
        if (enable && isUnsafe(server)) {
            return false;
        }
        StringBuilder cmd = new StringBuilder();
        cmd.append("reg add ").append(path).append(" /v AutoConfigURL /d \"").append(enable ? server : "").append("\" /f\r\n");
        // ProxyEnable is set to 0 in both branches, so setting a PAC URL also switches off any
        // manual proxy.
        cmd.append("reg add ").append(path).append(" /v ProxyEnable /t REG_DWORD /d 0 /f\r\n");
        String filePath = PathUtil.getTempPath() + "RestoreProxy.bat";
        if (!FileUtil.write(filePath, cmd.toString())) {
            return false;
        }
        SysUtil.exec(filePath);
        return true;
    }

    @Override
    public boolean offProxyServer() {
        return offProxyServer(NetworkUtil.getRasDialName());
    }

    @Override
    public boolean offProxyServer(String connName) {
        // connName 无用，仅作接口标准化
        return setProxy(null, connName, false);
    }

    @Override
    public boolean setProxyServer(String value) {
        return setProxyServer(value, NetworkUtil.getRasDialName());
    }

    @Override
    public boolean setProxyServer(String value, String connName) {
        // connName 无用，仅作接口标准化
        return setProxy(value, connName, true);
    }

    @Override
    public boolean offSocksServer() {
        // 不支持
        return false;
    }

    @Override
    public boolean offSocksServer(String connName) {
        // 不支持
        return false;
    }

    @Override
    public boolean setSocksServer(String value) {
        // 不支持
        return false;
    }

    @Override
    public boolean setSocksServer(String value, String connName) {
        // 不支持
        return false;
    }

    @Override
    public boolean offAutoProxyUrl() {
        return offAutoProxyUrl(NetworkUtil.getRasDialName());
    }

    @Override
    public boolean offAutoProxyUrl(String connName) {
        return setPAC(null, connName, false);
    }

    @Override
    public boolean setAutoProxyUrl(String value) {
        return setAutoProxyUrl(value, NetworkUtil.getRasDialName());
    }

    @Override
    public boolean setAutoProxyUrl(String value, String connName) {
        return setPAC(value, connName, true);
    }

}
