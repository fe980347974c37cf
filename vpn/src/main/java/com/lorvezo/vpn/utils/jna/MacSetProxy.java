/*
 * Applies or removes HTTP, SOCKS and PAC proxy settings on macOS network services. HTTP and SOCKS
 * changes go through NetworkSetup. PAC changes either run a bundled shell script or invoke
 * networksetup directly, and success is judged from the command's output. Each no-argument variant
 * rescans hardware, lists every service and applies the per-service variant to each in turn,
 * continuing past failures.
 */
package com.lorvezo.vpn.utils.jna;

import com.lorvezo.vpn.utils.FileUtil;
import com.lorvezo.vpn.utils.PathUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.SysUtil;
import com.lorvezo.vpn.utils.Tools;
import com.lorvezo.vpn.utils.jna.macos.NetworkSetup;

import java.util.logging.Logger;

public class MacSetProxy implements SetProxy {

    private Logger log = Logger.getLogger(this.getClass().getName());

    @Override
    public boolean offProxyServer() {
        NetworkSetup.detectNewHardware();
        String[] nets = NetworkSetup.getInterfaces();
        // Finding no services counts as failure, so callers never get true for doing nothing.
        if (nets == null || nets.length < 1) {
            return false;
        }
        // Stays true only if every service succeeded; one failure makes the whole call false, but
        // the remaining services are still processed.
        boolean result = true;
        for (String net : nets) {
            if (!offProxyServer(net)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean offProxyServer(String connName) {
        // 清空代理地址后，再将代理状态置为关闭
        String name = String.format("\"%s\"", connName.trim());
        // The result of clearing the address is ignored; only the state change decides the return
        // value.
        NetworkSetup.setWebProxy(name, "", 0);

        return NetworkSetup.setWebProxyState(name, false);
    }

    @Override
    public boolean setProxyServer(String value) {
        NetworkSetup.detectNewHardware();
        String[] nets = NetworkSetup.getInterfaces();
        if (nets == null || nets.length < 1) {
            return false;
        }
        boolean result = true;
        for (String net : nets) {
            if (!setProxyServer(value, net)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean setProxyServer(String value, String connName) {
        String[] array = StringUtil.split(value, ":");
        if (array == null || array.length != 2) {
            return false;
        }
        String server = array[0];
        int port = Tools.toInt(array[1]);
        // The service name is trimmed and passed with literal double quotes around it, e.g. "
        // Wi-Fi " becomes "Wi-Fi" including the quote characters.
        String name = String.format("\"%s\"", connName.trim());
        // The proxy is switched on only after the address was accepted, so a failed address leaves
        // the state untouched.
        if (!NetworkSetup.setWebProxy(name, server, port)) {
            return false;
        }
        return NetworkSetup.setWebProxyState(name, true);
    }

    @Override
    public boolean offSocksServer() {
        NetworkSetup.detectNewHardware();
        String[] nets = NetworkSetup.getInterfaces();
        if (nets == null || nets.length < 1) {
            return false;
        }
        boolean result = true;
        for (String net : nets) {
            if (!offSocksServer(net)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean offSocksServer(String connName) {
        // 清空 socks 代理地址后，再将代理状态置为关闭
        String name = String.format("\"%s\"", connName.trim());
        // As with the HTTP variant, only the state change's result is returned.
        NetworkSetup.setSocksProxy(name, "", 0);

        return NetworkSetup.setSocksProxyState(name, false);
    }

    @Override
    public boolean setSocksServer(String value) {
        NetworkSetup.detectNewHardware();
        String[] nets = NetworkSetup.getInterfaces();
        if (nets == null || nets.length < 1) {
            return false;
        }
        boolean result = true;
        for (String net : nets) {
            if (!setSocksServer(value, net)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean setSocksServer(String value, String connName) {
        String[] array = StringUtil.split(value, ":");
        if (array == null || array.length != 2) {
            return false;
        }
        String server = array[0];
        int port = Tools.toInt(array[1]);
        String name = String.format("\"%s\"", connName.trim());
        if (!NetworkSetup.setSocksProxy(name, server, port)) {
            return false;
        }
        return NetworkSetup.setSocksProxyState(name, true);
    }

    @Override
    public boolean offAutoProxyUrl() {
        // The script path is appended directly, so this relies on getRealPath ending in a
        // separator.
        String path = PathUtil.getRealPath();
        if (StringUtil.isEmpty(path)) {
            return false;
        }
        // 执行前为脚本加上可执行权限
        path += "bin/offpac.sh";
        FileUtil.chmod_x(path);
        String check = "Auto proxy for all interfaces turned off";
        // Success is recognised only by this phrase appearing in the script's output; any other
        // output gives false.
        return Tools.toString(SysUtil.exec(path)).contains(check);
    }

    @Override
    public boolean offAutoProxyUrl(String connName) {
        String[] cmd = new String[]{"networksetup", "-setautoproxystate", connName, "off"};
        // 无输出即视为成功
        return StringUtil.isEmpty(SysUtil.exec(cmd));
    }

    @Override
    public boolean setAutoProxyUrl(String value) {
        if (StringUtil.isEmpty(value)) {
            return false;
        }
        String path = PathUtil.getRealPath();
        if (StringUtil.isEmpty(path)) {
            return false;
        }
        // 执行前为脚本加上可执行权限
        path += "bin/setpac.sh";
        FileUtil.chmod_x(path);

        // The PAC URL is handed to the script as its single argument.
        String[] cmd = new String[]{path, value};
        String check = "correct & enabled for all interfaces";
        return Tools.toString(SysUtil.exec(cmd)).contains(check);
    }

    @Override
    public boolean setAutoProxyUrl(String value, String connName) {
        if (StringUtil.isEmpty(value, connName)) {
            return false;
        }
        String[] set = new String[]{"networksetup", "-setautoproxyurl", connName, value};
        // networksetup prints nothing on success, so any output from setting the URL aborts before
        // the state is turned on.
        if (StringUtil.notEmpty(SysUtil.exec(set))) {
            return false;
        }
        String[] on = new String[]{"networksetup", "-setautoproxystate", connName, "on"};
        return StringUtil.isEmpty(SysUtil.exec(on));
    }

    /**
     * Manual check that turns off the HTTP proxy on the service named wi-fi and prints the
     * outcome.
     */
    public static void main(String[] args) {
        MacSetProxy macProxy = new MacSetProxy();
        boolean result = macProxy.offProxyServer("wi-fi");
        System.out.println(result);
    }

}
