/*
 * Manages the system routing table around the VPN tunnel on Windows and macOS. It writes route
 * commands to a temporary batch or shell script and runs that script with elevated rights, through
 * runAsAdmin on Windows or sudo on macOS. isAdded records whether the last add succeeded, which
 * lets remove skip work on Windows. A separate path loads a route list, cached in bin/route.dat
 * and refreshed from the server by version. It formats the list into command lines and hands the
 * file to route.dll for bulk setup.
 */
package com.lorvezo.vpn.service;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.IntegerResult;
import com.lorvezo.vpn.rmi.RouteList;
import com.lorvezo.vpn.rmi.resp.RouteListResp;
import com.lorvezo.vpn.utils.FileUtil;
import com.lorvezo.vpn.utils.IPAddrUtil;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.OSUtil;
import com.lorvezo.vpn.utils.PathUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.SysUtil;
import com.lorvezo.vpn.utils.Tools;
import com.lorvezo.vpn.utils.jna.win32.KernelExUtil;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <h1>RouteService</h1>
 * 路由设置
 */
public class RouteService {

    ConfigService config = ConfigService.getInstance();
    /**
     * Set only from the result of running an add script, and cleared after a successful remove. It
     * is the state that isEnabled reports.
     */
    private AtomicBoolean isAdded = new AtomicBoolean();
    private static RouteService instance = null;
    private String basePath = PathUtil.getRealPath();
    private String binPath = basePath + "bin" + File.separator;
    /**
     * The constructor appends a separator to tempPath so that script file names can be
     * concatenated directly.
     */
    private String tempPath = System.getProperty("java.io.tmpdir");

    private RouteService(){
        if(!tempPath.endsWith(File.separator)){
            tempPath += File.separator;
        }
        isAdded.set(false);
    }

    /**
     * <h1>getInstance()</h1>
     * 返回RouteService单例对象
     *
     * @return 返回RouteService单例对象
     */

    public static synchronized RouteService getInstance() {
        if(instance == null){
            instance = new RouteService();
        }
        return instance;
    }

    /**
     * <h1>isEnabled()</h1>
     * 路由设置是否激活
     *
     * @return 是否激活
     */

    public boolean isEnabled(){
        return isAdded.get();
    }

    /**
     * <h1>getFormatted()</h1>
     * 格式化Cidr
     *
     * @return 格式化Cidr
     */

    public String getFormatted(boolean isAdd) {
        Map<String, Byte> route = getRoute();
        if(route == null || route.size() < 1) return null;
        String gateway = "default";
        String metric = "default";
        String intf = "default";
        String action = isAdd ? "add": "delete";
        String format = "%s %s mask %s %s METRIC %s IF %s";
        StringBuffer buffer = new StringBuffer();
        for(Map.Entry<String, Byte> entry: route.entrySet()){
            String mask = IPAddrUtil.getMask(entry.getValue());
            buffer.append(String.format(format, action, entry.getKey(), mask, gateway, metric, intf)).append("\r\n");
        }
        return buffer.toString();
    }

    /**
     * <h1>getRoute()</h1>
     * 获取路由列表
     *
     * @return 路由列表IP地址=>子网掩码
     */

