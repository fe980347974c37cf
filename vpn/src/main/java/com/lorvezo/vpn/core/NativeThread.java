package com.lorvezo.vpn.core;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.core.listener.ProcessListener;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.entity.SsrNative;
import com.lorvezo.vpn.utils.FileUtil;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.OSUtil;
import com.lorvezo.vpn.utils.PathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the native SSR client (bin/ssrot, ssr-local flags) as a SOCKS server on the socks port and,
 * for the http port, the HTTP proxy program in front of it. An exit without stop() reports 1011.
 */
public class NativeThread {

    /**
     * Copy-on-write, so onExited can iterate on a pool thread while addListener runs elsewhere.
     */
    private List<ProcessListener> listeners = new CopyOnWriteArrayList<>();

    private String exePath;

    private String nativeFileName = "ssrot";

    private String localhost = "127.0.0.1";

    private String proxyConfig;

    private ProxyThread proxyThread;

    /**
     * This is the process of the current run. onExited compares against it by identity, so the
     * exit of a process that was stopped or replaced is not reported.
     */
    private Process nativeProcess = null;

    private boolean isRunning = false;

    public NativeThread() {
        exePath = PathUtil.getRealPath() + "bin" + File.separator;
        if (OSUtil.isWindows()) {
            nativeFileName = nativeFileName + ".exe";
        }
        FileUtil.chmod_x(exePath + nativeFileName);
        proxyConfig = PathUtil.getTempPath() + "proxy.cfg";
        // ProxyThread is a process-wide singleton, so stop() here also stops a proxy that another
        // caller started.
        proxyThread = ProxyThread.getInstance();
    }

    public void addListener(ProcessListener listener) {
        // A listener that is already present is not added again, so it is told once per exit.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * @return 0 when started, 1010 already running, 1012 program missing, 1013 run failed, or the
     * HTTP proxy's code
     */
    public synchronized int start(SsrNative ssrNative, int httpPort, int socksPort) {
        if (isRunning) {
            return APICode.URCode_ProcessExists;
        }
        String strCmd = exePath + nativeFileName;
        // The program's presence is checked before any state changes, so this return leaves
        // isRunning false.
        if (!FileUtil.isExists(strCmd)) {
            return APICode.URCode_NativeNotExists;
        }
        String[] aryCmd = {strCmd, "-s", ssrNative.getAddress(), "-p", String.valueOf(ssrNative.getPort()),
                "-k", ssrNative.getPassword(), "-m", ssrNative.getMethod(), "-O", ssrNative.getProtocol(),
                "-G", ssrNative.getProParam(), "-o", ssrNative.getObfs(), "-g", ssrNative.getObfsParam(),
                "-l", String.valueOf(socksPort), "-b", localhost};
        // This is set before the launch so that the failure path, through stop(), resets it along
        // with everything else.
        isRunning = true;
        try {
            nativeProcess = new ProcessBuilder(aryCmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            LogUtil.e(e);
            stop();
            return APICode.URCode_RunNativeFailed;
        }
        // The watcher gets its own reference, because nativeProcess may be cleared by stop() or
        // replaced by a later start() before the exit happens.
        Process process = nativeProcess;
        Settings.Variable.threadPool.execute(() -> onExited(process));

        if (httpPort > 0) {
            String line = System.lineSeparator();
            String config = "listen-address " + localhost + ":" + httpPort + line
                    + "forward-socks5 / " + localhost + ":" + socksPort + " ." + line;
            int result;
            try {
                // If the write fails, the proxy is never launched. A proxy that is already running
                // makes start return its ProcessExists code.
                result = FileUtil.write(proxyConfig, config) ? proxyThread.start(proxyConfig)
                        : APICode.URCode_WriteDataFailed;
            } catch (Exception e) {
                LogUtil.e(e);
                result = APICode.URCode_RunProxyFailed;
            }
            // Any nonzero code also kills the SSR client, which is already running at this point.
            if (result != 0) {
                stop();
                return result;
            }
        }
        return 0;
    }

    // Logs the client's output until it exits; an exit that stop() did not ask for is 1011.
    private void onExited(Process process) {
        // Reading to end of stream keeps the client's output pipe from filling up. readLine gives
        // null once the process closes its output.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                LogUtil.d(line);
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            LogUtil.e(e);
        }
        // stop() clears isRunning first, so a requested stop skips the report.
        if (isRunning && process == nativeProcess) {
            isRunning = false;
            for (ProcessListener record : listeners) {
                record.onInterrupted(APICode.URCode_ProcessKilled);
            }
        }
    }

    public synchronized void stop() {
        // This is cleared before destroy, so the watcher of the destroyed process sees false and
        // stays silent.
        isRunning = false;
        if (nativeProcess != null) {
            nativeProcess.destroy();
            nativeProcess = null;
        }
        proxyThread.stop();
    }

    public String getFileName() {
        return nativeFileName;
    }

    public boolean isRunning() {
        return isRunning;
    }
}
