package com.lorvezo.vpn.core;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.utils.FileUtil;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.OSUtil;
import com.lorvezo.vpn.utils.PathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs the HTTP proxy program (Privoxy, bin/privoxy) with the proxy.cfg written by its caller: an
 * HTTP proxy on the http port that forwards to the local SOCKS port.
 */
public class ProxyThread {

    /**
     * One instance for every runner, so only one proxy process exists at a time.
     */
    private static ProxyThread instance = null;

    private String exePath;

    private String proxyFileName = "privoxy";

    private Process proxyProcess = null;

    private ProxyThread() {
        exePath = PathUtil.getRealPath() + "bin" + File.separator;
        if (OSUtil.isWindows()) {
            proxyFileName = proxyFileName + ".exe";
        }
        FileUtil.chmod_x(exePath + proxyFileName);
    }

    /**
     * Synchronized so that two first callers cannot create two instances.
     */
    public static synchronized ProxyThread getInstance() {
        if (instance == null) {
            instance = new ProxyThread();
        }
        return instance;
    }

    /**
     * @return 0 when started, 1010 when already running, 1007 when the program is missing
     * @throws IOException when the program cannot be run
     */
    public synchronized int start(String configPath) throws IOException {
        // A second start before stop() returns 1010 and leaves the running process alone.
        if (proxyProcess != null) {
            return APICode.URCode_ProcessExists;
        }
        String strCmd = exePath + proxyFileName;
        if (!FileUtil.isExists(strCmd)) {
            return APICode.URCode_ProxyNotExists;
        }
        // On Unix Privoxy forks into the background unless told not to, and the child would be lost.
        String[] aryCmd = OSUtil.isWindows() ? new String[]{strCmd, configPath}
                : new String[]{strCmd, "--no-daemon", configPath};
        Process process = new ProcessBuilder(aryCmd).redirectErrorStream(true).start();
        // The field is what stop() destroys, and the reader task keeps its own reference.
        proxyProcess = process;
        // Drains the merged output so the child does not block on a full pipe. The loop ends at
        // end of stream once the process is destroyed.
        Settings.Variable.threadPool.execute(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    LogUtil.d(line);
                }
            } catch (IOException e) {
                LogUtil.e(e);
            }
        });
        return 0;
    }

    public synchronized void stop() {
        if (proxyProcess != null) {
            proxyProcess.destroy();
            proxyProcess = null;
        }
    }
}