    public Map<String, Byte> getRoute() {
        String filePath = binPath + "route.dat";
        Object fileData = FileUtil.readObject(filePath);
        Map<String, Byte> route = null;
        try {
            if (fileData != null) {
                route = (HashMap) fileData;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        // The server is asked for routes when the built-in routeVersion is newer than the stored
        // one, or when the cache is missing or empty.
        int version = config.getInteger("RouteVersion");
        if(Settings.Variable.routeVersion > version || route == null || route.size() < 1){
            // 版本升级，从服务器获取
            RouteList remote = new RouteList();
            boolean bRet = remote.doSubmit();
            RouteListResp resp = remote.getResult();
            // An empty server list keeps the cached map, but still records the new version and
            // rewrites the file.
            if(bRet && resp != null && resp.cidr != null){
                if(resp.cidr.size() > 0){
                    route = resp.cidr;
                }
                // 更新本地存储数据
                config.setInteger("RouteVersion", resp.version);
                FileUtil.writeObject(filePath, (Serializable) route);
            }
        }
        return route;
    }

    /**
     * <h1>winExec()</h1>
     * 执行系统命令
     *
     * @param cmd => 命令行或文件
     * @param param => 参数列表
     */

    private boolean winExec(String cmd, String param){
        String workDir = KernelExUtil.GetSystemDirectory();
        if(StringUtil.isEmpty(workDir)) return false;
        if(!workDir.endsWith(File.separator)) workDir += File.separator;
        // The system directory is forced to end in System32, which becomes the working directory
        // for the elevated command.
        if(!workDir.contains("System32")){
            workDir += "System32" + File.separator;
        }
        // Success means runAsAdmin returned 0.
        return 0 == SysUtil.runAsAdmin(cmd, param, workDir, true);
    }

    /**
     * <h1>macExec()</h1>
     * 执行脚本需要root权限
     *
     * @param path => 脚本路径
     */

    private static boolean isAddress(String value){
        // Allows only hex digits, dots and colons, so a value that passes cannot add other command
        // text to the generated batch script.
        return StringUtil.notEmpty(value) && value.matches("[0-9A-Fa-f.:]+");
    }

    private static String quote(String value){
        // Applies shell single-quoting. For example, a'b becomes 'a'\''b', so the shell sees the
        // value as one literal word.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    private boolean macExec(String path) {
        // 密码经标准输入交给sudo -S，不出现在命令行中
        String password = String.valueOf(Settings.Variable.rootPass);
        String[] cmd = new String[]{"sudo", "-S", path};
        String ret = Tools.toString(SysUtil.exec(null, password, cmd));
        // Success is detected by the "OK" that the script's last line echoes. The "Password:"
        // prompt from sudo is stripped from the output first.
        return ret.replace("Password:", "").contains("OK");
    }

    /**
     * <h1>add()</h1>
     * 启用路由设置
     *
     * @param tunGwIp => tun设备的网关地址
     */

    public synchronized boolean add(String tunGwIp, String natGwIp, String remoteIp, IntegerResult<String> tapName, IntegerResult<String> netName){
        StringBuilder builder = new StringBuilder();
        if(OSUtil.isWindows()){
            // The code fields of the interface results must be positive interface indexes, and
            // they are used as the "if" argument of the route commands.
            if(tapName.code < 1 || netName.code < 1) return false;
            if(!isAddress(tunGwIp)) return false;
            builder.append("netsh interface ipv4 set interface ");
            // The physical interface gets metric 50 and the tap interface metric 10, so the tap
            // interface is preferred. The new default route through the tunnel gateway then gets
            // metric 5.
            builder.append(netName.code).append(" metric=50\r\n");
            builder.append("netsh interface ipv4 set interface ");
            builder.append(tapName.code).append(" metric=10\r\n");
            builder.append("route add 0.0.0.0 mask 0.0.0.0 ").append(tunGwIp);
            builder.append(" metric 5 if ").append(tapName.code).append("\r\n");
            // When both values are given, a host route to remoteIp is added through natGwIp on the
            // physical interface, which keeps traffic to that address off the tunnel.
            if(StringUtil.notEmpty(natGwIp, remoteIp)) {
                if(!isAddress(natGwIp) || !isAddress(remoteIp)) return false;
                builder.append("route add ").append(remoteIp).append(" ");
                builder.append(natGwIp).append(" metric 5 if ");
                builder.append(netName.code).append("\r\n");
            }
            String filePath = tempPath + "SettingRoute.bat";
            if(!FileUtil.write(filePath, builder.toString())) return false;
            isAdded.set(winExec(filePath, null));
        } else if(OSUtil.isMacOS()) {
            builder.append("sudo route delete default\n");
            builder.append("sudo route add default ").append(quote(tunGwIp)).append("\n");
            // A default route scoped to the physical interface through natGwIp is added alongside
            // the tunnel default route.
            builder.append("sudo route add default ").append(quote(natGwIp)).append(" -ifscope ");
            builder.append(quote(netName.result)).append("\n");
            if (StringUtil.notEmpty(natGwIp, remoteIp)) {
                builder.append("sudo route add ").append(quote(remoteIp)).append("/32 ");
                builder.append(quote(natGwIp)).append("\n");
            }
            builder.append("sudo echo 'OK'\n");
            String filePath = tempPath + "SettingRoute.sh";
            if(!FileUtil.write(filePath, builder.toString())) return false;
            if(!FileUtil.chmod_x(filePath)) return false;
            isAdded.set(macExec(filePath));
        }
        return isAdded.get();
    }

    /**
     * <h1>remove()</h1>
     * 关闭路由设置
     *
     * @param tunGwIp => tun设备的网关地址
     * @param netGwIp => 网关地址
     */

    public synchronized boolean remove(String tunGwIp, String netGwIp, String remoteIp){
        StringBuilder builder = new StringBuilder();
        if(OSUtil.isWindows()){
            if(StringUtil.isEmpty(tunGwIp)) {
                return false;
            }
            if(!isAddress(tunGwIp)) return false;
            // If no routes were added, there is nothing to undo and removal counts as done.
            if(!isAdded.get()) return true;
            if(StringUtil.isEmpty(remoteIp)){
                // Without a remote address, only the tunnel default route is deleted, and route is
                // run directly instead of through a script.
                String param = "delete 0.0.0.0 mask 0.0.0.0 ";
                boolean ret = winExec("route", param+tunGwIp);
                if(ret) isAdded.set(false);
                return ret;
            }
            if(!isAddress(remoteIp)) return false;
            builder.append("route delete 0.0.0.0 mask 0.0.0.0 ").append(tunGwIp).append("\r\n");
            builder.append("route delete ").append(remoteIp).append("\r\n");
            String filePath = tempPath + "RestoreRoute.bat";
            if(!FileUtil.write(filePath, builder.toString())) return false;
            if(!winExec(filePath, null)) return false;
            isAdded.set(false);
            return true;
        } else if(OSUtil.isMacOS()) {
            if(StringUtil.isEmpty(netGwIp)) return false;
            if(StringUtil.notEmpty(remoteIp)) builder.append("sudo route delete ").append(quote(remoteIp)).append("/32\n");
            builder.append("sudo route delete default\n");
            // The default route is restored through the physical gateway netGwIp. This path does
            // not check isAdded.
            builder.append("sudo route add default ").append(quote(netGwIp)).append("\n");
            builder.append("sudo echo 'OK'\n");
            String filePath = tempPath + "RestoreRoute.sh";
            if(!FileUtil.write(filePath, builder.toString())) return false;
            if(!FileUtil.chmod_x(filePath)) return false;
            if(!macExec(filePath)) return false;
            isAdded.set(false);
            return true;
        }
        // On any other OS nothing is run, and the result reflects only whether routes are still
        // marked as added.
        return !isAdded.get();
    }

    /**
     * <h1>addGeoIPs()</h1>
     * 写入路由地址列表并通过route.dll批量设置路由
     *
     * @return 是否执行成功
     */

    public boolean addGeoIPs(){
        String formatted = getFormatted(true);
        if(StringUtil.isEmpty(formatted)) return false;
        String fileName = "over-add.dat";
        // The list is written into the bin directory, and the process is started there, so
        // route.dll and the bare file name both resolve against that directory.
        FileUtil.write(binPath, fileName, formatted);
        String strCmd = "rundll32.exe route.dll,SetRoutes ";
        strCmd += "/STATIC_FILE_NAME %s /DONT_REQUIRE_URL ";
        strCmd += "/IPHLPAPI_ACCESS_DENIED_OK";
        strCmd = String.format(strCmd, fileName);
        try {
            File work = new File(binPath);
            Runtime runtime = Runtime.getRuntime();
            // The method reports success once the process has exited, and any exception from
            // starting it returns false.
            runtime.exec(strCmd, null, work).waitFor();
            return true;
        }catch (Exception e){
            LogUtil.d(strCmd);
            LogUtil.e(e);
            return false;
        }
    }

}
