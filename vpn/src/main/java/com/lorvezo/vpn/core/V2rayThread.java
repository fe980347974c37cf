/*
 * Launches and supervises an external proxy executable kept in a bin folder under the
 * application's real path. start() marks the instance running and checks that the four required
 * files exist. It then sets the run bit on both executables and runs the proxy with -test against
 * the config, launching it only if that test passes; any failure code makes start() call stop().
 * After launch, three pool tasks share the v2rayProcess field: one waits for the exit and tears
 * everything down, two drain stdout and stderr into the log. Listeners get ProcessKilled only when
 * the process ends while isRunning is still true, that is, without a call to stop().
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
import com.lorvezo.vpn.utils.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * 功能列表
 * 1、检查V2ray（pxy）、V2ctl、geoip.dat 和 geosite.dat 是否存在
 * 2、启动V2ray（pxy）SOCK服务
 * 3、监听V2ray（pxy）状态打印
 * 4、进程被意外关闭后被动关闭进程 (报错)
 */
public class V2rayThread implements ProcessListener {
    /**
     * Copy-on-write, so notification loops can iterate while other threads add or remove
     * listeners.
     */
    private List<ProcessListener> listeners;

    private Process v2rayProcess = null;
    /**
     * Set by start() before launching and cleared by stop() or the exit watcher; the stream
     * readers also check it before each line.
     */
    private boolean isRunning = false;

    private String v2rayPath;           // ../bin/

    private String v2ctlPath;

    private String ipFileName = "geoip.dat";      //geoip.dat file name

    private String siteFileName = "geosite.dat";  //geosite.dat file name

    private String pxyFileName = "v2ray"; //V2ray file name

    private String ctlFileName = "v2ctl"; //V2ctl file name

    private String configPath;

    public V2rayThread() {
        v2rayPath = PathUtil.getRealPath();
        // The real path is joined to "bin" with no separator added, so a real path of /opt/app/
        // gives /opt/app/bin/.
        v2rayPath = v2rayPath + "bin" + File.separator;

        if (OSUtil.isWindows()) {
            pxyFileName = pxyFileName + ".exe";
            ctlFileName = ctlFileName + ".exe";
        }

        this.listeners = new CopyOnWriteArrayList<>();
    }

