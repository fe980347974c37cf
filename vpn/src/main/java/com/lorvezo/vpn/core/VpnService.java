/*
 * Runs one VPN session from node choice to teardown. start picks a node, check can query billing
 * first, and make does the server handshake on the shared thread pool. make then launches one of
 * three tunnel back ends and installs either tun routes (drive mode) or system proxy settings.
 * Every outcome is published through setStatus, and the status field blocks re-entry. The daemon
 * thread started with the singleton polls billing while a back end runs; both it and worker-thread
 * exits (onInterrupted) end in stop(code).
 */
package com.lorvezo.vpn.core;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.core.listener.ProcessListener;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.define.VpnProtocol;
import com.lorvezo.vpn.entity.BooleanResult;
import com.lorvezo.vpn.entity.IntegerResult;
import com.lorvezo.vpn.entity.ShadowSocks;
import com.lorvezo.vpn.entity.SsrNative;
import com.lorvezo.vpn.event.VpnStatusNotifier;
import com.lorvezo.vpn.parser.V2RayParser;
import com.lorvezo.vpn.rmi.FreeConnect;
import com.lorvezo.vpn.rmi.MakeV2Ray;
import com.lorvezo.vpn.rmi.resp.GetBillingResp;
import com.lorvezo.vpn.rmi.resp.MakeV2RayResp;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;
import com.lorvezo.vpn.service.BillingService;
import com.lorvezo.vpn.service.NodeService;
import com.lorvezo.vpn.service.RouteService;
import com.lorvezo.vpn.utils.DateUtil;
import com.lorvezo.vpn.utils.DnsUtil;
import com.lorvezo.vpn.utils.FileUtil;
import com.lorvezo.vpn.utils.IPAddrUtil;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.NetworkUtil;
import com.lorvezo.vpn.utils.OSUtil;
import com.lorvezo.vpn.utils.PathUtil;
import com.lorvezo.vpn.utils.ProxyUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.SysTime;
import com.lorvezo.vpn.utils.SysUtil;
import com.lorvezo.vpn.utils.Tools;

import java.io.File;

import javafx.application.Platform;

/**
 * Implements ProcessListener so the worker threads can report exits, and Runnable for the billing
 * watchdog loop started in getInstance.
 */
public class VpnService implements ProcessListener, Runnable
{
    /**
     * Preferred local ports; make replaces each with the result of NetworkUtil.getAvailablePort,
     * and any result below 1 aborts the connection.
     */
    private int httpPort = 8080;
    private int socksPort = 1080;
    private static VpnService instance = null;
    private NativeThread nativeThread;
    private V2rayThread v2rayThread;
    private SocksThread socksThread;
    private Tun2sThread tun2sThread;
    private HttpService httpServer;
    /**
     * Volatile because the watchdog thread reads it outside the synchronized methods.
     */
    private volatile ServiceListResp.NodeBase node = null;
    private boolean enablePac = true;
    /**
     * Cleared only after a billing check that returns result 0, so later check calls skip the
     * billing query.
     */
    private boolean billPrompt = true;
    private boolean authorized = false;
    /**
     * Counts consecutive failed watchdog polls; a successful poll resets it to 0.
     */
    private volatile long failCount = 0;
    private volatile long lastRun = 0;
    /**
     * Port for the local HTTP server that serves the PAC file; make may move it to another free
     * port.
     */
    private int pacPort = 80;
    private String proxyIp = "127.0.0.1";
    private String sendThrough;//出口ip,绑定本地接口
    private String gatewayIP;//本地网关ip
    /**
     * Filled only in drive mode; route.add receives both, and tun2sThread is started with
     * tap.result.
     */
    private IntegerResult<String> tap;
    private IntegerResult<String> net;
    private String remoteId;
    private String bridgeId;
    /**
     * Taken from the make response; when bridgeIp is non-empty, setRoute routes that address
     * instead of remoteIp.
     */
    private String remoteIp;
    private String bridgeIp;
    private String v2rayConfig;
    private volatile VpnStatus status = VpnStatus.Disconnected;

