/*
 * Launches a local socks executable from the bin folder under the real path, pointed at a
 * ShadowSocks server, and optionally an HTTP proxy through ProxyThread that forwards to it.
 * start() runs startSocks() and then, when the HTTP port is positive, startProxy(); if either
 * returns a nonzero code, start() calls stop() and returns that code. Once the process exists,
 * three pool tasks watch it: one waits for it to exit, and two copy its stdout and stderr into the
 * log while isRunning holds. If the process exits while still marked running, the exit watcher
 * clears the state and reports URCode_ProcessKilled to the registered listeners. The object's
 * monitor guards the process, futures and running flag that these paths share.
 */
package com.lorvezo.vpn.core;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.core.listener.ProcessListener;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.entity.ShadowSocks;
import com.lorvezo.vpn.utils.FileUtil;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.OSUtil;
import com.lorvezo.vpn.utils.PathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public class SocksThread implements ProcessListener {

    /**
     * Default only; start() overwrites it with the port passed in, and startSocks() and
     * startProxy() read it from this field.
     */
    private int socksPort = 8060;

    private int proxyPort = 8040;
    /**
     * Handles of the three watcher tasks for the current process; the exit watcher cancels them
     * and sets them to null.
     */
    Future<?> socksExit;
    Future<?> socksRead;
    Future<?> socksFail;
    private ShadowSocks shadowSocks = null;
    private ProxyThread proxyThread = null;
    /**
     * A copy-on-write list, so the exit watcher and onInterrupted can iterate over it while other
     * threads add or remove listeners.
     */
    private List<ProcessListener> listeners;
    private String exePath;

    private String socksFileName = "socks";

    private String localhost = "127.0.0.1";

    /**
     * Full path of the proxy config file in the temp directory, fixed by the constructor and
     * rewritten on each start with a positive HTTP port.
     */
    private String proxyConfig;

    private Process socksProcess = null;

    /**
     * Set before any launch, and cleared by stop() and by the exit watcher; the stream readers
     * check it before each line.
     */
    private boolean isRunning = false;

    /**
     * Builds the binary path as real path + "bin" + separator + "socks", with ".exe" added on
     * Windows. A separator is added to the temp path only if it lacks one, so "/tmp" becomes
     * "/tmp/proxy.cfg".
     */
    public SocksThread() {
        exePath = PathUtil.getRealPath();
        exePath = exePath + "bin" + File.separator;
        if (OSUtil.isWindows()) {
            socksFileName = socksFileName + ".exe";
        }
        proxyConfig = PathUtil.getTempPath();
        if (!proxyConfig.endsWith(File.separator)) {
            proxyConfig = proxyConfig + File.separator;
        }
        proxyConfig = proxyConfig + "proxy.cfg";
        listeners = new CopyOnWriteArrayList<>();
        proxyThread = ProxyThread.getInstance();
    }

    /**
     * The contains check keeps each listener in the list once, so registering the same listener
     * twice changes nothing.
     */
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

    private Runnable onSocksExited = () -> {
        // The process this watcher waits for: stop() and a new start() may replace the field meanwhile.
        Process process = this.socksProcess;
        // Ends up true only when the process exited while isRunning was still set; stop() clears
        // the flag first, so a deliberate stop notifies nobody.
        boolean interrupted = false;
        try {
            if (process != null) {
                // Blocks this pool thread until the process ends; if the wait is interrupted, the
                // cleanup below still runs.
                process.waitFor();
            }
        } catch (InterruptedException e) {
            LogUtil.e(e);
        }
        synchronized (this) {
            // After a new start() the futures, the process and the running state are the new process's.
            if (this.socksProcess != null && this.socksProcess != process) {
                return;
            }
            if (this.socksExit != null) {
                this.socksExit.cancel(true);
                this.socksExit = null;
            }
            if (this.socksRead != null) {
                this.socksRead.cancel(true);
                this.socksRead = null;
            }
            if (this.socksFail != null) {
                this.socksFail.cancel(true);
                this.socksFail = null;
            }
            if (this.socksProcess != null) {
                this.socksProcess.destroy();
                this.socksProcess = null;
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
    };

    /**
     * Draining stdout keeps the child from stalling on a full pipe; the loop ends at end of
     * stream, or at the next line read after isRunning is cleared.
     */
    private Runnable onSocksInput = () -> {
        LogUtil.i("socks onInputStream begin...");
        try (InputStream stream = socksProcess.getInputStream()) {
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
        LogUtil.i("socks onInputStream end...");
    };

    /**
     * Same as the stdout reader, but each stderr line is logged at error level.
     */
    private Runnable onSocksError = () -> {
        LogUtil.i("socks onErrorStream begin...");
        try (InputStream stream = socksProcess.getErrorStream()) {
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
        LogUtil.i("socks onErrorStream end...");
    };

    public synchronized int start(ShadowSocks shadowSocks, int httpPort, int socksPort) {
        if (isRunning) {
            return APICode.URCode_ProcessExists;
        }
        isRunning = true;
        this.shadowSocks = shadowSocks;
        this.socksPort = socksPort;
        this.proxyPort = httpPort;

        // On failure, stop() clears isRunning so a later start() can try again.
        int result = startSocks();
        if (result != 0) {
            stop();
            return result;
        }
        if (httpPort > 0) {
            result = startProxy();
            if (result != 0) {
                stop();
                return result;
            }
        }
        return result;
    }

    /**
     * Returns URCode_SocksNotExists before spawning anything if the binary is missing; otherwise
     * it passes the server key, address, method and port, plus the local port and a bind address
     * of 127.0.0.1.
     */
    private int startSocks() {
        String strCmd = exePath + socksFileName;
        if (!FileUtil.isExists(strCmd)) {
            return APICode.URCode_SocksNotExists;
        }

        List<String> params = new ArrayList<>();
        params.add("-u");
        params.add("-k");
        params.add(String.valueOf(shadowSocks.getPassword()));
        params.add("-s");
        params.add(String.valueOf(shadowSocks.getAddress()));
        params.add("-m");
        params.add(String.valueOf(shadowSocks.getMethod()));
        params.add("-p");
        params.add(String.valueOf(shadowSocks.getPort()));
        params.add("-l");
        params.add(String.valueOf(socksPort));
        params.add("-b");
        params.add(localhost);

        // On Windows the quoted path keeps an install folder with spaces in one piece when the
        // argument array is joined into a command line.
        strCmd = String.format("\"%s\"", strCmd);

        try {
            Runtime runtime = Runtime.getRuntime();
            if (OSUtil.isWindows()) {
                List<String> cmd = new ArrayList<>();
                cmd.add(strCmd);
                cmd.addAll(params);
                socksProcess = runtime.exec(cmd.toArray(new String[0]));
            } else {
                // Each option is its own argument, and the path is not quoted as the Windows command line needs
                params.add(0, exePath + socksFileName);
                socksProcess = runtime.exec(params.toArray(new String[0]));
            }
        } catch (IOException e) {
            LogUtil.e(strCmd);
            LogUtil.e(e);
            return APICode.URCode_RunSocksFailed;
        }
        // The watchers are submitted only after socksProcess is assigned, so each one reads the
        // new process.
        socksExit = Settings.Variable.threadPool.submit(onSocksExited);
        socksRead = Settings.Variable.threadPool.submit(onSocksInput);
        socksFail = Settings.Variable.threadPool.submit(onSocksError);

        return 0;
    }

    /**
     * Writes the proxy config and hands it to ProxyThread. A failed write returns
     * URCode_WriteDataFailed, and an exception from proxyThread.start returns 1004.
     */
    private int startProxy() {
        String line = System.lineSeparator();

        String proxyAddr = this.localhost + ":" + this.proxyPort;
        String socksAddr = this.localhost + ":" + this.socksPort;
        String forward = socksAddr + " .";

        // HTTP proxy config that forwards all traffic to the local socks port
        StringBuffer buffer = new StringBuffer();
        buffer.append("toggle 0").append(line);
        buffer.append("hide-console").append(line);
        buffer.append("show-on-task-bar 0").append(line);
        buffer.append("activity-animation 0").append(line);
        buffer.append("listen-address ").append(proxyAddr).append(line);
        buffer.append("forward-socks5 / ").append(forward).append(line);

        // getBytes() with no argument encodes with the platform default charset.
        byte[] data = buffer.toString().getBytes();
        if (!FileUtil.write(new File(proxyConfig), data)) {
            return APICode.URCode_WriteDataFailed;
        }

        try {
            return proxyThread.start(proxyConfig);
        } catch (Exception e) {
            LogUtil.e(proxyConfig);
            LogUtil.e(e);
            return 1004;
        }
    }

    /**
     * isRunning is cleared before the kill, so the exit watcher that the kill wakes sees a
     * deliberate stop and notifies no listener. proxyThread.stop() is called even if no proxy was
     * started.
     */
    public synchronized void stop() {
        isRunning = false;
        if (socksProcess != null) {
            socksProcess.destroyForcibly();
            socksProcess = null;
        }
        proxyThread.stop();
    }

    public String getSocksName() {
        return socksFileName;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Relays a code received from elsewhere, giving each listener its own pool task, so unlike the
     * exit watcher the calls may run in any order and on different threads.
     */
    @Override
    public void onInterrupted(int code) {
        for (ProcessListener record : listeners) {
            Settings.Variable.threadPool.execute(new Runnable() {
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