    //Add/Remove monitor
    public void addListener(ProcessListener listener) {
        // A listener already in the list is ignored, so each is notified once.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(ProcessListener listener) {
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Check the config with the pxy "-test" command
     */
    private boolean verify(String strCmd) {

        //check config file existed.
        if (!FileUtil.isExists(this.configPath)) {
            return false;
        }

        if (StringUtil.isEmpty(strCmd)) {
            return false;
        }

        String output;
        if (OSUtil.isWindows()) {
            // A single Windows command string needs quotes so a path like C:\My Files\c.json is
            // not split at the space; the Unix array below passes each argument whole, so no
            // quotes are used there.
            String config = "-config=\"" + this.configPath + "\"";
            String cmd = strCmd + " -test " + config;
            SysUtil.CallResult result = SysUtil.call(cmd);
            output = Tools.toString(result.input).trim();
        } else {
            String config = "-config=" + this.configPath;
            String[] cmd = {strCmd, "-test", config};
            output = Tools.toString(SysUtil.exec(cmd));
        }

        // Success needs this exact text in the test output; empty or any other output counts as a
        // failed check.
        return output.contains("Configuration OK");
    }

    // check V2ray and V2ctl, geosite, geoip four files existed
    public boolean isExistsV2rayFiles() {
        // Checked in a fixed order: proxy, control tool, geoip, geosite; the first missing file
        // ends the check with false.
        String strCmd = v2rayPath + pxyFileName;
        if (!FileUtil.isExists(strCmd)) {
            return false;
        }

        String strCtl = v2rayPath + ctlFileName;
        if (!FileUtil.isExists(strCtl)) {
            return false;
        }

        String geoIp = v2rayPath + ipFileName;
        if (!FileUtil.isExists(geoIp)) {
            return false;
        }

        String geoSite = v2rayPath + siteFileName;
        if (!FileUtil.isExists(geoSite)) {
            return false;
        }

        return true;
    }

    /**
     * Start V2ray Service pxy execute file
     */

    public synchronized int start(final String configPath) {

        // A second start while running returns ProcessExists and leaves the current process
        // untouched.
        if (isRunning) {
            return APICode.URCode_ProcessExists;
        }

        // Set before launching so a concurrent start is refused; on failure, stop() resets it and
        // destroys any process.
        isRunning = true;
        this.configPath = configPath;

        int result = startV2Ray();
        if (result != 0) {
            stop();
        }

        return result;
    }

    /**
     * java call v2ray
     *
     * @return 0 if the child process started, otherwise an error code
     */
    private int startV2Ray() {

        if (!isExistsV2rayFiles()) {
            return APICode.URCode_V2RayNotExists;
        }

        // Set on every start: a helper that DownloadDlg unzipped while running has no run bit.
        FileUtil.chmod_x(v2rayPath + pxyFileName);
        FileUtil.chmod_x(v2rayPath + ctlFileName);

        String strCmd = v2rayPath + pxyFileName;
        // The quoted path is used both for the -test run and for the launch.
        if (OSUtil.isWindows()) {
            strCmd = String.format("\"%s\"", strCmd);
        }

        //check the pxy is right
        if (!verify(strCmd)) {
            return APICode.URCode_CheckDataFailed;
        }

        try {
            // Runs the specified command in a separate process
            Runtime runtime = Runtime.getRuntime();

            if (OSUtil.isWindows()) {
                String config = " -config=\"" + this.configPath + "\"";
                this.v2rayProcess = runtime.exec(strCmd + config);
            } else {
                String config = "-config=" + this.configPath;
                String[] aryCmd = {strCmd, config};
                this.v2rayProcess = runtime.exec(aryCmd);
            }
        } catch (IOException e) {
            LogUtil.e(strCmd);
            LogUtil.e(e);
            return APICode.URCode_RunV2RayFailed;
        }

        // Submitted only after v2rayProcess is assigned, because each task reads that field; the
        // futures are kept so the exit watcher can cancel them.
        exitFuture = Settings.Variable.threadPool.submit(onV2rayExited);
        readFuture = Settings.Variable.threadPool.submit(onInputStream);
        failFuture = Settings.Variable.threadPool.submit(onErrorStream);

        return 0;
    }

    Future exitFuture;
    Future readFuture;
    Future failFuture;

    /**
     * close process
     */
    public synchronized void stop() {
        // Cleared before destroy(), so the exit watcher finds false and reports no ProcessKilled
        // for a requested stop.
        isRunning = false;
        if (v2rayProcess != null) {
            v2rayProcess.destroy();
            v2rayProcess = null;
        }
    }

    public String getFileName() {
        return pxyFileName;
    }

    //Is the sub-process still running
    public boolean isRunning() {
        return isRunning;
    }


    //Waits for the process to exit, then notifies listeners if it was not stopped
    private Runnable onV2rayExited = () -> {
        // The process this watcher waits for: stop() and a new start() may replace the field
        // meanwhile.
        Process process = v2rayProcess;
        boolean interrupted = false;
        try {
            if (process != null) {
                process.waitFor();
            }
        } catch (InterruptedException e) {
            LogUtil.e(e);
        }

        // Inside the lambda, this is the enclosing instance, so this block shares the lock with
        // start() and stop().
        synchronized (this) {
            // After a new start() the futures, the process and the running state are the new
            // process's, so this watcher leaves them alone.
            if (v2rayProcess != null && v2rayProcess != process) {
                return;
            }

            // Cancelled with interruption and cleared so the reader tasks end and the next start()
            // can store fresh futures.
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

            if (v2rayProcess != null) {
                v2rayProcess.destroy();
                v2rayProcess = null;
            }

            // True only when the process died on its own; after stop() it is already false.
            interrupted = isRunning;
            isRunning = false;
        }

        // Listeners are called outside the lock, so a slow callback cannot block start() or
        // stop().
        if (interrupted) {
            int code = APICode.URCode_ProcessKilled;
            // Called one by one on this watcher's thread; an exception from one listener is logged
            // and the rest are still called.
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
     * Forwards a code to every listener, each on its own pool task, so this call returns at once
     * and one slow listener does not delay the others.
     */
    @Override
    public void onInterrupted(int code) {
        for (ProcessListener record : listeners) {
            Settings.Variable.threadPool.submit(() -> {
                try {
                    record.onInterrupted(code);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            });
        }
    }

    private Runnable onInputStream = () -> {
        LogUtil.i("pxy onInputStream begin...");
        try {
            try (InputStream inputStream = v2rayProcess.getInputStream();
                 InputStreamReader reader = new InputStreamReader(inputStream);
                 BufferedReader bufferedReader = new BufferedReader(reader)) {
                String line;
                // readLine() returns null once the process closes its output; the isRunning check
                // stops reading at the next line after a stop. Draining keeps the child from
                // blocking on a full pipe.
                while (isRunning && (line = bufferedReader.readLine()) != null) {
                    LogUtil.d(line);
                }
            }
        } catch (IOException e) {
            LogUtil.e(e);
        }
        LogUtil.i("pxy onInputStream end...");
    };

    private Runnable onErrorStream = () -> {
        LogUtil.i("pxy onErrorStream begin...");
        try {
            try (InputStream inputStream = v2rayProcess.getErrorStream();
                 InputStreamReader reader = new InputStreamReader(inputStream);
                 BufferedReader bufferedReader = new BufferedReader(reader)) {
                String line;
                while (isRunning && (line = bufferedReader.readLine()) != null) {
                    // Stderr lines are logged at error level, stdout lines at debug level.
                    LogUtil.e(line);
                }
            }
        } catch (IOException e) {
            LogUtil.e(e);
        }
        LogUtil.i("pxy onErrorStream end...");
    };
}