    /**
     * Registers this object as listener on every worker, so any worker ending reaches stop(code)
     * through onInterrupted. The V2Ray config goes to the temp directory if it exists, otherwise
     * the data directory, with a separator ensured, e.g. /tmp becomes /tmp/config.json.
     */
    private VpnService()
    {
        httpServer = new HttpService();
        v2rayThread = new V2rayThread();
        socksThread = new SocksThread();
        tun2sThread = new Tun2sThread();
        nativeThread = new NativeThread();
        nativeThread.addListener(this);
        v2rayThread.addListener(this);
        socksThread.addListener(this);
        tun2sThread.addListener(this);

        v2rayConfig = PathUtil.getTempPath();
        if (!FileUtil.isExists(v2rayConfig))
            v2rayConfig = PathUtil.getDataPath();
        if (!v2rayConfig.endsWith(File.separator))
            v2rayConfig += File.separator;
        v2rayConfig += "config.json";
    }

    /**
     * The field is written before notifying, so a listener calling isRunning sees the new state.
     */
    private void setStatus(final VpnStatus status, final int code)
    {
        this.status = status;
        VpnStatusNotifier.getInstance().notifyStatus(status, code);
    }

    /**
     * Phases are only broadcast, never stored.
     */
    private void setPhases(VpnPhases phase)
    {
        VpnStatusNotifier.getInstance().notifyPhases(phase);
    }

    /**
     * Lazy creation under the class lock also starts the watchdog thread exactly once; as a daemon
     * it does not keep the JVM alive.
     */
    public static synchronized VpnService getInstance()
    {
        if (instance == null)
        {
            instance = new VpnService();
            Thread thread = new Thread(instance);
            thread.setDaemon(true);
            thread.start();
        }
        return instance;
    }

    /**
     * 动态设置代理路由接口
     * @return true:成功
     */
    public boolean setRoute()
    {
        // Reapplies the network setup from what is running now: if no back end runs, routes or
        // proxy settings are removed instead.
        if (Settings.Variable.isDriveMode)
            return setRoute(tun2sThread.isRunning());
        else
        {
            boolean isRunning = v2rayThread.isRunning() || socksThread.isRunning();
            return setProxy(isRunning);
        }
    }

    private boolean setProxy(boolean enable)
    {
        if (!enable)
            return ProxyUtil.disableProxy();

        String httpIpPort = proxyIp + ":" + httpPort;
        String socksIpPort = proxyIp + ":" + socksPort;
        String strProxy = "PROXY " + httpIpPort + ";";
        if (Settings.Variable.isGlobalProxy)
        {
            if (OSUtil.isMacOS())
                return ProxyUtil.setProxyServer(socksIpPort);
            else
                return ProxyUtil.setProxyServer(httpIpPort);
        }
        // writePac runs before the server check, so the file-URL fallback below can still use the
        // file just written when the HTTP server is down.
        if (enablePac && ProxyUtil.writePac(strProxy + "DIRECT;") && httpServer.isRunning())
        {
            StringBuilder pacPath = new StringBuilder("http://");
            pacPath.append(proxyIp).append(":").append(pacPort);
            pacPath.append("/").append(ProxyUtil.pacFileName);
            return ProxyUtil.setAutoConfigURL(pacPath.toString());
        }

        String pacPath = "file://" + ProxyUtil.getPacFile();
        if (enablePac && ProxyUtil.setAutoConfigURL(pacPath))
            return true;
        else
        {
            if (OSUtil.isMacOS())
                return ProxyUtil.setProxyServer(socksIpPort);
            else
                return ProxyUtil.setProxyServer(httpIpPort);
        }
    }

    /**
     * isEnabled short-circuits adding routes a second time; removal uses the same tunnel gateway,
     * local gateway and remote address that were added.
     */
    private boolean setRoute(boolean enable)
    {
        String tunGwIp = tun2sThread.tunGwIp;
        String remoteIp =this.remoteIp;
        if (StringUtil.notEmpty(bridgeIp))
            remoteIp = bridgeIp;
        RouteService route = RouteService.getInstance();
        if (enable)
        {
            if (route.isEnabled())
                return true;
            return route.add(tunGwIp, gatewayIP, remoteIp, tap, net);
        }
        else
            return route.remove(tunGwIp, gatewayIP, remoteIp);
    }

    public synchronized void start()
    {
        // A null from poll ends in Disconnected with URCode_NodeNotAvailable.
        start(NodeService.getInstance().poll());
    }

