/*
 * Reads and changes macOS network-service proxy settings by building networksetup command lines
 * and running them through /bin/sh -c via SysUtil.exec. Each caller-supplied service name, server
 * and credential is wrapped by quote so the shell passes it as one argument. Setters treat blank
 * command output as success, and the getters parse the tool's line-oriented output into a WebProxy
 * holder. getInterfaces supplies the service names the other methods expect. The state methods
 * switch a proxy on or off separately from setting its server and port.
 */
package com.lorvezo.vpn.utils.jna.macos;

import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.SysUtil;
import com.lorvezo.vpn.utils.Tools;

import org.apache.commons.lang3.StringUtils;

public class NetworkSetup {
    /**
     * An absolute path means the command does not depend on the shell's PATH.
     */
    private static final String cmd = "/usr/sbin/networksetup";

    /**
     * Plain holder filled by the getters; fields the output does not supply stay false, null and
     * 0.
     */
    public static class WebProxy {
        public boolean enabled;
        public String server;
        public int port;
    }
    public static class SocksProxy {
        public boolean enabled;
        public String server;
        public int port;
    }

    /**
     * Each single quote becomes '\'' (close, escaped quote, reopen), so a'b turns into 'a'\''b'
     * and cannot end the quoting early. A null value is quoted as the text null.
     */
    private static String quote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    public static String[] getInterfaces() {
        // tail +2 drops the first output line, leaving one service name per line for the split.
        String args =  cmd + " -listallnetworkservices | tail +2";
        String result = SysUtil.exec("/bin/sh", "-c", args);

        return StringUtil.split(result, "\n", false);
    }

    public static String[] detectNewHardware() {
        String args =  cmd + " -detectnewhardware";
        String result = SysUtil.exec("/bin/sh", "-c", args);

        return StringUtil.split(result, "\n", false);
    }

    public static boolean setWebProxyState(String netName, boolean enable) {
        String state = enable ? "on" : "off";

        String args =  cmd + " -setwebproxystate " + quote(netName) + " " + state;
        String result = SysUtil.exec("/bin/sh", "-c", args);

        // Success is judged only by the command printing nothing; any output, including an error
        // message, gives false.
        return StringUtils.isBlank(result);
    }

    public static boolean setWebProxy(String netName, String server, int port) {
        return setWebProxy(netName, server, port, null, null, null);
    }

    public static boolean setWebProxy(String netName, String server, int port,
                                      Boolean authenticated,
                                      String username, String password) {
        // When authentication is requested, both username and password must be non-blank;
        // otherwise nothing runs and false is returned.
        if (Tools.toBool(authenticated) && StringUtils.isAnyBlank(username, password)) {
            return false;
        }

        StringBuffer args = new StringBuffer(cmd);
        args.append(" -setwebproxy ").append(quote(netName));
        args.append(" ").append(quote(Tools.toString(server)));
        // Arguments are positional: service, server and port come first. The optional on/off flag,
        // username and password follow in that order, each added only when present.
        args.append(" ").append(port);

        if (authenticated != null) {
            String auth = authenticated ? "on" : "off";
            args.append(" ").append(auth);
        }

        if (StringUtil.notEmpty(username)) {
            args.append(" ").append(quote(username));
        }

        if (StringUtil.notEmpty(password)) {
            args.append(" ").append(quote(password));
        }

        String result = SysUtil.exec("/bin/sh", "-c", args.toString());

        return StringUtils.isBlank(result);
    }

    public static WebProxy getWebProxy(String netName) {
        String args =  cmd + " -getwebproxy " + quote(netName);
        String result = SysUtil.exec("/bin/sh", "-c", args);

        String[] array = StringUtil.split(result, "\n");
        // Output with fewer than four lines yields null instead of a partly filled result.
        if (array == null || array.length < 4) {
            return null;
        }

        WebProxy webProxy = new WebProxy();

        for (String string : array) {
            if (string.startsWith("Enabled:")) {
                // A field is set only when the line splits into exactly two tokens; for example,
                // Port: 8080 splitting into Port: and 8080 sets port to 8080. A missing value or
                // one containing spaces leaves the default.
                String[] items = StringUtil.split(string, " ");
                if (items != null && items.length == 2) {
                    webProxy.enabled = Tools.toBool(items[1]);
                }
            } else if (string.startsWith("Server:")) {
                String[] items = StringUtil.split(string, " ");
                if (items != null && items.length == 2) {
                    webProxy.server = Tools.toString(items[1]).trim();
                }
            } else if (string.startsWith("Port:")) {
                String[] items = StringUtil.split(string, " ");
                if (items != null && items.length == 2) {
                    webProxy.port = Tools.toInt(items[1]);
                }
            }
        }

        return webProxy;
    }

    public static boolean setSocksProxyState(String netName, boolean enable) {
        String state = enable ? "on" : "off";

        // Uses the SOCKS firewall proxy subcommand; otherwise it works like setWebProxyState.
        String args =  cmd + " -setsocksfirewallproxystate " + quote(netName) + " " + state;
        String result = SysUtil.exec("/bin/sh", "-c", args);

        return StringUtils.isBlank(result);
    }

    public static boolean setSocksProxy(String netName, String server, int port) {
        return setSocksProxy(netName, server, port, null, null, null);
    }

    public static boolean setSocksProxy(String netName, String server, int port,
                                        Boolean authenticated,
                                        String username, String password) {
        // Same credential rule and argument order as setWebProxy, sent to the SOCKS subcommand.
        if (Tools.toBool(authenticated) && StringUtils.isAnyBlank(username, password)) {
            return false;
        }

        StringBuffer args = new StringBuffer(cmd);
        args.append(" -setsocksfirewallproxy ").append(quote(netName));
        args.append(" ").append(quote(Tools.toString(server)));
        args.append(" ").append(port);

        if (authenticated != null) {
            String auth = authenticated ? "on" : "off";
            args.append(" ").append(auth);
        }

        if (StringUtil.notEmpty(username)) {
            args.append(" ").append(quote(username));
        }

        if (StringUtil.notEmpty(password)) {
            args.append(" ").append(quote(password));
        }

        String result = SysUtil.exec("/bin/sh", "-c", args.toString());

        return StringUtils.isBlank(result);
    }

    public static WebProxy getSocksProxy(String netName) {
        // Parsed with the same Enabled, Server and Port rules as getWebProxy, returning null when
        // the output is shorter than four lines.
        String args =  cmd + " -getsocksfirewallproxy " + quote(netName);
        String result = SysUtil.exec("/bin/sh", "-c", args);

        String[] array = StringUtil.split(result, "\n");
        if (array == null || array.length < 4) {
            return null;
        }

        WebProxy webProxy = new WebProxy();

        for (String string : array) {
            if (string.startsWith("Enabled:")) {
                String[] items = StringUtil.split(string, " ");
                if (items != null && items.length == 2) {
                    webProxy.enabled = Tools.toBool(items[1]);
                }
            } else if (string.startsWith("Server:")) {
                String[] items = StringUtil.split(string, " ");
                if (items != null && items.length == 2) {
                    webProxy.server = Tools.toString(items[1]).trim();
                }
            } else if (string.startsWith("Port:")) {
                String[] items = StringUtil.split(string, " ");
                if (items != null && items.length == 2) {
                    webProxy.port = Tools.toInt(items[1]);
                }
            }
        }

        return webProxy;
    }

    /**
     * Manual entry point that turns off the web proxy for the service named wi-fi and prints
     * whether the command produced no output.
     */
    public static void main(String[] args) {
        boolean result = setWebProxyState("wi-fi", false);
        System.out.println(result);
    }
}
