/*
 * Runs the tun2s executable, which attaches to a named network interface and sends its traffic to
 * a socks port on 127.0.0.1. start() records the port and calls startTun2s(), which checks the
 * interface name and the binary, builds a Windows command or a sudo command on macOS, and launches
 * it. As with the socks launcher, three pool tasks watch the exit and drain the output, and the
 * object's monitor guards the process, futures and running flag. An exit while still running
 * notifies listeners with URCode_ProcessKilled. On macOS the exit watcher also kills processes
 * with the tun2s file name through SysUtil, using the stored root password.
 */
package com.lorvezo.vpn.core;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.core.listener.ProcessListener;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.utils.FileUtil;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.OSUtil;
import com.lorvezo.vpn.utils.PathUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.SysUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public class Tun2sThread implements ProcessListener {

    Future exitFuture;
    Future readFuture;
    Future failFuture;
    private List<ProcessListener> listeners;
    private String tun2sPath;
    /**
     * Name of a marker file in the bin folder, checked only on 32-bit Windows.
     */
    private String tunFileArch = "tun2s.txt";
    private String tunFileName = "tun2s";

    /**
     * Public, and read on each launch as -tunGw, -tunAddr and -tunMask, so a change takes effect
     * at the next start().
     */
    public String tunGwIp = "10.255.0.1";
    public String tunAddr = "10.255.0.2";
    public String tunMask = "255.255.255.0";

    private Process tun2sProcess = null;
    private boolean isRunning = false;
    /**
     * The constructor replaces this with "none", which is the value passed as -loglevel.
     */
    private String loglevel = "debug";
    private int socksPort;

    /**
     * Sets the executable bit on the binary once, at construction, and sets the log level.
     */
    public Tun2sThread() {
        tun2sPath = PathUtil.getRealPath();
        tun2sPath = tun2sPath + "bin" + File.separator;
        if (OSUtil.isWindows()) {
            tunFileName = tunFileName + ".exe";
        }
        FileUtil.chmod_x(tun2sPath + tunFileName);

        listeners = new CopyOnWriteArrayList<>();
        loglevel = "none";
    }

    public void addListener(ProcessListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(ProcessListener listener) {
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    private Runnable onTun2sExited = () -> {
        // The process this watcher waits for: stop() and a new start() may replace the field meanwhile.
        Process process = tun2sProcess;
        boolean interrupted = false;
        try {
            if (process != null) {
                process.waitFor();
            }
        } catch (InterruptedException e) {
            LogUtil.e(e);
        }
        synchronized (this) {
            // After a new start() the futures, the process and the running state are the new process's.
            if (tun2sProcess != null && tun2sProcess != process) {
                return;
            }
            if (exitFuture != null) {
                exitFuture.cancel(true);
                exitFuture = null;
            }
            if (readFuture != null) {
                readFuture.cancel(true);
                readFuture = null;
            }
            if (failFuture != null) {
                failFuture.cancel(true);
                failFuture = null;
            }
            if (tun2sProcess != null) {
                tun2sProcess.destroy();
                tun2sProcess = null;
            }
            interrupted = isRunning;
            isRunning = false;
        }
        // Listeners are called outside the monitor, one after another on this thread; an exception
        // from one is logged and the rest are still called.
        if (interrupted) {
            int code = APICode.URCode_ProcessKilled;
            for (ProcessListener record : listeners) {
                try {
                    record.onInterrupted(code);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
        // Reached only when the watched process is still the current one. Because the process was
        // launched through sudo on macOS, cleanup kills by process name with admin rights.
        if (OSUtil.isMacOS()) {
            String rootPass = Settings.Variable.rootPass;
            String[] processNames = { tunFileName };
            SysUtil.killAsAdmin(rootPass, processNames);
        }
    };

    /**
     * Drains tun2s stdout into the debug log until end of stream, or until the next line read
     * after isRunning is cleared.
     */
    private Runnable onInputStream = () -> {
        LogUtil.i("tun onInputStream begin...");
        try (InputStream stream = tun2sProcess.getInputStream()) {
            try (InputStreamReader reader = new InputStreamReader(stream)) {
                try (BufferedReader buffered = new BufferedReader(reader)) {
                    String line;
                    while (isRunning && (line = buffered.readLine()) != null) {
                        LogUtil.d(line);
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.e(e);
        }
        LogUtil.i("tun onInputStream end...");
    };

    /**
     * Same as the stdout reader, but logs each stderr line at error level.
     */
    private Runnable onErrorStream = () -> {
        LogUtil.i("tun onErrorStream begin...");
        try (InputStream stream = tun2sProcess.getErrorStream()) {
            try (InputStreamReader reader = new InputStreamReader(stream)) {
                try (BufferedReader buffered = new BufferedReader(reader)) {
                    String line;
                    while (isRunning && (line = buffered.readLine()) != null) {
                        LogUtil.e(line);
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.e(e);
        }
        LogUtil.i("tun onErrorStream end...");
    };

    /**
     * Returns URCode_ProcessExists if already running. On any other failure it calls stop() to
     * clear isRunning, and it returns the startTun2s() code, 0 on success.
     */
    public synchronized int start(String tapName, int socksPort) {
        if (isRunning) {
            return APICode.URCode_ProcessExists;
        }
        isRunning = true;
        this.socksPort = socksPort;

        int result = startTun2s(tapName);
        if (result != 0) {
            stop();
        }

        return result;
    }

    /**
     * Returns URCode_TapUnavailable for an empty name and URCode_Tun2sNotExists when the binary is
     * missing, before any process is started.
     */
    private int startTun2s(final String tunName) {
        if (StringUtil.isEmpty(tunName)) {
            return APICode.URCode_TapUnavailable;
        }

        String exeFile = tun2sPath + tunFileName;
        if (!FileUtil.isExists(exeFile)) {
            return APICode.URCode_Tun2sNotExists;
        }

        // On 32-bit Windows, a present arch marker file makes both files get deleted
        if (OSUtil.isWindows() && !OSUtil.is64Bit()) {
            String bitFile = tun2sPath + tunFileArch;
            if (FileUtil.isExists(bitFile)) {
                FileUtil.delFile(bitFile);
                FileUtil.delFile(exeFile);
                return APICode.URCode_Tun2sNotExists;
            }
        }

        // On Windows the path and the name are quoted, so "Local Area Connection 2" stays one
        // argument. The macOS array uses the unquoted trimmed name, because each element is
        // already its own argument.
        String netName = tunName.trim();
        exeFile = String.format("\"%s\"", exeFile);
        netName = String.format("\"%s\"", netName);
        String[] aryCmd = null;
        String proxyServer = "127.0.0.1" + ":" + socksPort;

        if (OSUtil.isWindows()) {
            List<String> params = new ArrayList<>();
            params.add(exeFile);
            params.add("-tunName");
            params.add(netName);

            params.add("-proxyServer");
            params.add(proxyServer);
            params.add("-loglevel");
            params.add(loglevel);

            params.add("-tunAddr");
            params.add(tunAddr);
            params.add("-tunMask");
            params.add(tunMask);
            params.add("-tunGw");
            params.add(tunGwIp);

            aryCmd = params.toArray(new String[0]);
        } else if (OSUtil.isMacOS()) {
            // sudo -S reads the root password from standard input, written below after the start
            aryCmd = new String[] { "sudo", "-S", tun2sPath + tunFileName, "-tunName", tunName.trim(),
                    "-proxyServer", proxyServer, "-loglevel", loglevel,
                    "-tunAddr", tunAddr, "-tunMask", tunMask, "-tunGw", tunGwIp };
        }

        try {
            tun2sProcess = new ProcessBuilder(aryCmd).start();
            if (OSUtil.isMacOS()) {
                // Closing stdin right after the password ends the input that sudo reads.
                try (OutputStream stdin = tun2sProcess.getOutputStream()) {
                    stdin.write((Settings.Variable.rootPass + "\n").getBytes());
                }
            }
        } catch (IOException e) {
            LogUtil.e(e);
            LogUtil.e(Arrays.toString(aryCmd));

            return APICode.URCode_StartTunFailed;
        }
        // The watchers are submitted only after tun2sProcess is assigned, so each one reads the
        // new process.
        exitFuture = Settings.Variable.threadPool.submit(onTun2sExited);
        readFuture = Settings.Variable.threadPool.submit(onInputStream);
        failFuture = Settings.Variable.threadPool.submit(onErrorStream);

        return 0;
    }

    /**
     * isRunning is cleared before destroy(), so the exit watcher treats the exit as deliberate and
     * notifies no listener.
     */
    public synchronized void stop() {
        isRunning = false;
        if (tun2sProcess != null) {
            tun2sProcess.destroy();
            tun2sProcess = null;
        }
    }

    public String getFileName() {
        return tunFileName;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Forwards a code received from elsewhere, giving each listener its own pool task.
     */
    @Override
    public void onInterrupted(int code) {
        for (ProcessListener record : listeners) {
            Settings.Variable.threadPool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        record.onInterrupted(code);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            });
        }
    }

}