    public synchronized void start(ServiceListResp.NodeBase node)
    {
        String bridgeId = null;
        // Only relay (bridge) nodes supply a bridge id; other nodes connect with null.
        if (node != null && node.getType() == ServiceListResp.ServerType.bridge)
        {
            ServiceListResp.RelayNode relayNode = (ServiceListResp.RelayNode) node;
            bridgeId = relayNode.getBrgeId();
        }
        start(node, bridgeId);
    }

    public synchronized void start(String isoCode)
    {

    }

    public synchronized void start(ServiceListResp.NodeBase node, String bridgeId)
    {
        // Any status but Disconnected makes this a no-op, including Waiting left by a billing
        // prompt.
        if (isRunning() || status == VpnStatus.Waiting)
            return;

        // Connecting is published before the null check, so listeners see the attempt even when it
        // fails at once.
        setStatus(VpnStatus.Connecting, 0);
        if (node == null)
        {
            setStatus(VpnStatus.Disconnected, APICode.URCode_NodeNotAvailable);
            return;
        }
        remoteId = node.getHostId();
        this.node = node;
        this.bridgeId = bridgeId;
        if (!Settings.Variable.isDriveMode)
            check();
        else
        {
            // In drive mode authorization runs on the JavaFX thread; check then runs there too,
            // but it hands its billing work to the pool.
            Platform.runLater(() -> {
                if (Authorization.doAuth())
                    check();
                else
                    setStatus(VpnStatus.Disconnected, APICode.URCode_VpnUnauthorized);
            });
        }
    }

    /**
     * Review mode or a cleared billPrompt skips billing and calls make directly. Otherwise billing
     * runs on the pool: a failed request, an empty reply or a nonzero result disconnects. A prompt
     * leaves status Waiting with code 1002 without calling make, so make must be called later.
     */
    private void check()
    {
        setPhases(VpnPhases.Makeing);
        if (billPrompt && !Settings.Variable.isReview)
        {
            Settings.Variable.threadPool.execute(() -> {
                BooleanResult<GetBillingResp> bill = BillingService.get();
                if (!bill.isSucceed())
                {
                    setStatus(VpnStatus.Disconnected, 17);
                    return;
                }
                if (bill.getResult() == null)
                {
                    setStatus(VpnStatus.Disconnected, 32);
                    return;
                }
                if (bill.getResult().result != 0)
                {
                    setStatus(VpnStatus.Disconnected, bill.getResult().result);
                    return;
                }
                if (billPrompt && BillingService.isPrompt(bill))
                {
                    setStatus(VpnStatus.Waiting, 1002);
                }else{
                    // Assigned directly rather than through setStatus, so no Waiting notification
                    // goes out; make requires exactly this state.
                    status = VpnStatus.Waiting;
                    make();
                }
                billPrompt = false;
            });
        }else{
            status = VpnStatus.Waiting;
            make();
        }
    }

    /**
     * Requires status Waiting and a remote id set by start. In proxy mode the PAC HTTP server
     * starts synchronously, and a start failure is only a Warning. Everything after runs on the
     * pool.
     */
    public synchronized void make()
    {
        if (status != VpnStatus.Waiting || StringUtil.isEmpty(remoteId))
        {
            setStatus(VpnStatus.Disconnected, APICode.URCode_NodeNotAvailable);
            return;
        }
        boolean driveMode = Settings.Variable.isDriveMode;
        if (!driveMode && !httpServer.isRunning())
        {
            pacPort = NetworkUtil.getAvailablePort(pacPort);
            if (pacPort < 1)
            {
                setStatus(VpnStatus.Disconnected, APICode.URCode_PortNotAvailable);
                return;
            }
            if (!httpServer.start(pacPort))
                setStatus(VpnStatus.Warning, APICode.URCode_StartHttpFailed);
        }

        setPhases(VpnPhases.Authing);
        Settings.Variable.threadPool.execute(() -> {
            if (driveMode)
            {
                //windows,linux tun
                if ((tap = NetworkUtil.getTapInterface()) == null)
                {
                    setStatus(VpnStatus.Disconnected, APICode.URCode_TapUnavailable);
                    return;
                }
                if ((net = NetworkUtil.getExtInterface()) == null)
                {
                    setStatus(VpnStatus.Disconnected, APICode.URCode_NetUnavailable);
                    return;
                }
                // Also published through Settings so other code can bind to the same local
                // address.
                sendThrough = NetworkUtil.getLocalIPv4();
                Settings.Variable.localIP = sendThrough;
                if (StringUtil.isEmpty(sendThrough))
                {
                    setStatus(VpnStatus.Disconnected, APICode.URCode_NetUnavailable);
                    return;
                }
            } else
                sendThrough = null;

            httpPort = NetworkUtil.getAvailablePort(httpPort);
            socksPort = NetworkUtil.getAvailablePort(socksPort);
            if (httpPort < 1 || socksPort < 1)
            {
                setStatus(VpnStatus.Disconnected, APICode.URCode_PortNotAvailable);
                return;
            }

            MakeV2Ray makeV2Ray = new MakeV2Ray();
            if (!makeV2Ray.doSubmit(remoteId, bridgeId))
            {
                setStatus(VpnStatus.Disconnected, APICode.RequestFailed);
                return;
            }
            if (makeV2Ray.getResult() == null)
            {
                setStatus(VpnStatus.Disconnected, APICode.ServerBusy);
                return;
            }
            MakeV2RayResp makeResp = makeV2Ray.getResult();
            // A nonzero server result goes through stop, which also releases the server side and
            // restores the network. The earlier failures only set the status.
            if (makeResp.getResult() != 0)
            {
                stop(makeResp.getResult());
                return;
            }
            remoteIp = makeResp.getRemoteIp();
            bridgeIp = makeResp.getBridgeIp();
            enablePac = makeResp.isEnablePac();
            Tools.toString(makeResp.getApp());
            // gatewayIP stays cached across sessions and is looked up only when it is not a valid
            // IP.
            if (driveMode && !IPAddrUtil.isIpAddress(gatewayIP))
            {
                gatewayIP = NetworkUtil.getGatewayIP();
                if (!IPAddrUtil.isIpAddress(gatewayIP))
                {
                    setStatus(VpnStatus.Disconnected, APICode.URCode_GatewayNotFound);
                    return;
                }
            }
            // Only V2RayVM checks clock skew: more than 60 seconds either way aborts. Even after
            // the clock is set, the attempt ends with URCode_LocalTimeSetup, so the user must
            // connect again.
            long secDiff = DateUtil.SecDiff(makeResp.getServerTime());
            if (makeResp.getVpnProtocol() == VpnProtocol.V2RayVM
                    && (secDiff < -60 || secDiff > 60))
            {
                int code = APICode.URCode_LocalTimeError;
                if (SysTime.SetLocalTime(makeResp.getServerTime()))
                    code = APICode.URCode_LocalTimeSetup;
                setStatus(VpnStatus.Disconnected, code);
                return;
            }

            setPhases(VpnPhases.Discuss);
            boolean enableMux = Settings.Variable.onMux;
            boolean sniffing = Settings.Variable.sniffing;
            Settings.Variable.session = makeResp.getSession();
            V2RayParser v2RayParser = new V2RayParser();
            boolean isGlobalProxy = Settings.Variable.isGlobalProxy;
            if (!v2RayParser.parse(makeResp, httpPort, socksPort, isGlobalProxy, false, sniffing, enableMux, sendThrough))
            {
                stop(APICode.URCode_ParseDataFailed);
                return;
            }
            if (v2RayParser.getJsonObject() == null)
            {
                stop(APICode.URCode_ReadDataFailed);
                return;
            }
            // Flushed so lookups made before the tunnel existed are not reused.
            DnsUtil.flushCache();

            setPhases(VpnPhases.Transit);
            ShadowSocks shadowSocks = v2RayParser.getShadowSocks();
            int result;
            // Back end choice: Windows with SSC enabled and a normal ShadowSocks entry uses
            // socksThread; else a native SSR entry uses nativeThread; else the V2Ray config is
            // saved and v2rayThread runs it. A result of 0 means started.
            if (OSUtil.isWindows() && makeResp.isEnableSsc() && ShadowSocks.isNormal(shadowSocks))
                result = socksThread.start(shadowSocks,httpPort, socksPort);
            else if(v2RayParser.getSsrNative() != null){
                SsrNative ssrNative = v2RayParser.getSsrNative();
                result = nativeThread.start(ssrNative,httpPort, socksPort);
            }
            else{
                if (!v2RayParser.save(v2rayConfig))
                {
                    stop(APICode.URCode_WriteDataFailed);
                    return;
                }
                result = v2rayThread.start(v2rayConfig);
            }
            if (result != 0)
            {
                stop(result);
                return;
            }

            if (driveMode)
            {
                // The tun bridge forwards the tap adapter's traffic into the local SOCKS port
                // chosen above.
                result = tun2sThread.start(tap.result,socksPort);
                if (result != 0)
                {
                    stop(result);
                    return;
                }

                setPhases(VpnPhases.Routing);
                if (!setRoute(true))
                {
                    stop(APICode.URCode_SetRouteFailed);
                    return;
                }
            } else
            {
                setPhases(VpnPhases.Routing);
                if (!setProxy(true))
                {
                    stop(APICode.URCode_SetProxyFailed);
                    return;
                }
            }
            // Reached only after the back end, the tun bridge (drive mode) and routing or proxy
            // setup all succeeded.
            setStatus(VpnStatus.Connected, 0);
        });
    }

    public synchronized void stop()
    {
        setStatus(VpnStatus.Disconnecting, 0);
        stop(0);
    }

    /**
     * Two independent pool tasks: the server-side release and the local teardown, with no order
     * between them. Disconnected is published only after the network restore attempt; a restore
     * failure is only logged.
     */
    private synchronized void stop(final int code)
    {
        Settings.Variable.threadPool.execute(() -> new FreeConnect().doSubmit());
        Settings.Variable.threadPool.execute(() -> {
            if (v2rayThread != null)
                v2rayThread.stop();
            if (socksThread != null)
                socksThread.stop();
            if (tun2sThread != null)
                tun2sThread.stop();
            if (nativeThread != null)
                nativeThread.stop();

            boolean driveMode = Settings.Variable.isDriveMode;
            if (driveMode ? !setRoute(false) : !setProxy(false))
                LogUtil.w("Restore Network Failed!");
            setStatus(VpnStatus.Disconnected, code);
        });
    }

    /**
     * Kills the worker processes by executable name, as admin when a root password is set, then
     * restores the network synchronously. The status field is left unchanged.
     */
    public void exit()
    {
        String socks = socksThread.getSocksName();
        String v2ray = v2rayThread.getFileName();
        String tun2s = tun2sThread.getFileName();
        String ssrot = nativeThread.getFileName();
        String[] processNames = new String[]{socks, v2ray, tun2s, ssrot};
        String rootPass = Settings.Variable.rootPass;
        if (StringUtil.notEmpty(rootPass))
            SysUtil.killAsAdmin(rootPass, processNames);
        else
            SysUtil.killAsUser(processNames);

        boolean driveMode = Settings.Variable.isDriveMode;
        if (driveMode ? !setRoute(false) : !setProxy(false))
            LogUtil.w("Restore Network Failed!");
    }

    /**
     * Connecting, Waiting, Warning and every other non-Disconnected state count as running.
     */
    public boolean isRunning()
    {
        return status != VpnStatus.Disconnected;
    }

    public ServiceListResp.NodeBase getNode()
    {
        return node;
    }

    @Override
    public void run()
    {
        // Ticks every second, but billing is polled at most once per 60000 ms and only while the
        // V2Ray, native or SOCKS back end runs. Eleven consecutive failed polls (failCount > 10)
        // trigger stop(0); a nonzero server result stops with that code.
        while (true)
        {
            long nowTime = System.currentTimeMillis();
            boolean isRunning = v2rayThread.isRunning();
            if (!isRunning)
                isRunning = nativeThread.isRunning();
            if (!isRunning)
                isRunning = socksThread.isRunning();

            boolean isRunnable = (nowTime - lastRun) > 60000;//1min
            if (isRunning && node != null && isRunnable)
            {
                BooleanResult<GetBillingResp> result = BillingService.get(true, remoteIp);
                GetBillingResp resp = result.getResult();
                if (!result.isSucceed() || resp == null)
                    failCount++;
                else
                {
                    if (resp.result == 0)
                        failCount = 0;
                    else
                    {
                        stop(resp.result);
                    }
                }
                if (failCount > 10)
                {
                    stop(0);  //调用10次超时  主动断开
                }
                // Timed from the end of the poll, so a slow request pushes the next poll back.
                lastRun = System.currentTimeMillis();
            }
            try
            {
                // An interrupted sleep is ignored and the loop continues.
                Thread.sleep(1000);
            } catch (Exception ex)
            {
            }
        }
    }

    @Override
    public void onInterrupted(int code)
    {
        stop(code);
    }
}
